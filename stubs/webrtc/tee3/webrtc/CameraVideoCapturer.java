/*
 * Stand-in for the missing tee3.webrtc.CameraVideoCapturer: a capturer of a camera that can
 * switch to the next camera, with the events it reports.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

/**
 * WebRTC's CameraEventsHandler also has onCameraError, onCameraDisconnected and onCameraFreezed;
 * this one has only three events.
 */
public interface CameraVideoCapturer extends VideoCapturer {
  /**
   * Camera events, given to CameraEnumerator.createCapturer.
   */
  interface CameraEventsHandler {
    /** The camera is being opened, at startCapture. */
    void onCameraOpening(String cameraName);

    /** The first frame after startCapture was delivered. */
    void onFirstFrameAvailable();

    /** The camera was closed, at stopCapture. */
    void onCameraClosed();
  }

  /**
   * Result of switchCamera.
   */
  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  /**
   * Switches to the next camera of the enumerator, keeping capture going. The handler may be null.
   */
  void switchCamera(@Nullable CameraSwitchHandler switchEventsHandler);
}
