package cn.priladex.avd;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import cn.priladex.avd.AvdServer.Rtsp;
import cn.priladex.avd.AvdServer.RtspSource;
import tee3.webrtc.VideoFrame;

/**
 * Stand-in for RtspClient's native half: it plays a source of {@link AvdServer}'s RTSP table
 * (AvdServer.addRtspSource), once, on the main looper after start: each frame to the render, and,
 * as the callback choices say, into the FakeVideoCapturer as the app's input would (decoded and/or
 * "encoded", the same plain picture; it goes on while the capturer feeds something) and each PCM
 * chunk to the FakeAudioCapturer (through its Java input methods; the "encoded" one is an AAC frame
 * of the chunk's 1024 samples a channel: an ADTS header, then the plain PCM).
 */
@Implements(RtspClient.class)
public class ShadowRtspClient {
	@RealObject
	private RtspClient realClient;

	private Rtsp st() {
		return AvdServer.object((Long) ReflectionHelpers.getField(realClient, "nativeobj"));
	}

	@Implementation
	protected static long nativecreate() {
		return AvdServer.handle(new Rtsp());
	}

	@Implementation
	protected static void nativedestroy(long nativeobj) {
		Rtsp st = AvdServer.object(nativeobj);
		if (null != st) st.playing = null;
		AvdServer.free(nativeobj);
	}

	@Implementation
	protected int nativestart(String uri, String username, String password) {
		final Rtsp st = st();
		if (null == uri || !uri.startsWith("rtsp://")) return ErrorCode.Err_Invalid_Arg;
		if (null != st.playing) return ErrorCode.Err_Wrong_Status;
		final RtspSource src = AvdServer.rtspSources.get(uri);
		if (null == src) return ErrorCode.Err_Not_Found;
		// Credentials are checked against the source's own table entry, not against an RTSP
		// server.
		if (!src.admits(username, password)) return ErrorCode.Err_Unauthorized;
		st.playing = src;
		AvdServer.post(() -> play(st, src));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativestop() {
		Rtsp st = st();
		if (null == st.playing) return ErrorCode.Err_Wrong_Status;
		st.playing = null;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativesetRender(long render) {
		if (!(AvdServer.object(render) instanceof AvdServer.Render)) return ErrorCode.Err_Invalid_Arg;
		st().render = render;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativesetAudioCapture(long capture) {
		if (0 == capture) return ErrorCode.Err_Invalid_Arg;
		st().audioCapture = capture;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativesetVideoCapture(long capture) {
		if (0 == capture) return ErrorCode.Err_Invalid_Arg;
		st().videoCapture = capture;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeenableVideoCallbackEncoded(boolean callbackEncodedData) {
		st().videoEncoded = callbackEncodedData;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeenableVideoCallbackYUV(boolean callbackYUVData) {
		st().videoYUV = callbackYUVData;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeenableAudioCallbackEncoded(boolean callbackEncodedData) {
		st().audioEncoded = callbackEncodedData;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeenableAudioCallbackPCM(boolean callbackPcmData) {
		st().audioPCM = callbackPcmData;
		return ErrorCode.AVD_OK;
	}

	/** Plays src into what st is set to, while st still plays it. */
	private static void play(Rtsp st, RtspSource src) {
		for (VideoFrame f : src.frames) {
			if (st.playing != src) return;
			AvdServer.Render render = AvdServer.object(st.render);
			if (null != render) render.onFrame(f);
			Object capture = AvdServer.object(st.videoCapture);
			if (capture instanceof AvdServer.Fake && ShadowFakeVideoCapturer.feeding((AvdServer.Fake) capture)) {
				if (st.videoYUV) ((AvdServer.Fake) capture).feed.push(f);
				if (st.videoEncoded) ((AvdServer.Fake) capture).feed.push(f);
			}
		}
		for (byte[] pcm : src.pcm) {
			if (st.playing != src || 0 == st.audioCapture) return;
			FakeAudioCapturer audio = FakeAudioCapturer.instance();
			if (audio.nativeCapture() != st.audioCapture) return;
			long ts = SystemClock.elapsedRealtimeNanos();
			if (st.audioPCM) audio.inputCapturedFrame(ts, src.sampleRate, src.channels, pcm, pcm.length);
			if (st.audioEncoded) {
				byte[] aac = adts(src.sampleRate, src.channels, pcm);
				audio.inputAACFrame(ts, src.sampleRate, src.channels, aac, aac.length, pcm.length / 2 / src.channels);
			}
		}
	}

	/** An ADTS frame (AAC LC, no CRC) around payload. */
	private static byte[] adts(int rate, int channels, byte[] payload) {
		int index = 0, len = 7 + payload.length;
		while (index < 12 && ShadowFakeAudioCapturer.AAC_RATES[index] != rate) index++;
		byte[] b = java.util.Arrays.copyOf(new byte[] {(byte) 0xff, (byte) 0xf1, (byte) (0x40 | index << 2 | channels >> 2),
				(byte) (channels << 6 | len >> 11), (byte) (len >> 3), (byte) (len << 5 | 0x1f), (byte) 0xfc}, len);
		System.arraycopy(payload, 0, b, 7, payload.length);
		return b;
	}
}
