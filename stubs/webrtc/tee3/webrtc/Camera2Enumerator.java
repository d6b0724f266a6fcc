/*
 * Stand-in for the missing tee3.webrtc.Camera2Enumerator: lists the camera ids of the
 * CameraManager, tells their facing from LENS_FACING, and makes capturers for them.
 */
package tee3.webrtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@TargetApi(21)
public class Camera2Enumerator implements CameraEnumerator {
  private static final String TAG = "Camera2Enumerator";

  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  /** True when the CameraManager lists at least one camera. */
  public static boolean isSupported(Context context) {
    // WebRTC's isSupported also requires that no camera is at the LEGACY hardware level; here any
    // one camera is enough.
    return new Camera2Enumerator(context).getDeviceNames().length > 0;
  }

  /** The camera ids; none if the CameraManager cannot be asked. */
  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      Logging.e(TAG, "getCameraIdList failed", e);
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Integer facing = getLensFacing(deviceName);
    return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    Integer facing = getLensFacing(deviceName);
    return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
  }

  /** The common formats for a listed camera, none for an unknown id. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    if (!isListed(deviceName)) {
      return Collections.emptyList();
    }
    // WebRTC reads the sizes and frame rates from each camera's stream configuration; here every
    // listed id gets the same fixed list.
    return CameraEnumerationAndroid.COMMON_FORMATS;
  }

  /** Null for an id that getDeviceNames() does not list. */
  @Nullable
  @Override
  public CameraVideoCapturer createCapturer(
      String deviceName, @Nullable CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!isListed(deviceName)) {
      return null;
    }
    return new CameraCapturer(this, deviceName, eventsHandler);
  }

  private boolean isListed(String deviceName) {
    return Arrays.asList(getDeviceNames()).contains(deviceName);
  }

  @Nullable
  private Integer getLensFacing(String deviceName) {
    if (!isListed(deviceName)) {
      return null;
    }
    try {
      return cameraManager.getCameraCharacteristics(deviceName)
          .get(CameraCharacteristics.LENS_FACING);
    } catch (CameraAccessException e) {
      Logging.e(TAG, "getCameraCharacteristics failed", e);
      return null;
    }
  }
}
