/*
 * Connects a video view to the engine. The native render for the view is created on first use and
 * then kept, videoId records which video is shown on it, and mirroring is forwarded to the view.
 */
package cn.priladex.avd;

import tee3.webrtc.SurfaceViewRenderer;

/**
 * 视频渲染：把一个显示视频的View交给引擎，引擎把绑定到它的视频帧画到这个View上。
 */
public class VideoRenderer {
	private static final String TAG = "VideoRenderer";

	public enum ScalingType { Scale_Aspect_Fit, Scale_Aspect_Fill, Scale_Aspect_Balanced };

	public final SurfaceViewRenderer viewRenderer;
	private long nativeobj; //保存Native的Render指针
	private String videoId; //当前显示的视频设备ID

	public VideoRenderer(SurfaceViewRenderer view) {
		viewRenderer = view;
	}

	/**
	 * The native render handle, created on first use.
	 */
	public long nativeRender() {
		// A handle of 0 means none exists yet. If the native call returns 0, the next call tries
		// again.
		if (0 == nativeobj) {
			nativeobj = nativeCreateRender(viewRenderer);
			Tlog.d(TAG, "nativeRender, create:" + nativeobj);
		}
		return nativeobj;
	}

	public void setVideoId(String id) { videoId = id; }

	public String getVideoId() { return videoId; }

	public void setMirror(boolean mirror) {
		// The constructor accepts a null view, so a renderer without a view ignores mirroring.
		if (null != viewRenderer) {
			viewRenderer.setMirror(mirror);
		}
	}

	private static native long nativeCreateRender(SurfaceViewRenderer view);
}
