/*
 * Stand-in for the missing tee3.webrtc.Camera1Enumerator: lists the cameras of
 * android.hardware.Camera as "Camera <index>, Facing front|back" and makes Camera1Capturers for
 * them.
 */
package tee3.webrtc;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("deprecation")  // android.hardware.Camera is the Camera1 API.
public class Camera1Enumerator implements CameraEnumerator {
  /** captureToTexture makes no difference: frames are plain buffers either way. */
  public Camera1Enumerator(boolean captureToTexture) {
  }

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      names[i] = getDeviceName(i, getCameraInfo(i));
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = findCameraInfo(deviceName);
    // For a name that getDeviceNames() does not list, this gives false, where WebRTC's enumerator
    // throws IllegalArgumentException.
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Camera.CameraInfo info = findCameraInfo(deviceName);
    return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /** The common formats for a listed camera, none for an unknown name. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    if (findCameraInfo(deviceName) == null) {
      return Collections.emptyList();
    }
    return CameraEnumerationAndroid.COMMON_FORMATS;
  }

  /** Null for a name that getDeviceNames() does not list. */
  @Nullable
  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, @Nullable CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // WebRTC's enumerator builds a capturer for any name; here an unlisted name gives null.
    if (findCameraInfo(deviceName) == null) {
      return null;
    }
    return new Camera1Capturer(this, deviceName, eventsHandler);
  }

  private static Camera.CameraInfo getCameraInfo(int index) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    return info;
  }

  private static String getDeviceName(int index, Camera.CameraInfo info) {
    // WebRTC's names also end with ", Orientation" and the degrees; names here stop after the
    // facing.
    return "Camera " + index + ", Facing "
        + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
  }

  @Nullable
  private static Camera.CameraInfo findCameraInfo(String deviceName) {
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.CameraInfo info = getCameraInfo(i);
      if (getDeviceName(i, info).equals(deviceName)) {
        return info;
      }
    }
    return null;
  }
}
