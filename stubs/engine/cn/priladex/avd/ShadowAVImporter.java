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
 * a participant and publishes the audio and video that the app puts in. Subscribers are the room's
 * other participants: each video frame or audio frame reaches their {@code received} ("video:id:WxH",
 * "audio:id:rate:samples:peak%"), and its camera is a feed in the server. An H264 frame is a plain
 * I420 picture here and an AAC frame plain 16-bit PCM, as no media are encoded; MJPG is not decoded
 * (1009).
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
		if (null != imp) AvdServer.free(imp.video);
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
		imp.audio = false;
		AvdServer.free(imp.video);
		imp.video = 0;
		// 1055: the userId is taken in that room
		final int result = null == imp.user ? 1055 : ErrorCode.AVD_OK;
		AvdServer.post(() -> {
			if (null != imp.listener) {
				ReflectionHelpers.callInstanceMethod(imp.listener, "onJoinResult", ClassParameter.from(int.class, result));
			}
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeisWorking() {
		return imp().joined();
	}

	@Implementation
	protected int nativeenableAudio(boolean enable) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (imp.audio != enable) imp.rs.tellParticipants(imp.user.userId, (enable ? "publishAudio:" : "unpublishAudio:") + imp.user.userId);
		imp.audio = enable;
		return ErrorCode.AVD_OK;
	}

	/** Publishes its camera, device "<userId>_importer": a feed whose frames reach the participants. */
	@Implementation
	protected int nativeenableVideo(boolean enable) {
		final Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (enable == (0 != imp.video)) return ErrorCode.AVD_OK;
		final String id = imp.user.userId, deviceId = id + "_importer";
		imp.rs.tellParticipants(id, (enable ? "publishVideo:" : "unpublishVideo:") + deviceId);
		if (!enable) {
			AvdServer.free(imp.video);
			imp.video = 0;
			imp.rs.devices.remove(deviceId);
			return ErrorCode.AVD_OK;
		}
		AvdServer.VideoFeed feed = new AvdServer.VideoFeed(false);
		feed.started = true;
		feed.sinks.add(f -> imp.rs.tellParticipants(id, "video:" + id + ":" + f.getWidth() + "x" + f.getHeight()));
		imp.video = AvdServer.handle(feed);
		imp.rs.devices.put(deviceId, id);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeinputPCMFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len) {
		return audioIn(sampleRate, channels, data, len, channels > 0 ? len / (2 * channels) : 0);
	}

	@Implementation
	protected int nativeinputAACFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len,
			int samplesOfEncodedData) {
		return audioIn(sampleRate, channels, data, len, samplesOfEncodedData);
	}

	@Implementation
	protected int nativeinputRAWFrame(long timestamp_ns, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror) {
		if (FakeVideoCapturer.FourccType.ft_MJPG.ordinal() == fourFormat) return ErrorCode.Err_Not_Available;
		return videoIn(timestamp_ns, fourFormat, w, h, data, len, rotation, mirror);
	}

	@Implementation
	protected int nativeinput264Frame(long timestamp_ns, int w, int h, byte[] data, int len) {
		return videoIn(timestamp_ns, 0, w, h, data, len, 0, false);
	}

	private int audioIn(int sampleRate, int channels, byte[] data, int len, int samples) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (!imp.audio) return ErrorCode.Err_Not_Available;
		if (sampleRate <= 0 || channels < 1 || channels > 2 || null == data || len <= 0 || len > data.length
				|| len != 2 * channels * samples) return ErrorCode.Err_Invalid_Arg;
		int peak = 0;
		for (int i = 0; i + 1 < len; i += 2) peak = Math.max(peak, Math.abs((short) ((data[i] & 255) | (data[i + 1] << 8))));
		String id = imp.user.userId;
		imp.rs.tellParticipants(id, "audio:" + id + ":" + sampleRate + ":" + samples + ":" + peak * 100 / 32768 + "%");
		return ErrorCode.AVD_OK;
	}

	private int videoIn(long timestamp_ns, int fourFormat, int w, int h, byte[] data, int len, int rotation, boolean mirror) {
		Importer imp = imp();
		if (!imp.joined()) return ErrorCode.Err_Wrong_Status;
		if (0 == imp.video) return ErrorCode.Err_Not_Available;
		byte[] i420 = AvdServer.rawToI420(fourFormat, w, h, data, len, mirror);
		if (null == i420 || rotation % 90 != 0 || rotation < 0 || rotation >= 360) return ErrorCode.Err_Invalid_Arg;
		AvdServer.<AvdServer.VideoFeed>object(imp.video).push(new VideoFrame(new VideoFrame.Buffer(w, h, i420), rotation, timestamp_ns));
		return ErrorCode.AVD_OK;
	}
}
