package tee3.webrtc;

/**
 * Base interface for camera sessions. Also provides subinterfaces for handling camera events
 * and session creation results.
 */
interface CameraSession {
  /**
   * Ends the session; once onCameraClosed is reported, no more frames are delivered.
   */
  void stop();

  /**
   * Given to onFailure so a caller can tell an error apart from a disconnected camera.
   */
  enum FailureType { ERROR, DISCONNECTED }

  /**
   * Callback interface for camera events.
   */
  interface Events {
    /**
     * Camera has been opened but not started producing frames yet.
     */
    void onCameraOpening();

    /**
     * Camera reported an error.
     */
    void onCameraError(CameraSession session, String error);

    /**
     * Camera was disconnected.
     */
    void onCameraDisconnected(CameraSession session);

    /**
     * Camera was closed and no more frames will be sent.
     */
    void onCameraClosed(CameraSession session);

    /**
     * Frame captured from camera.
     */
    void onFrameCaptured(CameraSession session, VideoFrame frame);
  }

  /**
   * Interface for reporting the result of session creation.
   */
  interface CreateSessionCallback {
    /**
     * Session was created successfully.
     */
    void onDone(CameraSession session);
    /**
     * Create failed due to inner errors.
     */
    void onFailure(FailureType failureType, String error);
  }
}
