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

	// ---- server state: live ----
	/** the live server's records, server lives of rooms and user lives, by id in creating order */
	static final Map<String, Live> lives = new LinkedHashMap<>();
	static int liveCount = 0;
	/** AVDLive's listener, for the user lives */
	static AVDLive.Listener userLiveListener;
	/** the RTMP streams by play URL: the broadcaster that publishes there */
	static final Map<String, Caster> streams = new HashMap<>();
	/** the Livecast rooms (broadcasters and viewers) by id */
	static final Map<String, Caster> casters = new HashMap<>();

	/** A live record: a room's server live (MSvrLive) or a user live (AVDLive). */
	static class Live {
		final String id;
		final boolean svr;
		final String name, description, tags, userId, roomId;
		final AVDRecord.RecordAudioType audio;
		final AVDRecord.RecordVideoType video;
		final String createTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
				.format(new java.util.Date());
		final String publishUrl, rtmpUrl, hlsUrl;
		AVDLive.LiveStatus status = AVDLive.LiveStatus.ls_created;
		/** ms lived before the current living span, and when that span began */
		long livedMs, since;
		/** what a server live carries: the selected video and audio user, or a mix */
		String selectedVideo, audioUserId;
		MSvrLive.MixVideos mix;

		Live(boolean svr, AVDLive.LiveInfo info, String roomId, String userId) {
			this.id = "live" + ++liveCount;
			this.svr = svr;
			this.name = info.name;
			this.description = info.description;
			this.tags = info.tags;
			this.userId = userId;
			this.roomId = roomId;
			this.audio = info.audioType;
			this.video = info.videoType;
			String host = serverUrl.replaceFirst("^\\w+://", "").replaceFirst("[/:?].*$", "");
			publishUrl = "rtmp://" + host + "/publish/" + id;
			rtmpUrl = "rtmp://" + host + "/live/" + id;
			hlsUrl = "http://" + host + "/live/" + id + ".m3u8";
			lives.put(id, this);
		}

		void status(AVDLive.LiveStatus st) {
			long now = android.os.SystemClock.uptimeMillis();
			if (AVDLive.LiveStatus.ls_living == status) livedMs += now - since;
			if (AVDLive.LiveStatus.ls_living == st) since = now;
			status = st;
		}

		AVDLive.LiveInfo info() {
			long ms = livedMs + (AVDLive.LiveStatus.ls_living == status ? android.os.SystemClock.uptimeMillis() - since : 0);
			return new AVDLive.LiveInfo(audio, video, status, (int) (ms / 1000), id, name, description, tags, userId,
					createTime, roomId, publishUrl, rtmpUrl, hlsUrl);
		}
	}

	/** The play URL of a stream: a live's RTMP URL for its publish or HLS URL, else the URL itself. */
	static String playUrl(String url) {
		for (Live l : lives.values()) {
			if (url.equals(l.publishUrl) || url.equals(l.hlsUrl)) return l.rtmpUrl;
		}
		return url;
	}

	/** A Livecast room: a main broadcaster or a viewer, with its video and the stream it publishes or watches. */
	static class Caster {
		final String id;
		final boolean main;
		Livecast.LivecastStatus status = Livecast.LivecastStatus.lc_init;
		Object listener, listener2;
		final Map<Integer, String> options = new HashMap<>();
		boolean micMuted;
		/** its own video: a FakeVideoCapturer's feed set as source, else its camera while one runs */
		VideoFeed source, camera;
		tee3.webrtc.CameraVideoCapturer capturer;
		tee3.webrtc.SurfaceTextureHelper helper;
		Callback<VideoFrame> videoSink;
		VideoFrame lastOwn;
		// broadcaster: the stream it publishes (what viewers get: the mix) and its layout
		String url;
		Render preview;
		final VideoFeed out = new VideoFeed(false);
		int layout, mixWidth, mixHeight, scaleType;
		String background, mainVideo;
		boolean topdown = true;
		float[] auto = {0.75f, 0f, 0.25f, 0.25f};
		final Map<String, float[]> subVideos = new LinkedHashMap<>();
		final Map<String, Caster> dialogues = new LinkedHashMap<>();
		final Map<String, VideoFrame> lastFrames = new HashMap<>();
		// viewer: the stream it watches, and the broadcaster it talks to
		String playUrl;
		Render render;
		Callback<VideoFrame> watchSink;
		VideoFrame shown;
		String broadcasterId = "";
		Caster talkingTo;

		Caster(String id, boolean main) {
			this.id = id;
			this.main = main;
			handle(out);
			casters.put(id, this);
		}

		String videoId() {
			return id + "_video";
		}

		/** Tells its Livecast listener the new status, on the main looper. */
		void status(final Livecast.LivecastStatus st) {
			status = st;
			post(new Runnable() {
				public void run() {
					if (null != listener) ((Livecast.Listener) listener).onLivecastStatus(st);
				}
			});
		}

		<T> void tell2(final Class<T> type, final Callback<T> cb) {
			post(new Runnable() {
				public void run() {
					if (type.isInstance(listener2)) cb.call(type.cast(listener2));
				}
			});
		}
	}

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

		// ---- reset: live ----
		for (Caster c : casters.values()) {
			if (null != c.capturer) c.capturer.dispose();
			if (null != c.helper) c.helper.dispose();
		}
		lives.clear();
		liveCount = 0;
		userLiveListener = null;
		streams.clear();
		casters.clear();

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

		// ---- room state: live ----
		MSvrLive.Listener svrLiveListener;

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

		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----

		// ---- participant actions: whiteboard ----
	}
}
