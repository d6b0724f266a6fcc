/*
 * Stand-in for the missing tee3.webrtc.Loggable: receiver of the messages of Logging once it is
 * injected there.
 */
package tee3.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
