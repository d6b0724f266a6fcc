/*
 * Wraps a native live-broadcast service as a process-wide singleton whose constructor fetches a
 * native handle. Each request method checks its arguments where needed, forwards to a native
 * method and returns its int code at once. Results come back later through a native listener built
 * around an SDKListener. SDKListener reposts every callback as a Message to a Handler on the main
 * looper, and that Handler hands it to the user's Listener. setListener with a listener builds the
 * handler and native listener once, and setListener with null frees them; LiveInfo is the record
 * passed both ways.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class AVDLive {
    private static final String TAG = "AVDLive";

    /**
     * Holder idiom: INSTANCE is built on the first instance() call, under the JVM's
     * class-initialization lock. If the constructor throws, that first call fails with
     * ExceptionInInitializerError.
     */
    private static class SingletonHolder {
		static final AVDLive INSTANCE = new AVDLive();
	}

    public static AVDLive instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Status carried by LiveInfo; the public LiveInfo constructor starts at ls_created.
     */
    public static enum LiveStatus {
        ls_created,
        ls_living,
        ls_stopped,
        ls_removed,
        ls_exception,
    }

    /**
     * Live record. The public constructor sets every string field except playerPassword to empty
     * and both media types to none. The protected constructor sets every field except
     * playerPassword from its arguments.
     */
    public static class LiveInfo {
        // create parameters
        String id;

        String name;
        String description;
        String tags;
        String userId;
        String playerPassword;

        AVDRecord.RecordAudioType audioType;
        AVDRecord.RecordVideoType videoType;

        // additive parameters
        String createTime;
        /**
         * Long field, while the protected constructor takes an int that is widened on assignment.
         */
        long duration;

        LiveStatus status;
        String roomId;

        String publishurl;  // rtmp signal rui
        String rtmpurl;  // rtmp live rui
        String hlsurl;  //hls live rui

        public LiveInfo() {
            id = "";

            name = "";
            description = "";
            tags = "";
            userId = "";

            audioType = AVDRecord.RecordAudioType.ra_none;
            videoType = AVDRecord.RecordVideoType.rv_none;

            createTime = "";
            duration = 0;

            status = LiveStatus.ls_created;
            roomId = "";

            publishurl = "";
            rtmpurl = "";
            hlsurl = "";
        }

        protected LiveInfo(AVDRecord.RecordAudioType at, AVDRecord.RecordVideoType vt,
                           LiveStatus status,
                           int duration,
                           String id,
                           String name, String description, String tags,
                           String userId, String createTime,
                           String roomId,
                           String puburl,
                           String rtmpurl,
                           String hlsurl) {
            this.audioType = at;
            this.videoType = vt;
            this.duration = duration;

            this.id = id;
            this.status = status;

            this.name = name;
            this.description = description;
            this.tags = tags;
            this.userId = userId;
            this.createTime = createTime;

            this.roomId = roomId;

            this.publishurl = puburl;
            this.rtmpurl = rtmpurl;
            this.hlsurl = hlsurl;            
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            name = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            description = value;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String value) {
            tags = value;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String value) {
            userId = value;
        }

        public String getFileType(){
            return playerPassword;
        }

        public AVDRecord.RecordAudioType getAudioType() {
            return audioType;
        }

        /**
         * Enum ordinal, so the number depends on the declaration order in
         * AVDRecord.RecordAudioType; reordering that enum changes the value.
         */
        public int getAudioTypeValue() {
            return audioType.ordinal();
        }

        public void setAudioType(AVDRecord.RecordAudioType value) {
            this.audioType = value;
        }

        public AVDRecord.RecordVideoType getVideoType() {
            return videoType;
        }

        /**
         * Same ordinal rule as getAudioTypeValue, for AVDRecord.RecordVideoType.
         */
        public int getVideoTypeValue() {
            return videoType.ordinal();
        }

        public void setVideoType(AVDRecord.RecordVideoType value) {
            this.videoType = value;
        }

        //signal rui
        public String getPublishurl() {
            return publishurl;
        }

        public void setPublishurl(String value) {
            this.publishurl = value;
        }

        public String getRtmpurl() {
            return rtmpurl;
        }

        public void setRtmphurl(String value) {
            this.rtmpurl = value;
        }

        public String getHlsurl() {
            return hlsurl;
        }

        public void setHlsurl(String value) {
            this.hlsurl = value;
        }

        public String getCreateTime() {
            return createTime;
        }

        public long getDuration() {
            return duration;
        }

        public LiveStatus getStatus() {
            return status;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String value) {
            roomId = value;
        }

        /**
         * Equality and the hash code look at id only. A null or non-LiveInfo argument gives false.
         */
        @Override
        public boolean equals(Object obj) {
            LiveInfo objd = obj instanceof LiveInfo ? (LiveInfo)obj : null;
            if (null == objd) {
                return false;
            }

            return objd.getId().equals(getId());
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(id);
        }

        public String toString() {
            return "LiveInfo: id=" + id + ",name=" + name + ",userId=" + userId + ",audio=" + audioType + ",video=" + videoType + ",status=" + status;
        }

        /**
         * A LiveInfo from the public constructor is not valid: its id is empty, and LiveInfo has
         * no setter for id.
         */
        public boolean isValid() {
            return null != id && !id.isEmpty();
        }
    }

    // setup listenr
    private long nativeobj = 0;
    /**
     * Zero means no native listener exists. initWithCB uses it as its guard, so the handler and
     * native listener are built only once until dispose resets it.
     */
    private long nativeListener = 0;
    /**
     * The user's callback target. It is read when each message is handled, not when it is posted.
     */
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    /**
     * Callback object handed to nativeCreateListener; it forwards into listenerHandler.
     */
    private SDKListener listener4native = null;


    /**
     * Message codes that SDKListener posts and handleMessage switches on; each must stay distinct.
     */
    private static final int msg_onCreateUserLive = 1;
    private static final int msg_onStopLive = 2;
    private static final int msg_onLiveInfo = 3;
    private static final int msg_onLiveInfos = 4;
    private static final int msg_onDeleteLive = 5;


    /**
     * A zero handle aborts construction, so an AVDLive that exists always holds a non-zero
     * nativeobj.
     */
    private AVDLive() {
        nativeobj = nativegetAVDLive();
        if (0 == nativeobj)
            throw new RuntimeException("Failed to Create AVDLive!");
    }

    /**
     * The callback is replaced on every call. A second setListener only swaps the target, and
     * messages already queued go to the new listener.
     */
    protected void initWithCB(Listener cb) {
        this.listener4cb = cb;
        // The order matters: initHandler must create listener4native before it is passed to
        // nativeCreateListener.
        if(0 == this.nativeListener) {
            this.initHandler();
            this.nativeListener = this.nativeCreateListener(this.listener4native);
            Tlog.d(TAG, "initWithCB, Create nativelistener:" + this.nativeListener);
        }
    }

    /**
     * Frees the native listener first, then clears all three fields. The next
     * setListener(non-null) builds a fresh SDKListener and Handler.
     */
    protected void dispose() {
        if( 0 != this.nativeListener) {
            this.nativeFreeListener(this.nativeListener);
            this.nativeListener = 0;
        }
        this.listener4cb = null;
        this.listenerHandler = null;
        this.listener4native = null;
    }

    /**
     * Always returns true; a null listener tears down callbacks, any other installs or swaps them.
     */
    public boolean setListener(final Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + this.listener4native + ",listenerHandler=" + this.listenerHandler);

        if(null == listener) {
            this.dispose();
        } else {
            this.initWithCB(listener);
        }

        Tlog.v(TAG, "setListener, out:");
        return true;
    }


    /**
     * info must be non-null, since the log line calls toString on it. It is not checked with
     * isValid before the native call.
     */
    public int createUserLive(LiveInfo info) {
        Tlog.d(TAG, "createUserLive, info:" + info.toString());

        return this.nativecreateUserLive(info);
    }

    public int stopLive(String liveId) {
        Tlog.d(TAG, "stopLive, liveId:" + liveId);

        // A null or empty id returns ErrorCode.Err_Invalid_Arg without reaching native code, so no
        // onStopLive follows.
        if(null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "stopLive, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return this.nativestopLive(liveId);
    }

    public int getLiveInfo(String liveId) {
        Tlog.d(TAG, "getLiveInfo, liveId:" + liveId);

        if(null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "getLiveInfo, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return this.nativegetLiveInfo(liveId);
    }

    /**
     * Paging values and filter go to native code unchecked; the matching page arrives in
     * onLiveInfos together with total and begin.
     */
    public int findLiveInfos(int begindex, int ncount, String filter) {
        Tlog.d(TAG, "findLiveInfos, begindex:" + begindex + ",ncount:" + ncount + ",filter:" + filter);

        return this.nativefindLiveInfos(begindex, ncount, filter);
    }

    public int deleteLive(String liveId) {
        Tlog.d(TAG, "deleteLive, liveId:" + liveId);

        if(null == liveId || liveId.isEmpty()) {
            Tlog.e(TAG, "deleteLive, invalid liveId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return this.nativedeleteLive(liveId);
    }



    /**
     * Static, so it can run inside the constructor before any instance state exists.
     */
    private static native long nativegetAVDLive();
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerPtr);

    private native int nativecreateUserLive(LiveInfo info);

    private native int nativestopLive(String liveId);

    private native int nativegetLiveInfo(String liveId);

    private native int nativefindLiveInfos(int begindex, int ncount, String filter);

    private native int nativedeleteLive(String liveId);

    /**
     * The SDKListener is created even when a handler already exists. Handler creation is skipped
     * once one is set; the method always returns true.
     */
    private boolean initHandler() {
        if(null == this.listener4native)
            this.listener4native = new SDKListener();

        if( null != this.listenerHandler)
            return true;

        // The Handler is built inside a Runnable given to AVDEngine.runOnLoopThreadSync instead of
        // on the calling thread.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        // Bound to the main looper, so every Listener callback runs on the main thread whatever
        // thread native code calls from.
        this.listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no listener set, the message is passed to the base Handler and goes
                // nowhere.
                if(null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch(msg.what) {
                    case msg_onCreateUserLive:
                        listener4cb.onCreateUserLive(msg.arg1, (LiveInfo)msg.obj);
                        break;
                    case msg_onStopLive:
                        listener4cb.onStopLive(msg.arg1, (String)msg.obj);
                        break;
                    case msg_onLiveInfo:
                        listener4cb.onLiveInfo(msg.arg1, (LiveInfo)msg.obj);
                        break;
                    case msg_onLiveInfos:
                        // total and begin come from the Bundle that SDKListener.onLiveInfos fills;
                        // obj is cast unchecked to List<LiveInfo>.
                        listener4cb.onLiveInfos(msg.arg1, msg.getData().getInt("total"),
                                msg.getData().getInt("begin"), (List<LiveInfo>)msg.obj);
                        break;
                    case msg_onDeleteLive:
                        listener4cb.onDeleteLive(msg.arg1, (String) msg.obj);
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
     * Every callback gets the native result code first, then the payload for that request.
     */
    public interface Listener {
        public void onCreateUserLive(int result, LiveInfo info);

        public void onStopLive(int result, String liveId);

        public void onLiveInfo(int result, LiveInfo info);
        public void onLiveInfos(int result, int total, int begin, List<LiveInfo> items);

        public void onDeleteLive(int result, String liveId);
    }

    /**
     * This is the object registered with native code. Each callback is reposted to listenerHandler
     * with the result in arg1 and the payload in obj (onLiveInfos adds total and begin in its
     * data). handleMessage casts the payload back by message code.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        public void onCreateUserLive(int result, LiveInfo info) {
            // While no handler exists, for example after dispose, the callback is dropped and
            // never reaches the user.
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onCreateUserLive, result, 0, info);
            listenerHandler.sendMessage(msg);
        }

        public void onStopLive(int result, String liveId) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onStopLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }

        public void onLiveInfo(int result, LiveInfo info) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onLiveInfo, result, 0, info);
            listenerHandler.sendMessage(msg);
        }

        public void onLiveInfos(int result, int total, int begin, List<LiveInfo> items) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onLiveInfos, result, 0, items);
            // Message.getData creates the Bundle lazily, so these puts need no setData call.
            msg.getData().putInt("total", total);
            msg.getData().putInt("begin", begin);
            listenerHandler.sendMessage(msg);
        }

        public void onDeleteLive(int result, String liveId) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = Message.obtain(listenerHandler, msg_onDeleteLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }
    }
}
