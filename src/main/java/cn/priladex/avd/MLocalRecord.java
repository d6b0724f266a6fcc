package cn.priladex.avd;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Local-record module, used to record the current room on the client side.<br>
 * This "local" means locally as the client, not locally the record-server or others.<br>
 * Most of the parameters/settings of the "local-record" feature are per-recorder.<br>
 *
 * Steps :
 * 1. Create Recorder
 * 2. Select Streams
 * 3. Stop Record
 *
 * */

public class MLocalRecord extends Module {
    private static final String TAG = "MLocalRecord";

    /**
     * Holds native stream-out listener handles only for recorders made by createRecorder2; file
     * recorders never get an entry. An entry exists only after the native recorder was created
     * with rv 0.
     */
    private Map<String, Long> recId2StreamOuts = new LinkedHashMap<String, Long>();

    /**
     * Get a reference to the {@link MLocalRecord} module object, has only one MLocalRecord {@link Module}
     * within one {@link Room}
     *
     * @param room the Room reference
     */
    public static @Nullable MLocalRecord getRecord(final Room room) {
        return (MLocalRecord) room.getModule(Type.localrecord);
    }

    private boolean invaldString(String str) {
        // Only null or zero-length counts as invalid; a whitespace-only id such as " " is
        // accepted.
        if (null == str || str.isEmpty()||str.equals("")) return true;
        return false;
    }

    protected MLocalRecord(Room room) {
        super(room, Module.Type.localrecord, room.nativegetMLocalRecord());
        Tlog.d(TAG, "MLocalRecord, nativeLocalRecord:" + nativeobj);
    }

    @Override
    protected void dispose() {
        nativeobj = 0;
        // Handles still in recId2StreamOuts are not freed here; only stopRecorder and
        // stopRecorderAll free them.
        Tlog.i(TAG, "dispose, no free streamouts:" + recId2StreamOuts.size());
    }

    // -------------------- video & audio data callback --------------------
    /**
     * Listener for recorder output data, both video & audio.
     */
    public interface StreamOutListener {
        void videoStreamOut(String recorderId, long userId, int width, int height, boolean bKeyFrame, byte[] videoData, int videoLen);
        void audioStreamOut(String recorderId, long streamId, int sampleRate, int channels, byte[] audioData, int audioLen);
    }

    private static native long nativeCreateStreamOutListener(StreamOutListener listener);
    private static native void nativeFreeStreamOutListener(long streamOutHandle);
    private native int nativecreateRecorder(String filePath, String recorderId);
    private native int nativecreateRecorder2(long streamOutHandle, String recorderId, boolean continueDecode);

    private native int nativeselectVideo4Recorder(String recorderId, String deviceId);
    private native int nativeselectAudio4Recorder(String recorderId, String userId);
    private native int nativeselectAllAudio4Recorder(String recorderId);
    private native int nativeselectAllAudioWithoutMe4Recorder(String recorderId);
    private native int nativestopRecorder(String recorderId);
    private native int nativestopRecorderAll();


    /**
     * Invoked by user to create a recorder whose output data is delivered to a listener.
     * The native listener object is freed when the recorder is stopped.
     * <p>
     * @param out The listener instance which will receive the recorder data callbacks.
     * @param inputRecorderId : recorder unique key, if empty a uuid is generated.
     * @return Returns a valid recorderId if success or an empty string if failed.
     * @see StreamOutListener
     */
    public String createRecorder2(final StreamOutListener out, String inputRecorderId, boolean continueDecode) {
        Tlog.i(TAG, "createRecorder2, out:" + out + " inputRecorderId:" + inputRecorderId + " continueDecode:" + continueDecode);

        if (null == out) {
            Tlog.e(TAG, "createRecorder2, out is null, failed");
            return "";
        }
        // The native listener is created before the recorder, so every failure after this point
        // must free it, as the else branch does.
        long nativestreamout = nativeCreateStreamOutListener(out);
        if (0 == nativestreamout) {
            Tlog.e(TAG, "createRecorder2, nativeCreateStreamOutListener failed");
            return "";
        }

        // An id that is null or empty is replaced by a random UUID. Callers must keep the returned
        // id, not the one they passed.
        if (invaldString(inputRecorderId)) {
            Tlog.i(TAG, "createRecorder2, inputRecorderId is invalid,so create a uuid .");
            inputRecorderId = UUID.randomUUID().toString();
        }
        int rv = nativecreateRecorder2(nativestreamout, inputRecorderId, continueDecode);
        if (rv == 0) {
            // Stored so stopRecorder and stopRecorderAll can free the handle later.
            recId2StreamOuts.put(inputRecorderId, nativestreamout);
            return inputRecorderId;
        } else {
            // The recorder was not created, so nothing else will own this handle; free it here or
            // it is lost.
            nativeFreeStreamOutListener(nativestreamout);
            Tlog.e(TAG, "createRecorder2, nativecreateRecorder2 failed, rv="+rv);
            return "";
        }
    }


    /**
     * Invorked by user to effectively create an recorder session.<br>
     * Notice that create a new recorder need to specify the input parameters.<br>
     *
     * @param filePath : recorder output file path
     * @param inputRecorderId : recorder unique key, can be set or left empty,
     *                     if empty then a uuid is generated and returned.
     * @return Returns a valid recorderId if success or an empty string if failed.
     */
    public String createRecorder(String filePath, String inputRecorderId) {
        Tlog.i(TAG, "createRecorder, filePath:" + filePath + " inputRecorderId:" + inputRecorderId);

        if (invaldString(filePath)) {
            Tlog.e(TAG, "createRecorder, filePath is invalid .");
            return "";
        }
        // to check directory
        File destFile = new File(filePath);
        if (!destFile.exists()) {
            // a bare file name has no parent of its own: it is in the working directory
            File parentDir = destFile.getAbsoluteFile().getParentFile();
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // keeps that case from being treated as an error.
            if (!parentDir.mkdirs() && !parentDir.isDirectory()) {
                Tlog.e(TAG,"create directory error,dir: "+parentDir);
                return "";
            }
            try {
                // Creates an empty file before the native recorder starts. It is left on disk if
                // nativecreateRecorder later fails.
                destFile.createNewFile();
            } catch (IOException ex) {
                Tlog.e(TAG,"create file error,IOException: "+ex.toString());
                return "";
            }
        } else {
            // An existing regular file is passed on unchanged; only a directory at that path is
            // rejected.
            if (destFile.isDirectory()) {
                Tlog.e(TAG,"file path already exists,but it's a directory.");
                return "";
            }
        }

        if (invaldString(inputRecorderId)) {
            Tlog.i(TAG, "createRecorder, inputRecorderId is invalid,so create a uuid .");
            inputRecorderId = UUID.randomUUID().toString();
        }
        int rv = nativecreateRecorder(filePath, inputRecorderId);
        if (rv == 0) {
            return inputRecorderId;
        } else {
            Tlog.e(TAG,"createRecorder failed, return empty string .");
            return "";
        }
    }

    /**
     * Select a Video for the specified Recorder.<br>
     *
     * @param recorderId : the recorder unique key, came from {@link #createRecorder(String, String)}
     * @param deviceId : the video device id
     * @return 0 if success or <0 if failed
     */
    public int selectVideo4Recorder(String recorderId, String deviceId) {
        Tlog.i(TAG, "selectVideo4Recorder, recorderId:" + recorderId + " deviceId:" + deviceId);

        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectVideo4Recorder, recorderId is invalid.");
            return -1;
        }
        if (invaldString(deviceId)) {
            Tlog.e(TAG, "selectVideo4Recorder, deviceId is invalid.");
            return -1;
        }

        return nativeselectVideo4Recorder(recorderId, deviceId);
    }

    /**
     * Select an Audio for the specified Recorder.<br>
     *
     * @param recorderId : the recorder unique key, came from {@link #createRecorder(String, String)}
     * @param userId : the audio user id
     * @return 0 if success or <0 if failed
     */
    public int selectAudio4Recorder(String recorderId, String userId) {
        Tlog.i(TAG, "selectAudio4Recorder, recorderId:" + recorderId + " userId:" + userId);

        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        // Unlike deviceId in selectVideo4Recorder, userId is not checked and goes to native as
        // given, including null or empty.
        return nativeselectAudio4Recorder(recorderId, userId);
    }

    /**
     * Invoked by user to record all audible users.<br>
     *
     * @param recorderId recorder unique key, came from {@link #createRecorder(String, String)}
     * @return 0 if success or <0 if failed
     */
    public int selectAllAudio4Recorder(String recorderId) {
        Tlog.i(TAG, "selectAllAudio4Recorder, recorderId:" + recorderId);

        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAllAudio4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudio4Recorder(recorderId);
    }

    /**
     * Invoked by user to record all audible users excluding myself.<br>
     *
     * @param recorderId recorder unique key, came from {@link #createRecorder(String, String)}
     * @return 0 if success or <0 if failed
     */
    public int selectAllAudioWithoutMe4Recorder(String recorderId) {
        Tlog.i(TAG, "selectAllAudioWithoutMe4Recorder, recorderId:" + recorderId);

        if (invaldString(recorderId)) {
            Tlog.e(TAG, "selectAllAudioWithoutMe4Recorder, recorderId is invalid.");
            return -1;
        }

        return nativeselectAllAudioWithoutMe4Recorder(recorderId);
    }

    /**
     * Invorked by user to effectively stop an recorder session.<br>
     *
     * @param recorderId : the recorder unique key, came from {@link #createRecorder(String, String)}
     * @return 0 if success or <0 if failed
     */
    public int stopRecorder(String recorderId) {
        Tlog.i(TAG, "stopRecorder, recorderId:" + recorderId);

        if (invaldString(recorderId)) {
            Tlog.e(TAG, "stopRecorder, recorderId is invalid.");
            return -1;
        }

        // The native stop runs first, and the handle is then freed and removed whatever ret is.
        int ret = nativestopRecorder(recorderId);
        // Recorders from createRecorder have no entry, so only the native stop applies to them.
        if (!recId2StreamOuts.containsKey(recorderId))
            return ret;
        long nativestreamout = recId2StreamOuts.get(recorderId);
        if (0 != nativestreamout) {
            nativeFreeStreamOutListener(nativestreamout);
        }
        recId2StreamOuts.remove(recorderId);

        return ret;
    }


    /**
     * Invorked by user to stop all recorder session.<br>
     *
     * @return 0 if success or <0 if failed
     */
    public int stopRecorderAll() {
        Tlog.i(TAG, "stopRecorderAll");

        // All handles are freed and the map cleared even when the native stop-all reports failure.
        int ret = nativestopRecorderAll();
        for (Map.Entry<String,Long> entry: recId2StreamOuts.entrySet()) {
            nativeFreeStreamOutListener(entry.getValue());
        }
        recId2StreamOuts.clear();
        return ret;
    }
}
