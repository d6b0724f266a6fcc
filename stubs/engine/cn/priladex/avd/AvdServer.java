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

	/**
	 * A camera the server knows: one of this device's cameras, a camera of the app's own (fake,
	 * USB) or a participant's. Published while its status is published or muted.
	 */
	public static class Cam {
		public final String id;
		public final String owner;
		final String name;
		/** MVideo.CameraType ordinal */
		final int type;
		Device.DeviceStatus status = Device.DeviceStatus.ready;
		int level;
		String description = "";
		/** VideoDeviceOptions and PublishVideoOptions bits (ShadowVideoOptions) */
		int deviceOptions;
		int publishOptions;
		/** the capture capability set with setCaptureCapability, or null */
		MVideo.CameraCapability cap;
		/** its stream, the frames of its source; null while nothing feeds it */
		public VideoFeed feed;
		/** a participant's camera as the local user gets it: feed's frames while subscribed */
		VideoFeed view;
		final Callback<VideoFrame> toView = f -> view.push(f);
		/** the local user's subscription (VideoQuality bits), 0 if none */
		int subscribed;
		Render preview;
		/** the FakeVideoCapturer feeding it while published */
		Fake fake;
		int minBitrate;
		int maxBitrate;

		Cam(String id, String owner, String name, int type) {
			this.id = id;
			this.owner = owner;
			this.name = name;
			this.type = type;
		}

		public boolean published() {
			return Device.DeviceStatus.published == status || Device.DeviceStatus.muted == status;
		}

		MVideo.Camera toCamera() {
			return new MVideo.Camera(id, name, level, description, status, deviceOptions, publishOptions, type);
		}
	}

	/** What a FakeVideoCapturer's native handle stands for: the frames the app inputs go to feed. */
	static class Fake {
		final FakeVideoCapturer.Listener listener;
		final int format;
		final VideoFeed feed;
		/** the camera it feeds while published */
		Cam cam;

		Fake(FakeVideoCapturer.Listener listener, int format, boolean screen) {
			this.listener = listener;
			this.format = format;
			this.feed = newFeed(new VideoFeed(screen));
		}
	}

	/** A local video source's feed: it also measures the rate its frames come at. */
	static class SourceFeed extends VideoFeed {
		long lastNs;
		int fps;

		SourceFeed(boolean screencast) {
			super(screencast);
		}

		@Override
		public void push(VideoFrame frame) {
			long dt = frame.getTimestampNs() - lastNs;
			if (0 != lastNs && dt > 0) fps = (int) Math.round(1e9 / dt);
			lastNs = frame.getTimestampNs();
			super.push(frame);
		}
	}

	/** Gives f a handle, so that VideoFeed.attach and {@link #detach} see it. */
	public static <F extends VideoFeed> F newFeed(F f) {
		handle(f);
		return f;
	}

	/** Unbinds r from every feed; false if it was bound to none. */
	public static boolean detach(Render r) {
		boolean found = false;
		for (Object o : handles.values()) {
			if (o instanceof VideoFeed) found |= ((VideoFeed) o).renders.remove(r);
		}
		return found;
	}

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

		// ---- room state: video ----

		/**
		 * device id -> the feed a render attached to that id shows: a local camera's source, the
		 * local user's view of a participant's camera (other media may add theirs)
		 */
		public final Map<String, VideoFeed> feeds = new HashMap<>();
		/** the cameras known in the room, by device id */
		final Map<String, Cam> cams = new LinkedHashMap<>();
		/** the local camera in use: previewed, published or switched to */
		Cam currentCam;
		MVideo.Listener videoListener;
		MVideo.IInnerListener videoInner;

		/** Binds r to the feed of that device id: 1008 for no render, 1011 if the id has no feed. */
		public int attach(String deviceId, Render r) {
			VideoFeed f = null == deviceId ? null : feeds.get(deviceId);
			if (null == r || null == f) return null == r ? ErrorCode.Err_Invalid_Arg : ErrorCode.Err_Not_Found;
			f.attach(r);
			return ErrorCode.AVD_OK;
		}

		/** The frames that the feed of that device id passed on so far. */
		public int frames(String deviceId) {
			VideoFeed f = feeds.get(deviceId);
			return null == f ? 0 : f.frames;
		}

		/** The local user's MVideo listener, called on the main looper, while joined. */
		void toVideo(final Callback<MVideo.Listener> cb) {
			post(() -> {
				if (null != videoListener && joined()) cb.call(videoListener);
			});
		}

		/**
		 * Publishes c with feed, or unpublishes it (feed null): its status, its owner's camera
		 * bits, a participant's camera seen by the local user, and who is told.
		 */
		void publishCam(final Cam c, VideoFeed feed) {
			final boolean on = null != feed;
			c.status = on ? Device.DeviceStatus.published : Device.DeviceStatus.ready;
			if (on) c.feed = feed;
			if (on) feed.muted = false;
			if (c.owner.equals(selfId())) {
				feeds.put(c.id, c.feed);
				if (!on && null != c.fake) {
					final FakeVideoCapturer.Listener l = c.fake.listener;
					post(() -> l.onStop());
					c.fake.cam = null;
					c.fake = null;
				}
				toVideo(l -> {
					if (on) l.onPublishLocalResult(ErrorCode.AVD_OK, c.id);
					else l.onUnpublishLocalResult(ErrorCode.AVD_OK, c.id);
				});
			} else {
				if (null == c.view) c.view = newFeed(new VideoFeed(false));
				feeds.put(c.id, c.view);
				if (!on) c.feed.sinks.remove(c.toView);
				if (!on) c.subscribed = 0;
				final MVideo.Camera cam = c.toCamera();
				toVideo(l -> {
					if (on) l.onPublishCameraNotify(cam);
					else l.onUnpublishCameraNotify(cam);
				});
			}
			tellParticipants(c.owner, (on ? "publishCamera:" : "unpublishCamera:") + c.id);
			cameraBits(c.owner);
		}

		/** Mutes or unmutes a published camera: its frames stop or go on; the others are told. */
		void muteCam(final Cam c, boolean mute) {
			final Device.DeviceStatus st = mute ? Device.DeviceStatus.muted : Device.DeviceStatus.published;
			c.status = st;
			c.feed.muted = mute;
			tellParticipants(c.owner, "cameraStatus:" + c.id + ":" + st);
			if (!c.owner.equals(selfId())) toVideo(l -> l.onCameraStatusNotify(st, c.id));
			cameraBits(c.owner);
		}

		/** Sets a user's camera_has / camera_on bits from its published cameras; the others are told. */
		void cameraBits(final String userId) {
			UserState us = users.get(userId);
			if (null == us) return;
			int bits = 0;
			for (Cam c : cams.values()) {
				if (!c.owner.equals(userId) || !c.published()) continue;
				bits |= User.UserStatus.camera_has;
				if (Device.DeviceStatus.published == c.status) bits |= User.UserStatus.camera_on;
			}
			final int st = us.status & ~(User.UserStatus.camera_has | User.UserStatus.camera_on) | bits;
			if (st == us.status) return;
			us.status = st;
			if (userId.equals(selfId())) tellParticipants(userId, "userStatus:" + userId + ":" + st);
			else toUsers(l -> l.onUserStatusNotify(st, userId));
		}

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

			// ---- local user left: video ----
			for (Cam c : cams.values()) {
				if (c.owner.equals(id) && c.published()) {
					c.status = Device.DeviceStatus.ready;
					if (null != c.fake) c.fake.cam = null;
					if (null != c.fake) post(c.fake.listener::onStop);
					c.fake = null;
				} else if (0 != c.subscribed) {
					c.feed.sinks.remove(c.toView);
					c.subscribed = 0;
				}
			}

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
			for (Cam c : new ArrayList<>(rs.cams.values())) {
				if (!c.owner.equals(userId)) continue;
				if (c.published()) rs.publishCam(c, null);
				rs.cams.remove(c.id);
				rs.feeds.remove(c.id);
				rs.devices.remove(c.id);
			}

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

		/**
		 * Publishes a camera of this participant at that size and rate (its published options); the
		 * local user's Listener gets onPublishCameraNotify. Frames pushed into the returned feed
		 * reach the local user while subscribed.
		 */
		public VideoFeed publishCamera(String deviceId, int width, int height, int fps) {
			RoomState rs = room();
			Cam c = rs.cams.get(deviceId);
			if (null == c) {
				c = new Cam(deviceId, userId, deviceId, MVideo.CameraType.front.ordinal());
				rs.cams.put(deviceId, c);
				rs.devices.put(deviceId, userId);
			}
			c.publishOptions = ShadowVideoOptions.stream(0, new MVideo.CameraCapability(width, height, fps), 1);
			rs.publishCam(c, null == c.feed ? newFeed(new VideoFeed(false)) : c.feed);
			return c.feed;
		}

		/** Unpublishes a camera of this participant: onUnpublishCameraNotify, its frames stop. */
		public void unpublishCamera(String deviceId) {
			Cam c = room().cams.get(deviceId);
			if (null != c && c.published()) room().publishCam(c, null);
		}

		/** Mutes or unmutes a published camera of this participant: onCameraStatusNotify. */
		public void muteCamera(String deviceId, boolean mute) {
			Cam c = room().cams.get(deviceId);
			if (null != c && c.published()) room().muteCam(c, mute);
		}

		// ---- participant actions: screen and local recording ----

		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----

		// ---- participant actions: whiteboard ----
	}
}
