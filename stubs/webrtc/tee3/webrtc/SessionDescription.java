/*
 * Stand-in for the missing tee3.webrtc.SessionDescription: only the type that
 * SdpObserver.onCreateSuccess takes; nothing in the SDK makes or reads one from Java.
 */
package tee3.webrtc;

/**
 * Empty, unlike WebRTC's SessionDescription, which carries a type and the SDP text.
 */
public class SessionDescription {
}
