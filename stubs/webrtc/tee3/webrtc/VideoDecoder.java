/*
 * Stand-in for the missing tee3.webrtc.VideoDecoder: only the type that decoder factories return;
 * nothing in the SDK calls a decoder from Java.
 */
package tee3.webrtc;

/**
 * Declares no methods, unlike WebRTC's decoder with initDecode, decode and release.
 */
public interface VideoDecoder {
}
