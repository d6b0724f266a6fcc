package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.util.ReflectionHelpers;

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

	/** Posts a call to the listener that `listener` gives when it runs on the main looper, if any then. */
	static <L> void toListener(final java.util.function.Supplier<L> listener, final Callback<L> cb) {
		post(() -> {
			L l = listener.get();
			if (null != l) cb.call(l);
		});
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
			for (RoomState rs : rooms.values()) rs.countVideo(this, frame);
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
	/** roles: the default role, each role's privileges, each user's role and own privileges */
	static String defaultRole = "";
	static final Map<String, Integer> rolePrivileges = new HashMap<>();
	static final Map<String, String> userRoles = new HashMap<>();
	static final Map<String, Integer> userPrivileges = new HashMap<>();
	/** the RolePrivilege objects whose role and privileges fields the engine keeps */
	static final Set<RolePrivilege> rolePrivilegeObjects = Collections.newSetFromMap(new WeakHashMap<>());

	/** Writes the local user's role (its own, else the default) and privileges into each RolePrivilege. */
	static void refreshRoles() {
		String self = "";
		for (RoomState rs : rooms.values()) {
			if (rs.joined()) {
				self = rs.selfId();
				break;
			}
		}
		String role = userRoles.containsKey(self) ? userRoles.get(self) : defaultRole;
		Integer privileges = userPrivileges.get(self);
		if (null == privileges) privileges = rolePrivileges.containsKey(role) ? rolePrivileges.get(role) : 0;
		for (RolePrivilege rp : rolePrivilegeObjects) {
			ReflectionHelpers.setField(rp, "role", role);
			ReflectionHelpers.setField(rp, "privileges", privileges);
		}
	}

	/** The user of that id in any room, or null. */
	static UserState anyUser(String userId) {
		for (RoomState rs : rooms.values()) {
			if (rs.users.containsKey(userId)) return rs.users.get(userId);
		}
		return null;
	}

	/** What the local user sent and received of one device's media while stats were on. */
	public static class MediaCount {
		public String type = "";
		public long sent;
		public long received;
		public int frames;
		public int width;
		public int height;
		public int inputLevel;
		public int outputLevel;
	}

	// ---- server state: audio ----

	/** The engine's one external audio input (FakeAudioCapturer is a process-wide singleton). */
	public static class AudioInput {
		public boolean enabled;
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
		/** the device camera the engine opened itself to feed it, or null */
		DeviceCamera opened;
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

		/** Ends the local user's subscription: feed's frames no longer reach view. */
		void unsubscribe() {
			if (null != feed) feed.sinks.remove(toView);
			subscribed = 0;
		}

		/** The FakeVideoCapturer feeding it stops: onStop. */
		void stopFake() {
			if (null == fake) return;
			post(fake.listener::onStop);
			fake.cam = null;
			fake = null;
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

	/** the device cameras the engine opened itself, closed at reset */
	static final List<DeviceCamera> openCameras = new ArrayList<>();

	/**
	 * A camera of this device that the engine opens itself (MVideo's id paths, a broadcaster)
	 * through the camera stand-in: its frames go to feed until close.
	 */
	static class DeviceCamera {
		final tee3.webrtc.CameraVideoCapturer capturer;
		final tee3.webrtc.SurfaceTextureHelper helper = tee3.webrtc.SurfaceTextureHelper.create("engine camera", null);
		final VideoFeed feed = new SourceFeed(false);

		private DeviceCamera(tee3.webrtc.CameraVideoCapturer capturer) {
			this.capturer = capturer;
		}

		/** Opens the Camera1Enumerator camera of that name at cap; null if there is none. */
		static DeviceCamera open(String name, MVideo.CameraCapability cap) {
			tee3.webrtc.CameraVideoCapturer capturer = new tee3.webrtc.Camera1Enumerator(false).createCapturer(name, null);
			if (null == capturer) return null;
			DeviceCamera d = new DeviceCamera(capturer);
			capturer.initialize(d.helper, AVDEngine.instance().getContext(),
					new tee3.webrtc.NativeCapturerObserver(handle(d.feed)));
			capturer.startCapture(cap.getWidth(), cap.getHeight(), cap.getMaxFPS());
			openCameras.add(d);
			return d;
		}

		void close() {
			try {
				capturer.stopCapture();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			capturer.dispose();
			helper.dispose();
			openCameras.remove(this);
		}
	}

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
		VideoFeed source;
		DeviceCamera camera;
		Callback<VideoFrame> videoSink;
		VideoFrame lastOwn;
		// broadcaster: the stream it publishes (what viewers get: the mix) and its layout
		String url;
		Render preview;
		final VideoFeed out = new VideoFeed(false);
		int layout, mixWidth, mixHeight;
		String mainVideo;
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
			toListener(() -> (Livecast.Listener) listener, l -> l.onLivecastStatus(st));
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
	/** cloud records by id, in creation order; when each started recording (elapsed ms) */
	static final Map<String, AVDRecord.RecordInfo> records = new LinkedHashMap<>();
	static final Map<String, Long> recordStarts = new HashMap<>();
	static int recordCount;
	static AVDRecord.Listener recordListener;
	static AVDOutgoing.Listener outgoingListener;
	/** the RTSP sources that RtspClient can play, by URI */
	static final Map<String, RtspSource> rtspSources = new HashMap<>();

	/** One RTSP source: its credentials (null: none asked) and the frames and PCM chunks it plays. */
	public static class RtspSource {
		final String user;
		final String pass;
		final List<VideoFrame> frames;
		final int sampleRate;
		final int channels;
		final List<byte[]> pcm;

		RtspSource(String user, String pass, List<VideoFrame> frames, int sampleRate, int channels, List<byte[]> pcm) {
			this.user = user;
			this.pass = pass;
			this.frames = frames;
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.pcm = pcm;
		}

		boolean admits(String u, String p) {
			return null == user || (user.equals(u) && pass.equals(p));
		}
	}

	/**
	 * Offers an RTSP source at uri (a test or the example): 16-bit PCM chunks of that format, 1024
	 * samples a channel each, as the AAC frames of a stream carry.
	 */
	public static void addRtspSource(String uri, String user, String pass, List<VideoFrame> frames, int sampleRate,
			int channels, List<byte[]> pcm) {
		for (byte[] chunk : pcm) {
			if (2048 * channels != chunk.length) throw new IllegalArgumentException("not 1024 samples: " + chunk.length);
		}
		rtspSources.put(uri, new RtspSource(user, pass, frames, sampleRate, channels, pcm));
	}

	/** An RtspClient's native half: what it plays into, its callback choices and what it plays. */
	static class Rtsp {
		long render;
		long audioCapture;
		long videoCapture;
		boolean videoEncoded;
		boolean videoYUV = true;
		boolean audioEncoded;
		boolean audioPCM = true;
		RtspSource playing;
	}

	/**
	 * An AVImporter's native half: its room, listener and the user it joined as, whose microphone
	 * and camera "&lt;userId&gt;_importer" carry what it publishes.
	 */
	static class Importer {
		final RoomState rs;
		AVImporter.Listener listener;
		Participant user;

		Importer(RoomState rs) {
			this.rs = rs;
		}

		boolean joined() {
			return null != user && rs.participants.get(user.userId) == user;
		}

		String cameraId() {
			return user.userId + "_importer";
		}

		/** Its camera while published, else null. */
		Cam camera() {
			Cam c = rs.cams.get(cameraId());
			return null != c && c.published() ? c : null;
		}
	}

	/**
	 * A frame that the app brings, in a FakeVideoCapturer.FourccType (by ordinal), as plain I420: a
	 * raw picture converted, mirrored if asked; an encoded one (MJPG, H264: size -1 below) is not
	 * decoded and stands as a picture of its size filled with its first byte. Null for a bad size,
	 * or a raw picture whose len is not that format's size for w x h.
	 */
	static byte[] toI420(int f, int w, int h, byte[] d, int len, boolean mirror) {
		if (w <= 0 || h <= 0 || null == d || len <= 0 || len > d.length) return null;
		int cw = (w + 1) / 2, ch = (h + 1) / 2, ys = w * h;
		int[] sizes = { ys + 2 * cw * ch, ys + 2 * cw * ch, ys + 2 * cw * ch, ys + 2 * cw * ch, 4 * cw * h, 4 * cw * h, -1,
				4 * ys, 3 * ys, -1 };
		if (f < 0 || f >= sizes.length) return null;
		if (sizes[f] < 0) return frame(w, h, d[0]).getData();
		if (len != sizes[f]) return null;
		byte[] out = new byte[ys + 2 * cw * ch];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) out[y * w + x] = rawSample(f, d, w, h, mirror ? w - 1 - x : x, y, 0);
		}
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				out[ys + y * cw + x] = rawSample(f, d, w, h, mirror ? cw - 1 - x : x, y, 1);
				out[ys + cw * ch + y * cw + x] = rawSample(f, d, w, h, mirror ? cw - 1 - x : x, y, 2);
			}
		}
		return out;
	}

	/** Component c of a raw picture: 0 the luma at pixel (x, y), 1 U and 2 V at chroma (x, y). */
	private static byte rawSample(int f, byte[] d, int w, int h, int x, int y, int c) {
		int cw = (w + 1) / 2, ys = w * h;
		switch (f) {
		case 0: case 1: // I420; YV12 has V before U
			return 0 == c ? d[y * w + x] : d[ys + ((1 == c) == (0 == f) ? 0 : cw * ((h + 1) / 2)) + y * cw + x];
		case 2: case 3: // NV21 interleaves V U, NV12 U V
			return 0 == c ? d[y * w + x] : d[ys + y * 2 * cw + 2 * x + ((1 == c) == (3 == f) ? 0 : 1)];
		case 4: case 5: // YUY2 is Y U Y V, UYVY is U Y V Y
			if (0 == c) return d[y * 4 * cw + 2 * x + (4 == f ? 0 : 1)];
			return d[2 * y * 4 * cw + 4 * x + (4 == f ? 2 * c - 1 : 2 * c - 2)];
		default: // ARGB is B G R A in memory, 24BG B G R
			int bpp = 7 == f ? 4 : 3, p = 0 == c ? (y * w + x) * bpp : (2 * y * w + 2 * x) * bpp;
			int b = d[p] & 255, g = d[p + 1] & 255, r = d[p + 2] & 255;
			return (byte) (0 == c ? ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16
					: 1 == c ? ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128 : ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
		}
	}

	// ---- server state: whiteboard ----
	private static final com.google.gson.Gson gson = new com.google.gson.Gson();

	/**
	 * A board on the server: its description (a Whiteboard as JSON), whether it is shared, and
	 * its annotations (JSON strings by annotation id) with what undo took, for redo.
	 */
	public static class Board {
		String json;
		boolean shared;
		final Map<String, String> annotations = new LinkedHashMap<>();
		final List<String> undone = new ArrayList<>();

		Board(MWhiteboard.Whiteboard wb) {
			json = gson.toJson(wb);
		}

		/** A fresh copy, as the engine hands one to Java on every call. */
		public MWhiteboard.Whiteboard board() {
			return gson.fromJson(json, MWhiteboard.Whiteboard.class);
		}

		void set(MWhiteboard.Whiteboard wb) {
			json = gson.toJson(wb);
		}

		String ownId() {
			return board()._ownId;
		}

		/** The annotations of one user, in drawing order. */
		List<String> idsOf(String userId) {
			List<String> ids = new ArrayList<>();
			for (Map.Entry<String, String> e : annotations.entrySet()) {
				if (userId.equals(annotationField(e.getValue(), "user_id_"))) ids.add(e.getKey());
			}
			return ids;
		}
	}

	/** A field of an annotation's base ("annotation_id_", "user_id_"), or null if it has none. */
	static String annotationField(String annotation, String field) {
		try {
			com.google.gson.JsonObject base = com.google.gson.JsonParser.parseString(annotation).getAsJsonObject()
					.getAsJsonObject("annotationbase");
			com.google.gson.JsonElement e = null == base ? null : base.get(field);
			return null == e || e.isJsonNull() ? null : e.getAsString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void reset() {
		handles.clear();
		nextHandle = 1;
		working = false;
		serverUrl = "";
		engineOptions.clear();
		logFile = null;
		rooms.clear();
		// ---- reset: rooms, users and chat ----
		defaultRole = "";
		rolePrivileges.clear();
		userRoles.clear();
		userPrivileges.clear();
		rolePrivilegeObjects.clear();

		// ---- reset: audio ----

		audioInput = new AudioInput();

		// ---- reset: video ----
		for (DeviceCamera d : new ArrayList<>(openCameras)) d.close();

		// ---- reset: screen and local recording ----
		for (Recorder r : new ArrayList<>(openRecorders)) r.close();

		// ---- reset: live ----
		lives.clear();
		liveCount = 0;
		userLiveListener = null;
		streams.clear();
		casters.clear();

		// ---- reset: records, outgoing users, importer, rtsp ----
		records.clear();
		recordStarts.clear();
		recordCount = 0;
		recordListener = null;
		outgoingListener = null;
		rtspSources.clear();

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
		MChat.Listener chatListener;
		/** chat history, oldest first: the room's messages, and the private ones by the other user's id */
		final List<MChat.Message> publicMessages = new ArrayList<>();
		final Map<String, List<MChat.Message>> privateMessages = new HashMap<>();
		/** stats: on since statsSince (uptime ms); the local user's bytes, and each device's media */
		boolean statsEnabled;
		long statsSince;
		long bytesSent;
		long bytesReceived;
		final Map<String, MediaCount> media = new HashMap<>();

		/**
		 * Counts what the local user sent or received while stats are on: for the room, and with a
		 * device id for that device's media (width > 0 counts a frame; level is the audio level).
		 */
		public void count(String deviceId, String type, boolean sent, int bytes, int width, int height, int level) {
			if (!statsEnabled) return;
			if (sent) bytesSent += bytes;
			else bytesReceived += bytes;
			if (null == deviceId) return;
			MediaCount c = media.get(deviceId);
			if (null == c) media.put(deviceId, c = new MediaCount());
			c.type = type;
			if (sent) {
				c.sent += bytes;
				c.inputLevel = level;
			} else {
				c.received += bytes;
				c.outputLevel = level;
			}
			if (width > 0) {
				c.frames++;
				c.width = width;
				c.height = height;
			}
		}

		/**
		 * A frame that feed f passes, counted for the device whose stream f is: the local user's
		 * published camera or shared screen (sent), a participant's as the local user gets it
		 * (received: its camera's view while subscribed, its subscribed screen).
		 */
		void countVideo(VideoFeed f, VideoFrame frame) {
			if (!statsEnabled) return;
			int bytes = frame.getData().length, w = frame.getWidth(), h = frame.getHeight();
			for (Cam c : cams.values()) {
				boolean own = c.owner.equals(selfId());
				if (own ? c.published() && c.feed == f : c.view == f) count(c.id, "video", own, bytes, w, h, 0);
			}
			for (Screen s : screens.values()) {
				if (s.feed == f) count(s.deviceId, "video", s.ownerId.equals(selfId()), bytes, w, h, 0);
			}
		}

		/** A chat message from that user, now, kept in the history with otherId (null: public). */
		MChat.Message chat(String fromId, String otherId, String text) {
			MChat.Message m = new MChat.Message((int) (System.currentTimeMillis() / 1000), fromId,
					users.get(fromId).userName, text);
			if (null == otherId) publicMessages.add(m);
			else {
				if (!privateMessages.containsKey(otherId)) privateMessages.put(otherId, new ArrayList<>());
				privateMessages.get(otherId).add(m);
			}
			return m;
		}

		/** The local user's chat listener, called on the main looper, while joined. */
		void toChat(Callback<MChat.Listener> cb) {
			toListener(() -> joined() ? chatListener : null, cb);
		}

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
		void toAudio(Callback<MAudio.Listener> cb) {
			toListener(() -> audioListener, cb);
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
		 * user's or a subscribed one's, to the stats (as the medium of that user id), its PCM
		 * listener, the levels and the mix. An unknown user is Err_Not_Found, a closed microphone
		 * Err_Wrong_Status; a muted one sends nothing.
		 */
		public int audio(final String userId, final long timestampNs, int rate, int channels, byte[] data, int len) {
			int err = pcmFormat(rate, channels, data, len);
			if (0 != err) return err;
			if (!users.containsKey(userId)) return ErrorCode.Err_Not_Found;
			if (!micOpen(userId)) return ErrorCode.Err_Wrong_Status;
			if (Device.DeviceStatus.muted == micStatus(userId)) return ErrorCode.AVD_OK;
			speakToRecorders(userId, java.util.Arrays.copyOf(data, len), rate, channels);
			short[] s = samples(data, len);
			int peak = peak(s);
			heard(userId, s.length / channels, peak);
			boolean self = userId.equals(selfId());
			if (!self && !audioSubs.contains(userId)) return ErrorCode.AVD_OK;
			count(userId, "audio", self, len, 0, 0, peak);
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

		/** Closes the camera the engine opened for c, if any: nothing feeds c any more. */
		void closeCam(Cam c) {
			if (null == c.opened) return;
			c.opened.close();
			c.opened = null;
			c.feed = null;
			c.preview = null;
			feeds.remove(c.id);
		}

		/** Closes the cameras the engine opened that nothing shows, records or publishes any more (all if all). */
		void closeCams(boolean all) {
			for (Cam c : cams.values()) {
				if (all || null != c.opened && !c.published() && c.feed.renders.isEmpty() && c.feed.sinks.isEmpty()) closeCam(c);
			}
		}

		/** The frames that the feed of that device id passed on so far. */
		public int frames(String deviceId) {
			VideoFeed f = feeds.get(deviceId);
			return null == f ? 0 : f.frames;
		}

		/** The local user's MVideo listener, called on the main looper, while joined. */
		void toVideo(Callback<MVideo.Listener> cb) {
			toListener(() -> joined() ? videoListener : null, cb);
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
				if (!on) c.stopFake();
				toVideo(l -> {
					if (on) l.onPublishLocalResult(ErrorCode.AVD_OK, c.id);
					else l.onUnpublishLocalResult(ErrorCode.AVD_OK, c.id);
				});
			} else {
				if (null == c.view) c.view = newFeed(new VideoFeed(false));
				feeds.put(c.id, c.view);
				if (!on) c.unsubscribe();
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
		MScreen.Listener screenListener;
		/** published screens by device id, in publishing order */
		final Map<String, Screen> screens = new LinkedHashMap<>();
		final Map<String, Recorder> recorders = new LinkedHashMap<>();

		/** The local user's MScreen listener, called on the main looper, while joined. */
		void toScreen(Callback<MScreen.Listener> cb) {
			toListener(() -> joined() ? screenListener : null, cb);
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
		MSvrLive.Listener svrLiveListener;

		// ---- room state: records, outgoing users, importer, rtsp ----

		// ---- room state: whiteboard ----
		/** the boards, in creation order */
		final Map<String, Board> boards = new LinkedHashMap<>();
		MWhiteboard.Listener boardListener;
		MAnnotationInternal.Listener annotationListener;

		/** A board of this room, or null if unknown or the local user is out: see noBoard(). */
		Board board(String boardId) {
			return joined() && null != boardId ? boards.get(boardId) : null;
		}

		/** Why board(id) gave null. */
		int noBoard() {
			return joined() ? ErrorCode.Err_Not_Found : ErrorCode.Err_Wrong_Status;
		}

		/** The local user's board listener, called on the main looper, while joined. */
		void toBoards(Callback<MWhiteboard.Listener> cb) {
			toListener(() -> joined() ? boardListener : null, cb);
		}

		/** The local user's annotation listener, called on the main looper, while joined. */
		void toAnnotations(Callback<MAnnotationInternal.Listener> cb) {
			toListener(() -> joined() ? annotationListener : null, cb);
		}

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
		void toRoom(Callback<Room.Listener> cb) {
			toListener(() -> roomListener, cb);
		}

		/** The local user's user-manager listener, called on the main looper, while joined. */
		void toUsers(Callback<MUserManager.Listener> cb) {
			toListener(() -> joined() ? userListener : null, cb);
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
			statsEnabled = false;
			refreshRoles();

			// ---- local user left: audio ----

			mics.remove(id);
			audioSubs.clear();
			audioMuted.clear();
			for (Participant p : participants.values()) p.audioSubs.remove(id);

			// ---- local user left: video ----
			closeCams(true);
			for (Cam c : cams.values()) {
				if (c.owner.equals(id) && c.published()) c.status = Device.DeviceStatus.ready;
				if (c.owner.equals(id)) c.stopFake();
				else c.unsubscribe();
			}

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

			rs.mics.remove(userId);
			rs.audioSubs.remove(userId);
			rs.audioMuted.remove(userId);
			rs.pcmListeners.remove(userId);
			for (Participant o : rs.participants.values()) o.audioSubs.remove(userId);

			// ---- participant left: video ----
			for (Cam c : new ArrayList<>(rs.cams.values())) {
				if (!c.owner.equals(userId)) continue;
				if (c.published()) rs.publishCam(c, null);
				rs.cams.remove(c.id);
				rs.feeds.remove(c.id);
				rs.devices.remove(c.id);
			}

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

		/** The participant that toId names (the local user gives null); an unknown id throws. */
		private Participant to(String toId) {
			RoomState rs = room();
			if (toId.equals(rs.selfId())) return null;
			Participant p = rs.participants.get(toId);
			if (null == p) throw new IllegalArgumentException("no user " + toId);
			return p;
		}

		/** Sends data to the room (toId null) or to one user: onPublicData / onPrivateData. */
		public void sendData(String toId, String text) {
			final byte[] data = text.getBytes();
			Participant p = null == toId ? null : to(toId);
			if (null != p) {
				p.received.add("privateData:" + userId + ":" + text);
				return;
			}
			RoomState rs = room();
			rs.count(null, "", false, data.length, 0, 0, 0);
			if (null != toId) {
				rs.toRoom(l -> l.onPrivateData(data, data.length, userId));
				return;
			}
			rs.tellParticipants(userId, "publicData:" + userId + ":" + text);
			rs.toRoom(l -> l.onPublicData(data, data.length, userId));
		}

		/** Sends a chat message to the room (toId null) or to one user: onPublicMessage / onPrivateMessage. */
		public void chat(String toId, String text) {
			Participant p = null == toId ? null : to(toId);
			if (null != p) {
				p.received.add("privateMessage:" + userId + ":" + text);
				return;
			}
			RoomState rs = room();
			final MChat.Message m = rs.chat(userId, null == toId ? null : userId, text);
			rs.count(null, "", false, text.getBytes().length, 0, 0, 0);
			if (null != toId) {
				rs.toChat(l -> l.onPrivateMessage(m));
				return;
			}
			rs.tellParticipants(userId, "publicMessage:" + userId + ":" + text);
			rs.toChat(l -> l.onPublicMessage(m));
		}

		/** Changes this participant's name and data: onUserUpdateNotify. */
		public void update(String name, String data) {
			UserState us = user();
			us.userName = name;
			us.userData = data;
			final User u = us.toUser();
			room().tellParticipants(userId, "userUpdate:" + userId + ":" + name + ":" + data);
			room().toUsers(l -> l.onUserUpdateNotify(u));
		}

		/** Changes this participant's status (User.UserStatus flags): onUserStatusNotify. */
		public void updateStatus(final int status) {
			user().status = status;
			room().tellParticipants(userId, "userStatus:" + userId + ":" + status);
			room().toUsers(l -> l.onUserStatusNotify(status, userId));
		}

		/** Changes this participant's user data: onUserDataNotify. */
		public void updateData(final String data) {
			user().userData = data;
			room().tellParticipants(userId, "userData:" + userId + ":" + data);
			room().toUsers(l -> l.onUserDataNotify(data, userId));
		}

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


		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----
		/** the address an outgoing user was called at; null for other participants */
		String outgoingAddress;
		/** the importer whose user this participant is; null for other participants */
		Importer importer;

		/** The room put it out for that reason (a kick-out, the room closed): its importer's app hears onStatus. */
		void putOut(final int reason) {
			final Importer imp = importer;
			if (null != imp) toListener(() -> imp.listener, l -> l.onStatus(reason));
		}

		/** Joins rs as u (an importer or an outgoing user); null if the id is taken. */
		static Participant enter(RoomState rs, User u) {
			if (rs.users.containsKey(u.getUserId())) return null;
			Participant p = join(rs.roomId, u.getUserId(), u.getUserName());
			p.user().userData = null == u.getUserData() ? "" : u.getUserData();
			return p;
		}

		// ---- participant actions: whiteboard ----
		/** Creates a board of its own; the local user's board Listener gets onCreateBoardNotify. */
		public void createBoard(String boardId, String title, int width, int height) {
			RoomState rs = room();
			Board b = new Board(new MWhiteboard.Whiteboard(boardId, userId, title, "", "", width, height, 0, 255, 255, 255,
					255));
			rs.boards.put(boardId, b);
			boardEvent("createBoard:" + boardId, b.board(), null);
		}

		/** Shares (true) or closes (false) one of its boards: onShareBoardNotify / onCloseBoardNotify. */
		public void shareBoard(String boardId, boolean share) {
			Board b = ownBoard(boardId);
			b.shared = share;
			boardEvent((share ? "shareBoard:" : "closeBoard:") + boardId, share ? b.board() : null, share ? null : boardId);
		}

		/** Retitles one of its boards: onUpdateBoardNotify. */
		public void updateBoard(String boardId, String title) {
			Board b = ownBoard(boardId);
			MWhiteboard.Whiteboard wb = b.board();
			wb._title = title;
			b.set(wb);
			boardEvent("updateBoard:" + boardId, wb, null);
		}

		/** Removes one of its boards: onRemoveBoardNotify. */
		public void removeBoard(String boardId) {
			ownBoard(boardId);
			room().boards.remove(boardId);
			boardEvent("removeBoard:" + boardId, null, boardId);
		}

		/**
		 * Draws on a board: an annotation of that tool code (WhiteboardDrawView.ToolType) through the
		 * points x0, y0, x1, y1, ... in board pixels, sent as JSON; the local annotation Listener gets
		 * onAnnotationAddNotifyStr. Returns the JSON.
		 */
		public String draw(final String boardId, String annotationId, int toolType, int... xy) {
			MAnnotationInternal.AnnotationStr.MPoint[] points = new MAnnotationInternal.AnnotationStr.MPoint[xy.length / 2];
			for (int i = 0; i < points.length; i++) points[i] = new MAnnotationInternal.AnnotationStr.MPoint(xy[2 * i], xy[2 * i + 1]);
			MAnnotationInternal.AnnotationStr.Annotationbase.Rect rect = new MAnnotationInternal.AnnotationStr.Annotationbase.Rect(0, 0, 0, 0);
			final String json = gson.toJson(new MAnnotationInternal.AnnotationStr(new MAnnotationInternal.AnnotationStr.Annotationbase(
					annotationId, userId, 3, 1, "", toolType, rect, rect, rect,
					new MAnnotationInternal.AnnotationStr.Annotationbase.MColor(0, 255, 255, 255),
					new MAnnotationInternal.AnnotationStr.Annotationbase.MColor(255, 0, 0, 255)), points));
			board(boardId).annotations.put(annotationId, json);
			annotationEvent("annotationAdd:" + boardId + ":" + json, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationAddNotifyStr(boardId, json); }
			});
			return json;
		}

		/** Erases one of its annotations: onAnnotationDelNotify. */
		public void erase(final String boardId, final String annotationId) {
			if (!userId.equals(annotationField(board(boardId).annotations.get(annotationId), "user_id_"))) {
				throw new IllegalArgumentException("not an annotation of " + userId + ": " + annotationId);
			}
			board(boardId).annotations.remove(annotationId);
			annotationEvent("annotationDel:" + boardId + ":" + annotationId, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationDelNotify(boardId, annotationId); }
			});
		}

		/** Clears its annotations from a board: onAnnotationClearNotify. */
		public void clearAnnotations(final String boardId) {
			Board b = board(boardId);
			for (String id : b.idsOf(userId)) b.annotations.remove(id);
			annotationEvent("annotationClear:" + boardId + ":" + userId, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationClearNotify(boardId, userId); }
			});
		}

		private Board board(String boardId) {
			Board b = room().boards.get(boardId);
			if (null == b) throw new IllegalArgumentException("no board " + boardId);
			return b;
		}

		private Board ownBoard(String boardId) {
			Board b = board(boardId);
			if (!userId.equals(b.ownId())) throw new IllegalArgumentException("not a board of " + userId + ": " + boardId);
			return b;
		}

		/** Tells the others; the local board Listener gets the board (create, share, update) or its id. */
		private void boardEvent(final String event, final MWhiteboard.Whiteboard wb, final String id) {
			room().tellParticipants(userId, event);
			room().toBoards(new Callback<MWhiteboard.Listener>() {
				public void call(MWhiteboard.Listener l) {
					if (event.startsWith("createBoard:")) l.onCreateBoardNotify(wb);
					else if (event.startsWith("shareBoard:")) l.onShareBoardNotify(wb);
					else if (event.startsWith("updateBoard:")) l.onUpdateBoardNotify(wb);
					else if (event.startsWith("closeBoard:")) l.onCloseBoardNotify(id);
					else l.onRemoveBoardNotify(id);
				}
			});
		}

		private void annotationEvent(String event, Callback<MAnnotationInternal.Listener> cb) {
			room().tellParticipants(userId, event);
			room().toAnnotations(cb);
		}
	}
}
