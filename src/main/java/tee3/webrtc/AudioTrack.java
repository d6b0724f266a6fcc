/*
 * Audio track backed by a native handle.
 */
package tee3.webrtc;

public class AudioTrack extends MediaStreamTrack {
  public AudioTrack(long nativeTrack) {
    super(nativeTrack);
  }

  /**
   * Volume changes go straight to native code.
   */
  public void setVolume(double volume) {
    nativeSetVolume(nativeTrack, volume);
  }

  private static native void nativeSetVolume(long nativeTrack, double volume);
}
