package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tee3.webrtc.SurfaceViewRenderer;

/**
 * Stand-in for VideoRenderer's native half: a render in {@link AvdServer} that shows what is
 * bound to it in the view.
 */
@Implements(VideoRenderer.class)
public class ShadowVideoRenderer {

	@Implementation
	protected static long nativeCreateRender(SurfaceViewRenderer view) {
		return AvdServer.handle(new AvdServer.Render(view));
	}
}
