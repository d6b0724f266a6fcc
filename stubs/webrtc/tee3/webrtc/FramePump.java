/*
 * Stand-in base of the missing tee3.webrtc camera and screen capturers: instead of a device it
 * makes one plain I420 frame of the requested size every 1000/fps ms, posted on the handler of
 * the SurfaceTextureHelper, from startCapture until stopCapture or dispose. All bytes of a frame
 * are its index since startCapture, & 0xff.
 */
package tee3.webrtc;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;

abstract class FramePump implements VideoCapturer {
  private SurfaceTextureHelper surfaceTextureHelper;
  private CapturerObserver capturerObserver;
  private int width;
  private int height;
  private int framerate;
  private boolean capturing;
  private int frameIndex;

  private final Runnable frameTask = new Runnable() {
    @Override
    public void run() {
      pumpFrame();
    }
  };

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.capturerObserver = capturerObserver;
  }

  /** Reports the start, then delivers the first frame one frame interval later. */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    // A second start restarts the pump rather than running two of them.
    stopPumping();
    changeCaptureFormat(width, height, framerate);
    capturing = true;
    frameIndex = 0;
    // WebRTC reports the start once the camera has opened on its own thread; here it comes inside
    // startCapture, before it returns.
    capturerObserver.onCapturerStarted(true);
    scheduleNextFrame();
  }

  /** Does nothing unless capturing. */
  @Override
  public synchronized void stopCapture() {
    if (!capturing) {
      return;
    }
    stopPumping();
    capturerObserver.onCapturerStopped();
  }

  /** The next frame has the new size; the interval changes from the frame after it. */
  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate;
  }

  /** Stops the frames without reporting a stop. */
  @Override
  public synchronized void dispose() {
    // WebRTC's camera capturers stop through stopCapture here, so they do report the stop.
    stopPumping();
  }

  protected synchronized boolean isCapturing() {
    return capturing;
  }

  /** Rotation put on the frames; subclasses may override. */
  protected int getFrameRotation() {
    return 0;
  }

  /** Hands a frame to the observer; subclasses may add to it. Called with this object locked. */
  protected void onFrame(VideoFrame frame) {
    capturerObserver.onFrameCaptured(frame);
  }

  private synchronized void pumpFrame() {
    if (!capturing) {
      return;
    }
    // Scheduled first, so a stopCapture made from inside onFrame removes it again.
    scheduleNextFrame();
    byte[] data = new byte[VideoFrame.Buffer.i420Size(width, height)];
    Arrays.fill(data, (byte) frameIndex);
    frameIndex++;
    onFrame(new VideoFrame(new VideoFrame.Buffer(width, height, data), getFrameRotation(),
        SystemClock.elapsedRealtimeNanos()));
  }

  private void scheduleNextFrame() {
    surfaceTextureHelper.getHandler().postDelayed(frameTask, 1000 / Math.max(1, framerate));
  }

  private void stopPumping() {
    capturing = false;
    if (surfaceTextureHelper != null) {
      surfaceTextureHelper.getHandler().removeCallbacks(frameTask);
    }
  }
}
