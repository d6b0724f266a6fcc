/*
 * Stand-in for the missing tee3.webrtc.ScaleScreenCapturer: makes no frames itself. While started
 * it passes each frame of the screen capturer it listens to on to its observer, cropped to the
 * zone set by setScaleZone.
 */
package tee3.webrtc;

import android.content.Context;

import javax.annotation.Nullable;

public class ScaleScreenCapturer
    implements VideoCapturer, ScreenCapturerAndroid.TextureFrameAvailable {
  /**
   * A rectangle of the screen frames, in their pixels.
   */
  public static class ScaleZone {
    private final int startX;
    private final int startY;
    private final int width;
    private final int height;

    public ScaleZone(int startX, int startY, int width, int height) {
      this.startX = startX;
      this.startY = startY;
      this.width = width;
      this.height = height;
    }

    public int getStartX() {
      return startX;
    }

    public int getStartY() {
      return startY;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
  }

  @Nullable
  private static volatile ScaleZone scaleZone;

  @Nullable
  private CapturerObserver capturerObserver;
  private boolean capturing;

  /** The zone used by every ScaleScreenCapturer from the next frame on. */
  public static void setScaleZone(@Nullable ScaleZone zone) {
    scaleZone = zone;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  /** The size comes from the zone, so the arguments are unused. */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    capturing = true;
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (!capturing) {
      return;
    }
    capturing = false;
    capturerObserver.onCapturerStopped();
  }

  /** Nothing to change: the size comes from the zone and the rate from the screen capturer. */
  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
  }

  @Override
  public synchronized void dispose() {
    capturing = false;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  /** Frames are dropped while stopped, without a zone, or when the zone is outside the frame. */
  @Override
  public synchronized void onTextureFrameAvailable(VideoFrame frame) {
    ScaleZone zone = scaleZone;
    if (!capturing || zone == null) {
      return;
    }
    VideoFrame.Buffer cropped = frame.getBuffer().crop(
        zone.getStartX(), zone.getStartY(), zone.getWidth(), zone.getHeight());
    if (cropped != null) {
      capturerObserver.onFrameCaptured(
          new VideoFrame(cropped, frame.getRotation(), frame.getTimestampNs()));
    }
  }
}
