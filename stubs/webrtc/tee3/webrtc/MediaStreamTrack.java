/*
 * Stand-in for the missing tee3.webrtc.MediaStreamTrack: base of the tracks, holding the native
 * track handle that subclasses pass to their natives.
 */
package tee3.webrtc;

/**
 * Holds only the handle, where WebRTC's track also has id, kind, enabled state and dispose.
 */
public class MediaStreamTrack {
  final long nativeTrack;

  public MediaStreamTrack(long nativeTrack) {
    this.nativeTrack = nativeTrack;
  }
}
