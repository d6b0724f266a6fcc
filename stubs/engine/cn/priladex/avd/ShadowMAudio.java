/*
 * Imitates MAudio's native calls by reading and changing the room state that AvdServer keeps for
 * the wrapped object, and answers through the audio listener stored in that state.
 */
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for MAudio's native half: the room's microphones, playout mutes, audio subscriptions,
 * level monitor, mixer and PCM listeners, kept in {@link AvdServer}.
 */
@Implements(MAudio.class)
public class ShadowMAudio extends ShadowModule {
	/** 0 for a user of the room, else Err_Invalid_Arg (no id) or Err_Not_Found. */
	private static int user(RoomState rs, String userId) {
		if (null == userId || userId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		return rs.users.containsKey(userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
	}

	/** 0 for another user of the joined room. */
	private static int other(RoomState rs, String userId) {
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		int err = user(rs, userId);
		if (0 == err && userId.equals(rs.selfId())) return ErrorCode.Err_Invalid_Arg;
		return err;
	}

	@Implementation
	protected long nativeCreateListener(MAudio.Listener listener) {
		rs().audioListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		RoomState rs = rs();
		if (null != rs && rs.audioListener == AvdServer.object(listener)) {
			rs.audioListener = null;
			rs.mixer = null;
			rs.pcmListeners.clear();
		}
		AvdServer.free(listener);
	}

	/** The local microphone: open and close answer on the listener too. */
	private int local(String op) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		int r = rs.micChange(rs.selfId(), op);
		if (0 == r && "open".equals(op)) rs.toAudio(l -> l.onOpenMicrophoneResult(ErrorCode.AVD_OK));
		if (0 == r && "close".equals(op)) rs.toAudio(l -> l.onCloseMicrophoneResult(ErrorCode.AVD_OK));
		return r;
	}

	/** A command to another user's microphone, which it carries out. */
	private int remotecmd(String userId, String op) {
		RoomState rs = rs();
		if (rs.joined() && rs.selfId().equals(userId)) return local(op);
		int err = other(rs, userId);
		if (0 != err) return err;
		Participant p = rs.participants.get(userId);
		if (null != p) p.received.add("remotecmd:" + op + ":" + rs.selfId());
		return rs.micChange(userId, op);
	}

	@Implementation
	protected int nativeopenMicrophone() {
		return local("open");
	}

	@Implementation
	protected int nativecloseMicrophone() {
		return local("close");
	}

	@Implementation
	protected int nativemuteMicrophone() {
		return local("mute");
	}

	@Implementation
	protected int nativeunmuteMicrophone() {
		return local("unmute");
	}

	@Implementation
	protected Device.DeviceStatus nativegetMicrophoneStatus() {
		RoomState rs = rs();
		return rs.micStatus(rs.selfId());
	}

	@Implementation
	protected int nativegetMicrophoneStatus2() {
		return nativegetMicrophoneStatus().ordinal();
	}

	@Implementation
	protected boolean nativeismuteMicrophone() {
		return Device.DeviceStatus.muted == nativegetMicrophoneStatus();
	}

	@Implementation
	protected Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId) {
		return rs().micStatus(userId);
	}

	@Implementation
	protected int nativeremotecmdOpenMicrophone(String userId) {
		return remotecmd(userId, "open");
	}

	@Implementation
	protected int nativeremotecmdCloseMicrophone(String userId) {
		return remotecmd(userId, "close");
	}

	@Implementation
	protected int nativeremotecmdMuteMicrophone(String userId) {
		return remotecmd(userId, "mute");
	}

	@Implementation
	protected int nativeremotecmdUnmuteMicrophone(String userId) {
		return remotecmd(userId, "unmute");
	}

	@Implementation
	protected int nativemuteSpeaker() {
		rs().speakerMuted = true;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeunmuteSpeaker() {
		rs().speakerMuted = false;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeismuteSpeaker() {
		return rs().speakerMuted;
	}

	/** Mutes (or unmutes) the local playout of another user's audio. */
	private int muteAudio(String userId, boolean mute) {
		RoomState rs = rs();
		int err = other(rs, userId);
		if (0 != err) return err;
		if (mute) rs.audioMuted.add(userId);
		else rs.audioMuted.remove(userId);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativemuteAudio(String userId) {
		return muteAudio(userId, true);
	}

	@Implementation
	protected int nativeunmuteAudio(String userId) {
		return muteAudio(userId, false);
	}

	@Implementation
	protected boolean nativeismuteAudio(String userId) {
		return rs().audioMuted.contains(userId);
	}

	@Implementation
	protected int nativemonitorAudioLevel() {
		rs().levelMonitor = true;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeunmonitorAudioLevel() {
		rs().levelMonitor = false;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeismonitorAudioLevel() {
		return rs().levelMonitor;
	}

	/** The mix in the room's last mix format (48 kHz mono at first). */
	@Implementation
	protected int nativesetMixerDataListener(long cb) {
		RoomState rs = rs();
		return nativesetMixerDataListener2(cb, rs.mixerRate, rs.mixerChannels);
	}

	/** The mix goes to cb (0 stops it) in that format, which onAudioParam tells first. */
	@Implementation
	protected int nativesetMixerDataListener2(long cb, final int sampleRate, final int channels) {
		RoomState rs = rs();
		Object l = AvdServer.object(cb);
		if (0 != cb && !(l instanceof MAudio.MixerDataListener)) return ErrorCode.Err_Invalid_Arg;
		if (0 != cb && !AvdServer.pcmFormat(sampleRate, channels)) return ErrorCode.Err_Invalid_Arg;
		final MAudio.MixerDataListener mixer = (MAudio.MixerDataListener) l;
		rs.mixer = mixer;
		rs.mixAt.clear();
		rs.mix = new int[0];
		rs.mixLen = 0;
		if (null == mixer) return ErrorCode.AVD_OK;
		rs.mixerRate = sampleRate;
		rs.mixerChannels = channels;
		AvdServer.post(() -> mixer.onAudioParam(sampleRate, channels));
		return ErrorCode.AVD_OK;
	}

	/** Asks the server for a user's audio: the result, Err_Not_Found if it publishes none, comes later. */
	@Implementation
	protected int nativesubscribe(final String userId) {
		RoomState rs = rs();
		int err = other(rs, userId);
		if (0 != err) return err;
		final int result = rs.micOpen(userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
		if (0 == result) rs.audioSubs.add(userId);
		rs.toAudio(l -> ((MAudio.SubscribeListener) l).onSubscribeResult(result, userId));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeunsubscribe(final String userId) {
		RoomState rs = rs();
		int err = other(rs, userId);
		if (0 != err) return err;
		final int result = rs.audioSubs.remove(userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
		rs.toAudio(l -> ((MAudio.SubscribeListener) l).onUnsubscribeResult(result, userId));
		return ErrorCode.AVD_OK;
	}

	/** The other users whose microphone is open (published or muted). */
	@Implementation
	protected List<String> nativegetPubAudioUsers() {
		RoomState rs = rs();
		List<String> ids = new ArrayList<>();
		for (String id : rs.users.keySet()) {
			if (!id.equals(rs.selfId()) && rs.micOpen(id)) ids.add(id);
		}
		return ids;
	}

	@Implementation
	protected List<String> nativegetSubAudioUsers() {
		return new ArrayList<>(rs().audioSubs);
	}

	@Implementation
	protected boolean nativeisAudioPublished(String userId) {
		return rs().micOpen(userId);
	}

	@Implementation
	protected boolean nativeisAudioSubscribed(String userId) {
		return rs().audioSubs.contains(userId);
	}

	/** userId's PCM (the local user's or a subscribed one's) goes to cb in that format. */
	@Implementation
	protected int nativeregisterPCMDataListener(String userId, long cb, int sampleRate, int channels) {
		RoomState rs = rs();
		int err = user(rs, userId);
		if (0 != err) return err;
		if (!(AvdServer.object(cb) instanceof MAudio.Listener) || !AvdServer.pcmFormat(sampleRate, channels)) {
			return ErrorCode.Err_Invalid_Arg;
		}
		rs.pcmListeners.put(userId, new int[] {sampleRate, channels});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeunregisterPCMDataListener(String userId) {
		if (null == userId || userId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		return null == rs().pcmListeners.remove(userId) ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
	}
}
