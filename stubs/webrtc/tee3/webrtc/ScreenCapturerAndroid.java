/*
 * Stand-in for the missing tee3.webrtc.ScreenCapturerAndroid: a FramePump for the screen. There is
 * no MediaProjection; frames of the requested size go to the observer and to the
 * TextureFrameAvailable listener, unless capture is paused.
 */
package tee3.webrtc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;

import javax.annotation.Nullable;

@TargetApi(21)
public class ScreenCapturerAndroid extends FramePump {
  /**
   * Gets each screen frame too, after the observer; ScaleScreenCapturer is one.
   */
  public interface TextureFrameAvailable {
    void onTextureFrameAvailable(VideoFrame frame);
  }

  @Nullable
  private TextureFrameAvailable textureFrameAvailable;
  private boolean paused;

  /** Both arguments are unused: no projection is made, so the callback is never called. */
  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
      MediaProjection.Callback mediaProjectionCallback) {
  }

  /** Null removes the listener. */
  public synchronized void setTextureFrameAvailableListener(
      @Nullable TextureFrameAvailable textureFrameAvailable) {
    this.textureFrameAvailable = textureFrameAvailable;
  }

  /** Frames made while paused are dropped. */
  public synchronized void pauseCapture() {
    paused = true;
  }

  public synchronized void resumeCapture() {
    paused = false;
  }

  @Override
  protected void onFrame(VideoFrame frame) {
    if (paused) {
      return;
    }
    super.onFrame(frame);
    if (textureFrameAvailable != null) {
      textureFrameAvailable.onTextureFrameAvailable(frame);
    }
  }

  @Override
  public boolean isScreencast() {
    return true;
  }
}
