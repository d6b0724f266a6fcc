/*
 * Handles screen sharing for a room. It captures the local display, either whole or as a cropped
 * zone, through local video sources and publishes them through native calls. It also subscribes to
 * and renders screens that others publish. The capture size comes from a chosen resolution and the
 * display's orientation and is kept in fields that the zone publish reads, so publishedScreens
 * must run before publishScaleScreen. Native events reach an inner listener, which packs them into
 * Messages and posts them to a main-looper Handler that calls the app's listener. On attach,
 * renderers are registered with the room's local camera switch so that detach can find them by
 * device id.
 */
package cn.priladex.avd;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import tee3.webrtc.ScaleScreenCapturer;
import tee3.webrtc.ScreenCapturerAndroid;
import tee3.webrtc.VideoCapturer;

public class MScreen extends Module{
	private static final String TAG = "MScreen";
	/**
	 * Target capture sizes. For SCREEN_FULL, calculateSize ignores the -1 values and uses the
	 * display's own pixels instead.
	 */
	public enum ScreenResolution {
		SCREEN_FULL(-1, -1),
        SCREEN_1080P(1920, 1080),
        SCREEN_720P(1280, 720),
        SCREEN_540P(960, 540),
        SCREEN_360P(640, 360),
        SCREEN_CUSTOMIZE(1920, 1080),;

		private int width;
		private int height;

		/**
		 * The first argument is stored as height, so SCREEN_1080P holds height 1920 and width
		 * 1080. The long side is therefore the height, which is what a portrait capture in
		 * calculateSize uses.
		 */
		ScreenResolution(int height, int width){
			this.height = height;
			this.width = width;
		}
		public int getWidth(){
			return width;
		}

		public int getHeight(){
			return height;
		}

		/**
		 * Only a size with a positive width that is not above the height is accepted.
		 * setSize(1920, 1080) applies, while setSize(1080, 1920) is ignored. Because enum
		 * constants are shared, the change lasts for the constant everywhere.
		 */
		public void setSize(int height,int width){
			if (width<=0||width>height) {
				return;
			}

			this.width = width;
			this.height = height;
		}
	}

	public enum ScreenType {
		/**
		 * Each token is the suffix that the publish methods append to the user id, and getScreenId
		 * and isPublishedScreen match ids by checking whether they contain it.
		 */
		SCREEN_FULL("_androidFullScreenId"),
		SCREEN_SCALED("_businessVideoFictitious"),;

		private String type;

		ScreenType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		/**
		 * A new token changes matching for every use of the constant, while the ids built by the
		 * publish methods keep their literal suffixes.
		 */
		public void setType(String type) {
			this.type = type;
		}
	}


	/**
	 * Callback set for screen events. The module's own SDKListener implements it to receive calls
	 * from native code, and the app's implementation receives the same calls on the main thread.
	 */
	public interface Listener {
		public void onScreenStatusNotify(Device.DeviceStatus status,String name);
		public void onScreenDataNotify(int level,String description,String from);
		public void onPublishScreenNotify(ScreenWindow from);
		public void onUnpublishScreenNotify(ScreenWindow from);
		public void onSubscribeResult(int result,String from);
		public void onUnsubscribeResult(int result,String from);
	}


	public static class ScreenWindow extends VideoDevice
	{
		protected ScreenWindow(String srcId, String name, int screenType,
                               String data, Device.DeviceStatus status, int qualities,
				MVideo.CameraCapability currentCap, VideoOptions.VideoCodec currentCodec) {
			super(srcId, name, screenType, data, status, qualities, currentCap, currentCodec);
		}
		protected ScreenWindow(String srcId, String name, int camType,
                               String data, Device.DeviceStatus
				status, int deviceQualities, int publishedQualities)
		{
			super(srcId, name, camType, data, status, deviceQualities,
					publishedQualities);
		}

		@Override
		public String toString() {
			return "Screen:" + super.toString();
		}
	}

	/**
	 * Returns the room's screen module, cast from the generic module lookup. The result can be
	 * null.
	 */
	public static @Nullable
	MScreen getScreen(Room room)
	{
		return (MScreen)room.getModule(Type.screen);
	}

	/**
	 * The native handle comes from the room, and the native listener is set up at once. Events can
	 * therefore arrive before any app listener is set, and they are dropped until one is.
	 */
	protected MScreen(Room room){
		super(room, Type.screen, room.nativegetMScreen());
		Tlog.d(TAG, "MScreen, nativeScreen:" + nativeobj);
		initNativeListener();
	}

	/**
	 * Frees the native listener only when one exists, then zeroes both handles. A second dispose
	 * frees nothing, and a later initNativeListener would create a new listener.
	 */
	protected void dispose(){
		if (0 != nativeListener){
			nativeFreeListener(nativeListener);
		}
		nativeListener = 0;
		nativeobj = 0;
	}

	//////////////////////////////////////////////////////////////////////////////////
	private long nativeListener = 0;
	/**
	 * The app callback, set by setListener and read on the main thread by the Handler.
	 */
	private @Nullable Listener listener4cb = null;
	/**
	 * Main-looper Handler that turns native events into listener calls. SDKListener drops events
	 * while this is null.
	 */
	private @Nullable Handler listenerHandler = null;
	/**
	 * The object handed to native code as its listener. It forwards each call into
	 * listenerHandler.
	 */
	private @Nullable SDKListener listener4native = null;

	/**
	 * Setting null only silences callbacks and leaves the native listener alone. A non-null
	 * listener creates a new native listener only if dispose has cleared it. The method always
	 * returns true.
	 */
	public  boolean setListener(Listener l){
		Tlog.d(TAG, "setListener, listener:" + l
				+ ",listener4native=" + listener4native
				+ ",listenerHandler=" + listenerHandler);
		listener4cb = l;

		if (null != l){
			initNativeListener();
			Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
		}
		return true;
	}

	/**
	 * Does nothing while a native listener exists. initHandler must run first so that
	 * listener4native is non-null when it is passed to native code.
	 */
	public void initNativeListener()
	{
		if (0 != nativeListener){
			return;
		}
		initHandler();
		nativeListener = nativeCreateListener(listener4native);
		Tlog.d(TAG, "initNativeListener, Create nativelistener:" + nativeListener);
	}

	public int subscribe(String deviceid){
		Tlog.d(TAG, "MScreen, subscribe DeviceId:" + deviceid);
		return nativesubscribe(deviceid);
	}

	public int unsubscribe(String deviceid){
		Tlog.d(TAG, "MScreen, unsubscribe deviceId:" + deviceid);
		return nativeunsubscribe(deviceid);
	}

	/**
	 * A null native result becomes an empty list, so callers can loop without a null check.
	 */
	public List<ScreenWindow> getPublishedScreens()
	{
		List<ScreenWindow> items = nativegetPublishedScreens();
		return null == items ? new ArrayList<ScreenWindow>() : items;
	}

	public List<ScreenWindow> getSubscribedScreens()
	{
		List<ScreenWindow> items = nativegetSubscribedScreens();
		Tlog.v(TAG, "getSubscribeScreens, count:" + (null == items ? 0 : items.size()));
		return null == items ? new ArrayList<ScreenWindow>() : items;
	}

	public boolean isScreenSubscribed(String deviceid)
	{
		return nativeisScreenSubscribed(deviceid);
	}

	/**
	 * Resets the view's state for a new stream, then registers the renderer with the room's local
	 * camera switch so detachRender(String) can find it by id. It then attaches natively using the
	 * renderer's native pointer. A null renderer returns Err_Invalid_Arg without any native call.
	 */
	public int attachRender(String deviceid, VideoRenderer r)
	{
		if (null == r) {
			Tlog.e(TAG, "attachRender, invalid render");
			return ErrorCode.Err_Invalid_Arg;
		} else {
			Tlog.d(TAG, "MScreen, attachRender deviceId:" + deviceid +
					",render:" + r);
			r.setVideoId(deviceid);
			r.viewRenderer.enableMeasure(true);
			r.viewRenderer.getEglRenderer().invalidDrawFrame(false);
			r.viewRenderer.clearImage();
			this.getRoom().getLocalCameraSwith().addRender(r);
			return nativeattachRender(deviceid, r.nativeRender());
		}
	}

    /**
     * Looks up the renderer by id in the room's registry and detaches it natively. Unlike
     * detachRender(VideoRenderer), it leaves the view's id, measuring and image as they are. It
     * returns Err_Not_Found when the room, the registry or the renderer is missing.
     */
    public int detachRender(String deviceid)
    {
        Tlog.d(TAG, "MScreen, detachRender deviceId:" + deviceid);
        if (null == this.getRoom() || null == this.getRoom().getLocalCameraSwith())
        {
            return ErrorCode.Err_Not_Found;
        }
        VideoRenderer r = this.getRoom().getLocalCameraSwith().removeRender(deviceid);
        if (null == r)
        {
            return ErrorCode.Err_Not_Found;
        } else {
			return nativedetachRender2(r.nativeRender());
        }
    }

    /**
     * Reverses attachRender's view setup: clears the id, stops measuring, invalidates drawing and
     * clears the image. It then removes the registry entry and detaches natively.
     */
    public int detachRender(VideoRenderer r)
    {
        if (null == r) {
            Tlog.e(TAG, "detachRender, invalid render");
            return ErrorCode.Err_Invalid_Arg;
        } else {
            Tlog.d(TAG, "MScreen, detachRender render:" + r);
            r.setVideoId(null);
            r.viewRenderer.enableMeasure(false);
            r.viewRenderer.getEglRenderer().invalidDrawFrame(true);
            r.viewRenderer.clearImage();
			getRoom().getLocalCameraSwith().removeRender(r);
            return nativedetachRender2(r.nativeRender());
        }
    }
	///////////////////////////////////////////////////////////////////////////////////////////////
	MVideo.LocalVideoSource localsource;

	/**
	 * Source for the zone capture. Like the full-screen source, it is created on first use and
	 * reused by later publishes.
	 */
	MVideo.LocalVideoSource localScaleSource;


	/**
	 * Capture size from the last calculateSize call. publishScaleScreen reads it, and 0 means no
	 * full-screen publish has happened yet.
	 */
	private int width;
	private int height;
	private int fps;
	private ScreenResolution resolution;
	/**
	 * Device descriptors rebuilt on each publish call; only the latest one of each kind is kept.
	 */
	private ScreenWindow screenWindowFullScreen;
	private ScreenWindow screenWindowScaleScreen;

	// 根据分辨率和屏幕方向计算采集尺寸, 返回是否为竖屏
	private boolean calculateSize(ScreenResolution res){
		DisplayMetrics dm = getDisplayMetrics();
		boolean is_portrait_direction = dm.widthPixels<=dm.heightPixels;// 比较高度和宽度
		if (res == ScreenResolution.SCREEN_FULL){// 任意手机
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		else{
			width = is_portrait_direction ? res.getWidth() : res.getHeight();
			height = is_portrait_direction ? res.getHeight() : res.getWidth();
		}
		return is_portrait_direction;
	}

	/***
	 * 发布屏幕
	 * */
	public int publishedScreens(ScreenResolution screen, int fps,boolean isPublish){
		// With isPublish false, the source is still set up and started but nothing is published,
		// and 0 is returned. If the native publish fails, the source is left unstarted and the
		// error code is returned.
		if (screen == null)
			return ErrorCode.Err_Failure;

		MVideo.getVideo(getRoom()); // the source starts on the handler thread that the room's MVideo makes
		if (null == localsource){
			localsource = new MVideo.LocalVideoSource();
		}

		this.fps = fps;
		this.resolution = screen;
		// Must run before the capability below is built, because it fills width and height from
		// the resolution and orientation.
		calculateSize(screen);

		MVideo.CameraCapability capability = new MVideo.CameraCapability(width,height,this.fps);

		if (!localsource.initScreen(width,height,fps)){
			Tlog.w(TAG, "publishScreen, screen capturer and source create failed.");
			return ErrorCode.Err_Failure;
		}

		// H.264 is chosen only when the option equals "h264" exactly. Any other value, or none,
		// gives VP8.
		String  codec = AVDEngine.instance().getOption(
				AVDEngine.Option.eo_video_codec_priority);
		VideoOptions.VideoCodec videoCodec = "h264".equals(codec)?VideoOptions.VideoCodec.codec_h264:VideoOptions.VideoCodec.codec_vp8;
		// The id is the user id plus SCREEN_FULL's token, which is what getScreenId and
		// isPublishedScreen search for.
		screenWindowFullScreen= new ScreenWindow(getUserManager().getSelfUserId()
				+"_androidFullScreenId","androidFullScreen",0,"",Device.DeviceStatus.ready,0,capability, videoCodec);

		int ret = 0;
		if (isPublish){
			ret = nativePublishedScreen2(screenWindowFullScreen,capability,localsource.nativeSource());
			if (0 != ret){
				Tlog.d(TAG, "publishScreen, out: ret=" + ret);
				return ret;
			}
		}
		// Reached after a successful publish, or straight away when isPublish is false.
		localsource.startVideoSource();

		Tlog.d(TAG, "publishScreen, out: ret=" + ret);
		return ret;
	}

	public int publishScaleScreen(ScaleScreenCapturer.ScaleZone scaleZone){
		DisplayMetrics dm = getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Rejects a zone with zero width or height, or one that starts or extends outside the
		// display's real pixels. A zone ending exactly on the right or bottom edge is accepted.
		if (scaleZone.getWidth() == 0 ||
				scaleZone.getHeight() == 0 ||
				scaleZone.getStartX() < 0 ||
				scaleZone.getStartX() > screenWidth ||
				scaleZone.getStartY() < 0 ||
				scaleZone.getStartY() > screenHeight ||
				scaleZone.getStartX() + scaleZone.getWidth() > screenWidth ||
				scaleZone.getStartY() + scaleZone.getHeight() > screenHeight){
			Tlog.w(TAG, "publishScreen, scaleZone error!");
			return ErrorCode.Err_Failure;
		}
		// These ratios map display pixels to the capture size from the last publishedScreens call,
		// whose screen capture the zone is cut from. Before any such call there is neither, and
		// 1001 is returned.
		if (0 == this.width || 0 == this.height) {
			return ErrorCode.Err_Failure;
		}
		// Example: on a 1080x2340 display after a portrait SCREEN_720P publish, the ratios are
		// 720/1080 ≈ 0.667 and 1280/2340 ≈ 0.547.
		float widthRatio = (float)this.width/(float)screenWidth;
		float heightRatio = (float)this.height/(float)screenHeight;

		// x and width are rounded down to multiples of 8, and y and height to multiples of 4.
		// Continuing the example, a zone at (100, 300) sized 500x400 gives x 66→64, y 164, width
		// 333→328 and height 218→216.
		int x = (int)((float)scaleZone.getStartX() * widthRatio);
		x = x%8 == 0 ? x : x - x%8;
		x = x < 0 ? 0 : x;

		int y = (int)((float)scaleZone.getStartY() * heightRatio);
		y = y%4 == 0 ? y : y - y%4;
		y = y < 0 ? 0 : y;

		// These locals shadow the fields, which keep the full-screen capture size for later calls.
		int width = (int)((float)scaleZone.getWidth() * widthRatio);
		width = width%8 == 0 ? width : width - width%8;
		width = width < 0 ? 0 : width;

		int height = (int)((float)scaleZone.getHeight() * heightRatio);
		height = height%4 == 0 ? height : height - height%4;
		height = height < 0 ? 0 : height;

		ScaleScreenCapturer.ScaleZone zone = new ScaleScreenCapturer.ScaleZone(x,y,width,height);
		// The zone is set on ScaleScreenCapturer through a static call before the source is
		// initialised with it.
		ScaleScreenCapturer.setScaleZone(zone);
		MVideo.getVideo(getRoom()); // the source starts on the handler thread that the room's MVideo makes
		if (null == localScaleSource){
			localScaleSource = new MVideo.LocalVideoSource();
		}
		if (!localScaleSource.initScaleScreen(zone)){
			Tlog.w(TAG, "publishScreen, screen capturer and source create failed.");
			return ErrorCode.Err_Failure;
		}
		// The published capability carries the zone's display-pixel size, not the rounded capture
		// size, and a fixed frame rate of 5.
		MVideo.CameraCapability capability = new MVideo.CameraCapability(scaleZone.getWidth(), scaleZone.getHeight(), 5);
		String  codec =  AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_priority);
		VideoOptions.VideoCodec videoCodec = "h264".equals(codec)?VideoOptions.VideoCodec.codec_h264:VideoOptions.VideoCodec.codec_vp8;

		screenWindowScaleScreen = new ScreenWindow(getUserManager().getSelfUserId() + "_businessVideoFictitious", "businessVideoFictitious", 0, "", Device.DeviceStatus.ready, 0, capability, videoCodec);

		// The source starts only when the native publish returns 0. On failure it stays
		// initialised but unstarted.
		int ret = nativePublishedScreen2(screenWindowScaleScreen,capability,localScaleSource.nativeSource());
		if (0 == ret){
			localScaleSource.startVideoSource();
		}
		Tlog.d(TAG, "publishScreen, out: ret=" + ret);
		return ret;
	}


	/**
	 * Returns the first published id that isSelfDevice accepts and that contains the type's token,
	 * or null when none matches.
	 */
	public String getScreenId(ScreenType screenType){
		List<MScreen.ScreenWindow> list = getPublishedScreens();
		for (MScreen.ScreenWindow device : list) {
			if (isSelfDevice(device.getId()) && device.getId().contains(screenType.getType())) {
				return device.getId();
			}
		}
		return null;
	}


	/**
	 * Uses the same match as getScreenId but only reports whether any id qualifies.
	 */
	public boolean isPublishedScreen(ScreenType screenType){
		List<MScreen.ScreenWindow> list = getPublishedScreens();
		for (MScreen.ScreenWindow device : list) {
			if (isSelfDevice(device.getId()) && device.getId().contains(screenType.getType())) {
				return true;
			}
		}
		return false;
	}
	/***
	 * 取消发布屏幕
	 * */
	public int unpublishedScreens(){
		// The native unpublish names no screen, so both local sources are stopped after it, each
		// only if it was created.
		Tlog.d(TAG, " unpublishedScreens");
		int ret = nativeUnPublishedScreen();
		Tlog.v(TAG, "unpublishedScreens, native out");

		if(localsource != null)
			localsource.stopVideoSource();

		if (localScaleSource != null){
			localScaleSource.stopVideoSource();
		}
		Tlog.v(TAG, "unpublishedScreens, out");
		return ret;
	}

	/**
	 * Only the selected local source is stopped, and that happens before the native unpublish
	 * call. That call names no screen and takes off every local one, so when both types are
	 * published, both are unpublished and both sources stop, as in unpublishedScreens.
	 */
	public int unpublishScreen(ScreenType screenType){
		// When both types are published, the full teardown path runs instead of the per-type one.
		if (isPublishedScreen(ScreenType.SCREEN_FULL) && isPublishedScreen(ScreenType.SCREEN_SCALED)) {
			return unpublishedScreens();
		}
		switch (screenType){
			case SCREEN_FULL:
				if(localsource != null)
					localsource.stopVideoSource();
				break;
			case SCREEN_SCALED:
				if (localScaleSource != null){
					localScaleSource.stopVideoSource();
				}
				break;
		}
		Tlog.d(TAG, " unpublishedScreens");
		int ret = nativeUnPublishedScreen();
		Tlog.v(TAG, "unpublishedScreens, native out");
		return ret;
	}


	/**
	 * True only when some published screen's owner, as MVideo resolves it from the id, equals the
	 * current user's id. An empty list returns false before any lookup.
	 */
	public boolean hasScreenPublished()
	{
		List<MScreen.ScreenWindow> ds = getPublishedScreens();
		if (ds.size() == 0)
		{
			return false;
		}
		Room room = this.getRoom();
		MVideo mVideo = MVideo.getVideo(room);
		MUserManager userManager = this.getUserManager();
		String selfUserId = "";
		if (null != userManager)
			selfUserId = userManager.getSelfUserId();
		for (MScreen.ScreenWindow d : ds)
		{
			if (selfUserId.equals(mVideo.getOwnerId(d.getId())))
			{
				return true;
			}
		}
		return false;
	}


	// 获取屏幕的真实分辨率
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private DisplayMetrics getDisplayMetrics() {
		// getRealMetrics gives the full display size including system bars, unlike getMetrics. It
		// needs API 17, hence the annotation.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) AVDEngine.instance().getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}

	/**
	 * Passes the device id, level and text straight to native code and returns its result.
	 */
	public int updateScreenData(String deviceId, int level, String description)
	{
		Tlog.d(TAG, " updateScreenData: deviceId = " + deviceId + ", level = "
				+ level + ", description = " + description);
		return nativeupdateScreenData(deviceId, level, description);
	}

	//暂停采集屏幕
	public void pauseCapture() {
		// Pauses the ScreenCapturerAndroid held by the room's MVideo. Nothing happens when there
		// is none.
		Room room = this.getRoom();
		MVideo mVideo = MVideo.getVideo(room);
		VideoCapturer capturer = mVideo.getCaptureByType(ScreenCapturerAndroid.class);
		if (null != capturer) {
			Log.w(TAG, "pauseCapture()");
			((ScreenCapturerAndroid)capturer).pauseCapture();
		}
	}

	//继续采集屏幕
	public void resumeCapture(){
		// Mirror of pauseCapture, with the same no-op when no capturer is found.
		Room room = this.getRoom();
		MVideo mVideo = MVideo.getVideo(room);
		VideoCapturer capturer = mVideo.getCaptureByType(ScreenCapturerAndroid.class);
		if (null != capturer){
			Log.w(TAG, "resumeCapture()");
			((ScreenCapturerAndroid)capturer).resumeCapture();
		}
	}
	///////////////////////////////////////////////////////////////////////
	//native

	private native long nativeCreateListener(Listener l);
	/**
	 * Paired with nativeCreateListener; dispose passes it the handle that call returned.
	 */
	private native void nativeFreeListener(long nativelistener);

	private native int nativesubscribe(String deviceid);
	private native int nativeunsubscribe(String deviceid);
	private native List<ScreenWindow> nativegetPublishedScreens();
	private native List<ScreenWindow> nativegetSubscribedScreens();
	private native boolean nativeisScreenSubscribed(String scrid);
	private native int  nativeattachRender(String srcid, long screenwindowrenderPointer);
	private native int  nativedetachRender1(String srcid);
	private native int  nativedetachRender2(long screenwindowrenderPointer);
	private native int  nativePublishedScreen(ScreenWindow device, long sourcePointer);

	/**
	 * Both publish methods call this with a capability and a native source pointer.
	 */
	public native int  nativePublishedScreen2(ScreenWindow device, MVideo.CameraCapability capability, long sourcePointer);
	public native int  nativeUnPublishedScreen();

	private native int nativeupdateScreenData(String srcid, int degreestatus, String data);


	/**
	 * Creates the forwarding listener once and the Handler once. The Handler is built
	 * synchronously on the engine's loop thread but bound to the main looper, so callbacks run on
	 * the main thread.
	 */
	private boolean initHandler()
	{
		if (null == listener4native)
		{
			listener4native = new SDKListener();
		}

		if (null != listenerHandler)
		{
			return true;
		}

		AVDEngine.runOnLoopThreadSync(new Runnable(){
			@Override
			public void run() {
				initHandler_main();
			}
		});
		return true;
	}

	private boolean initHandler_main()
	{
		// Every message is dropped while no app listener is set.
		listenerHandler = new Handler(Looper.getMainLooper()){
			public void handleMessage(Message msg)
			{
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				if (null == listener4cb)
				{
					super.handleMessage(msg);
					return;
				}
				switch( msg.what){
					case msg_onScreenStatusNotify:
						// The status crosses as its ordinal in arg1 and is rebuilt here by index
						// from values().
						listener4cb.onScreenStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String)msg.obj);
						break;
					case msg_onScreenDataNotify:
						listener4cb.onScreenDataNotify(msg.getData().getInt("level"),msg.getData().getString("description"),msg.getData().getString("fromId"));
						break;
					case msg_onPublishScreenNotify:
						listener4cb.onPublishScreenNotify((ScreenWindow)msg.obj);
						break;
					case msg_onUnpublishScreenNotify:
					{
						// Only screens owned by other users are acted on: their renderer is
						// detached by id and the app is told. The app gets no unpublish call for
						// the current user's own screens.
						ScreenWindow unpublishedScreen = (ScreenWindow) msg.obj;
						if (null == unpublishedScreen)
						{
							break;
						}
						Room room = getRoom();
						MUserManager userManager = MUserManager.getUserManager(room);
						MVideo mVideo = MVideo.getVideo(room);
						if (null == userManager || null == mVideo)
						{
							return;
						}
						String ownerId = mVideo.getOwnerId(unpublishedScreen.getId());
						if (!ownerId.equals(userManager.getSelfUserId()))
						{
							detachRender(unpublishedScreen.getId());
							if (null != listener4cb)
							{
								listener4cb.onUnpublishScreenNotify(unpublishedScreen);
							}
						}
					}
					break;

					case msg_onSubscribeResult:
						listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
						break;
					case msg_onUnsubscribeResult:
						listener4cb.onUnsubscribeResult(msg.arg1, (String)msg.obj);
						break;
				}
				super.handleMessage(msg);
			}
		};
		return true;
	}

	/**
	 * Runs on whichever thread native code calls from and only posts messages. It never calls
	 * listener4cb directly.
	 */
	private class SDKListener implements Listener
	{
		public SDKListener()
		{
		}

		public void onScreenStatusNotify(Device.DeviceStatus status,String fromId) {
			if (null == listenerHandler)
			{
				return ;
			}
			Message msg = Message.obtain(listenerHandler, msg_onScreenStatusNotify,
					status.ordinal(), 0, fromId);
			listenerHandler.sendMessage(msg);
		}

		public void onScreenDataNotify(int level,String description,String fromId) {
			if (null == listenerHandler)
			{
				return ;
			}
			// Three values don't fit a Message's two int arguments and one object, so they go in a
			// Bundle.
			Message msg = obtainMessage(msg_onScreenDataNotify, level, description, fromId);
			listenerHandler.sendMessage(msg);
		}

		public void onPublishScreenNotify(ScreenWindow from)
		{
			if (null == listenerHandler)
			{
				return ;
			}
			Message msg = Message.obtain(listenerHandler,msg_onPublishScreenNotify,from);
			listenerHandler.sendMessage(msg);
		}

		public void onUnpublishScreenNotify(ScreenWindow from)
		{
			if (null == listenerHandler)
			{
				return ;
			}
			Message msg = Message.obtain(listenerHandler,msg_onUnpublishScreenNotify,from);
			listenerHandler.sendMessage(msg);
		}

		public void onSubscribeResult(int error, String content)
		{
			if (null == listenerHandler)
			{
				return ;
			}
			Message msg = Message.obtain(listenerHandler, msg_onSubscribeResult, error, 0, content);
			listenerHandler.sendMessage(msg);
		}

		public void onUnsubscribeResult(int error, String content)
		{
			if (null == listenerHandler)
			{
				return ;
			}
			Message msg = Message.obtain(listenerHandler, msg_onUnsubscribeResult, error, 0, content);
			listenerHandler.sendMessage(msg);
		}
	}

	/**
	 * The what codes tell the Handler which callback a message belongs to.
	 */
	private static final int msg_onScreenStatusNotify = 1;
	private static final int msg_onScreenDataNotify = 2;
	private static final int msg_onPublishScreenNotify = 3;
	private static final int msg_onUnpublishScreenNotify = 5;
	private static final int msg_onSubscribeResult = 6;
	private static final int msg_onUnsubscribeResult = 7;


	/**
	 * The keys here must match the ones handleMessage reads: level, description and fromId.
	 */
	private  Message obtainMessage(int what, int level, String description,String fromId)
	{
		Message msg = Message.obtain(listenerHandler);
		msg.what = what;
		Bundle data = new Bundle();
		data.putInt("level",level);
		data.putString("description", description);
		data.putString("fromId",fromId);
		msg.setData(data);
		return msg;
	}

}
