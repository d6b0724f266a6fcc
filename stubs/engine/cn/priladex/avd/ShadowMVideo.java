package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for MVideo's native half: the room's cameras, previews, publishing, subscriptions and
 * renders, kept in {@link AvdServer}.
 */
@Implements(MVideo.class)
public class ShadowMVideo extends ShadowModule {

	/** The native half of a LocalVideoSource: a feed that its capturer's frames go to. */
	@Implementation
	protected static long nativeCreateVideoSource(boolean is_screencast) {
		return AvdServer.handle(new AvdServer.VideoFeed(is_screencast));
	}
}
