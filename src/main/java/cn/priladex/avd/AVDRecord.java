/*
 * Wraps a native cloud-recording object as a process-wide singleton. Requests to create, stop,
 * query, list or delete recordings go to native methods and return an immediate code; stop, query
 * and delete first reject a null or empty id. Results arrive later through an internal Listener
 * that is handed to native code. That listener packs each result into a Message for a Handler on
 * the main looper, and the Handler calls the app's Listener on the main thread. setListener with a
 * non-null listener must be called before the requests whose results are wanted, and passing null
 * frees the native listener so later results are dropped.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * 所有与云视频回放相关的方法
 *
 */
public class AVDRecord {
    /**
     * 录像相关消息回调
     *
     */
    public interface Listener {
        /**
         * 建立录像的请求结果回调
         * @param result    返回结果
         *                  0表示成功，其它值表示失败
         * @param info      录像信息
         */
        void onCreateUserRecord(int result, RecordInfo info);

        /**
         * 终止录像的请求结果回调
         * @param result    返回结果
         *                  0表示成功，其它值表示失败
         * @param recordId  录像id
         *                  存储录像时，使用的唯一id。
         */
        void onStopRecord(int result, String recordId);

        /**
         * 查询录像详情回调
         * @param result    返回结果
         *                  0表示成功，其它值表示失败
         * @param info      录像信息
         */
        void onRecordInfo(int result, RecordInfo info);

        /**
         * 查询录像列表回调
         * @param result    返回结果
         *                  0表示成功，其它值表示失败
         * @param total     录像总数
         * @param begin     开始序号
         * @param items      录像信息列表
         */
        void onRecordInfos(int result, int total, int begin, List<RecordInfo> items);

        /**
         * 删除录像的请求结果回调
         * @param result    返回结果
         *                  0表示成功，其它值表示失败
         * @param recordId  录像id
         *                  存储录像时，使用的唯一id。
         */
        void onDeleteRecord(int result, String recordId);
    }
    /**
     * 音频录制模式
     *
     */
    public enum RecordAudioType
    {
        /**
         * getAudioTypeValue sends the ordinal, so ra_none is 0, ra_user_single 1 and ra_user_all
         * 2; reordering or inserting constants changes the numbers sent.
         */
        ra_none,        // 没有录音
        ra_user_single, // 录制单个用户声音（包括自己）。
        ra_user_all,    // 录制所有人的声音。
    };
    /**
     * 视频录制模式
     */
    public enum RecordVideoType
    {
        /**
         * getVideoTypeValue sends the ordinal, so rv_none is 0, rv_main 1, rv_ass1 2 and rv_ass2
         * 3.
         */
        rv_none,            //没有录制视频
        rv_main,            //录制主显像头
        rv_ass1,            //录制辅流,只有当辅流显示时才可用
        rv_ass2,            //录制第二辅流,只有当第二辅流显示时才可用
    };

    /**
     * 录像文件的格式
     *
     */
    public enum MediaFileType
    {
        /**
         * getFileTypeValue sends the ordinal, so mt_mp4 is 0 and mt_webm is 1.
         */
        mt_mp4,                 // MP4格式
        mt_webm,                // WEBM格式
    };
    /**
     * 录像的当前状态
     *
     */
    public static enum RecordStatus
    {
        rs_created,             //录像已创建，可以录像。
        rs_recording,           //录像已开始，正在录像。
        rs_availble,            //录像录制完成，可以播放。
        rs_removed,             //录像已删除。
        rs_exception,           //录像异常。
    };
    /**
     * 与回放相关的数据结构。
     *
     */
    public static class RecordInfo
    {
        /**
         * The only field used by equals, hashCode and isValid; an empty id makes isValid return
         * false.
         */
        String id;                 // 唯一的id
        String name;               // 名称
        String description;        // 描述
        String tags;               // 标签
        String userId;             // 建立回放的用户id
        MediaFileType fileType;         // 文件格式，默认为MP4。
        RecordAudioType audioType;         // 录音类型。
        RecordVideoType videoType;         // 录像类型。
        String url;                 // 回放地址
        /**
         * Raw List; the default constructor starts it as an empty LinkedList.
         */
        List urls;                  // 回放分段地址列表
        long size;                  // 回放总大小。
        String createTime;          // 录像文件的创建时间
        long duration;	            // 录像文件的时长
        RecordStatus status;            // 录像文件的状态
        String roomId;             // 所在的房间id
        /**
         * Copies every argument into its field without checks, so null strings or enums pass
         * straight through. Size and duration arrive as int and are widened to the long fields.
         * The parameter order differs from the field order, so callers must match this signature.
         */
        protected RecordInfo(MediaFileType ft, RecordAudioType at, RecordVideoType vt, RecordStatus status, int size,
                             int duration, String id,String name, String description, String tags, String userId,
                             String createTime, String roomId, String url, List urls)
        {
            this.fileType = ft;
            this.audioType = at;
            this.videoType = vt;
            this.size = size;
            this.duration = duration;
            this.id = id;
            this.status = status;
            this.name = name;
            this.description = description;
            this.tags = tags;
            this.userId = userId;
            this.url = url;
            this.createTime = createTime;
            this.roomId = roomId;
            this.urls = urls;
        }
        /**
         * Defaults are empty strings, MP4, no audio, no video, rs_created, size and duration 0,
         * and an empty url list. isValid is false for such a record until an id is present, and id
         * has no setter here.
         */
        public  RecordInfo()
        {
            id = "";
            name = "";
            description = "";
            tags = "";
            userId = "";
            fileType = MediaFileType.mt_mp4;
            audioType = RecordAudioType.ra_none;
            videoType = RecordVideoType.rv_none;
            url = "";
            size = 0;
            createTime = "";
            duration = 0;
            status = RecordStatus.rs_created;
            roomId = "";
            urls = new LinkedList();
        }
        /**
         * 录像唯一标识
         * @return
         */
        public String getId()
        {
            return id;
        }
        /**
         * 录像名称
         * @return
         */
        public String getName()
        {
            return name;
        }
        /**
         * 设置录像名称
         * @param value
         */
        public void setName(String value)
        {
            this.name = value;
        }
        /**
         * 获取录像描述
         * @return
         */
        public String getDescription()
        {
            return description;
        }
        /**
         * 设置录像描述
         * @param value
         */
        public void setDescription(String value)
        {
            this.description = value;
        }
        /**
         * 获取录像标签
         * @return
         */
        public String getTags()
        {
            return tags;
        }
        /**
         * 录像标签
         * @param value
         */
        public void setTags(String value)
        {
            this.tags = value;
        }
        /**
         * 创建录像的用户ID
         * @return
         */
        public String getUserId()
        {
            return userId;
        }
        /**
         * 创建录像的用户ID
         * @param value
         */
        public void setUserId(String value)
        {
            this.userId = value;
        }
        /**
         * 录像文件格式
         * @return
         */
        public MediaFileType getFileType()
        {
            return fileType;
        }
        /**
         * 录像文件格式，JSON接口专用
         * @return
         */
        public int getFileTypeValue() { return this.fileType.ordinal(); }
        /**
         * 录像文件格式
         * @param value
         */
        public void setFileType(MediaFileType value)
        {
            this.fileType = value;
        }

        /**
         * 音频录制模式
         * @return
         */
        public RecordAudioType getAudioType()
        {
            return audioType;
        }
        /**
         * 音频录制模式，JSON接口专用
         * @return
         */
        public int getAudioTypeValue() { return this.audioType.ordinal(); }
        /**
         * 音频录制模式
         * @param value
         */
        public void setAudioType(RecordAudioType value)
        {
            this.audioType = value;
        }
        /**
         * 视频录制模式
         * @return
         */
        public RecordVideoType getVideoType()
        {
            return videoType;
        }
        /**
         * 视频录制模式，JSON接口专用
         * @return
         */
        public int getVideoTypeValue() { return this.videoType.ordinal(); }
        /**
         * 视频录制模式
         * @param value
         */
        public void setVideoType(RecordVideoType value)
        {
            this.videoType = value;
        }
        /**
         * 录制文件地址
         * @return
         */
        public String getUrl()
        {
            return url;
        }
        /**
         * 录制文件分段地址列表
         * @return
         */
        public List getUrls()
        {
            // Returns the record's own list, so changes made through it show in the record.
            return urls;
        }
        /**
         * 录制文件大小
         * @return
         */
        public long getSize()
        {
            return size;
        }
        /**
         * 录制文件创建时间
         * @return
         */
        public String getCreateTime()
        {
            return createTime;
        }
        /**
         * 录制文件时长
         * @return
         */
        public long getDuration()
        {
            return duration;
        }
        /**
         * 录制文件状态
         * @return
         */
        public RecordStatus getStatus()
        {
            return status;
        }


        /**
         * 获取所在的房间id。
         * @return 返回所在的房间id。
         */
        public String getRoomId()
        {
            return roomId;
        }



        /**
         * 设置所在的房间id。
         * @param value
         */
        public void setRoomId(String value)
        {
            this.roomId = value;
        }
        /**
         * Two records are equal, and hash alike, when their ids match, and all other fields are
         * ignored. A null or non-RecordInfo argument gives false.
         */
        public boolean equals(Object obj)
        {
            RecordInfo objd = obj instanceof RecordInfo ? (RecordInfo)obj : null;
            if(null == objd)
                return false;
            return objd.getId().equals(this.getId());
        }
        public int hashCode()
        {
            // Objects.hashCode gives 0 for a null id, and records with equal ids get equal hashes,
            // which keeps hashing consistent with equals.
            return java.util.Objects.hashCode(id);
        }
        public String toString()
        {
            return "RecordInfo: id=" + id + ",name=" + name + ",userId=" + userId + ",audio=" + audioType + ",video=" + videoType + ",status=" + status;
        }
        public boolean isValid()
        {
            // True only for a non-null, non-empty id; the default constructor's "" gives false.
            return (null != id && !id.isEmpty());
        }
    };

    private static final String TAG = "AVDRecord";

    /**
     * Handle returned by nativegetAVDRecord; the constructor guarantees it is non-zero once the
     * instance exists.
     */
    private long nativeobj = 0;
    /**
     * Zero means no native listener is registered; initWithCB and dispose both test it to decide
     * whether to create or free one.
     */
    private long nativeListener = 0;
    /**
     * The app's callback, read on the main thread by handleMessage and cleared by dispose.
     */
    private Listener listener4cb = null;
    /**
     * Handler on the main looper; while it is null, SDKListener discards every result.
     */
    private Handler listenerHandler = null;
    /**
     * The object passed to nativeCreateListener, through which native code reports results.
     */
    private SDKListener listener4native = null;

    /**
     * Values for Message.what; handleMessage maps each one back to the Listener method of the same
     * name.
     */
    private static final int msg_onCreateUserRecord = 1;
    private static final int msg_onStopRecord = 2;
    private static final int msg_onRecordInfo = 3;
    private static final int msg_onRecordInfos = 4;
    private static final int msg_onDeleteRecord = 5;

    /**
     * The holder class is loaded on the first instance() call, so the native object is created
     * lazily and only once.
     */
    private static class SingletonHolder {
        static final AVDRecord INSTANCE = new AVDRecord();
    }

    public static AVDRecord instance() {
        return SingletonHolder.INSTANCE;
    }

    private AVDRecord() {
        // A zero handle throws during static initialisation of the holder, which Java surfaces to
        // the instance() caller as ExceptionInInitializerError.
        nativeobj = nativegetAVDRecord();
        if (0 == nativeobj)
            throw new RuntimeException("Failed to Create AVDRecord!");
    }

    protected void initWithCB(Listener cb) {
        // The callback is replaced on every call, but the handler and native listener are built
        // only while nativeListener is 0, so a second setListener just swaps the target.
        listener4cb = cb;
        if (0 == nativeListener) {
            // Must run before nativeCreateListener, because it creates listener4native, which is
            // passed on the next line.
            initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "initWithCB, Create nativelistener:" + nativeListener);
        }
    }


    /**
     * Frees the native listener first, then clears the Java side; results already queued are then
     * skipped by the null check in handleMessage.
     */
    protected void dispose() {
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
            nativeListener = 0;
        }
        listener4cb = null;
        listenerHandler = null;
        listener4native = null;
    }

    /**
     * 设置录像消息回调。
     * @param listener  监听器
     * @return true表示成功，其它值表示失败
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener
                + ",listener4native=" + listener4native
                + ",listenerHandler=" + listenerHandler);
        // A null listener unregisters and any other value registers; the method returns true in
        // both cases.
        if (null == listener) {
            dispose();
        } else {
            initWithCB(listener);
        }
        Tlog.v(TAG, "setListener, out:");
        return true;
    }


    /**
     * 开启一个录像，普通的成员不可以录像，必须是有管理员权限的成员才能创建录像。
     *
     * @param rinfo     录像信息，包含录像的id，名称、描述、标签、用户id、格式、回放主体、录音类型、视频类型。
     * @return          会在{@link Listener#onCreateUserRecord(int, RecordInfo)}给出开启是否成功。
     */
    public int createUserRecord(RecordInfo rinfo) {
        // rinfo must be non-null, because toString is called on it for the log before the native
        // call.
        Tlog.d(TAG, "createUserRecord, info:" + rinfo.toString());
        return nativecreateUserRecord(rinfo);
    }

    /**
     * 停止当前录像，普通的成员不可以录像，必须是有管理员权限的成员才能停止录像。
     *
     * @param recordId   当前录像的id。
     * @return          会在{@link Listener#onStopRecord(int, String)}给出停止是否成功。
     */
    public int stopRecord(String recordId) {
        Tlog.d(TAG, "stopRecord, recordId:" + recordId);
        // An invalid id returns Err_Invalid_Arg at once without reaching native code, so no
        // onStopRecord callback follows.
        if (null == recordId || recordId.isEmpty()) {
            Tlog.e(TAG, "stopRecord, invalid recordId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativestopRecord(recordId);
    }

    /**
     * 获取特定录像信息，需要管理员权限。
     *
     * @param recordId  录像id
     * @return          会在{@link Listener#onRecordInfo(int, RecordInfo)}给出查询录像详细信息是否成功。
     */
    public int getRecordInfo(String recordId) {
        Tlog.d(TAG, "getRecordInfo, recordId:" + recordId);
        // As in stopRecord, a null or empty id returns Err_Invalid_Arg and no onRecordInfo
        // callback follows.
        if (null == recordId || recordId.isEmpty()) {
            Tlog.e(TAG, "getRecordInfo, invalid recordId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativegetRecordInfo(recordId);
    }

    /**
     * 获取会议的录像列表，只能获取自己的录像信息，除非你自己是管理员，可以获取所有会议的录像信息。
     *
     * @param begindex  录像的起始位置
     * @param ncount    录像的最多个数
     * @param filter    筛选器
     * @return          会在{@link Listener#onRecordInfos(int, int, int, List)}给出查询会议列表信息是否成功
     */
    public int findRecordInfos(int begindex, int ncount, String filter) {
        Tlog.d(TAG, "findRecordInfos, begindex:" + begindex + ",ncount:" + ncount + ",filter:" + filter);
        // No range or null checks here; begindex, ncount and filter go to native code as given.
        return nativefindRecordInfos(begindex,ncount,filter);
    }

    /**
     * 删除一个录像，普通的成员不可以删除录像，必须是有管理员权限的成员才能删除录像。
     *
     * @param recordId  录像id
     * @return          会在{@link Listener#onDeleteRecord(int, String)}给出删除录像是否成功。
     */
    public int deleteRecord(String recordId) {
        Tlog.d(TAG, "deleteRecord, recordId:" + recordId);
        // A null or empty id returns Err_Invalid_Arg and no onDeleteRecord callback follows.
        if (null == recordId || recordId.isEmpty()) {
            Tlog.e(TAG, "deleteRecord, invalid recordId.");
            return ErrorCode.Err_Invalid_Arg;
        }

        return nativedeleteRecord(recordId);
    }

    private static native long nativegetAVDRecord();
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerHandle);
    private native int nativecreateUserRecord(RecordInfo rinfo);
    private native int nativestopRecord(String recordId);
    private native int nativegetRecordInfo(String recordId);
    private native int nativefindRecordInfos(int begindex, int ncount, String filter);
    private native int nativedeleteRecord(String recordId);

    /**
     * Creates listener4native once and returns early if a handler already exists; otherwise it
     * hands handler creation to AVDEngine.runOnLoopThreadSync. It returns true on every path.
     */
    private boolean initHandler() {
        if (null == listener4native)
            listener4native = new SDKListener();
        if (null != listenerHandler) {
            return true;
        }
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        // Binding to the main looper makes handleMessage, and so every app callback, run on the
        // main thread, whichever thread creates the Handler.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

                // After dispose, messages still in the queue reach here with no callback and are
                // passed on without being delivered.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onCreateUserRecord:
                        listener4cb.onCreateUserRecord(msg.arg1, (RecordInfo) msg.obj);
                        break;
                    case msg_onStopRecord:
                        listener4cb.onStopRecord(msg.arg1, (String) msg.obj);
                        break;
                    case msg_onRecordInfo:
                        listener4cb.onRecordInfo(msg.arg1, (RecordInfo) msg.obj);
                        break;
                    case msg_onRecordInfos:
                        // A Message holds only two ints, so arg1 is the result, arg2 the total and
                        // begin travels in the Bundle. Example: result 0, total 25, begin 10
                        // arrives as arg1 0, arg2 25 and "begin" 10.
                        listener4cb.onRecordInfos(msg.arg1, msg.arg2, msg.getData().getInt("begin"), (List<RecordInfo>)(msg.obj));
                        break;
                    case msg_onDeleteRecord:
                        listener4cb.onDeleteRecord(msg.arg1, (String) msg.obj);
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
     * Each callback only posts a Message and returns, so the app's Listener never runs on the
     * thread that invoked this object.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        public void onCreateUserRecord(int result, RecordInfo info) {
            // Before setListener, or after dispose, the result is dropped silently.
            if (null == listenerHandler) {
                return;
            }

            // Message.obtain takes a message from the pool and targets it at listenerHandler; arg2
            // is unused here and set to 0.
            Message msg = Message.obtain(listenerHandler, msg_onCreateUserRecord, result, 0, info);
            listenerHandler.sendMessage(msg);
        }

        public void onStopRecord(int result, String recordId) {
            if (null == listenerHandler) {
                return;
            }

            Message msg = Message.obtain(listenerHandler,msg_onStopRecord, result, 0, recordId);
            listenerHandler.sendMessage(msg);
        }

        public void onRecordInfo(int result, RecordInfo info) {
            if (null == listenerHandler) {
                return;
            }

            Message msg = Message.obtain(listenerHandler,msg_onRecordInfo, result, 0, info);
            listenerHandler.sendMessage(msg);
        }

        public void onRecordInfos(int result, int total, int begin, List<RecordInfo> items) {
            if (null == listenerHandler) {
                return;
            }

            // The total goes in arg2 and begin in a Bundle under the key "begin", which
            // handleMessage reads back by the same key.
            Message msg = Message.obtain(listenerHandler,msg_onRecordInfos, result, total, items);
            Bundle data = new Bundle();
            data.putInt("begin", begin);
            msg.setData(data);
            listenerHandler.sendMessage(msg);
        }

        public void onDeleteRecord(int result, String recordId) {
            if (null == listenerHandler) {
                return;
            }

            Message msg = Message.obtain(listenerHandler,msg_onDeleteRecord, result, 0, recordId);
            listenerHandler.sendMessage(msg);
        }


    }
}
