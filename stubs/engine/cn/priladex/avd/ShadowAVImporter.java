package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.priladex.avd.AvdServer.Importer;
import cn.priladex.avd.AvdServer.Participant;
import tee3.webrtc.VideoFrame;

/**
 * Stand-in for AVImporter's native half: the engine's init and uninit (a sign-in stand-in: any
 * non-empty app key is accepted), kept in {@link AvdServer}; and an importer, which joins a room as
 * a participant and publishes the audio and video that the app puts in as that participant's: its
 * microphone (open while audio is enabled; the PCM goes through {@link AvdServer.RoomState#audio})
 * and its camera "&lt;userId&gt;_importer" (published while video is enabled, as
 * {@link Participant#publishCamera}), which the local user subscribes to (a participant, to its
 * microphone). Encoded frames are taken as FakeAudioCapturer and FakeVideoCapturer take them: an AAC
 * frame's samples are heard, an H264 frame shows as a picture of its size; MJPG is not decoded
 * (1009). The room putting its user out (a kick-out, the room closed) reaches its Listener's
 * onStatus.
 */
@Implements(AVImporter.class)
public class ShadowAVImporter {

	@Implementation
	protected static int nativeinitEngine(final AVImporter.EngineInitResultListener listener, String severuri,
			String appkey, String secretkey) {
		if (null == severuri || severuri.isEmpty() || null == appkey || appkey.isEmpty()) {
			return ErrorCode.Err_Invalid_Arg;
		}
		if (AvdServer.working) return ErrorCode.Err_Engine_DuplicateInit;
		AvdServer.working = true;
		AvdServer.serverUrl = severuri;
		AvdServer.post(new Runnable() {
			public void run() {
				listener.onEngineInitResult(ErrorCode.AVD_OK);
			}
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected static int nativeuninitEngine() {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		AvdServer.working = false;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected static boolean nativeisEngineWorking() {
		return AvdServer.working;
	}

	@RealObject
	private AVImporter realImporter;

	private Importer imp() {
		return AvdServer.object((Long) ReflectionHelpers.getField(realImporter, "nativeobj"));
	}

	@Implementation
	protected static long nativeobtain(String _roomId) {
		if (!AvdServer.working || null == _roomId || _roomId.isEmpty()) return 0;
		return AvdServer.handle(new Importer(AvdServer.room(_roomId)));
	}

	/** Destroys the importer: its user leaves the room. */
	@Implementation
	protected static void nativerelease(long _native_id) {
		Importer imp = AvdServer.object(_native_id);
		if (null != imp && imp.joined()) imp.user.leave();
		AvdServer.free(_native_id);
	}

	@Implementation
	protected static long nativeCreateListener(AVImporter.Listener listener) {
		return AvdServer.handle(listener);
	}

	@Implementation
	protected static void nativeFreeListener(long _native_listener) {
		AvdServer.free(_native_listener);
	}

	@Implementation
	protected int nativesetListener(long _native_listener) {
		imp().listener = 0 == _native_listener ? null : AvdServer.<AVImporter.Listener>object(_native_listener);
		return ErrorCode.AVD_OK;
	}

	/** Joins the room as that user; the result reaches the listener's onJoinResult (its SDKListener's). */
	@Implementation
	protected int nativejoin(User _user) {
		final Importer imp = imp();
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (null == _user || null == _user.getUserId() || _user.getUserId().isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (imp.joined()) return ErrorCode.Err_Wrong_Status;
		imp.user = Participant.enter(imp.rs, _user);
		if (null != imp.user) imp.user.importer = imp;
		// 1055: the userId is taken in that room
		final int result = null == imp.user ? 1055 : ErrorCode.AVD_OK;
		AvdServer.toListener(() -> imp.listener,
				l -> ReflectionHelpers.callInstanceMethod(l, "onJoinResult", ClassParameter.from(int.class, result)));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeisWorking() {
		return imp().joined();
	}

	/** Opens (or closes) its user's microphone. */
	@Implementation
	protected int nativeenableAudio(boolean enable) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (enable != imp.rs.micOpen(imp.user.userId)) imp.user.microphone(enable ? "open" : "close");
		return ErrorCode.AVD_OK;
	}

	/** Publishes (or unpublishes) its camera; its size is the frames'. */
	@Implementation
	protected int nativeenableVideo(boolean enable) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (enable && null == imp.camera()) imp.user.publishCamera(imp.cameraId(), 0, 0, 0);
		if (!enable) imp.user.unpublishCamera(imp.cameraId());
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeinputPCMFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len) {
		Importer imp = imp();
		int err = micState(imp);
		return 0 != err ? err : imp.rs.audio(imp.user.userId, timestamp_ns, sampleRate, channels, data, len);
	}

	/** As FakeAudioCapturer's: the subscribers hear its samples; with no PCM, it gives no level or mix. */
	@Implementation
	protected int nativeinputAACFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len,
			int samplesOfEncodedData) {
		Importer imp = imp();
		int err = micState(imp);
		if (0 == err) err = ShadowFakeAudioCapturer.aacFormat(sampleRate, channels, data, len, samplesOfEncodedData);
		if (0 != err) return err;
		if (Device.DeviceStatus.published == imp.rs.micStatus(imp.user.userId)) {
			imp.rs.heard(imp.user.userId, samplesOfEncodedData, -1);
		}
		return ErrorCode.AVD_OK;
	}

	/** Err_Wrong_Status out of the room, Err_Not_Available while its microphone is closed, else 0. */
	private static int micState(Importer imp) {
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		return imp.rs.micOpen(imp.user.userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Available;
	}

	@Implementation
	protected int nativeinputRAWFrame(long timestamp_ns, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror) {
		if (FakeVideoCapturer.FourccType.ft_MJPG.ordinal() == fourFormat) return ErrorCode.Err_Not_Available;
		return videoIn(timestamp_ns, fourFormat, w, h, data, len, rotation, mirror);
	}

	@Implementation
	protected int nativeinput264Frame(long timestamp_ns, int w, int h, byte[] data, int len) {
		return videoIn(timestamp_ns, FakeVideoCapturer.FourccType.ft_H264.ordinal(), w, h, data, len, 0, false);
	}

	private int videoIn(long timestamp_ns, int fourFormat, int w, int h, byte[] data, int len, int rotation, boolean mirror) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		AvdServer.Cam cam = imp.camera();
		if (null == cam) return ErrorCode.Err_Not_Available;
		byte[] i420 = AvdServer.toI420(fourFormat, w, h, data, len, mirror);
		if (null == i420 || rotation % 90 != 0 || rotation < 0 || rotation >= 360) return ErrorCode.Err_Invalid_Arg;
		cam.feed.push(new VideoFrame(new VideoFrame.Buffer(w, h, i420), rotation, timestamp_ns));
		return ErrorCode.AVD_OK;
	}
}
