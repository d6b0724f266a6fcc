/*
 * Stand-in for the missing tee3.webrtc.VideoCapturer: what MVideo needs of any video capturer.
 */
package tee3.webrtc;

import android.content.Context;

public interface VideoCapturer {
  /**
   * Called once before startCapture; frames go to capturerObserver.
   */
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  /** Size and frame rate for the frames that follow. */
  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();

  boolean isScreencast();
}
