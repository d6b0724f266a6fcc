/*
 * Wraps a room's native audio module: microphone, speaker, per-user mute, remote microphone
 * commands, level metering and audio subscriptions go to matching native methods, and their
 * results come back unchanged. Routing, hands-free and volume go to the AudioRoute singleton.
 * Native events arrive on one SDKListener. Mixer data is forwarded on the calling thread, and
 * every other event becomes a Message that a main-looper Handler hands to the Listener or
 * SubscribeListener. Static helpers list attached USB devices without non-audio classes and probe
 * whether one can be opened.
 */
package cn.priladex.avd;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Owns one native listener handle, nativeListener, and the Java callbacks it feeds. The handle is
 * 0 before it is created and after dispose, and initNativeListener uses that 0 as its only test
 * for whether to create a handle.
 */
public class MAudio extends Module {
    private final static String TAG = "MAudio";

    @Nullable
    public static MAudio getAudio(Room room) {
        // The room's module lookup is keyed by type, so the cast holds for the audio slot; the
        // result is null when the room holds no audio module.
        return (MAudio) room.getModule(Module.Type.audio);
    }

    protected MAudio(Room room) {
        // The native audio object is taken from the room before anything else, because the
        // listener and route set-up that follow assume the module is already bound to it.
        super(room, Type.audio, room.nativegetMAudio());
        Tlog.d(TAG, "MAudio, nativeAudio:" + nativeobj);
        initNativeListener();
        AudioRoute.instance().init();
    }

    @Override
    protected void dispose() {
        Tlog.d(TAG, "dispose, out:");
        // Steps run roughly in reverse order of the constructor: the route is released first, then
        // the native listener.
        AudioRoute.instance().uninit();
        // The guard keeps a handle that was never created, or was already freed, from being passed
        // to nativeFreeListener.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        // Zeroing the handle lets a later initNativeListener, for example from setListener, create
        // a fresh one instead of returning early.
        nativeListener = 0;
        nativeobj = 0;
        Tlog.v(TAG, "dispose, out:");
    }

    // listener
    private long nativeListener = 0;
    /**
     * The application callback. handleMessage reads it on the main thread; while it is null, every
     * event except subscribe results is dropped there.
     */
    @Nullable
    private Listener listener4cb = null;
    /**
     * Built once by initHandler_main and never replaced, so every queued Message targets the main
     * looper.
     */
    @Nullable
    private Handler listenerHandler = null;
    /**
     * Created lazily in initHandler and handed to nativeCreateListener, so the native side reports
     * all events through this single object.
     */
    @Nullable
    private SDKListener listener4native = null;
    /**
     * Target for mixer data. SDKListener calls it directly on the calling thread, without the
     * Handler.
     */
    @Nullable
    private MixerDataListener listener4datacb = null;

    /**
     * Always returns true. Passing null only silences delivery and keeps the native handle. A
     * non-null listener recreates the handle if dispose freed it.
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;
        if (null != listener) {
            initNativeListener();
        }
        Tlog.v(TAG, "setListener, out:");
        return true;
    }

    public void initNativeListener() {
        // Makes the method idempotent, so repeat calls from the constructor and from setListener
        // create at most one native handle.
        if (0 != nativeListener) {
            return;
        }
        // Must come before nativeCreateListener, because initHandler is what creates
        // listener4native; without it, null would be passed to native code.
        initHandler();
        nativeListener = nativeCreateListener(listener4native);
        Tlog.d(TAG, "initNativeListener, Create nativelistener:" + nativeListener);
    }

    // subscribe listener
    @Nullable
    private SubscribeListener listener4subscribe = null;

    public boolean setSubscribeListener(SubscribeListener listener) {
        Tlog.d(TAG, "setSubscribeListener, listener:" + listener);
        // Only stores the reference. Subscribe results are posted through the same Handler, which
        // delivers them even when no Listener is set.
        listener4subscribe = listener;
        return true;
    }

    /**
     * 打开系统默认的Microphone设备并按当前码率等级发送音频
     * 同 nativeremotecmdOpenMicrophone
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int openMicrophone() {
        Tlog.d(TAG, "openMicrophone,");
        int ret = nativeopenMicrophone();
        Tlog.v(TAG, "openMicrophone, out:");
        return ret;
    }

    /**
     * 关闭Microphone并结束发送音频
     * 同 nativeremotecmdCloseMicrophone
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int closeMicrophone() {
        Tlog.d(TAG, "closeMicrophone,");
        int ret = nativecloseMicrophone();
        Tlog.v(TAG, "closeMicrophone, out:");
        return ret;
    }

    /**
     * 获取设备状态
     *
     * @return DeviceStatus
     */
    public Device.DeviceStatus getMicrophoneStatus() {
        // Returns the enum built by native code. getMicrophoneStatus2 returns the same state as a
        // raw int.
        return nativegetMicrophoneStatus();
    }

    public int getMicrophoneStatus2() {
        return nativegetMicrophoneStatus2();
    }

    /**
     * 麦克风状态
     *
     * @return true表示打开状态，false 表示关闭状态
     */
    public boolean isOpenMicrophone() {
        // True only when the native int equals the ordinal of published. This relies on native
        // codes following the enum's declaration order; for example, an int of 0 means published
        // only if published is the first constant.
        return getMicrophoneStatus2() == Device.DeviceStatus.published.ordinal();
    }

    /**
     * 开启或关闭自动音频路由模块
     *
     * @param enable
     */
    public static void enableAutoRoute(boolean enable) {
        // Static because it acts on the process-wide AudioRoute singleton, so it affects every
        // room's audio module at once.
        AudioRoute.instance().enable(enable);
        Tlog.i(TAG, "enableAutoRoute " + enable);
    }

    /**
     * 音频路由是否自动
     *
     * @return true 代表自动， false 代表非自动
     */
    public boolean isAutoRoute() {
        return AudioRoute.instance().isAutoRoute();
    }

    /**
     * 设置自动音频路由模式
     *
     * @param isOn
     */
    public void setAutoRoute(boolean isOn) {
        AudioRoute.instance().setAutoRoute(isOn);
    }

    /**
     * 是否免提
     *
     * @return
     */
    public boolean isHandFree() {
        return AudioRoute.instance().isHandFree();
    }

    /**
     * 切换是否免提
     *
     * @param isOn
     */
    public void setHandFree(boolean isOn) {
        AudioRoute.instance().setHandFree(isOn);
    }

    /**
     * mute本地Microphone主动流
     * 同@see{nativeremotecmdMuteMicrophone}
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int muteMicrophone() {
        Tlog.d(TAG, "muteMicrophone,");
        return nativemuteMicrophone();
    }

    /**
     * unmute本地Microphone主动流
     * 同@see{nativeremotecmdUnmuteMicrophone}
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int unmuteMicrophone() {
        Tlog.d(TAG, "unmuteMicrophone,");
        return nativeunmuteMicrophone();
    }

    /**
     * Microphone是否mute
     *
     * @return
     */
    public boolean ismuteMicrophone() {
        return nativeismuteMicrophone();
    }

    /**
     * mute本地Speaker
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int muteSpeaker() {
        Tlog.d(TAG, "muteSpeaker,");
        return nativemuteSpeaker();
    }

    /**
     * unmute本地Speaker
     *
     * @return 参见@link{ErrorCode。ea_e_xxx}
     */
    public int unmuteSpeaker() {
        Tlog.d(TAG, "unmuteSpeaker,");
        return nativeunmuteSpeaker();
    }

    /**
     * 是否mute speaker
     *
     * @return true 表示mute，false 表示unmute
     */
    public boolean ismuteSpeaker() {
        return nativeismuteSpeaker();
    }

    /**
     * mute某个用户的声音，@see{muteSpeaker}是mute本地声音
     *
     * @param userId
     * @return
     */
    public int muteAudio(String userId) {
        Tlog.d(TAG, "muteAudio: " + userId);
        return nativemuteAudio(userId);
    }

    /**
     * unmute某个用户的声音
     *
     * @param userId
     * @return
     */
    public int unMuteAudio(String userId) {
        Tlog.d(TAG, "unMuteAudio: " + userId);
        return nativeunmuteAudio(userId);
    }

    /**
     * 查询某个用户的声音是否mute
     *
     * @param userId
     * @return
     */
    public boolean isMutedAudio(String userId) {
        return nativeismuteAudio(userId);
    }

    /**
     * 查看某个用户的Microphone状态
     *
     * @param userId
     * @return
     */
    public Device.DeviceStatus getRemoteMicrophoneStatus(String userId) {
        return nativegetRemoteMicrophoneStatus(userId);
    }

    /**
     * 请求某个用户启动Microphone
     * 同 openMicrophone(本地) nativeopenMicrophone
     *
     * @param userId
     * @return
     */
    public int remotecmdOpenMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);
        return nativeremotecmdOpenMicrophone(userId);
    }

    /**
     * 请求某个用户关闭Microphone
     * 同 closeMicrophone(本地) nativecloseMicrophone
     *
     * @param userId
     * @return
     */
    public int remotecmdCloseMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
        return nativeremotecmdCloseMicrophone(userId);
    }

    /**
     * 请求某个用户开启Microphone的主动流
     *
     * @param userId
     * @return
     */
    public int remotecmdUnmuteMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdOpenMicrophone,userId:" + userId);
        return nativeremotecmdUnmuteMicrophone(userId);
    }

    /**
     * 请求某个用户关闭Microphone的主动流
     *
     * @param userId
     * @return
     */
    public int remotecmdMuteMicrophone(String userId) {
        Tlog.d(TAG, "remotecmdCloseMicrophone,userId:" + userId);
        return nativeremotecmdMuteMicrophone(userId);
    }

    /**
     * 开启本地Microphone的音频计量，回调会通过{Listener}.onAudioLevelMonitorNotify
     *
     * @return
     */
    public int monitorAudioLevel() {
        return nativemonitorAudioLevel();
    }

    /**
     * 关闭本地Microphone的音频计量
     *
     * @return
     */
    public int unmonitorAudioLevel() {
        return nativeunmonitorAudioLevel();
    }

    /**
     * 是否开通了 Microphone 的音频计量
     *
     * @return 是否开通了 Microphone 的音频计量
     */
    public boolean ismonitorAudioLevel() {
        return nativeismonitorAudioLevel();
    }

    /**
     * 订阅混音回调数据
     *
     * @param cb MixerDataListener
     * @return 返回 0 表示成功，其他表示失败
     */
    public int setMixerDataListener(MixerDataListener cb) {
        Tlog.i(TAG, "setMixerDataListener, cb:" + cb);
        listener4datacb = cb;
        // A null cb sends handle 0 to native code; otherwise it sends the listener handle, whose
        // mixer events SDKListener forwards to listener4datacb. After dispose, nativeListener is
        // 0, so even a non-null cb passes 0.
        return nativesetMixerDataListener((null == cb) ? 0 : nativeListener);
    }

    /**
     * 订阅混音回调数据
     *
     * @param cb         MixerDataListener
     * @param sampleRate 采样率
     * @param channels   声道数
     * @return 返回 0 表示成功，其他表示失败
     */
    public int setMixerDataListener(MixerDataListener cb, int sampleRate, int channels) {
        Tlog.i(TAG, "setMixerDataListener, cb:" + cb + ",sampleRate:" + sampleRate + ",channels:" + channels);
        listener4datacb = cb;
        // Same as the one-argument form. sampleRate and channels are passed through without any
        // check here.
        return nativesetMixerDataListener2((null == cb) ? 0 : nativeListener, sampleRate, channels);
    }

    /**
     * 获取本端播放的扬声器的音量
     *
     * @return
     */
    public int getSpeakerVolume() {
        return AudioRoute.instance().getSpeakerVolume();
    }

    /**
     * 调节本段扬声器的播放音量
     *
     * @param value
     */
    public void setSpeakerVolume(int value) {
        // No range check is made here; the value goes to AudioRoute as given.
        AudioRoute.instance().setSpeakerVolume(value);
    }

    /**
     * 订阅Audio
     *
     * @param userId
     * @return
     */
    public int subscribe(String userId) {
        Tlog.i(TAG, "subscribe, userId:" + userId);
        return nativesubscribe(userId);
    }

    /**
     * 不订阅
     *
     * @param userId
     * @return
     */
    public int unsubscribe(String userId) {
        Tlog.i(TAG, "unsubscribe, userId:" + userId);
        return nativeunsubscribe(userId);
    }

    public List<String> getPubAudioUsers() {
        return nativegetPubAudioUsers();
    }

    public boolean isAudioPublished(String userId) {
        return nativeisAudioPublished(userId);
    }

    public List<String> getSubAudioUsers() {
        return nativegetSubAudioUsers();
    }

    public boolean isAudioSubscribed(String userId) {
        return nativeisAudioSubscribed(userId);
    }

    /**
     * Shared by every instance. It is set on the first call to getAudioUsbDeviceList and is needed
     * by openAudioUsbDevice.
     */
    @Nullable
    static UsbManager mUsbManager = null;
    /**
     * Holds the filtered map from the most recent getAudioUsbDeviceList call.
     */
    @Nullable
    static Map<String, UsbDevice> mUsbDevices = null;

    /**
     * 获取USB设备列表
     *
     * @param context
     * @return
     */
    @Nullable
    public static Map<String, UsbDevice> getAudioUsbDeviceList(Context context) {
        // The context is used only on the first call; later calls reuse the cached manager and
        // ignore their context.
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        // The device map is fetched on each call, so devices plugged in later appear.
        //获取usb设备连接对象
        mUsbDevices = mUsbManager.getDeviceList();
        // A null or empty device map is returned as it came from the manager.
        if (mUsbDevices != null && mUsbDevices.size() > 0) {
            Set<Map.Entry<String, UsbDevice>> mapSet = mUsbDevices.entrySet();
            Iterator<Map.Entry<String, UsbDevice>> iterator = mapSet.iterator();
            //遍历获取的usb设备,去除HID、图像、打印机、存储、视频及杂项类设备
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                UsbDevice usbDevice = entry.getValue();
                int classId = usbDevice.getDeviceClass();
                // A device that declares its class per interface reports 0 here and is kept.
                if (classId == UsbConstants.USB_CLASS_HID
                        || classId == UsbConstants.USB_CLASS_STILL_IMAGE
                        || classId == UsbConstants.USB_CLASS_PRINTER
                        || classId == UsbConstants.USB_CLASS_MASS_STORAGE
                        || classId == UsbConstants.USB_CLASS_VIDEO
                        || classId == UsbConstants.USB_CLASS_MISC
                ) {
                    // Removing through the iterator edits the map itself, so both the returned map
                    // and mUsbDevices hold only the devices that are kept.
                    iterator.remove();
                }
            }
        }

        return mUsbDevices;
    }

    /**
     * Result of the last openAudioUsbDevice probe: true if a connection could be opened.
     */
    public static boolean isOpenUsb = false;

    /**
     * 打开USB音频设备
     *
     * @param device
     */
    public static void openAudioUsbDevice(UsbDevice device) {
        try {
            // Reset first, so an early return or an exception thrown by openDevice leaves the flag
            // false.
            isOpenUsb = false;
            // Returns without probing if getAudioUsbDeviceList has never run, since that call is
            // what sets mUsbManager.
            if (device == null || mUsbManager == null) return;
            // openDevice gives null without the USB permission. The connection is not used
            // further, so it is closed at once.
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            isOpenUsb = null != connection;
            if (isOpenUsb) connection.close();
        } catch (Exception e) {
            // Exceptions are only printed; callers learn the outcome solely through isOpenUsb.
            e.printStackTrace();
        }
    }

    /**
     * SDKListener implements this interface so it can receive native events. The application's own
     * implementation is called through the Handler, so its methods run on the main thread.
     */
    public interface Listener {
        /**
         * Microphone状态改变的回调
         *
         * @param status 参见@link{DeviceStatus}
         * @param from   如果status为remote的，则from为对应的userId；否则为空
         */
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String from);

        /**
         * 音频计量结果回调
         *
         * @param audioInfo
         */
        void onAudioLevelMonitorNotify(AudioInfo audioInfo);

        /**
         * 打开Microphone的结果回调
         * @param result
         */
        void onOpenMicrophoneResult(int result);

        /**
         * 关闭Microphone的结果回调
         * @param result
         */
        void onCloseMicrophoneResult(int result);

        /**
         * Per-user PCM frame. data is the array received from native code and len gives its valid
         * length. It reaches the app only through a PCMAudioDataBean posted to the Handler.
         */
        void onAudioData(String userId, long timestamp, int sampleRate, int channels, byte[] data, int len);

        /**
         * 音频文件播放状态
         * @param roomId
         * @param playingMediaId 音频文件id
         * @param userId
         * @param playEvent 音频文件播放状态
         */
        void onMediaPlayNotify(String roomId, String playingMediaId, String userId, int playEvent);

        /**
         * 音频文件播放进度
         * @param curMs 当前播放进度(ms)
         */
        void onMediaPlayProgressNotify(int curMs);
    }

    /**
     * Snapshot of one metering report, posted as msg.obj and passed unchanged to
     * onAudioLevelMonitorNotify.
     */
    public static class AudioInfo {
        private int input_level;  // 输入音频音量大小
        private int output_level; // 输出音频音量大小
        private Map<String, Integer> active_streams;

        /**
         * A null map becomes an empty one, so getActiveStreams never returns null. A non-null raw
         * HashMap is stored as is, without copying.
         */
        protected AudioInfo(HashMap streams, int inputLevel, int outputLevel) {
            if (null == streams) {
                active_streams = new HashMap<String, Integer>();
            } else {
                active_streams = streams;
            }

            input_level = inputLevel;
            output_level = outputLevel;
        }

        /**
         * Zero levels and no active streams.
         */
        protected AudioInfo() {
            input_level = 0;
            output_level = 0;
            active_streams = new HashMap<String, Integer>();
        }

        /**
         * 输入音频音量大小
         * @return
         */
        public int getInputLevel() {
            return input_level;
        }

        /**
         * 输出音频音量大小
         * @return
         */
        public int getOutputLevel() {
            return output_level;
        }

        /**
         * Returns the stored map itself, so changes made by the caller are visible in this object.
         */
        public Map<String, Integer> getActiveStreams() {
            return active_streams;
        }

        /**
         * Prints only the two levels; the active stream map is left out.
         */
        public String toString() {
            return "AudioInfo: input_level=" + input_level + ",output_level=" + output_level;
        }
    }

    /**
     * Single bridge object that native code calls. Mixer callbacks are forwarded directly; all
     * others check that listenerHandler exists and then post a Message with one of the msg_ codes
     * below.
     */
    private class SDKListener implements Listener, MixerDataListener, SubscribeListener {
        public SDKListener() {
        }

        public void onAudioParam(int freq, int channels) {
            // Runs on whatever thread native code uses, and does nothing while no mixer listener
            // is set.
            if (null != listener4datacb) {
                listener4datacb.onAudioParam(freq, channels);
            }
        }

        public void onAudioData(long pts, byte[] buf, int len) {
            if (null != listener4datacb) {
                listener4datacb.onAudioData(pts, buf, len);
            }
        }

        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String from) {
            if (null == listenerHandler) {
                return;
            }
            // The status travels as its ordinal in arg1 and the user id in obj. For example, a
            // status with ordinal 2 is sent as arg1 = 2, and handleMessage rebuilds it with
            // values()[2].
            Message msg = Message.obtain(listenerHandler, msg_onMicrophoneStatusNotify, status.ordinal(), 0, from);
            listenerHandler.sendMessage(msg);
        }

        public void onAudioLevelMonitorNotify(AudioInfo audioInfo) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onAudioLevelMonitorNotify, audioInfo);
            listenerHandler.sendMessage(msg);
        }

        public void onOpenMicrophoneResult(int result) {
            if (null == listenerHandler) {
                return;
            }
            // The result code travels in arg1; arg2 is unused and set to 0.
            Message msg = Message.obtain(listenerHandler, msg_onOpenMicrophoneResult, result, 0);
            listenerHandler.sendMessage(msg);
        }

        public void onCloseMicrophoneResult(int result) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onCloseMicrophoneResult, result, 0);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAudioData(String userId, long timestamp, int sampleRate, int channels, byte[] data, int len) {
            // The six values are bundled into one object because a Message carries only two ints
            // and one object.
            PCMAudioDataBean pcmAudioDataBean = new PCMAudioDataBean(userId, timestamp, sampleRate, channels, data, len);
            Message msg = Message.obtain(listenerHandler, msg_onAudioDataResult, pcmAudioDataBean);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onSubscribeResult(int result, String userId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onSubscribeResult, result, 0, userId);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onUnsubscribeResult(int result, String userId) {
            if (null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onUnsubscribeResult, result, 0, userId);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onMediaPlayNotify(String roomId, String playingMediaId, String userId, int playEvent) {
            if (null == listenerHandler) {
                return;
            }
            // Three strings and an int do not fit the arg1/arg2/obj slots, so obtainMessage packs
            // them into a Bundle.
            Message msg = obtainMessage(msg_onMediaPlayNotify, roomId, playingMediaId, userId, playEvent);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onMediaPlayProgressNotify(int curMs) {
            if (null == listenerHandler) {
                return;
            }
            // curMs is autoboxed to an Integer in obj, and handleMessage unboxes it with an
            // Integer cast.
            Message msg = Message.obtain(listenerHandler, msg_onMediaCurPlayingMsNotify, curMs);
            listenerHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a Message aimed at listenerHandler. Its Bundle keys must match the ones handleMessage
     * reads for msg_onMediaPlayNotify.
     */
    private Message obtainMessage(int what, String roomId, String playingMediaId, String userId, int playEvent) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;
        Bundle data = new Bundle();
        data.putString("roomId", roomId);
        data.putString("playingMediaId", playingMediaId);
        data.putString("userId", userId);
        data.putInt("playEvent", playEvent);
        msg.setData(data);
        return msg;
    }

    /**
     * Creates the SDKListener at most once, and builds the Handler only when it is missing. Always
     * returns true.
     */
    private boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }
        if (null != listenerHandler) {
            return true;
        }
        // The Handler is built inside AVDEngine.runOnLoopThreadSync before this method returns, so
        // nativeCreateListener right after sees both objects set.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        return true;
    }

    /**
     * Message codes 1 to 9 must stay distinct, because handleMessage selects the callback by
     * msg.what alone.
     */
    private static final int msg_onMicrophoneStatusNotify = 1;//(Device.DeviceStatus status, String fromid)
    private static final int msg_onAudioLevelMonitorNotify = 2;//(AudioInfo audioInfo)
    private static final int msg_onOpenMicrophoneResult = 3;//(int result)
    private static final int msg_onCloseMicrophoneResult = 4;//(int result)
    private static final int msg_onSubscribeResult = 5;
    private static final int msg_onUnsubscribeResult = 6;
    private static final int msg_onAudioDataResult = 7;

    /**
     * Although these two are instance fields, they are final with constant initializers, which is
     * what lets them serve as case labels in the switch.
     */
    private final int msg_onMediaPlayNotify = 8;
    private final int msg_onMediaCurPlayingMsNotify = 9;

    private boolean initHandler_main() {
        // Bound to the main looper, so every Listener and SubscribeListener callback runs on the
        // main thread, whichever thread native code posted from.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no Listener set, only subscribe results get through, because a
                // SubscribeListener may still be waiting for them.
                if (null == listener4cb && msg_onSubscribeResult != msg.what && msg_onUnsubscribeResult != msg.what) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onMicrophoneStatusNotify:
                        // Rebuilds the enum from the ordinal stored in arg1 by
                        // onMicrophoneStatusNotify.
                        listener4cb.onMicrophoneStatusNotify(Device.DeviceStatus.values()[msg.arg1], (String) msg.obj);
                        break;
                    case msg_onAudioLevelMonitorNotify:
                        listener4cb.onAudioLevelMonitorNotify((AudioInfo) msg.obj);
                        break;
                    case msg_onOpenMicrophoneResult:
                        listener4cb.onOpenMicrophoneResult(msg.arg1);
                        break;
                    case msg_onCloseMicrophoneResult:
                        listener4cb.onCloseMicrophoneResult(msg.arg1);
                        break;
                    case msg_onSubscribeResult:
                        // A SubscribeListener is optional; without one, subscribe results are
                        // consumed silently.
                        if (null != listener4subscribe) {
                            listener4subscribe.onSubscribeResult(msg.arg1, (String) msg.obj);
                        }
                        break;
                    case msg_onUnsubscribeResult:
                        if (null != listener4subscribe) {
                            listener4subscribe.onUnsubscribeResult(msg.arg1, (String) msg.obj);
                        }
                        break;
                    case msg_onAudioDataResult:
                        // The type check skips any message with this code whose obj is not a
                        // PCMAudioDataBean.
                        if (msg.obj instanceof PCMAudioDataBean) {
                            PCMAudioDataBean dataBean = (PCMAudioDataBean) msg.obj;
                            listener4cb.onAudioData(dataBean.getUserId(), dataBean.getTimestamp(), dataBean.getSampleRate(), dataBean.getChannels(), dataBean.getData(), dataBean.getLen());
                        }
                        break;
                    case msg_onMediaPlayNotify:
                        // Reads back the four values that obtainMessage stored under the same
                        // keys.
                        listener4cb.onMediaPlayNotify(msg.getData().getString("roomId")
                                , msg.getData().getString("playingMediaId")
                                , msg.getData().getString("userId")
                                , msg.getData().getInt("playEvent"));
                        break;
                    case msg_onMediaCurPlayingMsNotify:
                        listener4cb.onMediaPlayProgressNotify((Integer) msg.obj);
                        break;
                    default:
                        break;
                }
                // Called after every dispatched message, as on the early-return path above.
                super.handleMessage(msg);
            }
        };
        return true;
    }

    // subscribe listener
    public interface SubscribeListener {
        /**
         * result is the int reported by native code, and userId is the user the request was for;
         * both arrive on the main thread.
         */
        void onSubscribeResult(int result, String userId);

        void onUnsubscribeResult(int result, String userId);
    }

    // mixer listener
    public interface MixerDataListener {
        /**
         * Called directly on the native calling thread, before audio frames arrive, with the
         * format of the mixer data.
         */
        void onAudioParam(int freq, int channles);

        void onAudioData(long pts, byte[] buf, int len);
    }

    /**
     * Returns the handle that dispose later frees. The rest of the class treats 0 as no listener.
     */
    private native long nativeCreateListener(Listener listener);

    private native void nativeFreeListener(long listener);

    //local Microphone interface
    private native int nativeopenMicrophone();

    private native int nativecloseMicrophone();

    private native Device.DeviceStatus nativegetMicrophoneStatus();

    private native int nativegetMicrophoneStatus2();

    private native int nativemuteMicrophone();

    private native int nativeunmuteMicrophone();

    private native boolean nativeismuteMicrophone();

    private native int nativemuteSpeaker();

    private native int nativeunmuteSpeaker();

    private native boolean nativeismuteSpeaker();

    private native int nativemonitorAudioLevel();

    private native int nativeunmonitorAudioLevel();

    private native boolean nativeismonitorAudioLevel();

    // remote Microphone interface
    private native Device.DeviceStatus nativegetRemoteMicrophoneStatus(String userId);

    private native int nativeremotecmdOpenMicrophone(String userId);

    private native int nativeremotecmdCloseMicrophone(String userId);

    private native int nativeremotecmdUnmuteMicrophone(String userId);

    private native int nativeremotecmdMuteMicrophone(String userId);

    /**
     * Receives 0 when the Java mixer callback is cleared, and the listener handle otherwise.
     */
    private native int nativesetMixerDataListener(long cb);

    private native int nativesetMixerDataListener2(long cb, int sampleRate, int channels);

    // remote user audio interface
    private native int nativemuteAudio(String userId);

    private native int nativeunmuteAudio(String userId);

    private native boolean nativeismuteAudio(String userId);

    // local Microphone interface
    private native List<Device> nativegetLocalMicrophones();

    private native Device nativegetRecordingMicrophone();

    private native int nativesetRecordingMicrophone(String id);

    // local speaker interface
    private native List<Device> nativegetLocalSpeakers();

    private native Device nativegetPlayoutSpeaker();

    private native int nativesetPlayoutSpeaker(String id);

    // subscribe interface
    private native int nativesubscribe(String userId);

    private native int nativeunsubscribe(String userId);

    private native List<String> nativegetPubAudioUsers();

    private native List<String> nativegetSubAudioUsers();

    private native boolean nativeisAudioPublished(String userId);

    private native boolean nativeisAudioSubscribed(String userId);

    // pcm data interface
    private native int nativeregisterPCMDataListener(String userId, long cb, int sampleRate, int channels);

    private native int nativeunregisterPCMDataListener(String userId);

    public int registerPCMDataListener(String userId, int freq, int channles) {
        // Passes the current listener handle, which is 0 after dispose. freq and channles are
        // forwarded without any check.
        return nativeregisterPCMDataListener(userId, nativeListener, freq, channles);
    }

    public int unregisterPCMDataListener(String userId) {
        return nativeunregisterPCMDataListener(userId);
    }

    /**
     * Non-static inner class that carries one PCM callback as msg.obj from SDKListener to
     * handleMessage. It keeps the byte array it receives rather than a copy.
     */
    public class PCMAudioDataBean {
        private String userId;
        private long timestamp;
        private int sampleRate;
        private int channels;
        private byte[] data;
        private int len;

        public PCMAudioDataBean(String userId, long timestamp, int sampleRate, int channels, byte[] data, int len) {
            this.userId = userId;
            this.timestamp = timestamp;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.data = data;
            this.len = len;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public void setChannels(int channels) {
            this.channels = channels;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getLen() {
            return len;
        }

        public void setLen(int len) {
            this.len = len;
        }

        @Override
        public String toString() {
            // Arrays.toString prints every byte, so the string grows with the buffer size, not
            // with len.
            return "PCMAudioDataBean{" +
                    "userId='" + userId + '\'' +
                    ", timestamp=" + timestamp +
                    ", sampleRate=" + sampleRate +
                    ", channels=" + channels +
                    ", data=" + Arrays.toString(data) +
                    ", len=" + len +
                    '}';
        }
    }
}
