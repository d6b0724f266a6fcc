package cn.priladex.avd;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import cn.priladex.avd.AVDRecord.RecordInfo;
import cn.priladex.avd.AVDRecord.RecordStatus;
import cn.priladex.avd.AvdServer.Callback;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for AVDRecord's native half: the recording server. It records a user of a room from
 * creation to stop (a nominal 8000 bytes a second of audio and 64000 of video, split into one file
 * a started minute) and keeps the records in {@link AvdServer}.
 */
@Implements(AVDRecord.class)
public class ShadowAVDRecord {

	@Implementation
	protected static long nativegetAVDRecord() {
		return AvdServer.handle(AvdServer.records);
	}

	@Implementation
	protected long nativeCreateListener(AVDRecord.Listener listener) {
		AvdServer.recordListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerHandle) {
		if (AvdServer.<Object>object(listenerHandle) == AvdServer.recordListener) AvdServer.recordListener = null;
		AvdServer.free(listenerHandle);
	}

	@Implementation
	protected int nativecreateUserRecord(RecordInfo rinfo) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (null == rinfo.roomId || rinfo.roomId.isEmpty() || null == rinfo.userId || rinfo.userId.isEmpty()) {
			return ErrorCode.Err_Invalid_Arg;
		}
		RoomState rs = AvdServer.rooms.get(rinfo.roomId);
		final int result = null == rs ? ErrorCode.Err_Room_None
				: rs.users.containsKey(rinfo.userId) ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
		RecordInfo rec = copy(rinfo);
		if (ErrorCode.AVD_OK == result) {
			rec.id = "rec" + ++AvdServer.recordCount;
			rec.status = RecordStatus.rs_recording;
			rec.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			AvdServer.records.put(rec.id, rec);
			AvdServer.recordStarts.put(rec.id, SystemClock.elapsedRealtime());
			rec = copy(rec);
		}
		final RecordInfo info = rec;
		send(l -> l.onCreateUserRecord(result, info));
		return ErrorCode.AVD_OK;
	}

	/** Ends the recording: the record becomes available with its duration, size and URLs. */
	@Implementation
	protected int nativestopRecord(final String recordId) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		RecordInfo rec = AvdServer.records.get(recordId);
		final int result = null == rec ? ErrorCode.Err_Not_Found
				: RecordStatus.rs_recording != rec.status ? ErrorCode.Err_Wrong_Status : ErrorCode.AVD_OK;
		if (ErrorCode.AVD_OK == result) {
			rec.status = RecordStatus.rs_availble;
			rec.duration = (SystemClock.elapsedRealtime() - AvdServer.recordStarts.get(recordId)) / 1000;
			rec.size = rec.duration * ((AVDRecord.RecordAudioType.ra_none == rec.audioType ? 0 : 8000)
					+ (AVDRecord.RecordVideoType.rv_none == rec.videoType ? 0 : 64000));
			String base = AvdServer.serverUrl + "/records/" + rec.id;
			String ext = AVDRecord.MediaFileType.mt_webm == rec.fileType ? ".webm" : ".mp4";
			rec.url = base + ext;
			rec.urls = new LinkedList<String>();
			for (int i = 0; i == 0 || i * 60 < rec.duration; i++) rec.urls.add(base + "_" + i + ext);
		}
		send(l -> l.onStopRecord(result, recordId));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativegetRecordInfo(String recordId) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		RecordInfo rec = AvdServer.records.get(recordId);
		final RecordInfo info = null == rec ? null : copy(rec);
		send(l -> l.onRecordInfo(null == info ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, info));
		return ErrorCode.AVD_OK;
	}

	/** The page [begindex, begindex + ncount) of the records whose room or user is filter, or whose name or tags hold it. */
	@Implementation
	protected int nativefindRecordInfos(final int begindex, int ncount, String filter) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (begindex < 0 || ncount < 0) return ErrorCode.Err_Invalid_Arg;
		final List<RecordInfo> page = new ArrayList<>();
		int total = 0;
		for (RecordInfo rec : AvdServer.records.values()) {
			if (null != filter && !filter.isEmpty() && !filter.equals(rec.roomId) && !filter.equals(rec.userId)
					&& !rec.name.contains(filter) && !rec.tags.contains(filter)) continue;
			if (total++ >= begindex && page.size() < ncount) page.add(copy(rec));
		}
		final int found = total;
		send(l -> l.onRecordInfos(ErrorCode.AVD_OK, found, begindex, page));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativedeleteRecord(final String recordId) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		final int result = null == AvdServer.records.remove(recordId) ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK;
		AvdServer.recordStarts.remove(recordId);
		send(l -> l.onDeleteRecord(result, recordId));
		return ErrorCode.AVD_OK;
	}

	/** The server's answer: the app's copy of a record, never the server's own. */
	private static RecordInfo copy(RecordInfo r) {
		return new RecordInfo(r.fileType, r.audioType, r.videoType, r.status, (int) r.size, (int) r.duration, r.id,
				r.name, r.description, r.tags, r.userId, r.createTime, r.roomId, r.url, new ArrayList<Object>(r.urls));
	}

	private static void send(final Callback<AVDRecord.Listener> cb) {
		AvdServer.toListener(() -> AvdServer.recordListener, cb);
	}
}
