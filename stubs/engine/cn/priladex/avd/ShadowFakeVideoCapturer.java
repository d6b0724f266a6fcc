package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import tee3.webrtc.VideoFrame;

/**
 * Stand-in for FakeVideoCapturer's native half, only as far as the live jobs need it (the video
 * issue owns the full one): a capturer is a video feed in {@link AvdServer} that its I420 frames
 * are pushed into.
 */
@Implements(FakeVideoCapturer.class)
public class ShadowFakeVideoCapturer {
	@RealObject
	private FakeVideoCapturer real;

	@Implementation
	protected long nativeCreateListener(FakeVideoCapturer.Listener listener) {
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long handle) {
		AvdServer.free(handle);
	}

	@Implementation
	protected long nativeCreateVideoCapturer(long listenerHandle, int fourFormat, boolean isScreen) {
		return null == AvdServer.object(listenerHandle) ? 0 : AvdServer.handle(new AvdServer.VideoFeed(isScreen));
	}

	@Implementation
	protected void nativeFreeVideoCapturer(long handle) {
		AvdServer.free(handle);
	}

	@Implementation
	protected int nativeinputCapturedFrame(long timestampNs, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror) {
		if (FakeVideoCapturer.FourccType.ft_I420.ordinal() != fourFormat) return ErrorCode.Err_Not_Implemented;
		if (w <= 0 || h <= 0 || null == data || len > data.length || len < w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)) {
			return ErrorCode.Err_Invalid_Arg;
		}
		AvdServer.VideoFeed feed = AvdServer.object(real.getNativeobj());
		feed.push(new VideoFrame(new VideoFrame.Buffer(w, h, data), rotation, timestampNs));
		return ErrorCode.AVD_OK;
	}
}
