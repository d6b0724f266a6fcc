package cn.priladex.avd;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import cn.priladex.avd.AvdServer.Cam;
import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.Render;
import cn.priladex.avd.AvdServer.RoomState;
import cn.priladex.avd.AvdServer.VideoFeed;
import tee3.webrtc.Camera1Enumerator;
import tee3.webrtc.CameraEnumerationAndroid;

/**
 * Stand-in for MVideo's native half: the room's cameras, previews, publishing, subscriptions and
 * renders, kept in {@link AvdServer}. This device's cameras are the ones android.hardware.Camera
 * lists, with ids "&lt;self id&gt;_camera_&lt;index&gt;". A camera streams what the LocalVideoSource
 * or FakeVideoCapturer bound to it captures; one that nothing feeds, the id paths (preview, publish,
 * switch) have the engine open itself through the camera stand-in (AvdServer.DeviceCamera), until
 * nothing shows or publishes it.
 */
@Implements(MVideo.class)
public class ShadowMVideo extends ShadowModule {
	/** The native half of a LocalVideoSource: a feed that its capturer's frames go to. */
	@Implementation
	protected static long nativeCreateVideoSource(boolean is_screencast) {
		return AvdServer.handle(new AvdServer.SourceFeed(is_screencast));
	}

	@Implementation
	protected long nativeCreateListener(MVideo.Listener listener, MVideo.IInnerListener inner) {
		rs().videoListener = listener;
		rs().videoInner = inner;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		if (null != rs() && rs().videoListener == AvdServer.object(listener)) rs().videoListener = null;
		AvdServer.free(listener);
	}

	// ---- this device's cameras ----

	/** This device's cameras, as Android lists them, owned by the local user. */
	@SuppressWarnings("deprecation")
	private static List<Cam> localCams(RoomState rs) {
		List<Cam> list = new ArrayList<>();
		String self = rs.selfId();
		for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
			String id = self + "_camera_" + i;
			Cam c = rs.cams.get(id);
			if (null == c) {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(i, info);
				boolean front = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing;
				String name = "Camera " + i + ", Facing " + (front ? "front" : "back");
				c = new Cam(id, self, name, (front ? MVideo.CameraType.front : MVideo.CameraType.back).ordinal());
				List<MVideo.CameraCapability> caps = new ArrayList<>();
				for (CameraEnumerationAndroid.CaptureFormat f : new Camera1Enumerator(false).getSupportedFormats(name)) {
					caps.add(new MVideo.CameraCapability(f.width, f.height, f.maxFramerate));
				}
				c.deviceOptions = ShadowVideoOptions.deviceOptions(caps);
				rs.cams.put(id, c);
				rs.devices.put(id, self);
			}
			list.add(c);
		}
		return list;
	}

	/** 0 if id names a camera of the local user's; else 1008 (null, another's) or 1011 (unknown). */
	private static int ownErr(RoomState rs, String id) {
		localCams(rs);
		Cam c = null == id ? null : rs.cams.get(id);
		if (null == c) return null == id ? ErrorCode.Err_Invalid_Arg : ErrorCode.Err_Not_Found;
		return c.owner.equals(rs.selfId()) ? ErrorCode.AVD_OK : ErrorCode.Err_Invalid_Arg;
	}

	/** ownErr, and 1015 unless the camera is published. */
	private static int publishedErr(RoomState rs, String id) {
		int err = ownErr(rs, id);
		return 0 != err ? err : rs.cams.get(id).published() ? ErrorCode.AVD_OK : ErrorCode.Err_Wrong_Status;
	}

	/** The local user's camera of that id, made for a camera of the app's own if new; null if another's. */
	private static Cam ownOrNew(RoomState rs, MVideo.Camera camera) {
		localCams(rs);
		Cam c = rs.cams.get(camera.getId());
		if (null == c) {
			c = new Cam(camera.getId(), rs.selfId(), camera.getName(), 0);
			rs.cams.put(c.id, c);
			rs.devices.put(c.id, c.owner);
		}
		return c.owner.equals(rs.selfId()) ? c : null;
	}

	/** The capability a camera captures at: as set, else the engine's default option, else 720x1280@20. */
	private static MVideo.CameraCapability capability(Cam c) {
		if (null != c.cap) return c.cap;
		try {
			JSONObject o = new JSONObject(AvdServer.engineOptions.get(AVDEngine.Option.eo_camera_capability_default.ordinal()));
			return new MVideo.CameraCapability(o.getInt("width"), o.getInt("height"), o.getInt("maxFPS"));
		} catch (JSONException | NullPointerException e) {
			return new MVideo.CameraCapability(720, 1280, 20);
		}
	}

	/**
	 * 0 once c has a feed: for one that nothing feeds, the engine opens the device camera itself
	 * at its capability. 1035 without the CAMERA permission, 1015 for a camera it can't open.
	 */
	private static int open(RoomState rs, Cam c) {
		if (null != c.feed) return ErrorCode.AVD_OK;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(AVDEngine.instance().getContext(),
				Manifest.permission.CAMERA)) return ErrorCode.Err_NO_PERMISSION;
		c.opened = AvdServer.DeviceCamera.open(c.name, capability(c));
		if (null == c.opened) return ErrorCode.Err_Wrong_Status;
		c.feed = c.opened.feed;
		rs.feeds.put(c.id, c.feed);
		return ErrorCode.AVD_OK;
	}

	private static List<MVideo.Camera> cameras(Iterable<Cam> cams, Predicate<Cam> which) {
		List<MVideo.Camera> list = new ArrayList<>();
		for (Cam c : cams) {
			if (which.test(c)) list.add(c.toCamera());
		}
		return list;
	}

	@Implementation
	protected List<MVideo.Camera> nativegetLocalCameras() {
		return cameras(localCams(rs()), c -> true);
	}

	/** The first of this device's cameras of that type; "" if none (or unknow). */
	@Implementation
	protected String nativegetLocalCameraIdByType(int cameraType) {
		for (Cam c : localCams(rs())) {
			if (c.type == cameraType) return c.id;
		}
		return "";
	}

	/** The camera of that id, or an invalid one (empty id, status none) if unknown. */
	@Implementation
	protected MVideo.Camera nativegetCamera(String deviceId) {
		localCams(rs());
		Cam c = null == deviceId ? null : rs().cams.get(deviceId);
		return null != c ? c.toCamera() : new MVideo.Camera("", "", 0, "", Device.DeviceStatus.none, 0, 0, 0);
	}

	/** A local camera's capture capabilities; null for an unknown id or another's camera. */
	@Implementation
	protected List<MVideo.CameraCapability> nativegetCameraCapabilities(String deviceId) {
		if (0 != ownErr(rs(), deviceId)) return null;
		return new VideoDeviceOptions(rs().cams.get(deviceId).deviceOptions).getCapabilities();
	}

	/**
	 * 1028 for a capability the camera hasn't. A camera the engine opened captures at it at once;
	 * for the camera in use, the engine asks the app's source to change its format (IInnerListener).
	 */
	@Implementation
	protected int nativesetCaptureCapability(final String deviceId, final MVideo.CameraCapability cap) {
		RoomState rs = rs();
		int err = null == cap ? ErrorCode.Err_Invalid_Arg : ownErr(rs, deviceId);
		if (0 != err) return err;
		Cam c = rs.cams.get(deviceId);
		if (!new VideoDeviceOptions(c.deviceOptions).hasCapability(cap)) return ErrorCode.Err_Video_NotSupportResolution;
		c.cap = cap;
		if (c.published()) c.publishOptions = ShadowVideoOptions.stream(0, cap, VideoOptions.VideoCodec.codec_h264.ordinal());
		if (null != c.opened) c.opened.capturer.changeCaptureFormat(cap.getWidth(), cap.getHeight(), cap.getMaxFPS());
		final MVideo.IInnerListener inner = rs.videoInner;
		if (null == c.opened && c == rs.currentCam && null != c.feed && null != inner) {
			AvdServer.post(() -> inner.onChangeCaptureFormate(deviceId, cap.getWidth(), cap.getHeight(), cap.getMaxFPS()));
		}
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected MVideo.CameraType nativegetCurrentCameraType() {
		Cam c = rs().currentCam;
		return MVideo.CameraType.values()[null == c ? 0 : c.type];
	}

	@Implementation
	protected String nativegetCurrentCameraId() {
		Cam c = rs().currentCam;
		return null == c ? "" : c.id;
	}

	/** What the camera in use really captures: the size of its last frame, the rate they come at. */
	@Implementation
	protected MVideo.CameraCapability nativegetRealCaptureCapability() {
		Cam c = rs().currentCam;
		VideoFeed f = null == c ? null : c.feed;
		if (!(f instanceof AvdServer.SourceFeed)) return new MVideo.CameraCapability(0, 0, 0);
		return new MVideo.CameraCapability(f.width, f.height, ((AvdServer.SourceFeed) f).fps);
	}

	// ---- preview ----

	/** Shows the frames of nativeSource, the camera's source from now on, in the render. */
	@Implementation
	protected int nativepreviewLocalCamera4(MVideo.Camera camera, long nativeSource, long nativeRender) {
		RoomState rs = rs();
		int err = null == camera ? ErrorCode.Err_Invalid_Arg : ownErr(rs, camera.getId());
		Object feed = AvdServer.object(nativeSource), render = AvdServer.object(nativeRender);
		if (0 != err || !(feed instanceof VideoFeed) || !(render instanceof Render)) {
			return 0 != err ? err : ErrorCode.Err_Invalid_Arg;
		}
		Cam c = rs.cams.get(camera.getId());
		if (feed != c.feed) rs.closeCam(c);
		c.feed = (VideoFeed) feed;
		rs.feeds.put(c.id, c.feed);
		c.preview = (Render) render;
		c.feed.attach(c.preview);
		rs.currentCam = c;
		return ErrorCode.AVD_OK;
	}

	/** Shows a camera of the local user's in one more render, opening it if nothing feeds it (see open). */
	@Implementation
	protected int nativepreviewLocalCamera2(String deviceId, long nativeRender) {
		RoomState rs = rs();
		Render r = AvdServer.object(nativeRender);
		int err = null == r ? ErrorCode.Err_Invalid_Arg : ownErr(rs, deviceId);
		if (0 == err) err = open(rs, rs.cams.get(deviceId));
		if (0 != err) return err;
		rs.cams.get(deviceId).preview = r;
		return rs.attach(deviceId, r);
	}

	@Implementation
	protected int nativeunpreviewLocalCamera1() {
		Cam c = rs().currentCam;
		if (null == c || null == c.preview) return ErrorCode.Err_Wrong_Status;
		if (null != c.feed) c.feed.renders.remove(c.preview);
		c.preview = null;
		rs().closeCams(false);
		return ErrorCode.AVD_OK;
	}

	// ---- publish ----

	private int publish(MVideo.Camera camera, VideoFeed feed, int options) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		Cam c = null == camera || !camera.valid() ? null : ownOrNew(rs, camera);
		if (null == c || null == feed) return ErrorCode.Err_Invalid_Arg;
		if (c.published()) return ErrorCode.Err_Duplicate_Publish;
		if (feed != c.feed) rs.closeCam(c);
		c.publishOptions = 0 != options || 0 == c.type ? options
				: ShadowVideoOptions.stream(0, capability(c), VideoOptions.VideoCodec.codec_h264.ordinal());
		rs.currentCam = 0 == c.type ? rs.currentCam : c;
		rs.publishCam(c, feed);
		return ErrorCode.AVD_OK;
	}

	/** Publishes a camera with the frames of nativeSource, its LocalVideoSource. */
	@Implementation
	protected int nativepublishLocalCamera4(MVideo.Camera camera, long nativeSource) {
		Object feed = AvdServer.object(nativeSource);
		return publish(camera, feed instanceof VideoFeed ? (VideoFeed) feed : null, 0);
	}

	/** Publishes a camera of the local user's, opening it if nothing feeds it (see open). */
	@Implementation
	protected int nativepublishLocalCamera2(MVideo.Camera device) {
		RoomState rs = rs();
		int err = null == device ? ErrorCode.Err_Invalid_Arg : ownErr(rs, device.getId());
		Cam c = 0 == err ? rs.cams.get(device.getId()) : null;
		if (0 == err) err = open(rs, c);
		if (0 == err) err = publish(device, c.feed, device.getPublishedQualities().getValue());
		rs.closeCams(false);
		return err;
	}

	/** Publishes a camera of the app's own fed by a FakeVideoCapturer, which gets onStart. */
	@Implementation
	protected int nativepublishLocalCamera3(MVideo.Camera fake, long nativeCapturer) {
		Object o = AvdServer.object(nativeCapturer);
		if (!(o instanceof AvdServer.Fake)) return ErrorCode.Err_Invalid_Arg;
		final AvdServer.Fake f = (AvdServer.Fake) o;
		if (null != f.cam) return ErrorCode.Err_Wrong_Status;
		int err = publish(fake, f.feed, null == fake ? 0 : fake.getPublishedQualities().getValue());
		if (0 != err) return err;
		f.cam = rs().cams.get(fake.getId());
		f.cam.fake = f;
		AvdServer.post(f.listener::onStart);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeunpublishLocalCamera1() {
		Cam c = rs().currentCam;
		return nativeunpublishLocalCamera2(null == c ? "" : c.id);
	}

	@Implementation
	protected int nativeunpublishLocalCamera2(String deviceId) {
		int err = publishedErr(rs(), deviceId);
		if (0 == err) rs().publishCam(rs().cams.get(deviceId), null);
		rs().closeCams(false);
		return err;
	}

	@Implementation
	protected boolean nativeisCameraPublished(String deviceId) {
		Cam c = null == deviceId ? null : rs().cams.get(deviceId);
		return null != c && c.published();
	}

	@Implementation
	protected List<MVideo.Camera> nativegetPublishedCameras() {
		return cameras(rs().cams.values(), Cam::published);
	}

	/** The cameras a user has published so far (this device's too for the local user). */
	@Implementation
	protected List<MVideo.Camera> nativegetRemoteCameras(String userId) {
		localCams(rs());
		return cameras(rs().cams.values(), c -> c.owner.equals(userId));
	}

	// ---- switch ----

	/**
	 * The local camera in use hands its renders and publishing over to another local camera. When
	 * the app's source switches with it (switchToLocalCamera), that source feeds the other camera;
	 * else the engine opens the other camera (see open) and closes the first if it had opened it.
	 */
	private int switchTo(String fromId, String toId, boolean sourceSwitches) {
		RoomState rs = rs();
		Cam from = rs.currentCam;
		int err = null == from || null == from.feed || !from.id.equals(fromId) ? ErrorCode.Err_Wrong_Status : ownErr(rs, toId);
		if (0 != err || from.id.equals(toId)) return err;
		Cam to = rs.cams.get(toId);
		if (0 == to.type || to.published()) return ErrorCode.Err_Invalid_Arg;
		sourceSwitches &= null == from.opened;
		if (!sourceSwitches && 0 != (err = open(rs, to))) return err;
		VideoFeed f = from.feed;
		boolean published = from.published();
		if (published) rs.publishCam(from, null);
		if (sourceSwitches) {
			rs.feeds.remove(from.id);
			from.feed = null;
			to.feed = f;
			rs.feeds.put(to.id, f);
		} else {
			for (Render r : new ArrayList<>(f.renders)) to.feed.attach(r);
		}
		to.preview = from.preview;
		from.preview = null;
		rs.currentCam = to;
		if (published) rs.publishCam(to, to.feed);
		rs.closeCams(false);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeswitchToLocalCamera1(int toType) {
		Cam cur = rs().currentCam;
		String toId = nativegetLocalCameraIdByType(toType);
		return toId.isEmpty() ? ErrorCode.Err_Not_Found : switchTo(null == cur ? null : cur.id, toId, true);
	}

	@Implementation
	protected int nativeswitchLocalCamera2(String fromId, String toId) {
		return switchTo(fromId, toId, false);
	}

	// ---- camera state ----

	@Implementation
	protected int nativemuteLocalCamera(String deviceId) {
		return mute(deviceId, true);
	}

	@Implementation
	protected int nativeunmuteLocalCamera(String deviceId) {
		return mute(deviceId, false);
	}

	private int mute(String deviceId, boolean mute) {
		int err = publishedErr(rs(), deviceId);
		if (0 == err) rs().muteCam(rs().cams.get(deviceId), mute);
		return err;
	}

	/** Level and description of a camera of the local user's: the room, the local user included, is told. */
	@Implementation
	protected int nativeupdateCameraData(final String deviceId, final int level, String description) {
		RoomState rs = rs();
		int err = rs.joined() ? ownErr(rs, deviceId) : ErrorCode.Err_Wrong_Status;
		if (0 != err) return err;
		Cam c = rs.cams.get(deviceId);
		c.level = level;
		c.description = null == description ? "" : description;
		final String desc = c.description;
		rs.tellParticipants(c.owner, "cameraData:" + deviceId + ":" + level + ":" + desc);
		rs.toVideo(l -> l.onCameraDataNotify(level, desc, deviceId));
		return ErrorCode.AVD_OK;
	}

	/** Bitrate bounds of a published camera: 0 &lt;= min &lt;= max, max &gt; 0. */
	@Implementation
	protected int nativesetVideoBitrate(String deviceId, int minBitrate, int maxBitrate) {
		int err = publishedErr(rs(), deviceId);
		if (0 != err || minBitrate < 0 || maxBitrate <= 0 || minBitrate > maxBitrate) {
			return 0 != err ? err : ErrorCode.Err_Invalid_Arg;
		}
		Cam c = rs().cams.get(deviceId);
		c.minBitrate = minBitrate;
		c.maxBitrate = maxBitrate;
		rs().tellParticipants(c.owner, "bitrate:" + deviceId + ":" + minBitrate + "-" + maxBitrate);
		return ErrorCode.AVD_OK;
	}

	/** Asks a participant to publish (or unpublish) one of its cameras. */
	private int remotecmd(String deviceId, boolean publish) {
		RoomState rs = rs();
		Cam c = null == deviceId ? null : rs.cams.get(deviceId);
		if (!rs.joined() || null == c) return rs.joined() ? ErrorCode.Err_Not_Found : ErrorCode.Err_Wrong_Status;
		Participant p = rs.participants.get(c.owner);
		if (null == p) return ErrorCode.Err_Invalid_Arg;
		if (c.published() == publish) return ErrorCode.Err_Wrong_Status;
		p.received.add((publish ? "remotecmdPublishCamera:" : "remotecmdUnpublishCamera:") + rs.selfId() + ":" + deviceId);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeremotecmdPublishCamera(MVideo.Camera camera) {
		return remotecmd(camera.getId(), true);
	}

	@Implementation
	protected int nativeremotecmdUnpublishCamera(String deviceId) {
		return remotecmd(deviceId, false);
	}

	// ---- subscribe ----

	/**
	 * Subscribes (or changes the quality of a subscription to) a participant's published camera at
	 * that stream or quality: its frames go to the local user's view of it. 1011 for an unknown
	 * or unpublished camera, 1008 for the local user's own or a stream or quality it hasn't.
	 */
	private int subscribe(final String deviceId, int stream, int quality, boolean change) {
		RoomState rs = rs();
		Cam c = null == deviceId ? null : rs.cams.get(deviceId);
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == c || !c.published()) return ErrorCode.Err_Not_Found;
		if (c.owner.equals(rs.selfId())) return ErrorCode.Err_Invalid_Arg;
		if (change == (0 == c.subscribed)) return ErrorCode.Err_Wrong_Status;
		if (stream >= 0) {
			VideoOptions.VideoQuality q = ShadowVideoOptions.quality(c.publishOptions, stream);
			if (stream > 2 || (stream > 0 && null == q)) return ErrorCode.Err_Invalid_Arg;
			quality = VideoOptions.VideoQuality2native(null == q ? VideoOptions.VideoQuality.quality_normal : q);
		}
		if (1 != quality && 2 != quality && 4 != quality) return ErrorCode.Err_Invalid_Arg;
		c.subscribed = quality;
		if (!c.feed.sinks.contains(c.toView)) c.feed.sinks.add(c.toView);
		rs.participants.get(c.owner).received.add("subscribe:" + rs.selfId() + ":" + deviceId + ":" + quality);
		if (!change) rs.toVideo(l -> l.onSubscribeResult(ErrorCode.AVD_OK, deviceId));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativesubscribe(String deviceId) {
		return subscribe(deviceId, 0, 0, false);
	}

	@Implementation
	protected int nativesubscribeWithStreamType(String deviceId, int stream) {
		return subscribe(deviceId, stream, 0, false);
	}

	@Implementation
	protected int nativesubscribeWithVideoQuality(String deviceId, int videoQuality) {
		return subscribe(deviceId, -1, videoQuality, false);
	}

	@Implementation
	protected int nativechangeSubscribedVideoQuality(String deviceId, int videoQuality) {
		return subscribe(deviceId, -1, videoQuality, true);
	}

	/** Ends a subscription: 1015 if there is none. */
	@Implementation
	protected int nativeunsubscribe(final String deviceId) {
		RoomState rs = rs();
		Cam c = null == deviceId ? null : rs.cams.get(deviceId);
		if (null == c || 0 == c.subscribed) return null == c ? ErrorCode.Err_Not_Found : ErrorCode.Err_Wrong_Status;
		c.unsubscribe();
		rs.participants.get(c.owner).received.add("unsubscribe:" + rs.selfId() + ":" + deviceId);
		rs.toVideo(l -> l.onUnsubscribeResult(ErrorCode.AVD_OK, deviceId));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeisCameraSubscribed(String deviceId) {
		Cam c = null == deviceId ? null : rs().cams.get(deviceId);
		return null != c && 0 != c.subscribed;
	}

	@Implementation
	protected List<MVideo.Camera> nativegetSubscribedCameras() {
		return cameras(rs().cams.values(), c -> 0 != c.subscribed);
	}

	// ---- renders ----

	@Implementation
	protected int nativeattachRender(String deviceId, long nativeRender) {
		return rs().attach(deviceId, AvdServer.object(nativeRender));
	}

	/** Detaches every render of that device id: 1011 if it has none. */
	@Implementation
	protected int nativedetachRender1(String deviceId) {
		VideoFeed f = null == deviceId ? null : rs().feeds.get(deviceId);
		if (null == f || f.renders.isEmpty()) return ErrorCode.Err_Not_Found;
		f.renders.clear();
		rs().closeCams(false);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativedetachRender2(long nativeRender) {
		Render r = AvdServer.object(nativeRender);
		if (null == r || !AvdServer.detach(r)) return ErrorCode.Err_Not_Found;
		rs().closeCams(false);
		return ErrorCode.AVD_OK;
	}
}
