/*
 * Stand-in for the missing tee3.webrtc.ThreadUtils: the stand-in has no capture threads, so a
 * task meant for a handler's thread simply runs on the caller's thread.
 */
package tee3.webrtc;

import android.os.Handler;

public class ThreadUtils {
  private ThreadUtils() {
  }

  /**
   * Runs the task now, on the calling thread. Waiting for the handler's looper (the main looper
   * here) from another thread could block forever while a test holds that looper.
   */
  public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
    // WebRTC's version runs it on the handler's thread and waits.
    runner.run();
  }
}
