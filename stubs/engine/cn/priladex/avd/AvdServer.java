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

	// ---- server state: video ----

	// ---- server state: screen and local recording ----
	/** Recorders writing a file: reset closes those a test left open. */
	static final List<Recorder> openRecorders = new ArrayList<>();

	/** A screen shared in a room: its device, its owner and the feed of its frames. */
	public static class Screen {
		public final String deviceId;
		public final String ownerId;
		final String name;
		final MVideo.CameraCapability cap;
		final VideoOptions.VideoCodec codec;
		public final VideoFeed feed;
		int level;
		String description = "";
		/** by the local user (a participant's screen only) */
		public boolean subscribed;

		Screen(String deviceId, String ownerId, String name, MVideo.CameraCapability cap, VideoOptions.VideoCodec codec,
				VideoFeed feed) {
			this.deviceId = deviceId;
			this.ownerId = ownerId;
			this.name = name;
			this.cap = new MVideo.CameraCapability(cap.getWidth(), cap.getHeight(), cap.getMaxFPS());
			this.codec = codec;
			this.feed = feed;
		}

		MScreen.ScreenWindow toWindow() {
			return new MScreen.ScreenWindow(deviceId, name, level, description, Device.DeviceStatus.published, 0, cap,
					codec);
		}
	}

	/**
	 * A local recorder: the frames of the selected video feeds and the PCM of the selected users go
	 * to a file, or to a StreamOutListener on the main looper. Streams are numbered from 1 in the
	 * order their first chunk came. The file: a header "AVDR", int version 1, int complete (1 once
	 * stopped), int chunk count, long payload bytes; then per chunk a byte kind ('V' I420 frame,
	 * 'A' PCM), int stream, int width or sample rate, int height or channels, int length, the bytes.
	 */
	public static class Recorder {
		public final String id;
		final java.io.RandomAccessFile file;
		final MLocalRecord.StreamOutListener out;
		final boolean continueDecode;
		/** selected video: device id to the sink put on its feed */
		final Map<String, Callback<VideoFrame>> videos = new LinkedHashMap<>();
		final Map<String, VideoFeed> feeds = new HashMap<>();
		final java.util.Set<String> audioUsers = new java.util.HashSet<>();
		/** all audio: null none, "" everybody's, else everybody's but that user's */
		String allAudioBut;
		final Map<String, Integer> streams = new HashMap<>();
		public int videoFrames;
		public int audioChunks;
		long payload;

		Recorder(String id, java.io.RandomAccessFile file, MLocalRecord.StreamOutListener out, boolean continueDecode)
				throws java.io.IOException {
			this.id = id;
			this.file = file;
			this.out = out;
			this.continueDecode = continueDecode;
			if (null != file) {
				writeHeader(0);
				openRecorders.add(this);
			}
		}

		private void writeHeader(int complete) throws java.io.IOException {
			file.seek(0);
			file.writeBytes("AVDR");
			file.writeInt(1);
			file.writeInt(complete);
			file.writeInt(videoFrames + audioChunks);
			file.writeLong(payload);
			file.seek(file.length());
		}

		void selectVideo(final String deviceId, VideoFeed feed) {
			if (videos.containsKey(deviceId)) return;
			Callback<VideoFrame> sink = new Callback<VideoFrame>() {
				public void call(VideoFrame f) { chunk('V', "video:" + deviceId, f.getWidth(), f.getHeight(), f.getData()); }
			};
			videos.put(deviceId, sink);
			feeds.put(deviceId, feed);
			feed.sinks.add(sink);
		}

		boolean hears(String userId) {
			return audioUsers.contains(userId) || (null != allAudioBut && !userId.equals(allAudioBut));
		}

		void chunk(final char kind, String key, final int a, final int b, final byte[] data) {
			Integer n = streams.get(key);
			if (null == n) streams.put(key, n = streams.size() + 1);
			final int stream = n;
			if ('V' == kind) videoFrames++;
			else audioChunks++;
			payload += data.length;
			if (null != out) {
				post(new Runnable() {
					public void run() {
						if ('V' == kind) out.videoStreamOut(id, stream, a, b, true, data, data.length);
						else out.audioStreamOut(id, stream, a, b, data, data.length);
					}
				});
				return;
			}
			try {
				file.writeByte(kind);
				file.writeInt(stream);
				file.writeInt(a);
				file.writeInt(b);
				file.writeInt(data.length);
				file.write(data);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Stops taking streams; a file gets its final header and is closed. */
		void close() {
			for (Map.Entry<String, Callback<VideoFrame>> e : videos.entrySet()) feeds.get(e.getKey()).sinks.remove(e.getValue());
			videos.clear();
			if (null == file || !openRecorders.remove(this)) return;
			try {
				writeHeader(1);
				file.close();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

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

		// ---- reset: video ----

		// ---- reset: screen and local recording ----
		for (Recorder r : new ArrayList<>(openRecorders)) r.close();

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

		// ---- room state: video ----

		// ---- room state: screen and local recording ----
		MScreen.Listener screenListener;
		/** published screens by device id, in publishing order */
		final Map<String, Screen> screens = new LinkedHashMap<>();
		final Map<String, Recorder> recorders = new LinkedHashMap<>();

		/** The local user's MScreen listener, called on the main looper, while joined. */
		void toScreen(final Callback<MScreen.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != screenListener && joined()) cb.call(screenListener);
				}
			});
		}

		/** Takes a screen off the room: the others are told, renders and recorders lose it. */
		void unpublishScreen(Screen s) {
			screens.remove(s.deviceId);
			devices.remove(s.deviceId);
			s.feed.renders.clear();
			for (Recorder r : recorders.values()) {
				Callback<VideoFrame> sink = r.videos.remove(s.deviceId);
				if (null != sink) s.feed.sinks.remove(sink);
			}
			tellParticipants(s.ownerId, "unpublishScreen:" + s.deviceId);
			if (s.ownerId.equals(selfId())) return;
			final MScreen.ScreenWindow w = s.toWindow();
			toScreen(new Callback<MScreen.Listener>() {
				public void call(MScreen.Listener l) { l.onUnpublishScreenNotify(w); }
			});
		}

		/** PCM that userId says: it goes to the recorders that selected that user. */
		public void speakToRecorders(String userId, byte[] pcm, int sampleRate, int channels) {
			for (Recorder r : recorders.values()) {
				if (r.hears(userId)) r.chunk('A', "audio:" + userId, sampleRate, channels, pcm);
			}
		}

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

			// ---- local user left: video ----

			// ---- local user left: screen and local recording ----
			for (Screen s : new ArrayList<>(screens.values())) {
				if (s.ownerId.equals(id)) unpublishScreen(s);
				s.subscribed = false;
			}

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

			// ---- participant left: video ----

			// ---- participant left: screen and local recording ----
			for (Screen s : new ArrayList<>(rs.screens.values())) {
				if (s.ownerId.equals(userId)) rs.unpublishScreen(s);
			}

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

		// ---- participant actions: video ----

		// ---- participant actions: screen and local recording ----
		/** Shares a screen of that size (vp8) as userId_name; the local user gets onPublishScreenNotify. */
		public String publishScreen(String name, int width, int height, int fps) {
			RoomState rs = room();
			Screen s = new Screen(userId + "_" + name, userId, name, new MVideo.CameraCapability(width, height, fps),
					VideoOptions.VideoCodec.codec_vp8, new VideoFeed(true));
			handle(s.feed);
			rs.screens.put(s.deviceId, s);
			rs.devices.put(s.deviceId, userId);
			rs.tellParticipants(userId, "publishScreen:" + s.deviceId + ":" + width + "x" + height + "@" + fps);
			final MScreen.ScreenWindow w = s.toWindow();
			rs.toScreen(new Callback<MScreen.Listener>() {
				public void call(MScreen.Listener l) { l.onPublishScreenNotify(w); }
			});
			return s.deviceId;
		}

		public void unpublishScreen(String deviceId) {
			Screen s = room().screens.get(deviceId);
			if (null != s && s.ownerId.equals(userId)) room().unpublishScreen(s);
		}

		/** One frame of that screen, every byte value: it reaches the local user while subscribed. */
		public void screenFrame(String deviceId, int value) {
			Screen s = room().screens.get(deviceId);
			if (null != s && s.subscribed) s.feed.push(frame(s.cap.getWidth(), s.cap.getHeight(), value));
		}

		/** PCM that this participant says (a stand-in for its microphone, for the recorders). */
		public void speak(byte[] pcm, int sampleRate, int channels) {
			room().speakToRecorders(userId, pcm, sampleRate, channels);
		}

		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----

		// ---- participant actions: whiteboard ----
	}
}
