/*
 * Stand-in for the missing tee3.webrtc.EglRenderer: the renderer behind a SurfaceViewRenderer,
 * here only the switch that stops frames from being drawn.
 */
package tee3.webrtc;

public class EglRenderer {
  private volatile boolean drawFrameInvalid;

  EglRenderer() {
  }

  /** While true, incoming frames are dropped instead of drawn. */
  public void invalidDrawFrame(boolean invalid) {
    drawFrameInvalid = invalid;
  }

  boolean isDrawFrameInvalid() {
    return drawFrameInvalid;
  }
}
