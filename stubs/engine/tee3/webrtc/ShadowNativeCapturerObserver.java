package tee3.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.priladex.avd.AvdServer;

/**
 * Stand-in for NativeCapturerObserver's native half: a capturer's frames go to the engine's feed
 * of that video source (AvdServer.VideoFeed).
 */
@Implements(NativeCapturerObserver.class)
public class ShadowNativeCapturerObserver {

	@Implementation
	protected static void nativeCapturerStarted(long source, boolean success) {
		AvdServer.VideoFeed feed = AvdServer.object(source);
		if (null != feed) feed.started = success;
	}

	@Implementation
	protected static void nativeCapturerStopped(long source) {
		AvdServer.VideoFeed feed = AvdServer.object(source);
		if (null != feed) feed.started = false;
	}

	@Implementation
	protected static void nativeOnFrameCaptured(long source, int width, int height, int rotation, long timestampNs,
			byte[] data) {
		AvdServer.VideoFeed feed = AvdServer.object(source);
		if (null != feed) feed.push(new VideoFrame(new VideoFrame.Buffer(width, height, data), rotation, timestampNs));
	}
}
