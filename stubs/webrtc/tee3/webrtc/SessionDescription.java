/*
 * Stand-in for the missing tee3.webrtc.SessionDescription: the SDP text and its type, as given
 * to SdpObserver.onCreateSuccess.
 */
package tee3.webrtc;

public class SessionDescription {
  public enum Type { OFFER, PRANSWER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
