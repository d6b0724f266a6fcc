package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tee3.webrtc.SurfaceViewRenderer;
import tee3.webrtc.VideoFrame;

/**
 * Stand-in for the SDK's native engine and its servers (conference, recording, live, outgoing,
 * streams), which can't be had here. One in-process state holder that the Shadow* classes beside
 * it read and change: the engine state, the native handles, the rooms with their members and what
 * they published, and the other participants, which tests and the example play through
 * {@link Participant}. Callbacks are posted to the main looper, as the engine's thread would
 * call them. Reset between tests by {@link ShadowAVDEngine#reset()}.
 */
public final class AvdServer {
	private AvdServer() {
	}

	// ---- handles: non-zero longs from one counter, mapped to what they stand for ----
	private static long nextHandle = 1;
	private static final Map<Long, Object> handles = new HashMap<>();

	public static synchronized long handle(Object obj) {
		long h = nextHandle++;
		handles.put(h, obj);
		return h;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T object(long handle) {
		return (T) handles.get(handle);
	}

	public static synchronized void free(long handle) {
		handles.remove(handle);
	}

	/** Runs r on the main looper after the current native call has returned. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// ---- media: renders and video feeds, shared by every module ----

	/** What a VideoRenderer's native handle stands for: it shows the frames bound to it. */
	public static class Render {
		public final SurfaceViewRenderer view;
		/** frames received, and the size of the last one */
		public int frames;
		public int width;
		public int height;

		Render(SurfaceViewRenderer view) {
			this.view = view;
		}

		void onFrame(VideoFrame frame) {
			frames++;
			width = frame.getWidth();
			height = frame.getHeight();
			if (null != view) view.onFrame(frame);
		}
	}

	/**
	 * One video stream: frames from its source (a capturer's video source, a FakeVideoCapturer,
	 * a participant's camera) go to the renders and sinks bound to it, unless it is muted.
	 */
	public static class VideoFeed {
		public final boolean screencast;
		public final List<Render> renders = new ArrayList<>();
		public final List<Callback<VideoFrame>> sinks = new ArrayList<>();
		public boolean started;
		public boolean muted;
		/** frames pushed while not muted, and the size of the last one */
		public int frames;
		public int width;
		public int height;

		VideoFeed(boolean screencast) {
			this.screencast = screencast;
		}

		public void push(VideoFrame frame) {
			if (muted) return;
			frames++;
			width = frame.getWidth();
			height = frame.getHeight();
			for (Render r : new ArrayList<>(renders)) r.onFrame(frame);
			for (Callback<VideoFrame> sink : new ArrayList<>(sinks)) sink.call(frame);
		}

		/** Binds r to this feed alone: a render shows one feed at a time. */
		public void attach(Render r) {
			for (Object o : handles.values()) {
				if (o instanceof VideoFeed) ((VideoFeed) o).renders.remove(r);
			}
			if (!renders.contains(r)) renders.add(r);
		}
	}

	/** A plain I420 frame of that size, every byte the given value: a participant's picture. */
	public static VideoFrame frame(int width, int height, int value) {
		byte[] data = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		java.util.Arrays.fill(data, (byte) value);
		return new VideoFrame(new VideoFrame.Buffer(width, height, data), 0, 0);
	}

	// ---- the engine ----
	static boolean working = false;
	static String serverUrl = "";
	static final Map<Integer, String> engineOptions = new HashMap<>();
	static String logFile = null;

	// ---- rooms ----
	static final Map<String, RoomState> rooms = new LinkedHashMap<>();

	/** The server's room of that id, created on first use. */
	public static RoomState room(String roomId) {
		RoomState rs = rooms.get(roomId);
		if (null == rs) {
			rs = new RoomState(roomId);
			rooms.put(roomId, rs);
		}
		return rs;
	}

	// ---- server state: rooms, users and chat ----

	// ---- server state: audio ----

	/** The engine's one external audio input (FakeAudioCapturer is a process-wide singleton). */
	public static class AudioInput {
		public boolean enabled;
		/** PCM and AAC frames taken */
		public int frames;
	}

	static AudioInput audioInput = new AudioInput();

	/** 16-bit PCM as the engine takes it: 0 or Err_Invalid_Arg for a bad rate, channel count or length. */
	static int pcmFormat(int rate, int channels, byte[] data, int len) {
		if (!pcmFormat(rate, channels) || null == data || len <= 0 || len > data.length
				|| 0 != len % (2 * channels)) return ErrorCode.Err_Invalid_Arg;
		return ErrorCode.AVD_OK;
	}

	static boolean pcmFormat(int rate, int channels) {
		return (8000 == rate || 16000 == rate || 32000 == rate || 44100 == rate || 48000 == rate)
				&& (1 == channels || 2 == channels);
	}

	/** Little-endian 16-bit samples of data[0, len) and back. */
	static short[] samples(byte[] data, int len) {
		short[] s = new short[len / 2];
		for (int i = 0; i < s.length; i++) s[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		return s;
	}

	public static byte[] bytes(short[] s) {
		byte[] b = new byte[2 * s.length];
		for (int i = 0; i < s.length; i++) {
			b[2 * i] = (byte) s[i];
			b[2 * i + 1] = (byte) (s[i] >> 8);
		}
		return b;
	}

	/** The level of some samples: their peak magnitude, 0 to 32767. */
	static int peak(short[] s) {
		int p = 0;
		for (short v : s) p = Math.max(p, Math.min(32767, Math.abs(v)));
		return p;
	}

	/** Resamples (nearest sample) and remixes (mono copied, stereo averaged) to rate and channels. */
	static short[] convert(short[] s, int rate, int channels, int toRate, int toChannels) {
		int frames = (int) ((long) s.length / channels * toRate / rate);
		short[] out = new short[frames * toChannels];
		for (int j = 0; j < frames; j++) {
			int i = (int) ((long) j * rate / toRate) * channels;
			for (int c = 0; c < toChannels; c++) {
				out[j * toChannels + c] = channels == toChannels ? s[i + c]
						: 1 == channels ? s[i] : (short) ((s[i] + s[i + 1]) / 2);
			}
		}
		return out;
	}

	// ---- server state: video ----

	// ---- server state: screen and local recording ----

	// ---- server state: live ----

	// ---- server state: records, outgoing users, importer, rtsp ----

	// ---- server state: whiteboard ----

	static void reset() {
		handles.clear();
		nextHandle = 1;
		working = false;
		serverUrl = "";
		engineOptions.clear();
		logFile = null;
		rooms.clear();
		// ---- reset: rooms, users and chat ----

		// ---- reset: audio ----

		audioInput = new AudioInput();

		// ---- reset: video ----

		// ---- reset: screen and local recording ----

		// ---- reset: live ----

		// ---- reset: records, outgoing users, importer, rtsp ----

		// ---- reset: whiteboard ----
	}

	/** What the server knows of one user in a room. */
	public static class UserState {
		public final String userId;
		public String userName;
		public String userData;
		public String userAgent = "";
		public int status;

		UserState(String userId, String userName, String userData) {
			this.userId = userId;
			this.userName = null == userName ? "" : userName;
			this.userData = null == userData ? "" : userData;
		}

		User toUser() {
			return new User(userId, userName, status, userData, userAgent);
		}
	}

	/** A room on the server: its members, the local user of this process and its listeners. */
	public static class RoomState {
		public final String roomId;
		String roomName;
		String roomTopic = "";
		String hostId = "";
		RoomInfo.RoomStatus status = RoomInfo.RoomStatus.opening;
		/** every user in the room, the local one included, in joining order */
		final Map<String, UserState> users = new LinkedHashMap<>();
		/** the local user, while joined */
		UserState self;
		/** the user of the last join, for reJoin */
		User lastJoinUser;
		/** the other participants, played by tests or the example */
		final Map<String, Participant> participants = new LinkedHashMap<>();
		final Map<String, String> appData = new LinkedHashMap<>();
		/** device id to owner user id */
		final Map<String, String> devices = new HashMap<>();
		final Map<Integer, String> options = new HashMap<>();

		Room.Listener roomListener;
		MUserManager.Listener userListener;

		// ---- room state: rooms, users and chat ----

		// ---- room state: audio ----

		/** microphone status of each user (none when absent) */
		final Map<String, Device.DeviceStatus> mics = new HashMap<>();
		/** the users whose audio the local user subscribed to; those muted for local playout */
		final java.util.Set<String> audioSubs = new java.util.LinkedHashSet<>();
		final java.util.Set<String> audioMuted = new java.util.HashSet<>();
		/** user id to {sampleRate, channels} of a PCM listener */
		final Map<String, int[]> pcmListeners = new HashMap<>();
		boolean speakerMuted;
		boolean levelMonitor;
		/** MAudio's native listener, and its mixer-data half while set, with the mix format */
		MAudio.Listener audioListener;
		MAudio.MixerDataListener mixer;
		int mixerRate = 48000;
		int mixerChannels = 1;
		/** what the next audio tick reports: local input peak, peaks of the subscribed, the mix */
		int inputPeak;
		final Map<String, Integer> streamPeaks = new HashMap<>();
		final Map<String, Integer> mixAt = new HashMap<>();
		int[] mix = new int[0];
		int mixLen;
		long mixPts = -1;
		boolean tickPosted;

		public Device.DeviceStatus micStatus(String userId) {
			Device.DeviceStatus st = mics.get(userId);
			return null == st ? Device.DeviceStatus.none : st;
		}

		boolean micOpen(String userId) {
			Device.DeviceStatus st = micStatus(userId);
			return Device.DeviceStatus.published == st || Device.DeviceStatus.muted == st;
		}

		/** MAudio's listener, called on the main looper. */
		void toAudio(final Callback<MAudio.Listener> cb) {
			post(() -> {
				if (null != audioListener) cb.call(audioListener);
			});
		}

		/**
		 * op ("open", "close", "mute", "unmute") on userId's microphone: Err_Wrong_Status unless its
		 * state allows it. Closing ends the subscriptions to it. Everybody is told the new status.
		 */
		public int micChange(String userId, String op) {
			Device.DeviceStatus st = micStatus(userId);
			Device.DeviceStatus to;
			if ("open".equals(op) && !micOpen(userId) || "unmute".equals(op) && Device.DeviceStatus.muted == st) {
				to = Device.DeviceStatus.published;
			} else if ("close".equals(op) && micOpen(userId)) {
				to = Device.DeviceStatus.none;
				audioSubs.remove(userId);
				for (Participant p : participants.values()) p.audioSubs.remove(userId);
			} else if ("mute".equals(op) && Device.DeviceStatus.published == st) {
				to = Device.DeviceStatus.muted;
			} else {
				return ErrorCode.Err_Wrong_Status;
			}
			mics.put(userId, to);
			tellParticipants(userId, "microphone:" + userId + ":" + to);
			final Device.DeviceStatus status = to;
			final String from = userId.equals(selfId()) ? "" : userId;
			toAudio(l -> l.onMicrophoneStatusNotify(status, from));
			return ErrorCode.AVD_OK;
		}

		/**
		 * Audio from userId's microphone, whatever brings it (a participant, FakeAudioCapturer, an
		 * importer): 16-bit PCM to the participants that subscribed to it, and, when it is the local
		 * user's or a subscribed one's, to its PCM listener, the levels and the mix. An unknown user
		 * is Err_Not_Found, a closed microphone Err_Wrong_Status; a muted one sends nothing.
		 */
		public int audio(final String userId, final long timestampNs, int rate, int channels, byte[] data, int len) {
			int err = pcmFormat(rate, channels, data, len);
			if (0 != err) return err;
			if (!users.containsKey(userId)) return ErrorCode.Err_Not_Found;
			if (!micOpen(userId)) return ErrorCode.Err_Wrong_Status;
			if (Device.DeviceStatus.muted == micStatus(userId)) return ErrorCode.AVD_OK;
			short[] s = samples(data, len);
			int peak = peak(s);
			heard(userId, s.length / channels, peak);
			boolean self = userId.equals(selfId());
			if (!self && !audioSubs.contains(userId)) return ErrorCode.AVD_OK;
			final int[] f = pcmListeners.get(userId);
			if (null != f) {
				final byte[] out = bytes(convert(s, rate, channels, f[0], f[1]));
				toAudio(l -> l.onAudioData(userId, timestampNs, f[0], f[1], out, out.length));
			}
			if (null == mixer && !levelMonitor) return ErrorCode.AVD_OK;
			if (self) {
				inputPeak = Math.max(inputPeak, peak);
			} else {
				streamPeaks.put(userId, Math.max(peak, streamPeaks.getOrDefault(userId, 0)));
				if (!audioMuted.contains(userId)) {
					short[] m = convert(s, rate, channels, mixerRate, mixerChannels);
					Participant p = participants.get(userId);
					double gain = null == p ? 1 : p.volume;
					int at = mixAt.getOrDefault(userId, 0);
					if (mix.length < at + m.length) mix = java.util.Arrays.copyOf(mix, at + m.length);
					for (int i = 0; i < m.length; i++) mix[at + i] += (int) Math.round(m[i] * gain);
					mixAt.put(userId, at + m.length);
					mixLen = Math.max(mixLen, at + m.length);
				}
			}
			if (mixPts < 0) mixPts = timestampNs / 1000000;
			if (!tickPosted) {
				tickPosted = true;
				post(this::audioTick);
			}
			return ErrorCode.AVD_OK;
		}

		/** Participants that subscribed to fromId hear frames at that level (-1: not known). */
		void heard(String fromId, int frames, int level) {
			for (Participant p : participants.values()) {
				if (!p.audioSubs.contains(fromId)) continue;
				p.audioFrames.put(fromId, frames + p.audioFrames.getOrDefault(fromId, 0));
				if (level >= 0) p.audioLevels.put(fromId, level);
			}
		}

		/**
		 * The engine's playout period: what came in since the last one goes out as one mix to the
		 * mixer listener (on this thread, as the engine calls it) and as levels to the monitor.
		 */
		void audioTick() {
			tickPosted = false;
			short[] m = new short[mixLen];
			for (int i = 0; i < mixLen; i++) m[i] = (short) Math.max(-32768, Math.min(32767, mix[i]));
			if (null != mixer && m.length > 0) {
				byte[] b = bytes(m);
				mixer.onAudioData(mixPts, b, b.length);
			}
			if (levelMonitor && null != audioListener) {
				audioListener.onAudioLevelMonitorNotify(
						new MAudio.AudioInfo(new HashMap<>(streamPeaks), inputPeak, speakerMuted ? 0 : peak(m)));
			}
			inputPeak = 0;
			streamPeaks.clear();
			mixAt.clear();
			mix = new int[0];
			mixLen = 0;
			mixPts = -1;
		}

		// ---- room state: video ----

		// ---- room state: screen and local recording ----

		// ---- room state: live ----

		// ---- room state: records, outgoing users, importer, rtsp ----

		// ---- room state: whiteboard ----

		RoomState(String roomId) {
			this.roomId = roomId;
			this.roomName = roomId;
		}

		public boolean joined() {
			return null != self;
		}

		String selfId() {
			return null == self ? "" : self.userId;
		}

		/** The local user's room listener, called on the main looper. */
		void toRoom(final Callback<Room.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != roomListener) cb.call(roomListener);
				}
			});
		}

		/** The local user's user-manager listener, called on the main looper, while joined. */
		void toUsers(final Callback<MUserManager.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != userListener && joined()) cb.call(userListener);
				}
			});
		}

		/** Tells each participant but `except` what happened. */
		void tellParticipants(String except, String event) {
			for (Participant p : participants.values()) {
				if (!p.userId.equals(except)) p.received.add(event);
			}
		}

		void leaveSelf(int reason) {
			if (null == self) return;
			String id = self.userId;
			users.remove(id);
			self = null;
			// ---- local user left: rooms, users and chat ----

			// ---- local user left: audio ----

			mics.remove(id);
			audioSubs.clear();
			audioMuted.clear();
			for (Participant p : participants.values()) p.audioSubs.remove(id);

			// ---- local user left: video ----

			// ---- local user left: screen and local recording ----

			// ---- local user left: live ----

			// ---- local user left: records, outgoing users, importer, rtsp ----

			// ---- local user left: whiteboard ----

			tellParticipants(null, "leave:" + id + ":" + reason);
		}
	}

	public interface Callback<T> {
		void call(T listener);
	}

	/**
	 * Another participant of a room, played by a test or the example: what it does reaches the
	 * local user's listeners; what the local user does to it is kept in {@link #received}.
	 */
	public static class Participant {
		public final String roomId;
		public final String userId;
		/** what this participant received, one line an event ("publicData:from:text", ...) */
		public final List<String> received = new ArrayList<>();

		Participant(String roomId, String userId) {
			this.roomId = roomId;
			this.userId = userId;
		}

		/** Joins the room as userId; the local user's Listener gets onUserJoinNotify. */
		public static Participant join(String roomId, String userId, String userName) {
			RoomState rs = AvdServer.room(roomId);
			final UserState us = new UserState(userId, userName, "");
			rs.users.put(userId, us);
			Participant p = new Participant(roomId, userId);
			rs.participants.put(userId, p);
			rs.tellParticipants(userId, "join:" + userId);
			rs.toUsers(new Callback<MUserManager.Listener>() {
				public void call(MUserManager.Listener l) { l.onUserJoinNotify(us.toUser()); }
			});
			return p;
		}

		public RoomState room() {
			return AvdServer.room(roomId);
		}

		UserState user() {
			return room().users.get(userId);
		}

		/** Leaves the room; the local user's Listener gets onUserLeaveNotify. */
		public void leave() {
			leave(0);
		}

		/** Leaves for a reason (a kick-out): onUserLeaveNotify(reason, user) unless it is 0. */
		void leave(final int reason) {
			RoomState rs = room();
			final UserState us = rs.users.remove(userId);
			rs.participants.remove(userId);
			if (null == us) return;
			// ---- participant left: rooms, users and chat ----

			// ---- participant left: audio ----

			rs.mics.remove(userId);
			rs.audioSubs.remove(userId);
			rs.audioMuted.remove(userId);
			rs.pcmListeners.remove(userId);
			for (Participant o : rs.participants.values()) o.audioSubs.remove(userId);

			// ---- participant left: video ----

			// ---- participant left: screen and local recording ----

			// ---- participant left: live ----

			// ---- participant left: records, outgoing users, importer, rtsp ----

			// ---- participant left: whiteboard ----

			rs.tellParticipants(userId, "leave:" + userId + ":" + reason);
			rs.toUsers(new Callback<MUserManager.Listener>() {
				public void call(MUserManager.Listener l) {
					if (0 == reason) l.onUserLeaveNotify(us.toUser());
					else l.onUserLeaveNotify(reason, us.toUser());
				}
			});
		}

		// ---- participant actions: rooms, users and chat ----

		// ---- participant actions: audio ----

		/** the users whose audio this participant subscribed to, the frames heard from each and their last level */
		public final java.util.Set<String> audioSubs = new java.util.LinkedHashSet<>();
		public final Map<String, Integer> audioFrames = new HashMap<>();
		public final Map<String, Integer> audioLevels = new HashMap<>();
		/** the local playout gain of this participant's audio (AudioTrack.setVolume), 0 to 10 */
		public double volume = 1;

		/** "open", "close", "mute" or "unmute" this participant's microphone. */
		public int microphone(String op) {
			return room().micChange(userId, op);
		}

		/** Speaks into its microphone: 16-bit PCM samples. */
		public int speak(long timestampNs, int sampleRate, int channels, short... samples) {
			byte[] b = bytes(samples);
			return room().audio(userId, timestampNs, sampleRate, channels, b, b.length);
		}

		/** Subscribes to fromId's audio: Err_Not_Found unless fromId publishes some. */
		public int subscribeAudio(String fromId) {
			if (!room().micOpen(fromId)) return ErrorCode.Err_Not_Found;
			audioSubs.add(fromId);
			return ErrorCode.AVD_OK;
		}

		/** The native handle of the local playout track of this participant's audio (tee3.webrtc.AudioTrack). */
		public long audioTrack() {
			return handle(this);
		}

		// ---- participant actions: video ----

		// ---- participant actions: screen and local recording ----

		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----

		// ---- participant actions: whiteboard ----
	}
}
