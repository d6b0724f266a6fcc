/*
 * Stand-in base of the missing tee3.webrtc camera capturers: a FramePump for one device name of an
 * enumerator, reporting CameraEventsHandler events and switching between the enumerator's devices.
 */
package tee3.webrtc;

import java.util.Arrays;

import javax.annotation.Nullable;

class CameraCapturer extends FramePump implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  @Nullable
  private final CameraEventsHandler eventsHandler;
  private String deviceName;
  private boolean firstFrameDelivered;

  CameraCapturer(CameraEnumerator enumerator, String deviceName,
      @Nullable CameraEventsHandler eventsHandler) {
    this.enumerator = enumerator;
    this.deviceName = deviceName;
    this.eventsHandler = eventsHandler;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (eventsHandler != null) {
      eventsHandler.onCameraOpening(deviceName);
    }
    firstFrameDelivered = false;
    super.startCapture(width, height, framerate);
  }

  @Override
  public synchronized void stopCapture() {
    boolean wasCapturing = isCapturing();
    super.stopCapture();
    if (wasCapturing && eventsHandler != null) {
      eventsHandler.onCameraClosed();
    }
  }

  @Override
  protected void onFrame(VideoFrame frame) {
    super.onFrame(frame);
    if (!firstFrameDelivered) {
      firstFrameDelivered = true;
      if (eventsHandler != null) {
        eventsHandler.onFirstFrameAvailable();
      }
    }
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** Moves to the device after the current one in getDeviceNames(), wrapping around. */
  @Override
  public synchronized void switchCamera(@Nullable CameraSwitchHandler switchEventsHandler) {
    // WebRTC's switchCamera reports an error when the camera is not running and reopens the camera
    // asynchronously; here the name changes at once, capturing or not.
    String[] deviceNames = enumerator.getDeviceNames();
    if (deviceNames.length < 2) {
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchError("No camera to switch to.");
      }
      return;
    }
    int index = Arrays.asList(deviceNames).indexOf(deviceName);
    deviceName = deviceNames[(index + 1) % deviceNames.length];
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
  }
}
