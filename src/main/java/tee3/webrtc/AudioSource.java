/*
 * Audio source that passes its native handle straight to MediaSource.
 */
package tee3.webrtc;

public class AudioSource extends MediaSource {
  public AudioSource(long nativeSource) {
    super(nativeSource);
  }
}
