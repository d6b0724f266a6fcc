package tee3.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.priladex.avd.AvdServer;

/**
 * Stand-in for tee3.webrtc.AudioTrack's native half: a track is the local playout of a
 * participant's audio (AvdServer.Participant#audioTrack); its volume is that audio's gain in the mix.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrack {

	/** A gain from 0 to 10, as webrtc takes it; others are ignored. */
	@Implementation
	protected static void nativeSetVolume(long nativeTrack, double volume) {
		Object track = AvdServer.object(nativeTrack);
		if (track instanceof AvdServer.Participant && volume >= 0 && volume <= 10) {
			((AvdServer.Participant) track).volume = volume;
		}
	}
}
