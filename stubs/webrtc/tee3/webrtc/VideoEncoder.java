/*
 * Stand-in for the missing tee3.webrtc.VideoEncoder: only the type that encoder factories return;
 * nothing in the SDK calls an encoder from Java.
 */
package tee3.webrtc;

/**
 * Declares no methods, unlike WebRTC's encoder with initEncode, encode and release.
 */
public interface VideoEncoder {
}
