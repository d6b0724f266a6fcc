package cn.priladex.avd;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.priladex.avd.AvdServer.Caster;
import cn.priladex.avd.AvdServer.Render;
import cn.priladex.avd.AvdServer.VideoFeed;
import tee3.webrtc.Camera1Enumerator;
import tee3.webrtc.CameraVideoCapturer;
import tee3.webrtc.VideoFrame;

/**
 * Stand-in for Livecast's native half (MainBroadcaster and LivecastViewer have no natives of their
 * own): the engine's broadcaster and viewer and the RTMP server between them, kept in
 * {@link AvdServer} as Casters and streams by URL. A broadcaster's video (its camera stand-in, or
 * a FakeVideoCapturer set as source) goes to its preview and, mixed with the videos of the viewers
 * in dialogue after its layout, to the stream that viewers watch.
 */
@Implements(Livecast.class)
public class ShadowLivecast {
	private static final int OK = ErrorCode.AVD_OK, BAD = ErrorCode.Err_Invalid_Arg,
			NOT_FOUND = ErrorCode.Err_Not_Found, WRONG = ErrorCode.Err_Wrong_Status;
	/** what a camera stand-in captures */
	private static final int CAMERA_WIDTH = 640, CAMERA_HEIGHT = 480, CAMERA_FPS = 15;

	@RealObject
	private Livecast real;

	private Caster c() {
		return AvdServer.object(real.nativeobj);
	}

	@Implementation
	protected static long nativeobtain(String roomId, boolean isMainBroadcaster) {
		if (!AvdServer.working || null == roomId || roomId.isEmpty()) return 0;
		return AvdServer.handle(new Caster(roomId, isMainBroadcaster));
	}

	/** Stops what the room does (publishing, dialogue, watching) and forgets it. */
	@Implementation
	protected static void nativerelease(long handle) {
		Caster c = AvdServer.object(handle);
		if (null != c) {
			if (null != c.url) unpublish(c);
			if (null != c.talkingTo) endDialogue(c.talkingTo, c);
			if (null != c.playUrl) stopWatching(c, false);
			AvdServer.casters.remove(c.id);
		}
		AvdServer.free(handle);
	}

	@Implementation
	protected static long nativeCreateListener(Livecast.Listener listener) {
		return AvdServer.handle(listener);
	}

	@Implementation
	protected static void nativeFreeListener(long handle) {
		AvdServer.free(handle);
	}

	@Implementation
	protected int nativesetListener(long listenerHandle) {
		c().listener = AvdServer.object(listenerHandle);
		return OK;
	}

	@Implementation
	protected int nativemainbdsetListener2(long listenerHandle) {
		return setListener2(true, listenerHandle);
	}

	@Implementation
	protected int nativeviewersetListener2(long listenerHandle) {
		return setListener2(false, listenerHandle);
	}

	private int setListener2(boolean main, long listenerHandle) {
		Caster c = c();
		if (main != c.main) return WRONG;
		c.listener2 = AvdServer.object(listenerHandle);
		return OK;
	}

	@Implementation
	protected String nativegetRoomId() {
		return c().id;
	}

	@Implementation
	protected Livecast.LivecastStatus nativegetLiveStatus() {
		return c().status;
	}

	@Implementation
	protected int nativersetOption(int type, String svalue) {
		if (type < 0 || type >= Room.Option.values().length || null == svalue) return BAD;
		c().options.put(type, svalue);
		return OK;
	}

	@Implementation
	protected String nativergetOption(int type) {
		String v = c().options.get(type);
		return null == v ? "" : v;
	}

	// ---- the broadcaster ----

	/** Publishes to the URL: 413 in onPublishResult if another broadcaster publishes there. */
	@Implementation
	protected int nativepublish(String streamId, long previewHandle) {
		final Caster c = c();
		Object preview = AvdServer.object(previewHandle);
		if (!c.main || null != c.url) return WRONG;
		if (null == streamId || streamId.isEmpty() || !(preview instanceof Render)) return BAD;
		String url = AvdServer.playUrl(streamId);
		AvdServer.Live live = liveOf(url);
		final int result = AvdServer.streams.containsKey(url) ? ErrorCode.Err_Room_InUsed
				: null != live && AVDLive.LiveStatus.ls_created != live.status ? WRONG : OK;
		c.status(Livecast.LivecastStatus.lc_connecting);
		if (OK == result) {
			c.url = url;
			c.preview = (Render) preview;
			AvdServer.streams.put(url, c);
			if (null != live) live.status(AVDLive.LiveStatus.ls_living);
			startVideo(c);
		}
		c.status(OK == result ? Livecast.LivecastStatus.lc_livecast : Livecast.LivecastStatus.lc_init);
		c.tell2(MainBroadcaster.Listener.class, l -> l.onPublishResult(result));
		return OK;
	}

	@Implementation
	protected int nativeunpublish() {
		Caster c = c();
		if (null == c.url) return WRONG;
		unpublish(c);
		return OK;
	}

	/** Ends its dialogues and its stream (its viewers get onRtmpStop) and stops its video. */
	private static void unpublish(Caster c) {
		for (Caster v : new ArrayList<>(c.dialogues.values())) endDialogue(c, v);
		for (Caster v : AvdServer.casters.values()) {
			if (c.url.equals(v.playUrl)) stopWatching(v, true);
		}
		stopVideo(c);
		AvdServer.streams.remove(c.url);
		AvdServer.Live live = liveOf(c.url);
		if (null != live && AVDLive.LiveStatus.ls_living == live.status) live.status(AVDLive.LiveStatus.ls_stopped);
		c.url = null;
		c.preview = null;
		c.status(Livecast.LivecastStatus.lc_init);
	}

	private static AvdServer.Live liveOf(String playUrl) {
		for (AvdServer.Live l : AvdServer.lives.values()) {
			if (l.rtmpUrl.equals(playUrl)) return l;
		}
		return null;
	}

	@Implementation
	protected int nativerswitchCamera() {
		Caster c = c();
		if (null == c.camera) return WRONG;
		final int[] result = {OK};
		c.camera.capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
			public void onCameraSwitchDone(boolean isFrontCamera) {
			}

			public void onCameraSwitchError(String errorDescription) {
				result[0] = ErrorCode.Err_Not_Available;
			}
		});
		return result[0];
	}

	@Implementation
	protected int nativemuteMicrophone(boolean isMute) {
		c().micMuted = isMute;
		return OK;
	}

	/** A FakeVideoCapturer's feed instead of the camera (0: the camera again), at once if running. */
	@Implementation
	protected int nativesetVideoSource(long sourceHandle) {
		Caster c = c();
		Object feed = AvdServer.object(sourceHandle);
		if (feed instanceof AvdServer.Fake) feed = ((AvdServer.Fake) feed).feed;
		if (0 != sourceHandle && !(feed instanceof VideoFeed)) return BAD;
		boolean running = null != c.videoSink;
		if (running) stopVideo(c);
		c.source = (VideoFeed) feed;
		if (running) startVideo(c);
		return OK;
	}

	@Implementation
	protected int nativekickoutUser(int userType, String userId) {
		Caster c = c();
		Caster v = c.dialogues.get(userId);
		if (null == v) return NOT_FOUND;
		endDialogue(c, v);
		return OK;
	}

	@Implementation
	protected List<VideoDevice> nativegetPublishedVideos() {
		Caster c = c();
		List<VideoDevice> list = new ArrayList<>();
		if (null == c.url) return list;
		List<Caster> owners = new ArrayList<>(c.dialogues.values());
		owners.add(0, c);
		for (Caster who : owners) {
			list.add(new VideoDevice(who.videoId(), who.id, 0, null != who.source ? "fake" : null != who.camera ? "camera" : "",
					Device.DeviceStatus.published, 0, 0));
		}
		return list;
	}

	// ---- the mix layout: rectangles are fractions of the mixed picture ----

	@Implementation
	protected int nativesetLiveVideoTypeaSize(int vType, int w, int h) {
		Caster c = c();
		if (vType < 0 || vType >= MainBroadcaster.MixerVideoLayoutType.values().length || w <= 0 || h <= 0) return BAD;
		c.layout = vType;
		c.mixWidth = w;
		c.mixHeight = h;
		return OK;
	}

	@Implementation
	protected int nativesetLiveVideoScaleType(int scaleType) {
		return scaleType < 0 || scaleType >= VideoRenderer.ScalingType.values().length ? BAD : OK;
	}

	@Implementation
	protected int nativesetLiveVideoBackgroud(String imageFile) {
		if (null == imageFile || imageFile.isEmpty()) return BAD;
		return new File(imageFile).isFile() ? OK : NOT_FOUND;
	}

	@Implementation
	protected int nativesetLiveMainVideo(String videoId) {
		Caster c = c();
		if (null == videoId || videoId.isEmpty()) return BAD;
		if (!videoIds(c).contains(videoId)) return NOT_FOUND;
		c.mainVideo = videoId;
		return OK;
	}

	@Implementation
	protected int nativeautoLayoutParams(boolean isAuto, float x, float y, float width, float height) {
		if (!inside(x, y, width, height)) return BAD;
		Caster c = c();
		c.topdown = isAuto;
		c.auto = new float[] {x, y, width, height};
		return OK;
	}

	@Implementation
	protected int nativeaddLiveSubVideo(String videoId, int index, float x, float y, float width, float height) {
		return putSubVideo(true, videoId, index, x, y, width, height);
	}

	@Implementation
	protected int nativeupdateLiveSubVideo(String videoId, int index, float x, float y, float width, float height) {
		return putSubVideo(false, videoId, index, x, y, width, height);
	}

	private int putSubVideo(boolean add, String videoId, int index, float x, float y, float width, float height) {
		Caster c = c();
		if (null == videoId || videoId.isEmpty() || !inside(x, y, width, height)) return BAD;
		if (!videoIds(c).contains(videoId)) return NOT_FOUND;
		if (add == c.subVideos.containsKey(videoId)) return add ? WRONG : NOT_FOUND;
		c.subVideos.put(videoId, new float[] {x, y, width, height, index});
		return OK;
	}

	@Implementation
	protected void nativeremoveLiveSubVideo(String videoId) {
		c().subVideos.remove(videoId);
	}

	@Implementation
	protected void nativeclearLiveSubVideos() {
		c().subVideos.clear();
	}

	private static boolean inside(float x, float y, float w, float h) {
		return x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= 1 && y + h <= 1;
	}

	/** The broadcaster's own video, then those of the viewers in dialogue. */
	private static List<String> videoIds(Caster b) {
		List<String> ids = new ArrayList<>();
		ids.add(b.videoId());
		for (Caster v : b.dialogues.values()) ids.add(v.videoId());
		return ids;
	}

	/** A frame of one of the broadcaster's videos: the main video's frames make the stream. */
	private static void mix(Caster b, String videoId, VideoFrame frame) {
		b.lastFrames.put(videoId, frame);
		List<String> ids = videoIds(b);
		String main = ids.contains(b.mainVideo) ? b.mainVideo : b.videoId();
		if (!videoId.equals(main)) return;
		// the other videos and where they go: the manual sub videos by index, else the auto column or row
		List<Map.Entry<String, float[]>> subs = new ArrayList<>();
		if (MainBroadcaster.MixerVideoLayoutType.vl_manual.ordinal() == b.layout) {
			subs.addAll(b.subVideos.entrySet());
			subs.sort((p, q) -> Float.compare(p.getValue()[4], q.getValue()[4]));
		} else {
			int i = 0;
			for (String id : ids) {
				if (id.equals(main)) continue;
				float[] a = b.auto;
				subs.add(Map.entry(id, new float[] {a[0] + (b.topdown ? 0 : i * a[2]), a[1] + (b.topdown ? i * a[3] : 0),
						a[2], a[3]}));
				i++;
			}
		}
		int w = b.mixWidth > 0 ? b.mixWidth : frame.getWidth(), h = b.mixHeight > 0 ? b.mixHeight : frame.getHeight();
		if (subs.isEmpty() && w == frame.getWidth() && h == frame.getHeight()) {
			b.out.push(frame);
			return;
		}
		byte[] data = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
		paste(frame, data, w, h, 0, 0, w, h);
		for (Map.Entry<String, float[]> s : subs) {
			VideoFrame f = b.lastFrames.get(s.getKey());
			float[] r = s.getValue();
			if (null != f && !s.getKey().equals(main)) {
				paste(f, data, w, h, Math.round(r[0] * w), Math.round(r[1] * h), Math.round(r[2] * w), Math.round(r[3] * h));
			}
		}
		b.out.push(new VideoFrame(new VideoFrame.Buffer(w, h, data), 0, frame.getTimestampNs()));
	}

	/** Scales the I420 frame (nearest pixel) into the rectangle of a w x h I420 picture. */
	private static void paste(VideoFrame f, byte[] dst, int w, int h, int rx, int ry, int rw, int rh) {
		byte[] src = f.getData();
		int srcOff = 0, dstOff = 0;
		for (int plane = 0, d = 1; plane < 3; plane++, d = 2) {
			int sw = (f.getWidth() + d - 1) / d, sh = (f.getHeight() + d - 1) / d, dw = (w + d - 1) / d, dh = (h + d - 1) / d;
			int x0 = rx / d, y0 = ry / d, pw = Math.max(1, rw / d), ph = Math.max(1, rh / d);
			for (int y = Math.max(0, y0); y < Math.min(dh, y0 + ph); y++) {
				for (int x = Math.max(0, x0); x < Math.min(dw, x0 + pw); x++) {
					dst[dstOff + y * dw + x] = src[srcOff + (y - y0) * sh / ph * sw + (x - x0) * sw / pw];
				}
			}
			srcOff += sw * sh;
			dstOff += dw * dh;
		}
	}

	// ---- its own video: a camera stand-in or a FakeVideoCapturer's feed ----

	private static void startVideo(final Caster c) {
		VideoFeed feed = null != c.source ? c.source : startCamera(c);
		c.videoSink = frame -> {
			c.lastOwn = frame;
			if (c.main) mix(c, c.videoId(), frame);
			else if (null != c.talkingTo) mix(c.talkingTo, c.videoId(), frame);
		};
		if (null == feed) return; // no camera: sound only
		feed.sinks.add(c.videoSink);
		if (null != c.preview) feed.attach(c.preview);
	}

	/** The front camera if there is one, else the first, opened by the engine; null if the device has none. */
	private static VideoFeed startCamera(Caster c) {
		Camera1Enumerator cameras = new Camera1Enumerator(false);
		String[] names = cameras.getDeviceNames();
		if (0 == names.length) return null;
		String name = names[0];
		for (String n : names) {
			if (cameras.isFrontFacing(n)) name = n;
		}
		c.camera = AvdServer.DeviceCamera.open(name, new MVideo.CameraCapability(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS));
		return c.camera.feed;
	}

	private static void stopVideo(Caster c) {
		VideoFeed feed = null != c.source ? c.source : null != c.camera ? c.camera.feed : null;
		if (null != feed) {
			feed.sinks.remove(c.videoSink);
			feed.renders.remove(c.preview);
		}
		if (null != c.camera) c.camera.close();
		c.camera = null;
		c.videoSink = null;
		c.lastOwn = null;
	}

	@Implementation
	protected int nativecaptureImage(String fileName, int quality) {
		Caster c = c();
		if (null == fileName || fileName.isEmpty() || quality < 0 || quality > 100) return BAD;
		VideoFrame frame = c.main || null == c.playUrl ? c.lastOwn : c.shown;
		if (null == frame) return WRONG;
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | (frame.getData()[i] & 0xff) * 0x010101;
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? OK : ErrorCode.Err_ImageConvert_Failed;
		} catch (IOException e) {
			return ErrorCode.Err_Failure;
		}
	}

	// ---- the viewer ----

	@Implementation
	protected int nativesetBroadcasterId(String broadcasterId) {
		Caster c = c();
		if (c.main) return WRONG;
		if (null == broadcasterId || broadcasterId.isEmpty()) return BAD;
		c.broadcasterId = broadcasterId;
		return OK;
	}

	/** Plays the stream published at that URL into the render: 1011 if nobody publishes there. */
	@Implementation
	protected int nativewatchRoom(final String rtmpUrl, long renderHandle) {
		final Caster v = c();
		Object render = AvdServer.object(renderHandle);
		if (v.main || null != v.playUrl) return WRONG;
		if (null == rtmpUrl || rtmpUrl.isEmpty() || !(render instanceof Render)) return BAD;
		Caster b = AvdServer.streams.get(AvdServer.playUrl(rtmpUrl));
		if (null == b) return NOT_FOUND;
		v.playUrl = b.url;
		v.render = (Render) render;
		v.watchSink = frame -> v.shown = frame;
		b.out.attach(v.render);
		b.out.sinks.add(v.watchSink);
		v.status(Livecast.LivecastStatus.lc_connecting);
		v.status(null != v.talkingTo ? Livecast.LivecastStatus.lc_dialogue : Livecast.LivecastStatus.lc_livecast);
		v.tell2(LivecastViewer.Listener.class, l -> l.onRtmpPlay(rtmpUrl));
		return OK;
	}

	private static void stopWatching(Caster v, boolean tell) {
		VideoFeed out = AvdServer.streams.get(v.playUrl).out;
		out.renders.remove(v.render);
		out.sinks.remove(v.watchSink);
		v.playUrl = null;
		v.render = null;
		v.watchSink = null;
		v.shown = null;
		if (!tell) return;
		v.tell2(LivecastViewer.Listener.class, l -> l.onRtmpStop());
		v.status(null != v.talkingTo ? Livecast.LivecastStatus.lc_dialogue : Livecast.LivecastStatus.lc_init);
	}

	/** Talks to the broadcaster set by setBroadcasterId: its video goes to the broadcaster's mix. */
	@Implementation
	protected int nativedialogue() {
		Caster v = c();
		if (v.main || null != v.talkingTo || v.broadcasterId.isEmpty()) return WRONG;
		Caster b = AvdServer.casters.get(v.broadcasterId);
		if (null == b || !b.main || null == b.url) return NOT_FOUND;
		v.talkingTo = b;
		b.dialogues.put(v.id, v);
		startVideo(v);
		v.status(Livecast.LivecastStatus.lc_dialogue);
		v.tell2(LivecastViewer.Listener.class, l -> l.onDialogueResult(OK));
		b.status(Livecast.LivecastStatus.lc_dialogue);
		return OK;
	}

	@Implementation
	protected boolean nativeisDialogue() {
		Caster c = c();
		return c.main ? !c.dialogues.isEmpty() : null != c.talkingTo;
	}

	/** Ends the dialogue: the viewer's, or all of the broadcaster's. */
	@Implementation
	protected int nativehangup() {
		Caster c = c();
		if (!c.main && null != c.talkingTo) {
			endDialogue(c.talkingTo, c);
			return OK;
		}
		if (c.dialogues.isEmpty()) return WRONG;
		for (Caster v : new ArrayList<>(c.dialogues.values())) endDialogue(c, v);
		return OK;
	}

	private static void endDialogue(Caster b, Caster v) {
		b.dialogues.remove(v.id);
		b.lastFrames.remove(v.videoId());
		b.subVideos.remove(v.videoId());
		stopVideo(v);
		v.talkingTo = null;
		v.status(null != v.playUrl ? Livecast.LivecastStatus.lc_livecast : Livecast.LivecastStatus.lc_init);
		if (b.dialogues.isEmpty()) b.status(Livecast.LivecastStatus.lc_livecast);
	}

	/** After a network change: reconnecting, then back as it was; a viewer plays its stream again. */
	@Implementation
	protected int nativereConnect() {
		final Caster c = c();
		if (null == c.url && null == c.playUrl && null == c.talkingTo) return WRONG;
		Livecast.LivecastStatus was = c.status;
		c.status(Livecast.LivecastStatus.lc_reconnecting);
		c.status(was);
		final String url = c.playUrl;
		if (null != url) c.tell2(LivecastViewer.Listener.class, l -> l.onRtmpPlay(url));
		return OK;
	}
}
