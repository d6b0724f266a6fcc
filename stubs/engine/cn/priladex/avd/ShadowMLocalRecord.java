package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;

import cn.priladex.avd.AvdServer.Recorder;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for MLocalRecord's native half: the room's local recorders (AvdServer.Recorder), which
 * write the selected streams to a file or hand them to a StreamOutListener. Video is selected by
 * the device id of a shared screen or of a camera (what a render attached to that id shows: a local
 * camera's source, a participant's camera as the local user gets it).
 */
@Implements(MLocalRecord.class)
public class ShadowMLocalRecord extends ShadowModule {
	@Implementation
	protected static long nativeCreateStreamOutListener(MLocalRecord.StreamOutListener listener) {
		return null == listener ? 0 : AvdServer.handle(listener);
	}

	@Implementation
	protected static void nativeFreeStreamOutListener(long streamOutHandle) {
		AvdServer.free(streamOutHandle);
	}

	@Implementation
	protected int nativecreateRecorder(String filePath, String recorderId) {
		return create(recorderId, filePath, null, false);
	}

	/** continueDecode is kept: there is no decoding here, so it changes nothing. */
	@Implementation
	protected int nativecreateRecorder2(long streamOutHandle, String recorderId, boolean continueDecode) {
		Object out = AvdServer.object(streamOutHandle);
		if (!(out instanceof MLocalRecord.StreamOutListener)) return ErrorCode.Err_Invalid_Arg;
		return create(recorderId, null, (MLocalRecord.StreamOutListener) out, continueDecode);
	}

	private int create(String id, String path, MLocalRecord.StreamOutListener out, boolean continueDecode) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == id || id.isEmpty() || rs.recorders.containsKey(id)) return ErrorCode.Err_Invalid_Arg;
		RandomAccessFile file = null;
		try {
			if (null != path) {
				file = new RandomAccessFile(path, "rw");
				file.setLength(0);
			}
			rs.recorders.put(id, new Recorder(id, file, out, continueDecode));
		} catch (IOException e) {
			return ErrorCode.Err_Failure;
		}
		return ErrorCode.AVD_OK;
	}

	/** A shared screen of the room (the local user's or a participant's), or a camera. */
	@Implementation
	protected int nativeselectVideo4Recorder(String recorderId, String deviceId) {
		RoomState rs = rs();
		Recorder r = rs.recorders.get(recorderId);
		AvdServer.Screen s = rs.screens.get(deviceId);
		AvdServer.VideoFeed f = null != s ? s.feed : null == deviceId ? null : rs.feeds.get(deviceId);
		if (null == r || null == f) return ErrorCode.Err_Not_Found;
		r.selectVideo(deviceId, f);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeselectAudio4Recorder(String recorderId, String userId) {
		RoomState rs = rs();
		Recorder r = rs.recorders.get(recorderId);
		if (null == userId || userId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (null == r || !rs.users.containsKey(userId)) return ErrorCode.Err_Not_Found;
		r.audioUsers.add(userId);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeselectAllAudio4Recorder(String recorderId) {
		return selectAll(recorderId, "");
	}

	@Implementation
	protected int nativeselectAllAudioWithoutMe4Recorder(String recorderId) {
		return selectAll(recorderId, rs().selfId());
	}

	private int selectAll(String recorderId, String but) {
		Recorder r = rs().recorders.get(recorderId);
		if (null == r) return ErrorCode.Err_Not_Found;
		r.allAudioBut = but;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativestopRecorder(String recorderId) {
		Recorder r = rs().recorders.remove(recorderId);
		if (null == r) return ErrorCode.Err_Not_Found;
		r.close();
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativestopRecorderAll() {
		RoomState rs = rs();
		for (Recorder r : rs.recorders.values()) r.close();
		rs.recorders.clear();
		return ErrorCode.AVD_OK;
	}
}
