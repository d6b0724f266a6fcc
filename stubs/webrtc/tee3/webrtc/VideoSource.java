/*
 * Stand-in for the missing tee3.webrtc.VideoSource: a native video source as seen from Java. Its
 * capturer observer hands frames to the native source; the output format is only recorded.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class VideoSource extends MediaSource {
  private final NativeCapturerObserver capturerObserver;
  @Nullable
  private final SurfaceTextureHelper surfaceTextureHelper;
  private int outputWidth;
  private int outputHeight;
  private int outputFps;

  public VideoSource(long nativeSource, @Nullable SurfaceTextureHelper surfaceTextureHelper) {
    super(nativeSource);
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.capturerObserver = new NativeCapturerObserver(this.nativeSource);
  }

  /** The observer to give the capturer of this source. */
  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  /**
   * Records the wanted output format. Frames are passed on as captured, larger ones included.
   */
  public synchronized void adaptOutputFormat(int width, int height, int fps) {
    outputWidth = width;
    outputHeight = height;
    outputFps = fps;
  }

  public void setPreviewCallback(@Nullable NativeCapturerObserver.PreviewCallback previewCallback) {
    capturerObserver.setPreviewCallback(previewCallback);
  }

  /** Disposes the helper, so frames still queued on its handler are dropped. */
  public void dispose() {
    // Unlike WebRTC's dispose, the native source is not released; only the helper is.
    if (surfaceTextureHelper != null) {
      surfaceTextureHelper.dispose();
    }
  }

  @Override
  public synchronized String toString() {
    return "VideoSource[output " + outputWidth + "x" + outputHeight + "@" + outputFps + "]";
  }
}
