/*
 * Stand-in for the missing tee3.webrtc.SurfaceViewRenderer: the view a VideoRenderer shows video
 * in. It draws nothing; it counts the frames it would draw and keeps the last one, so the app and
 * tests can see what it shows.
 */
package tee3.webrtc;

import android.content.Context;
import android.view.SurfaceView;

import javax.annotation.Nullable;

public class SurfaceViewRenderer extends SurfaceView {
  private final EglRenderer eglRenderer = new EglRenderer();
  private boolean mirror;
  private int frameCount;
  @Nullable
  private VideoFrame lastFrame;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public EglRenderer getEglRenderer() {
    return eglRenderer;
  }

  /** Nothing to do: the stand-in does no layout of its own. */
  public void enableMeasure(boolean enable) {
  }

  /** Mirrors the shown picture from now on, the last frame included. */
  public synchronized void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public synchronized boolean isMirror() {
    return mirror;
  }

  /** Forgets the last frame; the frame count stays. */
  public synchronized void clearImage() {
    lastFrame = null;
  }

  /** Shows the frame, unless drawing is invalidated through the EglRenderer. */
  public synchronized void onFrame(VideoFrame frame) {
    // Nothing is drawn, unlike WebRTC's renderer, which hands the frame to its EglRenderer.
    if (eglRenderer.isDrawFrameInvalid()) {
      return;
    }
    frameCount++;
    lastFrame = frame;
  }

  /** Frames shown so far. */
  public synchronized int getFrameCount() {
    return frameCount;
  }

  /** The frame shown now; null before the first frame and after clearImage. */
  @Nullable
  public synchronized VideoFrame getLastFrame() {
    return lastFrame;
  }
}
