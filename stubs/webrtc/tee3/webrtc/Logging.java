/*
 * Stand-in for the missing tee3.webrtc.Logging: writes to android.util.Log, or, once a Loggable
 * is injected, hands it the messages at or above its severity and drops the others.
 */
package tee3.webrtc;

import android.util.Log;

import javax.annotation.Nullable;

public class Logging {
  public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  @Nullable
  private static Loggable loggable;
  private static Severity loggableSeverity = Severity.LS_NONE;

  private Logging() {
  }

  /** A null loggable goes back to android.util.Log. */
  public static synchronized void injectLoggable(@Nullable Loggable injectedLoggable,
      Severity severity) {
    loggable = injectedLoggable;
    loggableSeverity = severity;
  }

  public static void v(String tag, String message) {
    log(Severity.LS_VERBOSE, Log.VERBOSE, tag, message);
  }

  /** Severity has no debug level; debug messages count as LS_INFO. */
  public static void d(String tag, String message) {
    log(Severity.LS_INFO, Log.DEBUG, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, Log.ERROR, tag, message);
  }

  /** The stack trace follows the message after a newline. */
  public static void e(String tag, String message, Throwable e) {
    // WebRTC's Logging logs the message, the throwable's toString and its stack trace as three
    // messages; here a Loggable gets them in one call.
    e(tag, message + '\n' + Log.getStackTraceString(e));
  }

  private static void log(Severity severity, int priority, String tag, String message) {
    Loggable target;
    Severity minimum;
    synchronized (Logging.class) {
      target = loggable;
      minimum = loggableSeverity;
    }
    if (target == null) {
      Log.println(priority, tag, message);
    } else if (severity.compareTo(minimum) >= 0) {
      target.onLogMessage(message, severity, tag);
    }
  }
}
