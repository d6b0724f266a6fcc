/*
 * Stand-in for the missing tee3.webrtc.MediaSource: base of the audio and video sources, holding
 * the native source handle.
 */
package tee3.webrtc;

/**
 * Holds only the handle, where WebRTC's MediaSource also offers state() and dispose().
 */
public class MediaSource {
  final long nativeSource;

  public MediaSource(long nativeSource) {
    this.nativeSource = nativeSource;
  }
}
