package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

import tee3.webrtc.VideoFrame;

/**
 * Stand-in for FakeVideoCapturer's native half: the engine's capturer for frames the app brings
 * ({@link AvdServer.Fake}). While it feeds a published camera, each frame goes on as a plain I420
 * buffer of its size ({@link AvdServer#toI420}): raw frames converted from their format, mirrored if
 * asked; an encoded (H264, MJPG) frame is not decoded and stands as a picture filled with its first
 * byte.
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

	/** 1015 unless the capturer feeds something; 1008 for a bad size, format or length (see AvdServer.toI420). */
	private int input(long timestampNs, int format, int w, int h, byte[] data, int len, int rotation, boolean mirror) {
		AvdServer.Fake f = fake();
		if (!feeding(f)) return ErrorCode.Err_Wrong_Status;
		byte[] i420 = AvdServer.toI420(format, w, h, data, len, mirror);
		if (null == i420) return ErrorCode.Err_Invalid_Arg;
		f.feed.push(new VideoFrame(new VideoFrame.Buffer(w, h, i420), rotation, timestampNs));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeinputCapturedFrame(long timestampNs, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror) {
		return input(timestampNs, fourFormat, w, h, data, len, rotation, mirror);
	}

	@Implementation
	protected int nativeinputEncodedFrame(long timestampNs, int w, int h, byte[] data, int len) {
		AvdServer.Fake f = fake();
		int format = null == f ? -1 : f.format;
		return input(timestampNs, format, w, h, data, len, 0, false);
	}
}
