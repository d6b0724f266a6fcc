package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

import tee3.webrtc.VideoFrame;

/**
 * Stand-in for FakeVideoCapturer's native half: the engine's capturer for frames the app brings
 * ({@link AvdServer.Fake}). While it feeds a published camera, each frame goes on as a plain I420
 * buffer of its size: raw bytes are copied as they come (no colour conversion), an encoded H264
 * frame is not decoded and stands as a picture filled with its first byte.
 */
@Implements(FakeVideoCapturer.class)
public class ShadowFakeVideoCapturer {
	@RealObject
	private FakeVideoCapturer realCapturer;

	private AvdServer.Fake fake() {
		Object o = AvdServer.object(realCapturer.nativeCapture());
		return o instanceof AvdServer.Fake ? (AvdServer.Fake) o : null;
	}

	@Implementation
	protected long nativeCreateListener(FakeVideoCapturer.Listener listener) {
		return null == listener ? 0 : AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long handle) {
		AvdServer.free(handle);
	}

	/** 0 (no capturer) for an unknown listener or format. */
	@Implementation
	protected long nativeCreateVideoCapturer(long listenerHandle, int fourFormat, boolean isScreen) {
		Object l = AvdServer.object(listenerHandle);
		if (!(l instanceof FakeVideoCapturer.Listener) || fourFormat < 0
				|| fourFormat >= FakeVideoCapturer.FourccType.values().length) {
			return 0;
		}
		return AvdServer.handle(new AvdServer.Fake((FakeVideoCapturer.Listener) l, fourFormat, isScreen));
	}

	/** A capturer freed while it feeds a camera unpublishes it. */
	@Implementation
	protected void nativeFreeVideoCapturer(long handle) {
		AvdServer.Fake f = fake();
		if (null != f && null != f.cam) {
			for (AvdServer.RoomState rs : AvdServer.rooms.values()) {
				if (rs.cams.get(f.cam.id) == f.cam) rs.publishCam(f.cam, null);
			}
		}
		AvdServer.free(handle);
	}

	/** Whether its frames go somewhere: a published camera, or a broadcaster it is the source of. */
	static boolean feeding(AvdServer.Fake f) {
		return null != f && (null != f.cam || !f.feed.sinks.isEmpty());
	}

	@Implementation
	protected boolean nativeisRunning() {
		return feeding(fake());
	}

	/** Bytes a raw frame of that format and size takes; 0 if any length will do (MJPG), -1 if the format is unknown. */
	private static int frameLength(int format, int w, int h) {
		int cw = (w + 1) / 2, ch = (h + 1) / 2;
		switch (FakeVideoCapturer.FourccType.values()[format]) {
		case ft_I420: case ft_YV12: case ft_NV21: case ft_NV12: return w * h + 2 * cw * ch;
		case ft_YUY2: case ft_UYVY: return 4 * cw * h;
		case ft_ARGB: return 4 * w * h;
		case ft_24BG: return 3 * w * h;
		case ft_MJPG: return 0;
		default: return -1;
		}
	}

	/**
	 * 1015 unless the capturer feeds something; 1008 for a bad size, format or length (it must
	 * match width, height and format).
	 */
	private int input(long timestampNs, int format, int w, int h, byte[] data, int len, int rotation, boolean encoded) {
		AvdServer.Fake f = fake();
		if (!feeding(f)) return ErrorCode.Err_Wrong_Status;
		if (w <= 0 || h <= 0 || null == data || len <= 0 || len > data.length || format < 0
				|| format >= FakeVideoCapturer.FourccType.values().length) {
			return ErrorCode.Err_Invalid_Arg;
		}
		int need = encoded ? 0 : frameLength(format, w, h);
		if (need < 0 || (need > 0 && len != need)) return ErrorCode.Err_Invalid_Arg;
		VideoFrame frame = AvdServer.frame(w, h, data[0]);
		if (!encoded) System.arraycopy(data, 0, frame.getData(), 0, Math.min(len, frame.getData().length));
		f.feed.push(new VideoFrame(frame.getBuffer(), rotation, timestampNs));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeinputCapturedFrame(long timestampNs, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror) {
		return input(timestampNs, fourFormat, w, h, data, len, rotation, false);
	}

	@Implementation
	protected int nativeinputEncodedFrame(long timestampNs, int w, int h, byte[] data, int len) {
		AvdServer.Fake f = fake();
		int format = null == f ? -1 : f.format;
		return input(timestampNs, format, w, h, data, len, 0, true);
	}
}
