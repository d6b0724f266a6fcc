/*
 * Stand-in for the missing tee3.webrtc.Camera1Capturer: the capturer made by Camera1Enumerator.
 * Its frames carry the orientation set by setCameraOrientation as their rotation.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class Camera1Capturer extends CameraCapturer {
  private static volatile int cameraOrientation;

  Camera1Capturer(Camera1Enumerator enumerator, String deviceName,
      @Nullable CameraEventsHandler eventsHandler) {
    super(enumerator, deviceName, eventsHandler);
  }

  /**
   * Offset in degrees between camera and display, for all Camera1 capturers; frames delivered
   * from now on carry it as their rotation.
   */
  public static void setCameraOrientation(int orientation) {
    cameraOrientation = orientation;
  }

  @Override
  protected int getFrameRotation() {
    // WebRTC derives rotation from sensor and device orientation; here only the set value counts.
    return cameraOrientation;
  }
}
