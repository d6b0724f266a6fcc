/*
 * Stand-in for the missing tee3.webrtc.SurfaceTextureHelper: no surface texture and no thread, it
 * only provides the handler (on the main looper) that the capturers post their frames to.
 */
package tee3.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class SurfaceTextureHelper {
  /**
   * Would get each texture frame; no texture exists in the stand-in, so it is never called.
   */
  public interface OnTextureFrameAvailableListener {
    void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());

  private SurfaceTextureHelper() {
  }

  /** threadName and sharedContext are not used: there is no thread and no GL. */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  /** A handler on the main looper, one per helper. */
  public Handler getHandler() {
    return handler;
  }

  /** Nothing feeds this helper, so the listener never gets a frame. */
  public void startListening(OnTextureFrameAvailableListener listener) {
  }

  public void stopListening() {
  }

  /** A black I420 buffer of the given size (luma 0, chroma 128); the matrix is ignored. */
  public VideoFrame.Buffer createTextureBuffer(int width, int height, Matrix transformMatrix) {
    // WebRTC's helper wraps its OES texture here, but no texture exists, so plain bytes are made.
    byte[] data = new byte[VideoFrame.Buffer.i420Size(width, height)];
    Arrays.fill(data, width * height, data.length, (byte) 128);
    return new VideoFrame.Buffer(width, height, data);
  }

  /** Removes everything still queued on this helper's handler, pending frames included. */
  public void dispose() {
    // Unlike WebRTC's, this quits no thread and releases no texture; the main looper keeps
    // running.
    handler.removeCallbacksAndMessages(null);
  }
}
