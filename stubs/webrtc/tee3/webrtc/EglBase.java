/*
 * Stand-in for the missing tee3.webrtc.EglBase: no EGL here, only a context object that can be
 * handed around and shared.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class EglBase {
  /** Opaque handle of an EglBase, given to create() to share it. */
  public interface Context {
  }

  private final Context context = new Context() {};

  private EglBase() {
  }

  /** sharedContext may be null; there is nothing to share in the stand-in. */
  public static EglBase create(@Nullable Context sharedContext) {
    // Unlike WebRTC's create, no EGL context is made.
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  /** Nothing to free. */
  public void release() {
  }
}
