/*
 * Stand-in for the missing tee3.webrtc.NativeCapturerObserver: passes capturer events and frames
 * of one video source on to the native side, showing each frame to a preview callback first.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class NativeCapturerObserver implements CapturerObserver {
  /**
   * Gets each captured frame before the native source does.
   */
  public interface PreviewCallback {
    void onPreviewFrame(VideoFrame frame);
  }

  private final long nativeSource;
  @Nullable
  private volatile PreviewCallback previewCallback;

  public NativeCapturerObserver(long nativeSource) {
    this.nativeSource = nativeSource;
  }

  /** Null removes the callback. */
  public void setPreviewCallback(@Nullable PreviewCallback previewCallback) {
    this.previewCallback = previewCallback;
  }

  @Override
  public void onCapturerStarted(boolean success) {
    nativeCapturerStarted(nativeSource, success);
  }

  @Override
  public void onCapturerStopped() {
    nativeCapturerStopped(nativeSource);
  }

  @Override
  public void onFrameCaptured(VideoFrame frame) {
    PreviewCallback callback = previewCallback;
    if (callback != null) {
      callback.onPreviewFrame(frame);
    }
    nativeOnFrameCaptured(nativeSource, frame.getWidth(), frame.getHeight(), frame.getRotation(),
        frame.getTimestampNs(), frame.getData());
  }

  private static native void nativeCapturerStarted(long source, boolean success);

  private static native void nativeCapturerStopped(long source);

  private static native void nativeOnFrameCaptured(long source, int width, int height,
      int rotation, long timestampNs, byte[] data);
}
