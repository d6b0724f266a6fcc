/*
 * Connects a room's native video module to Android camera, screen and USB capture, and to local
 * and remote video renders. Public calls check their arguments and hand off to native methods.
 * Local capture goes through LocalVideoSource, which pairs a VideoCapturer with a native-backed
 * VideoSource; starting and stopping it is posted to the static "MVideo" HandlerThread. Native
 * events reach SDKListener, which turns each one into a Message for listenerHandler on the main
 * looper, where handleMessage forwards it to the app's Listener. Static fields (room,
 * capturerList, localVideoSourceList, usbCameraSource, handler, capture flags) are shared by all
 * instances, and dispose tears down what the constructor built.
 */
package cn.priladex.avd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tee3.webrtc.Camera1Capturer;
import tee3.webrtc.Camera1Enumerator;
import tee3.webrtc.Camera2Enumerator;
import tee3.webrtc.CameraEnumerator;
import tee3.webrtc.CameraVideoCapturer;
import tee3.webrtc.EglBase;
import tee3.webrtc.Logging;
import tee3.webrtc.NativeCapturerObserver;
import tee3.webrtc.ScaleScreenCapturer;
import tee3.webrtc.ScreenCapturerAndroid;
import tee3.webrtc.SurfaceTextureHelper;
import tee3.webrtc.UsbCameraCapturerAndroid;
import tee3.webrtc.VideoCapturer;
import tee3.webrtc.VideoSource;

public class MVideo extends Module {
    private static final String TAG = "MVideo";
    
    /**
     * These equal the android.hardware.Camera.CameraInfo facing constants (front 1, back 0),
     * because isCameraExist compares them directly with CameraInfo.facing.
     */
    private static final int FRONT = 1;
    private static final int BACK = 0;
    
    /**
     * Lazy cache of Camera1 camera descriptions, filled by getCameraInfos the first time
     * isCameraExist finds it empty; nothing in this class clears it.
     */
    private static List<android.hardware.Camera.CameraInfo> cameraInfoList = new ArrayList<>();
    /**
     * Written by getVideo and read by the static usbCameraRelease, which has no instance and must
     * reach the module through it; dispose sets it to null.
     */
    private static Room room;
    /**
     * Render from the last previewLocalCamera(CameraType, ...) call; unpreviewLocalCamera returns
     * Err_Not_Initialized while this is null.
     */
    private VideoRenderer videoRenderer;

    /**
     * Ordinals are the integer codes exchanged with native code: unknow 0, front 1, back 2.
     * Reordering the constants would change the values sent by ordinal() and decoded in the Camera
     * constructor.
     */
    public enum CameraType{
        unknow,
        front,
        back
    }

    /**
     * Width, height and frame-rate triple used to request a capture format and to describe what a
     * device supports; the only constructor overwrites all three field defaults.
     */
    public static class CameraCapability {
        private int width = 320;
        private int height = 240;
        private int maxFPS = 10;
        
        public CameraCapability(int width, int height, int maxFPS) {
            this.width = width;
            this.height = height;
            this.maxFPS = maxFPS;
        }
        public int getWidth() {
            return width;
        }
        public void setWidth(int width) {
            this.width = width;
        }
        public int getHeight() {
            return height;
        }
        public void setHeight(int height) {
            this.height = height;
        }
        public int getMaxFPS() {
            return maxFPS;
        }
        public void setMaxFPS(int maxFPS) {
            this.maxFPS = maxFPS;
        }
        /**
         * Equal when width, height and maxFPS all match; a null argument gives false.
         */
        public boolean equals(Object obj) {
            CameraCapability objd = (CameraCapability)obj;
            if (null == objd) {
                return false;
            }
            
            return (objd.getWidth() == getWidth()
                    && objd.getHeight() == getHeight()
                    && objd.getMaxFPS() == getMaxFPS());
        }
        public String toString() {
            return ("Capability:"
                    + "w=" + width
                    + "," + "h=" + height
                    + "," + "fps=" + maxFPS);
        }
    }

    /**
     * A video device tagged with a CameraType, so local front/back cameras can be told apart from
     * virtual devices.
     */
    public static class Camera extends VideoDevice {

        private CameraType type;
        /**
         * Picks the CameraType whose ordinal equals the integer; a value outside 0..2 matches
         * nothing and leaves type null.
         */
        protected Camera (String id, String name, int level, String description, Device.DeviceStatus status,
                          int deviceQualities, int publishedQualities,int type) {
            super(id, name, level, description, status, deviceQualities, publishedQualities);
            for (CameraType cameraType : CameraType.values()) {
                if (cameraType.ordinal() == type) {
                    this.type = cameraType;
                }
            }
        }

        /**
         * Builds a virtual device (USB or externally fed) with level 0, empty description, ready
         * status and no qualities; type is not set and stays null.
         */
        public Camera(String deviceId, String deviceName) {
            super(deviceId, deviceName, 0, "" , Device.DeviceStatus.ready, 0, 0);
        }

        public CameraType getCameraType(){
            return type;
        }

        public void setType(CameraType type) {
            this.type = type;
        }


        public  String toString(){
            return "Camera:"+super.toString()+",type=" +type;
        }
    }

    /**
     * Callback object handed to native code by nativeCreateListener. Each method wraps the event
     * in a Message for listenerHandler, so the app listener runs on the main looper and not on the
     * native calling thread. Events are dropped while the handler has not been created yet.
     */
    private class SDKListener implements Listener{
        public SDKListener() {
        }
        public void onCameraStatusNotify(Device.DeviceStatus status, String fromId) {
            if (null == listenerHandler) {
                return;
            }
            // The enum travels as its ordinal in arg1; handleMessage rebuilds it with
            // DeviceStatus.values()[arg1].
            Message msg = Message.obtain(listenerHandler,
                    msg_onCameraStatusNotify, status.ordinal(), 0, fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onCameraDataNotify(int level, String description, String fromId) {
            if (null == listenerHandler) {
                return;
            }
            // Two strings plus an int do not fit arg1/arg2/obj, so this event uses the Bundle
            // built by obtainMessage.
            Message msg = MVideo.this.obtainMessage(msg_onCameraDataNotify,
                    level, description,fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onPublishCameraNotify(Camera from) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onPublishCameraNotify, from);
            listenerHandler.sendMessage(msg);
        }
        public void onUnpublishCameraNotify(Camera from) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onUnpublishCameraNotify, from);
            listenerHandler.sendMessage(msg);
        }
        public void onSubscribeResult(int result, String fromId)
        {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onSubscribeResult, result, 0, fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onUnsubscribeResult(int result, String fromId)
        {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onUnsubscribeResult, result, 0, fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onPublishLocalResult(int result, String fromId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onPublishLocalResult, result, 0, fromId);
            listenerHandler.sendMessage(msg);
        }
        public void onUnpublishLocalResult(int result, String fromId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler,
                    msg_onUnpublishLocalResult, result, 0, fromId);
            listenerHandler.sendMessage(msg);
        }
    };

    /**
     * Native request to change the capture format of the local camera. It applies only when a
     * local source exists and getParticipantsCount() is above zero, and it has no range check,
     * unlike the public changeCaptureFormat.
     */
    public class InnerListener implements IInnerListener{
        public void onChangeCaptureFormate(String deviceId, int width, int height,
                                           int framerate) {
            Tlog.i(TAG, "onChangeCaptureFormat(), "
                    + "deviceId=" + deviceId
                    + "width=" + width
                    + ", height=" + height
                    + ", framerate=" + framerate
                    + ", participants=" + (getUserManager().getParticipantsCount() + 1)
            );
            if (localsource != null && getUserManager().getParticipantsCount() > 0) {
                localsource.changeCaptureFormat(width,height,framerate);
            }
        }
    }

    /**
     * Second callback handed to nativeCreateListener next to the SDKListener.
     */
    public interface IInnerListener {
        void onChangeCaptureFormate(String deviceId, int width, int height, int framerate);
    }

    /**
     * App-facing callbacks, all invoked on the main thread from listenerHandler.handleMessage.
     */
    public interface Listener{
        void onCameraStatusNotify(Device.DeviceStatus status, String fromId);
        void onCameraDataNotify(int level, String description, String fromId);
        void onPublishCameraNotify(Camera from);
        void onUnpublishCameraNotify(Camera from);
        void onSubscribeResult(int result, String fromId);
        void onUnsubscribeResult(int result, String fromId);
        void onPublishLocalResult(int result, String fromId);
        void onUnpublishLocalResult(int result, String fromId);
    };

    /**
     * Handle returned by nativeCreateListener; 0 means none. initNativeListener returns early
     * while it is non-zero, so only one native listener is created, and dispose frees it and
     * resets it to 0.
     */
    private long nativeListener = 0;
    @Nullable
    private Listener listener4cb = null;
    @Nullable
    private Handler listenerHandler = null;
    @Nullable
    private SDKListener listener4native = null;
    @Nullable
    private IInnerListener innerListener = null;
    /**
     * Camera capture source reused by previewLocalCamera and publishLocalCamera(CameraType),
     * created by whichever of them runs first.
     */
    LocalVideoSource localsource;
    /**
     * Static USB capture source, so the static usbCameraEvent callbacks can release it when the
     * device goes away.
     */
    static LocalVideoSource usbCameraSource;

    /**
     * Also stores the room statically as a side effect, which later lets usbCameraRelease find the
     * module; if the room holds no video module the cast passes null through.
     */
    @Nullable
    public static MVideo getVideo(Room room) {
        MVideo.room = room;
        return (MVideo)room.getModule(Module.Type.video);
    }

    /**
     * The order matters: the base class gets the native video handle, initNativeListener registers
     * callbacks with it, and only then is the HandlerThread started whose looper backs the static
     * handler used by startVideoSource and stopVideoSource.
     */
    @SuppressLint("LongLogTag")
    protected MVideo(Room room) {
        super(room, Type.video, room.nativegetMVideo());
        Tlog.d(TAG, "MVideo, nativeVideo:"+nativeobj);

        initNativeListener();
        thread = new HandlerThread("MVideo");
        thread.start();
        handler = new Handler(thread.getLooper());

    }

    protected void dispose() {
        // Freed first so native code no longer calls back into listeners whose module is being
        // torn down.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        // release all remaining LocalVideoSource objects
        for (LocalVideoSource videoSource:localVideoSourceList) {
            videoSource.dispose();
        }
        room = null;
        // the USB source was among them: a later unplug finds none to release
        usbCameraSource = null;
        capturerList.clear();
        localVideoSourceList.clear();
        nativeListener= 0;
        nativeobj = 0;

        // Quitting the looper ends the "MVideo" thread; after this, Handler.post no longer runs
        // the runnables from startVideoSource and stopVideoSource.
        handler.getLooper().quit();
    }
    
    /**
     * Stores the app listener and always returns true. A non-null listener makes sure the native
     * listener exists, which is a no-op once the constructor has created it; null only makes
     * handleMessage drop events.
     */
    @SuppressLint("LongLogTag")
    public boolean setListener(Listener listener){
        Tlog.d(TAG, "setListener, listener:"+listener
                + ",listener4native=" + listener4native
                + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;
        if (null != listener) {
            initNativeListener();
        }
        Tlog.v(TAG, "setListener, out:");
        return true;
    }

    /**
     * Passed to every enumerator.createCapturer call, so it must be set before a LocalVideoSource
     * is initialised to reach that capturer.
     */
    public static void setCameraEventListener(CameraVideoCapturer.CameraEventsHandler listener) {
        cameraEventListener = listener;
    }

    /**
     * Together with useCamera2API, selects Camera2 only when both are true and the device supports
     * it; otherwise Camera1 is used, with texture capture as set here.
     */
    private static boolean enableTexture = true;
    private static boolean useCamera2API = true;
    /**
     * Set by configDefaultCamera; when non-empty, createCameraCapturer opens this device by name
     * and skips the front/back matching.
     */
    private static String cameraName;
    /**
     * Replaced by each new MVideo constructor; start and stop of every LocalVideoSource are posted
     * to the current handler.
     */
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * MediaProjection permission result handed to ScreenCapturerAndroid; sendScreenIntent must
     * store it before initScreen.
     */
    static private Intent screenIntent;
    private static CameraVideoCapturer.CameraEventsHandler cameraEventListener;



    /**
     * Creates the SDKListener and main handler first (via initHandler), because listener4native is
     * passed to native code here and must not be null.
     */
    @SuppressLint("LongLogTag")
    private void initNativeListener() {
        if (0 != nativeListener) {
            return;
        }
        initHandler();
        innerListener = new InnerListener();
        nativeListener = nativeCreateListener(listener4native,innerListener);
        Tlog.d(TAG, "initNativeListener, Create nativelistener:"+nativeListener);
    }

    public static void setAutoRotation(boolean enable) {
        Tlog.i(TAG, "setAutoRotation:" + enable);
    }

    public static boolean isAutoRotation() {
        return true;
    }

    /**
     * Every capturer made by any LocalVideoSource init method is appended here and removed again
     * by uninit. getCaptureByType reads it, and start() reads it to find the screen capturer that
     * a scaled screen capturer reads from.
     */
    private static List<VideoCapturer> capturerList = new ArrayList<>();
    /**
     * Each LocalVideoSource adds itself in its constructor; MVideo.dispose disposes every entry.
     */
    private static List<LocalVideoSource> localVideoSourceList = new ArrayList<>();


    /**
     * Validates inputs, engine state and CAMERA permission, prepares the render view, picks the
     * camera (falling back to back), sets up the shared localsource, starts native preview and, on
     * success, tags the render and starts capture. Returns the native result, or an ErrorCode on
     * early failure.
     */
    public int previewLocalCamera(CameraType type, VideoRenderer render) {
        Tlog.d(TAG, "previewLocalCamera," + "type:" + type);
        if (null == type || null == render) {
            Tlog.w(TAG, "previewLocalCamera, params is null.");
            return ErrorCode.Err_Invalid_Arg;
        } else if (null == type) {
            Tlog.w(TAG, "publishLocalCamera, type is null.");
            return ErrorCode.Err_Invalid_Arg;
        } else if (AVDEngine.instance().getContext() == null
                || !AVDEngine.instance().isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }

        int permission = ContextCompat.checkSelfPermission(
                AVDEngine.instance().getContext(), Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return ErrorCode.Err_NO_PERMISSION;
        }

        videoRenderer = render;

        render.viewRenderer.enableMeasure(true);
        render.viewRenderer.getEglRenderer().invalidDrawFrame(false);

        render.viewRenderer.clearImage();
        // Front camera frames are mirrored so the preview behaves like a mirror; back camera
        // frames are not.
        render.setMirror(type == CameraType.front ? true : false);
        
        Camera cam = getCamera(type);
        // A requested camera the device does not have (for example, front on a back-only device)
        // is replaced by the back camera.
        if (!cam.valid()) {
            cam=getCamera(CameraType.back);
        }

        if (null == localsource) {
            localsource = new LocalVideoSource();
        }
        // init returns true at once when the source already has a capturer, so after an earlier
        // preview or publish this call only records the camera.
        if (!localsource.init(cam)) {
            Tlog.w(TAG, "previewLocalCamera, video capturer and source create failed.");
            return ErrorCode.Err_Failure;
        }

        // The second argument is the native video source handle created in createVideoSource.
        int ret = nativepreviewLocalCamera4(localsource.currCamera(), localsource.nativeSource(),render.nativeRender());

        if (0 == ret) {
            render.setVideoId(cam.getId());
            // In single-camera mode, records the id native code reports for the current camera
            // type, so later switch and unpublish events find this render.
            setCurrentVideoId4camSwitch(true);

            // Posted to the handler thread; start() does nothing while capture is already running,
            // so preview followed by publish does not restart the capturer.
            localsource.startVideoSource();
        }
        Tlog.d(TAG, "previewLocalCamera, out: ret=" + ret);
        return ret;

    }

    private native int nativepreviewLocalCamera4(Camera camera, long nativeSource, long nativeRender);

    /**
     * Reverses previewLocalCamera in the view, untags the render and posts a stop of capture, then
     * stops native preview. The capturer is stopped but kept, so the next preview reuses it.
     */
    public int unpreviewLocalCamera() {
        if (videoRenderer == null) {
            Tlog.w(TAG, "unpreviewLocalCamera, not preview yet!");
            return ErrorCode.Err_Not_Initialized;
        }

        Tlog.d(TAG, "unpreviewLocalCamera,");

        videoRenderer.viewRenderer.enableMeasure(false);
        videoRenderer.viewRenderer.getEglRenderer().invalidDrawFrame(true);

        videoRenderer.viewRenderer.clearImage();
        videoRenderer.setVideoId(null);
        localsource.stopVideoSource();

        return nativeunpreviewLocalCamera1() ;

    }

    /**
     * Same path as previewLocalCamera(CameraType, ...) without any render: checks, camera fallback
     * to back, shared localsource setup, native publish, then asynchronous capture start on
     * success.
     */
    public int publishLocalCamera(CameraType type) {
        Tlog.d(TAG, "publishLocalCamera,"
                +"type:"+type);
        if (null == type) {
            Tlog.w(TAG, "publishLocalCamera, type is null.");
            return ErrorCode.Err_Invalid_Arg;
        } else if (AVDEngine.instance().getContext() == null
                || !AVDEngine.instance().isWorking()) {
            return ErrorCode.Err_Not_Initialized;
        }

        int permission = ContextCompat.checkSelfPermission(
                AVDEngine.instance().getContext(), Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return ErrorCode.Err_NO_PERMISSION;
        }
        Camera cam = getCamera(type);
        if (!cam.valid()) {
            cam=getCamera(CameraType.back);
        }


        if (null == localsource) {
            localsource = new LocalVideoSource();
        }
        if (!localsource.init(cam)) {
            Tlog.w(TAG, "publishLocalCamera, video capturer and source create failed.");
            return ErrorCode.Err_Failure;
        }

        int ret = nativepublishLocalCamera4(localsource.currCamera(), localsource.nativeSource());

        if (0 == ret) {
            setCurrentVideoId4camSwitch(true);
            localsource.startVideoSource();
        }
        Tlog.d(TAG, "publishLocalCamera, out: ret="+ret);
        return ret;

    }

    /**
     * Publishes a virtual camera fed by the USB capturer, with the id selfUserId + "_UsbCamera"
     * and the name "UsbCamera". Returns -1 if that device is not valid, Err_Failure if capture
     * setup fails, otherwise the native result.
     */
    public int publishUsbCamera() {
        Tlog.d(TAG, "publishUsbCamera,"
                +"type:");
        // 本地虚拟Camera 名称
        Camera camera = new Camera(getUserManager().getSelfUserId()+"_UsbCamera","UsbCamera");
        if (!camera.valid()){
            return -1;
        }

        if (null == usbCameraSource) {
            usbCameraSource = new LocalVideoSource();
        }
        // Returns true at once when the static source already holds a USB capturer.
        if (!usbCameraSource.initUsbCamera(camera)) {
            Tlog.w(TAG, "publishUsbCamera, video capturer and source create failed.");
            return ErrorCode.Err_Failure;
        }
        // nativeSource() = capture address
        int ret = nativepublishLocalCamera4(usbCameraSource.currCamera(), usbCameraSource.nativeSource());

        if (ret == 0){
            // Arms usbCameraRelease: while false, the next detach, disconnect or cancel event
            // releases the USB source once.
            isUsbCameraCaptureNeedStart = false;
            usbCameraSource.startVideoSource();
        }
        Tlog.d(TAG, "publishUsbCamera, out: ret=0");
        return ret;
    }

    /**
     * this api is used to get preview data of camera
     *
     * @param theCallBack
     */
    public void setPreviewCallback(NativeCapturerObserver.PreviewCallback theCallBack) {
        if (localsource != null) {
            localsource.getSource().setPreviewCallback(theCallBack);
        }
    }

    /**
     * Set current video id for switch-camera if in single camera mode
     */
    @SuppressLint("LongLogTag")
    private void setCurrentVideoId4camSwitch(boolean setcurr) {
        LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
        if (null != camSwitch && camSwitch.isSingleCameraMode()) {
            camSwitch.setCurrentVideoId(setcurr? getRealLocalVideoId():null);
        }
    }

    /**
     * Publishes frames from an external FakeVideoCapturer as a virtual camera whose published
     * quality is the given capability with H.264. The capturer's native handle goes straight to
     * native code; localsource is not used.
     */
    public int publishLocalCamera(FakeVideoCapturer capturer, CameraCapability capability, String deviceId, String deviceName) {
        Camera fakeDevice = new Camera(deviceId,deviceName);
        PublishVideoOptions pubOptions = new PublishVideoOptions(capability,VideoOptions.VideoCodec.codec_h264);
        fakeDevice.setPublishedQualities(pubOptions);
        Tlog.d(TAG, "publishLocalCamera,"
                + "fakeDevice:" + fakeDevice
                + ",capturer=" + capturer);

        if (null == fakeDevice || null == capturer) {
            Tlog.w(TAG, "publishLocalCamera, fakeDevice or capturer is null.");
            return ErrorCode.Err_Invalid_Arg;
        }

        int ret =  nativepublishLocalCamera3(fakeDevice, capturer.getNativeobj());

        Tlog.v(TAG, "publishLocalCamera, out:");
        return ret;
    }
    
    /**
     * True when any published camera belongs to this user and its type is not unknow.
     */
    public boolean ispublishedLocalCamera() {

        List<MVideo.Camera> cameras= getPublishedCameras();
        if (cameras != null && cameras.size() > 0) {
            for (MVideo.Camera item: cameras) {
                if (isSelfDevice(item.getId()) && item.getCameraType()!=CameraType.unknow) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isPublishedUsbCamera() {
        if (usbCameraSource != null) {
            return isCameraPublished(usbCameraSource.camera.getId());
        }
        return false;
    }

    /**
     * Requires a published local camera, then toggles: front becomes back, and back or unknow
     * becomes front. Example: current type back leads to switchToLocalCamera(front).
     */
    public int switchToLocalCamera() {
        if (!ispublishedLocalCamera()) {
            return ErrorCode.Err_Wrong_Status;
        }
        CameraType curType = getCurrentCameraType();
        if (CameraType.front == curType) {
            curType = CameraType.back;
        } else {
            curType = CameraType.front;
        }
        return switchToLocalCamera(curType);
    }

    /**
     * Maps native code's current camera type back to that camera's device id.
     */
    private String getRealLocalVideoId() {
        CameraType curtype = nativegetCurrentCameraType();
        return nativegetLocalCameraIdByType(curtype.ordinal());
    }

    /**
     * Runs the native switch and the capturer switch, then updates the local render. The native
     * result is returned, and the capturer switch runs whatever it is.
     */
    public int switchToLocalCamera(CameraType toType) {
        Tlog.d(TAG, "switchLocalCamera, toType:" + toType);
        if (localsource == null) {
            Tlog.w(TAG, "switchToLocalCamera, camera is not opened yet.");
            return ErrorCode.Err_Wrong_Status;
        }
        if (null == toType) {
            Tlog.w(TAG, "switchToLocalCamera, toType is null.");
            return ErrorCode.Err_Invalid_Arg;
        }

        int ret = nativeswitchToLocalCamera1(toType.ordinal());
        localsource.switchCamera();

        VideoRenderer render = null;
        // The local render is looked up by the stored current id before
        // setCurrentVideoId4camSwitch overwrites it below; the reverse order would search for the
        // new id, which no render has yet.
        LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
        if (null != camSwitch) {
            render = camSwitch.getLocalVideoRender();
        }
        if (null != render) {
            // Mirroring follows the new type: true only when switching to front.
            render.setMirror(toType == CameraType.front);
            String vid = getCurrentCameraId();
            setCurrentVideoId4camSwitch(true);
            render.setVideoId(vid);
        }
        Tlog.v(TAG, "switchToLocalCamera, out");
        return ret;
    }

    public CameraType getCurrentCameraType() {
        return nativegetCurrentCameraType();
    }

    public String getCurrentCameraId() {
        return nativegetCurrentCameraId();
    }

    /**
     * Returns -1 if nothing was ever previewed or published locally. After the native unpublish,
     * capture stop is posted; the capturer is kept for reuse.
     */
    public int unpublishLocalCamera() {
        if (null == localsource) {
            return -1;
        }
        Tlog.d(TAG, " unpublishLocalCamera");
        int ret = nativeunpublishLocalCamera1();
        Tlog.v(TAG, "unpublishLocalCamera, native out");
        localsource.stopVideoSource();
        Tlog.v(TAG, "unpublishLocalCamera, out");
        return ret;
    }

    /**
     * Returns -1 when there is no USB source; otherwise unpublishes the USB device by id and posts
     * a capture stop.
     */
    public int unpublishUsbCamera() {
        if (null == usbCameraSource) {
            return -1;
        }
        int ret = nativeunpublishLocalCamera2(usbCameraSource.currCamera().getId());
        Tlog.d(TAG, " unpublishUsbCamera: ret=" + ret);
        usbCameraSource.stopVideoSource();
        return ret;
    }

    /**
     * Previews a device by id entirely in native code; no local capturer is created or started
     * here. On success the render is tagged with that id.
     */
    public int previewLocalCamera(String deviceId, VideoRenderer render) {
        if (null == render) {
            Tlog.w(TAG, "previewLocalCamera, render is null.");
            return ErrorCode.Err_Invalid_Arg;
        }
        int ret = nativepreviewLocalCamera2(deviceId, null == render ? 0 : render.nativeRender());
        if (0 == ret && null != render) {
            render.setVideoId(deviceId);
        }
        return ret;
    }

    /**
     * Publishes a device object through native code and, on success, records the current camera id
     * for switching in single-camera mode.
     */
    public int publishLocalCamera(Camera device) {
        if (null == device) {
            Tlog.w(TAG, "publishLocalCamera, device is null.");
            return ErrorCode.Err_Invalid_Arg;
        }
        Tlog.v(TAG, "publishLocalCamera, device=" + device.toString());
        int ret = nativepublishLocalCamera2(device);
        if (0 == ret) {
            setCurrentVideoId4camSwitch(true);
        }
        Tlog.v(TAG, "publishLocalCamera, out");
        return ret;
    }

    /**
     * Clears the tracked current id before the native call, whichever device id is given.
     */
    public int unpublishLocalCamera(String deviceId) {
        Tlog.v(TAG, "unpublishLocalCamera, deviceId=" + deviceId);
        setCurrentVideoId4camSwitch(false);
        int ret = nativeunpublishLocalCamera2(deviceId);
        Tlog.v(TAG, "unpublishLocalCamera, out");
        return ret;
    }

    public int switchLocalCamera(String fromId, String toId) {
        return nativeswitchLocalCamera2(fromId, toId);
    }

    /**
     * Forwards level and description to native code, which reports them to others as camera data
     * (see onCameraDataNotify).
     */
    public int updateCameraData(String deviceId, int level, String description) {
        Tlog.d(TAG, " updateCameraData: deviceId = " + deviceId
                + ", level = " + level
                + ", description = " + description);
        return nativeupdateCameraData(deviceId, level, description);
    }

    public int muteLocalCamera(String deviceId) {
        int ret = nativemuteLocalCamera(deviceId);
        Tlog.v(TAG, "muteLocalCamera, deviceId=" + deviceId + ",ret=" + ret);
        return ret;
    }

    public int unmuteLocalCamera(String deviceId) {
        int ret = nativeunmuteLocalCamera(deviceId);
        Tlog.v(TAG, "unmuteLocalCamera, deviceId=" + deviceId + ",ret=" + ret);
        return ret;
    }

    public int subscribe(String deviceId) {
        Tlog.d(TAG, "subscribe, deviceId:" + deviceId);
        int ret = nativesubscribe(deviceId);
        Tlog.v(TAG, "subscribe, out");
        return ret;
    }

    /**
     * The stream type is sent as its enum ordinal.
     */
    public int subscribeWithStreamType(String deviceId, VideoOptions.StreamType stream) {
        Tlog.d(TAG, "subscribeWithStreamType, deviceId:" + deviceId + ",stream=" + stream);
        int ret = nativesubscribeWithStreamType(deviceId, stream.ordinal());
        Tlog.v(TAG, "subscribe, out");
        return ret;
    }

    /**
     * The quality enum is converted by VideoOptions.VideoQuality2native before reaching native
     * code.
     */
    public int subscribeWithVideoQuality(String deviceId, VideoOptions.VideoQuality quality) {
        Tlog.d(TAG, "subscribeWithVideoQuality, deviceId:" + deviceId + ",quality=" + quality);
        int ret = nativesubscribeWithVideoQuality(deviceId, VideoOptions.VideoQuality2native(quality));
        Tlog.v(TAG, "subscribe, out");
        return ret;
    }

    public int changeSubscribedVideoQuality(String deviceId, VideoOptions.VideoQuality quality) {
        Tlog.d(TAG, "changeSubscribedVideoQuality, deviceId:" + deviceId + ",quality=" + quality);
        return nativechangeSubscribedVideoQuality(deviceId, VideoOptions.VideoQuality2native(quality));
    }

    public int unsubscribe(String deviceId) {
        Tlog.d(TAG, "unsubscribe, deviceId:" + deviceId);
        int ret = nativeunsubscribe(deviceId);
        Tlog.v(TAG, "unsubscribe, out");
        return ret;
    }

    /**
     * Never returns null: a null native result becomes an empty list.
     */
    public List<Camera> getPublishedCameras() {
        List<Camera> items = nativegetPublishedCameras();
        Tlog.v(TAG, "getPublishedCameras, count:" + (null == items ? 0 : items.size()));
        return items == null ? new ArrayList<Camera>() : items;
    }

    public boolean isCameraPublished(String deviceId) {
        return nativeisCameraPublished(deviceId);
    }

    /**
     * Returns false for a null type; otherwise resolves the local device id for the type and asks
     * native code.
     */
    public boolean isCameraPublished(CameraType type) {
        if (null == type) {
            Tlog.w(TAG, "isCameraPublished, type is null.");
            return false;
        }
        String deviceId = nativegetLocalCameraIdByType(type.ordinal());
        return nativeisCameraPublished(deviceId);
    }

    public List<Camera> getSubscribedCameras() {
        List<Camera> items = nativegetSubscribedCameras();
        Tlog.v(TAG, "getSubscribedCameras, count:" + (null == items ? 0 : items.size()));
        return items == null ? new ArrayList<Camera>() : items;
    }

    public boolean isCameraSubscribed(String deviceId) {
        return nativeisCameraSubscribed(deviceId);
    }

    /**
     * Returns the native list as is, without the empty-list substitution used by
     * getPublishedCameras.
     */
    public List<Camera> getLocalCameras() {
        return nativegetLocalCameras();
    }

    /**
     * Resolves the local device id for the type through native code and then looks the camera up
     * by that id; null type gives null.
     */
    @Nullable
    public Camera getCamera(CameraType type) {
        if (null == type) {
            Tlog.w(TAG, "getCamera, type is null.");
            return null;
        }
        String deviceId = nativegetLocalCameraIdByType(type.ordinal());
        return nativegetCamera(deviceId);
    }

    public Camera getCamera(String deviceId) {
        return nativegetCamera(deviceId);
    }

    public List<CameraCapability> getCameraCapability(String deviceId) {
        return nativegetCameraCapabilities(deviceId);
    }

    /**
     * Null type gives null; otherwise the capabilities of the local device native code maps to
     * that type.
     */
    @Nullable
    public List<CameraCapability> getCameraCapabilities(CameraType type) {
        if (null == type) {
            Tlog.w(TAG, "getCameraCapabilities, type is null.");
            return null;
        }
        Tlog.d(TAG, "getCameraCapabilities, type:" + type);
        String deviceId = nativegetLocalCameraIdByType(type.ordinal());
        return nativegetCameraCapabilities(deviceId);
    }

    public int setCaptureCapability(String deviceId, CameraCapability cap) {
        return nativesetCaptureCapability(deviceId, cap);
    }

    /**
     * Null type gives Err_Invalid_Arg; otherwise applies the capability to the local device mapped
     * to that type.
     */
    public int setCaptureCapability(CameraType type, CameraCapability cap) {
        if (null == type) {
            Tlog.w(TAG, "setCaptureCapability, type is null.");
            return ErrorCode.Err_Invalid_Arg;
        }
        Tlog.d(TAG, "setCaptureCapability, type:" + type + ",cap:" + cap);
        String deviceId = nativegetLocalCameraIdByType(type.ordinal());
        return nativesetCaptureCapability(deviceId, cap);
    }

    /**
     * Per-room bookkeeping for local video: the front camera's id (for mirroring), the current
     * local video id (single-camera mode only) and every attached render, found through the video
     * id each render carries.
     */
    protected static class LocalCameraSwitch {
        @Nullable
        private String frontLocalVideoId = null;
        @Nullable
        private String currpLocalVideoId= null;
        private boolean issingleCamera = true;
        @Nullable
        private MUserManager usermgt;
        /**
         * Insertion-ordered and allowing duplicates; getRender returns the first render whose
         * video id matches.
         */
        private List<VideoRenderer> renders = new LinkedList<VideoRenderer>();
        
        public LocalCameraSwitch(Room room) {
            usermgt = MUserManager.getUserManager(room);
            String single = AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_mode_frontback); //"true" : "false"
            // Any option value other than "true", ignoring case, turns single-camera mode off.
            issingleCamera = single.equalsIgnoreCase("true");
        }
        
        public void setFrontVideoId(String vid) {frontLocalVideoId=vid;}
        
        public void setCurrentVideoId(String cid) {currpLocalVideoId=cid;}
        
        @Nullable
        public String getCurrentVideoId() {return currpLocalVideoId;}
        
        public boolean isSingleCameraMode() {return issingleCamera;}
        
        public boolean hasFrontId() {return (null!=frontLocalVideoId);}
        
        /**
         * False until attachRender has recorded the front camera's id.
         */
        public boolean isFrontCamera(String cid) {
            if (null == frontLocalVideoId) {
                return false;
            }
            return frontLocalVideoId.equals(cid);
        }
        
        public boolean isSelfDevice(String did) {
            return usermgt.isSelfDevice(did);
        }
        
        public void addRender(VideoRenderer render) {
            renders.add(render);
        }
        
        public void removeRender(VideoRenderer render) {
            renders.remove(render);
        }
        
        @Nullable
        public VideoRenderer removeRender(String did) {
            VideoRenderer render = getRender(did);
            // For the local user in single-camera mode, a render the id does not find is looked up
            // by the tracked current camera id, because a camera switch retags the render with the
            // new id rather than the one the caller passes.
            if (null == render && isSelfDevice(did) && null != currpLocalVideoId) {
                render = getRender(currpLocalVideoId);
            }
            // Removes only the first matching render; detachRender(String) calls this in a loop to
            // remove all of them.
            if (null != render) {
                renders.remove(render);
            }
            
            return render;
        }
         
        /**
         * Linear scan comparing each render's current video id; a null id matches nothing.
         */
        @Nullable
        public VideoRenderer getRender(String did) {
            if (null==did) {return null;}

            for (VideoRenderer item : renders) {
                if (did.equals(item.getVideoId())) {
                    return  item;
                }
            }

            return null;
        }
        
        /**
         * Render showing the tracked current local id; null outside single-camera mode, where that
         * id is never set.
         */
        @Nullable
        public VideoRenderer getLocalVideoRender() { return getRender(currpLocalVideoId); }
        
    }

    /**
     * Appends one Camera1 CameraInfo per camera index; called only while the cache is empty.
     */
    private static void getCameraInfos() {

        int cameraCount = android.hardware.Camera.getNumberOfCameras(); // get cameras number

        for (int i = 0; i < cameraCount; i++) {
            android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, cameraInfo);    // get camerainfo
            cameraInfoList.add(cameraInfo);
        }
    }

    /**
     * 判断前后camera 是否存在
     *
     * @param facing android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
     * @return true if availability otherwise false
     */
    private boolean isCameraExist(int facing) {
        // An empty cache is refilled here, so on a device with no cameras every call queries
        // again.
        if (cameraInfoList.size() == 0) {
            getCameraInfos();
        }

        for (android.hardware.Camera.CameraInfo cameraInfo : cameraInfoList) {
            if (cameraInfo.facing == facing) {
                return true;
            }
        }

        return false;
    }
    
    /***********
     * CALL BEGIN: attachRender/detachRender
     *********/
    public int attachRender(String deviceId, final VideoRenderer render) {
        if (null == render || render.viewRenderer == null) {
            Tlog.e(TAG, "attachRender, invalid render");
            return ErrorCode.Err_Invalid_Arg;
        }

        Tlog.d(TAG, "attachRender, "
                +"deviceId:"+deviceId
                +",render:" + render
                + ", glView: " + render.viewRenderer);

        if (TextUtils.isEmpty(deviceId)) {
            Tlog.e(TAG, "attachRender, invalid deviceId");
            return ErrorCode.Err_Invalid_Arg;
        }

        int ret = nativeattachRender(deviceId, render.nativeRender());

        if (0 == ret) {
            render.setVideoId(deviceId);
            
            if (isSelfDevice(deviceId)) {
                LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
                if (null == camSwitch) {
                    Tlog.w(TAG, "attachRender, camSwitch is null. out");
                    return ret;
                }

                // The front camera id is looked up once, on the first attach of an own device when
                // a front camera exists. Example: front id "A" stored here, so attaching "A"
                // mirrors and attaching the back id does not.
                if (isCameraExist(MVideo.FRONT) && !camSwitch.hasFrontId()) {
                    Camera frontCamera = getCamera(CameraType.front);
                    if (null != frontCamera) {
                        camSwitch.setFrontVideoId(frontCamera.getId());
                    }
                }

                boolean mirror = camSwitch.isFrontCamera(deviceId);
                render.setMirror(mirror);
                camSwitch.addRender(render);
            }
            else {
                render.setMirror(false);
                LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
                if (null != camSwitch) {
                    camSwitch.addRender(render);
                }
            }

        }

        render.viewRenderer.enableMeasure(true);
        render.viewRenderer.getEglRenderer().invalidDrawFrame(false);

        render.viewRenderer.clearImage();

        Tlog.v(TAG, "attachRender, out");

        return ret;
    }

    /**
     * Clears the view of the first render tagged with the id. For own devices it detaches natively
     * by id and leaves the render registered and tagged. For remote devices it removes every
     * render with that id, untags each one and detaches it natively, returning Err_Not_Found when
     * there is none.
     */
    @SuppressLint("LongLogTag")
    public int detachRender(String deviceId) {
        Tlog.d(TAG, "detachRender1, "
                +"deviceId:"+deviceId);
        
        LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
        if (null == camSwitch) {
            Tlog.e(TAG, "detachRender1, invalid camSwitch");
            return ErrorCode.Err_Wrong_Status;
        }

        VideoRenderer render1 = camSwitch.getRender(deviceId);
        if (render1 != null) {
            camSwitch.getRender(deviceId).viewRenderer.enableMeasure(false);
            camSwitch.getRender(deviceId).viewRenderer.clearImage();
            camSwitch.getRender(deviceId).viewRenderer.getEglRenderer().invalidDrawFrame(true);

        }

        if (this.isSelfDevice(deviceId)) {
            nativedetachRender1(deviceId);

        }
        else {
            VideoRenderer render = camSwitch.removeRender(deviceId);

            boolean hasRender = false;
            // Loops because several renders may show the same remote device. Example: two renders
            // tagged "u2" run the body twice, then removeRender returns null and the method
            // returns 0.
            while (null != render) {
                hasRender = true;
                render.setVideoId(null);
                render.setMirror(false);
                nativedetachRender2(render.nativeRender());

                render = camSwitch.removeRender(deviceId);
            }
            if (!hasRender) {
                Tlog.e(TAG, "detachRender1, invalid render");
                return ErrorCode.Err_Not_Found;
            }
        }

        Tlog.v(TAG, "detachRender1, out");

        return 0;
    }

    /**
     * Clears and untags the view, detaches natively, then unregisters the render from
     * LocalCameraSwitch. If the room has no switch, Err_Wrong_Status is returned after the native
     * detach has already run.
     */
    @SuppressLint("LongLogTag")
    public int detachRender(VideoRenderer render) {
        if (null == render || render.viewRenderer == null) {
            Tlog.e(TAG, "detachRender, invalid render");
            return ErrorCode.Err_Invalid_Arg;
        }

        Tlog.d(TAG, "detachRender2, " +"render:" + render + ", videoId: " + render.getVideoId());

        if (null == render.viewRenderer) {
            return ErrorCode.Err_Invalid_Arg;
        }

        if (null == render.viewRenderer.getEglRenderer()) {
            return ErrorCode.Err_Invalid_Arg;
        }
        render.viewRenderer.enableMeasure(false);
        render.viewRenderer.getEglRenderer().invalidDrawFrame(true);

        render.viewRenderer.clearImage();
        render.setVideoId(null);
        render.setMirror(false);

        int ret = nativedetachRender2(render.nativeRender());

        LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
        if (null == camSwitch) {
            Tlog.e(TAG, "detachRender2, invalid camSwitch");
            return ErrorCode.Err_Wrong_Status;
        }
        camSwitch.removeRender(render);

        Tlog.v(TAG, "detachRender2, out");

        return ret;
    }
    
    /*********
     * CALL END: attachRender/detachRender
     **********/
    
    public List<Camera> getRemoteCameras(String userId) {
        Tlog.d(TAG, "getCameraIdByUserId, "
                +"userId:"+userId);
        return nativegetRemoteCameras(userId);
    }

    @Nullable
    public android.hardware.Camera getAndroidCamera() {
        return null;
    }

    public CameraCapability getCurrentRealCaptureCapability() {
        CameraCapability cap = nativegetRealCaptureCapability();
        Tlog.d(TAG, "getRealCaptureCapability, cap:"+cap.toString());
        return cap;
    }
    
    /**
     * Bitrate limits are in bits per second, as the parameter names state.
     */
    public int setVideoBitrate(String deviceId, int minBitrateBps, int maxBitrateBps) {
        Tlog.d(TAG, "setVideoBitrate, deviceId=" + deviceId
                + ",min:" + minBitrateBps
                + ",max:" + maxBitrateBps);
        return nativesetVideoBitrate(deviceId, minBitrateBps, maxBitrateBps);
    }

    /**
     * 这个方法用来设置相机成像方向和手机当前显示方向之间的差距值
     * @param cameraOrientationOffset  相机方向偏移值
     */
    public void setCameraOrientationOffset(int cameraOrientationOffset) {
        // Static setting on Camera1Capturer, so it acts on Camera1-based capture for every source.
        Camera1Capturer.setCameraOrientation(cameraOrientationOffset);
    }

    /**
     * Set default camera name for start preview
     *
     * @param cameraDevice
     */
    public void configDefaultCamera(String cameraDevice) {
        // Null or empty names are ignored, so a previously configured name stays in effect.
        if (!TextUtils.isEmpty(cameraDevice)) {
            cameraName = cameraDevice;
        }
    }
    /**
     * 存储录屏缓存到static,用启动VideoCapture
     *
     * @param screenIntent
     */
    public void sendScreenIntent(Intent screenIntent) {
        // Writes the static field through this, so the intent is shared by all instances and used
        // by the next createScreenCapturer.
        this.screenIntent = screenIntent;
    }

    public static boolean isEnableTexture() {
        return enableTexture;
    }

    public static void enableTexture(boolean enableTexture) {
        MVideo.enableTexture = enableTexture;
    }

    public static boolean isEnableCamera2API() {
        return useCamera2API;
    }

    public static void enableCamera2API(boolean enable) {
        useCamera2API = enable;
    }

    /**
     * Recognises only ScreenCapturerAndroid and UsbCameraCapturerAndroid; returns the first match
     * in creation order, and null for any other class or when none exists.
     */
    public VideoCapturer getCaptureByType(Class captureClass) {
        for (VideoCapturer capture : capturerList) {
            if (captureClass == ScreenCapturerAndroid.class && capture instanceof ScreenCapturerAndroid) {
                return capture;
            } else if (captureClass == UsbCameraCapturerAndroid.class && capture instanceof UsbCameraCapturerAndroid) {
                return capture;
            }
        }
        return null;
    }

    public void changeCaptureFormat(int width , int height , int framerate){
        // Accepts only positive sizes and 1 to 30 fps. Example: 640, 480, 15 is applied; 640, 480,
        // 60 is ignored.
        if (localsource != null && width > 0 && height > 0 && framerate > 0 && framerate <= 30) {
            localsource.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * Returns null without an engine context. Chooses the enumerator as createVideoCapturer does,
     * but has no retry with texture capture off.
     */
    public String[] getDeviceNames() {
        if (AVDEngine.instance().getContext() == null){
            return null;
        }
        CameraEnumerator cameraEnumerator = null;
        if (useCamera2API && enableTexture && Camera2Enumerator.isSupported(AVDEngine.instance().getContext())){
            cameraEnumerator = new Camera2Enumerator(AVDEngine.instance().getContext());
        }else {
            cameraEnumerator = new Camera1Enumerator(enableTexture);
        }
        return cameraEnumerator.getDeviceNames();
    }

    /***
     * Creates and installs a video capturer and its video source
     */
    public static class LocalVideoSource{
        private static final String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";

        private EglBase localEglbase;
        private String hardwareEncodeType;
        Camera camera;
        @Nullable
        protected VideoCapturer capturer;
        /**
         * Native video source handle from nativeCreateVideoSource; 0 before createVideoSource and
         * after uninit. nativeSource() hands it to the native publish and preview calls.
         */
        protected long native_capturer;
        @Nullable
        private CameraCapability capability;
        /**
         * Starts true; start() runs only while it is true and stop() only while it is false, so
         * repeated start or stop requests do nothing.
         */
        private boolean videoCapturerStopped = true;
        @Nullable
        private VideoSource source;

        @SuppressLint("LongLogTag")
        public LocalVideoSource() {
            // Shares the engine's EGL base context so textures from this source can be used by the
            // engine's renderers.
            localEglbase = EglBase.create(AVDEngine.instance().getEglBaseContext());
            localVideoSourceList.add(this);
        }

        public void dispose() {
            uninit();
            if (localEglbase != null) {
                localEglbase.release();
                localEglbase = null;
            }
        }

        /**
         * Removes the given source, not necessarily this one, from the static list;
         * usbCameraRelease calls it after dispose.
         */
        public void removeVideoSource(LocalVideoSource videoSource){
            if (videoSource != null){
                localVideoSourceList.remove(videoSource);
            }
        }

        @SuppressLint("LongLogTag")
        public boolean init(final MVideo.Camera cam) {
            camera = cam;
            if (null != capturer) {
                return true;
            }

            int width = 720;
            int height = 1280;
            int maxFPS = 20;

            try {
                JSONObject jsonObject = new JSONObject(AVDEngine.instance().getOption(AVDEngine.Option.eo_camera_capability_default));
                width = (int) jsonObject.get("width");
                height = (int) jsonObject.get("height");
                maxFPS = (int) jsonObject.get("maxFPS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            capability = new CameraCapability(width, height, maxFPS);
            capturer = createVideoCapturer();
            capturerList.add(capturer);
            if (null == capturer) {
                Tlog.i(TAG, "init create video capturer failed.");
                return false;
            }
            if (hardwareEncodeType != null) {
                // Applied before the video source exists so the hardware encoding choice is in
                // place for it, then reset so it is applied only once.
                AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_hw_encode, hardwareEncodeType);
                hardwareEncodeType = null;
            }
            source = createVideoSource(capturer);

            if (source != null) {
                // Makes the source output the same size and rate that start() will request from
                // the capturer.
                source.adaptOutputFormat(width, height, maxFPS);
            }

            Tlog.i(TAG, "init" + " capturer:" + capturer.toString() + " source:" + source);
            return source != null ? true : false;
        }
        @SuppressLint("LongLogTag")
        public boolean initScreen(int width, int height, int fps) {
            if (null != capturer) {
                return true;
            }
            capability = new CameraCapability(width, height, fps);
            capturer = createScreenCapturer();
            capturerList.add(capturer);
            if (null == capturer) {
                Tlog.i(TAG, "init create screen capturer failed.");
                return false;
            }
            source = createVideoSource(capturer);
            if (source != null) {
                source.adaptOutputFormat(width, height, fps);
            }

            Tlog.i(TAG, "init" + " capturer:" + capturer.toString() + " source:" + source);

            return source != null ? true : false;
        }

        /**
         * Unlike the other init variants it has no early return, so each call creates a new
         * capturer. Size comes from the zone and the rate is fixed at 20 fps; start() later
         * requires a ScreenCapturerAndroid already in capturerList.
         */
        public boolean initScaleScreen(ScaleScreenCapturer.ScaleZone scaleZone){
            capability = new CameraCapability(scaleZone.getWidth(),scaleZone.getHeight(),20);
            capturer = createScaleScreenCapturer();
            capturerList.add(capturer);
            if (null == capturer) {
                Tlog.i(TAG, "init create screen capturer failed.");
                return false;
            }
            source = createVideoSource(capturer);
            if (source != null) {
                source.adaptOutputFormat(scaleZone.getWidth(),scaleZone.getHeight(), 20);
            }

            Tlog.i(TAG, "init" + " capturer:" + capturer.toString() + " source:" + source);

            return source != null ? true : false;
        }

        @SuppressLint("LongLogTag")
        public boolean initUsbCamera(Camera cam){
            camera = cam;
            // Reuses the capturer only when it is already a USB capturer; any other kind is
            // replaced below.
            if ((null != capturer) && (capturer instanceof UsbCameraCapturerAndroid)) {
                return true;
            }
            // USB capture uses a fixed 1280x720 at 20 fps request.
            capability = new CameraCapability(1280,720,20);
            capturer = createUsbCameraCapturer();
            capturerList.add(capturer);
            if (null == capturer) {
                Tlog.i(TAG, "init create screen capturer failed.");
                return false;
            }
            source = createVideoSource(capturer);
            if (source != null) {
                source.adaptOutputFormat(1280, 720, 20);
            }

            Tlog.i(TAG, "init" + " capturer:" + capturer.toString() + " source:" + source);

            return source != null ? true : false;
        }

        /**
         * Stops capture synchronously on the calling thread before the source is released, so the
         * capturer does not keep feeding a disposed source; then it drops the capturer from the
         * shared list and disposes it.
         */
        public void uninit() {
            if (null != source) {
                stop();

                source.dispose();
                source = null;
            }

            if (null != capturer) {
                capturerList.remove(capturer);
                capturer.dispose();
                capturer = null;
            }
            native_capturer = 0;
            Tlog.i(TAG, "uninit ");
        }

        public Camera currCamera() { return camera; }

        public long nativeSource() {
            return native_capturer;
        }
        public VideoSource getSource(){return source;}
        /**
         * Creates the texture helper on the "VideoCapturerThread" thread with this source's EGL
         * context, creates the native source with the capturer's screencast flag, and initialises
         * the capturer with the helper, app context and the source's observer. Initialisation must
         * come before startCapture. Returns null, with no native source created, when the helper
         * cannot be made.
         */
        @SuppressLint("LongLogTag")
        protected VideoSource createVideoSource(VideoCapturer capturer) {
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, localEglbase == null ? null : localEglbase.getEglBaseContext());
            if (surfaceTextureHelper == null) {
                Tlog.e(TAG, "SurfaceTextureHelper.create is null!");
                return null;
            }

            native_capturer = nativeCreateVideoSource(capturer.isScreencast());
            VideoSource videoSource = new VideoSource(native_capturer, surfaceTextureHelper);
            capturer.initialize(surfaceTextureHelper, AVDEngine.instance().getContext(), videoSource.getCapturerObserver());

            return videoSource;
        }

        /**
         * Stops only a running capturer; an InterruptedException is logged and leaves the flag
         * unchanged, so a later stop retries.
         */
        @SuppressLint("LongLogTag")
        public void stop(){
            String capturerType = capturer == null ? null : capturer.getClass().getSimpleName();
            Tlog.d(TAG, "Stop video source: " + capturerType);
            try {
                if (capturer != null && !videoCapturerStopped) {
                    capturer.stopCapture();
                    videoCapturerStopped = true;
                }
            } catch (InterruptedException e) {
                Tlog.e(TAG, "Stop video source exception:" + e.toString());
            }
        }

        /**
         * Asynchronous: it returns before capture has stopped, and it does nothing once
         * MVideo.dispose has quit the looper.
         */
        public void stopVideoSource() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }

        @SuppressLint("LongLogTag")
        public void start() {
            // Returns quietly when no capturer exists or capture is already running.
            if (capturer == null || !videoCapturerStopped) {
                return;
            }
            boolean isScreenCapturerInit = false;
            if (capturer instanceof ScaleScreenCapturer){
                // a scaled screen capturer needs an existing screen capturer as frame source
                VideoCapturer screenCapturer = null;
                for (VideoCapturer listed: capturerList){
                    if (listed instanceof ScreenCapturerAndroid){
                        isScreenCapturerInit = true;
                        screenCapturer = listed;
                        break;
                    }
                }
                if (!isScreenCapturerInit){
                    return;
                }else {
                    ((ScreenCapturerAndroid)screenCapturer).setTextureFrameAvailableListener((ScreenCapturerAndroid.TextureFrameAvailable) capturer);
                }
            }

            Tlog.d(TAG, "Start video source, capture: " + capturer.getClass().getSimpleName());
            // Uses the capability stored by the last init call, so start() after a re-init
            // captures at the new format.
            capturer.startCapture(capability.width, capability.height, capability.getMaxFPS());
            videoCapturerStopped = false;
        }

        /**
         * Asynchronous, like stopVideoSource; preview and publish call it only after their native
         * call succeeds.
         */
        public void startVideoSource() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        }

        /**
         * Needs the MediaProjection intent from sendScreenIntent; the projection stop callback
         * only logs.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected VideoCapturer createScreenCapturer() {
            return new ScreenCapturerAndroid(screenIntent, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.e(TAG, "onStop: 屏幕共享错误");
                }
            });
        }

        protected VideoCapturer createScaleScreenCapturer() {
            return new ScaleScreenCapturer();
        }

        protected VideoCapturer createUsbCameraCapturer(){
            // The USB capturer is a shared instance, and each call registers the static
            // usbCameraEvent listener with it.
            return UsbCameraCapturerAndroid.getInstance().addUsbCameraListener(usbCameraEvent);
        }

        /**
         * Tries Camera2 when allowed and supported; otherwise Camera1 with the texture setting,
         * and if that fails with texture on, Camera1 again with texture off. A Camera2 failure has
         * no fallback, and null is returned when nothing opens.
         */
        protected VideoCapturer createVideoCapturer() {
            VideoCapturer videoCapturer;
            if (useCamera2API && enableTexture && Camera2Enumerator.isSupported(AVDEngine.instance().getContext())) {
                Logging.d(TAG, "Creating capturer using camera2 API.");
                videoCapturer = createCameraCapturer(new Camera2Enumerator(AVDEngine.instance().getContext()));
            } else {
                Logging.d(TAG, "Creating capturer using camera1 API.");
                videoCapturer = createCameraCapturer(new Camera1Enumerator(enableTexture));
                if (videoCapturer == null && enableTexture){
                    videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
                }
            }
            if (videoCapturer == null) {
                Tlog.e(TAG, "Failed to open camera");
                return null;
            }
            return videoCapturer;
        }

        /**
         * A configured cameraName wins outright. Otherwise the first pass takes the first device
         * whose facing matches the camera type (a type that is neither front nor back matches
         * any), and the second pass takes the first device that opens at all. Example: type front
         * with devices "0" (back) and "1" (front) opens "1"; with only "0" the second pass opens
         * "0".
         */
        private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
            if (!TextUtils.isEmpty(cameraName)) {
                return enumerator.createCapturer(cameraName, cameraEventListener);
            }
            final String[] deviceNames = enumerator.getDeviceNames();

            // First, try to find a camera facing the target direction
            Logging.d(TAG, "createCameraCapturer -> targetCameraType = " + camera.getCameraType());
            for (String deviceName : deviceNames) {
                Logging.d(TAG, "enumerator.isFrontFacing(deviceName) ? "
                        + enumerator.isFrontFacing(deviceName)
                        + ", enumerator.isBackFacing(deviceName) ? "
                        + enumerator.isBackFacing(deviceName));
                if ((camera.getCameraType() != CameraType.front || enumerator.isFrontFacing(deviceName))
                        && (camera.getCameraType() != CameraType.back || enumerator.isBackFacing(deviceName))) {
                    Logging.e(TAG, "Creating " + camera.getCameraType().name() + " facing camera capturer.");
                    
                    VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventListener);

                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            // No matching camera found, try any other
            for (String deviceName : deviceNames) {
                Logging.d(TAG, "Creating " + deviceName + " capturer, facing " + (enumerator.isFrontFacing(deviceName) ? "front" : "back"));
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, cameraEventListener);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }

            return null;
        }

        /**
         * Changes both the source's output adaptation and the capturer's own format, so the
         * requested and delivered formats agree.
         */
        private void changeCaptureFormat(int width, int height, int framerate) {
            if (null != source) {
                Log.d(TAG, "adaptOutputFormat: " + width + "x" + height + "@" + framerate);
                source.adaptOutputFormat(width, height, framerate);
            }

            if (null != capturer) {
                Log.d(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
                capturer.changeCaptureFormat(width, height, framerate);
            }
        }

        /**
         * Only camera capturers switch; the null argument means no completion callback is
         * received.
         */
        public void switchCamera() {
            if (capturer instanceof CameraVideoCapturer) {
                Log.d(TAG, "Switch camera");
                final CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer)capturer;
                cameraVideoCapturer.switchCamera(null);
            } else {
                Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
            }
        }
    }
    /**
     * Guard that makes USB release run once per publish: publishUsbCamera sets it to false, and
     * the first release event sets it to true.
     */
    private static boolean isUsbCameraCaptureNeedStart;
    /**
     * Attach and connect do nothing, so publishing again after replugging is up to the app;
     * detach, disconnect and cancel each release the USB source.
     */
    private static UsbCameraCapturerAndroid.UsbCameraEvent usbCameraEvent = new UsbCameraCapturerAndroid.UsbCameraEvent() {
        @Override
        public void onAttach() {

        }

        @Override
        public void onDetach() {
            usbCameraRelease();
        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {
            usbCameraRelease();
        }

        @Override
        public void onCancel() {
            usbCameraRelease();
        }
    };

    /**
     * Unpublishes the USB camera, disposes its source, drops it from the source list and clears
     * the static field, all under the LocalVideoSource class lock so concurrent events do not
     * release it twice. It needs both the static source and a video module reachable through the
     * static room.
     */
    private static void usbCameraRelease() {
        if (isUsbCameraCaptureNeedStart){
            return;
        }
        isUsbCameraCaptureNeedStart = true;
        synchronized (LocalVideoSource.class) {
            // getVideo(room) also stores the same room back into the static field.
            if (usbCameraSource != null && getVideo(room) != null) {
                MVideo.getVideo(room).unpublishUsbCamera();
                usbCameraSource.dispose();
                usbCameraSource.removeVideoSource(usbCameraSource);
                usbCameraSource = null;
            }
        }

    }


    /**
     * Asks native code to publish the given camera as a remote command; a null camera gives
     * Err_Invalid_Arg.
     */
    public int remotecmdPublishCamera(Camera camera) {
        if (null == camera) {
            Tlog.w(TAG, "remotecmdPublishCamera, camera is null.");
            return ErrorCode.Err_Invalid_Arg;
        }

        Tlog.d(TAG, "publishRemoteCamera, deviceId:" + camera.getId());
        return nativeremotecmdPublishCamera(camera);
    }

    public int remotecmdUnpublishCamera(String deviceId) {
        Tlog.d(TAG, "unpublishRemoteCamera, deviceId:" + deviceId);
        return nativeremotecmdUnpublishCamera(deviceId);
    }

    ////////////////////////////////
    //---------NATIVE INTERFACE
    ///////////////////////////////
    private native long nativeCreateListener(Listener listener,IInnerListener inner);
    private native void nativeFreeListener(long listener);


    private native int nativepreviewLocalCamera1(int cameraType,long nativeSource);
    private native int nativeunpreviewLocalCamera1();
    private native int nativepublishLocalCamera1(int cameraType);
    private native int nativeunpublishLocalCamera1();
    private native int nativeswitchToLocalCamera1(int toType);
    
    /**
     * Takes a CameraType ordinal and returns the id of the local camera native code maps to it.
     */
    private native String nativegetLocalCameraIdByType(int cameraType);
    private native CameraType nativegetCurrentCameraType();
    private native String nativegetCurrentCameraId();
    
    private native int nativepreviewLocalCamera2(String deviceId, long nativeRender);

    

    private native int nativeunpreviewLocalCamera2(String deviceId);
    private native int nativepublishLocalCamera2(Camera device);
    private native int nativeunpublishLocalCamera2(String deviceId);
    private native int nativeswitchLocalCamera2(String fromId, String toId);
    
    private native boolean nativeisCameraPublished(String deviceId);
    private native boolean nativeisCameraSubscribed(String deviceId);
    
    private native int nativepreviewLocalCamera3(Camera fake, long nativeCapturer, long nativeRender);
    private native int nativepublishLocalCamera3(Camera fake, long nativeCapturer);
    private native int nativemuteLocalCamera(String deviceId);
    private native int nativeunmuteLocalCamera(String deviceId);
    
    private native Camera nativegetCamera(String deviceId);
    private native List<Camera> nativegetLocalCameras();
    private native List<CameraCapability> nativegetCameraCapabilities(String deviceId);
    private native int nativesetCaptureCapability(String deviceId, CameraCapability cap);
    
    private native int nativeremotecmdPublishCamera(Camera camera);
    private native int nativeremotecmdUnpublishCamera(String deviceId);
    private native int nativeupdateCameraData(String deviceId, int level, String description);
    private native List<Camera> nativegetRemoteCameras(String userId);
    private native List<Camera> nativegetPublishedCameras();
    private native List<Camera> nativegetSubscribedCameras();
    
    private native int nativesubscribe(String deviceId);
    private native int nativesubscribeWithStreamType(String deviceId, int stream);
    private native int nativesubscribeWithVideoQuality(String deviceId,int videoQuality);
    private native int nativechangeSubscribedVideoQuality(String deviceId,int videoQuality);
    private native int nativeunsubscribe(String deviceId);
    
    private native int nativeattachRender(String deviceId, long nativeRender);
    private native int nativedetachRender1(String deviceId);
    private native int nativedetachRender2(long nativeRender);
    
    private native CameraCapability nativegetRealCaptureCapability();
    private native int nativesetVideoBitrate(String deviceId, int minBitrate, int maxBitrate);

    /**
     * Static because LocalVideoSource, a static nested class, calls it; the flag comes from
     * capturer.isScreencast().
     */
    private static native long nativeCreateVideoSource(boolean is_screencast);

    public native int nativepublishLocalCamera4(Camera camera, long nativeSource);

    /**
     * Message codes shared by SDKListener and handleMessage; they must stay distinct for the
     * switch to route events.
     */
    private final static int msg_onCameraStatusNotify = 1;
    private final static int msg_onCameraDataNotify = 2;
    private final static int msg_onPublishCameraNotify = 3;
    private final static int msg_onUnpublishCameraNotify = 4;
    private final static int msg_onSubscribeResult = 5;
    private final static int msg_onUnsubscribeResult = 6;
    private final static int msg_onPublishLocalResult = 7;
    private final static int msg_onUnpublishLocalResult = 8;

    /**
     * Creates the SDKListener once. It creates the main handler only if none exists, by running
     * initHandler_main synchronously on the engine's loop thread, so the handler exists when this
     * returns. Always returns true.
     */
    @SuppressLint("LongLogTag")
    private boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }

        if (null != listenerHandler) {
            return true;
        }

        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    @SuppressLint("LongLogTag")
    private boolean initHandler_main() {
        // Bound to the main looper whichever thread creates it, so every app callback runs on the
        // main thread.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("LongLogTag")
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }
                switch (msg.what) {
                    case msg_onCameraStatusNotify:
                        // Rebuilds the enum from the ordinal SDKListener placed in arg1.
                        listener4cb.onCameraStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String)msg.obj);
                        break;
                    case msg_onCameraDataNotify:
                        // Keys match those written by obtainMessage.
                        listener4cb.onCameraDataNotify(msg.getData().getInt("level"),
                                msg.getData().getString("description"),msg.getData().getString("fromId"));
                        break;
                    case msg_onPublishCameraNotify:
                        listener4cb.onPublishCameraNotify((Camera)msg.obj);
                        break;
                    case msg_onUnpublishCameraNotify:
                    {
                        Camera cam = (Camera)msg.obj;
                        if (null == cam) {
                            break;
                        }
                        
                        // For an own device in single-camera mode, the camera that was switched to
                        // is reported instead of the one native code names, and the tracked id is
                        // then cleared. Example: published front "A", switched to back "B", event
                        // for "A": the listener receives getCamera("B").
                        if (isSelfDevice(cam.getId())) {
                            LocalCameraSwitch camSwitch = getRoom().getLocalCameraSwith();
                            if (null != camSwitch && camSwitch.isSingleCameraMode()) {
                                String curLocalId = camSwitch.getCurrentVideoId();
                                if (null != curLocalId && !curLocalId.equals(cam.getId())) {
                                    cam = getCamera(curLocalId);
                                }
                                camSwitch.setCurrentVideoId(null);
                            }
                        }
                        
                        if (null != listener4cb) {
                            listener4cb.onUnpublishCameraNotify(cam);
                        }
                    }
                        break;
                    case msg_onSubscribeResult:
                        listener4cb.onSubscribeResult(msg.arg1, (String)msg.obj);
                        break;
                    case msg_onUnsubscribeResult:
                        listener4cb.onUnsubscribeResult(msg.arg1, (String)msg.obj);
                        break;
                    case msg_onPublishLocalResult:
                        listener4cb.onPublishLocalResult(msg.arg1, (String)msg.obj);
                        break;
                    case msg_onUnpublishLocalResult:
                        listener4cb.onUnpublishLocalResult(msg.arg1, (String)msg.obj);
                        break;

                    default:
                        break;
                }

                super.handleMessage(msg);
            }

        };

        return true;
    }

    /**
     * Packs an int and two strings into a Bundle under the keys handleMessage reads; the message
     * targets listenerHandler, which the caller has already checked is not null.
     */
    private Message obtainMessage(int what, int level, final String description,
                                  String fromId) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle data = new Bundle();
        data.putInt("level", level);
        data.putString("description", description);
        data.putString("fromId", fromId);
        msg.setData(data);
        return msg;
    }
}
