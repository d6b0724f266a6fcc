package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.priladex.avd.AvdServer.Live;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for MSvrLive's native half: the live server's lives of a room, kept in
 * {@link AvdServer}. Each request is answered on the room's MSvrLive listener: 1011 for a live
 * that the room does not have.
 */
@Implements(MSvrLive.class)
public class ShadowMSvrLive extends ShadowModule {
	@Implementation
	protected long nativeCreateListener(MSvrLive.Listener listener) {
		rs().svrLiveListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerHandle) {
		RoomState rs = rs();
		if (null != rs && rs.svrLiveListener == AvdServer.object(listenerHandle)) rs.svrLiveListener = null;
		AvdServer.free(listenerHandle);
	}

	@Implementation
	protected int nativecreateLive(AVDLive.LiveInfo info) {
		RoomState rs = rs();
		if (null == info) return ErrorCode.Err_Invalid_Arg;
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		final Live live = new Live(true, info, rs.roomId, null == info.userId || info.userId.isEmpty() ? rs.selfId() : info.userId);
		return answer(live.id, l -> ErrorCode.AVD_OK, (x, r, i) -> x.onCreateLive(r, i));
	}

	/** The live carries that video (a device of the room) and that user's sound: it lives. */
	@Implementation
	protected int nativeselectMedia4Live(String liveId, final String selectedVideo, final String audioUserId) {
		final RoomState rs = rs();
		return answer(liveId, l -> {
			if (unknown(selectedVideo, rs.devices)) return ErrorCode.Err_Not_Found;
			if (unknown(audioUserId, rs.users)) return ErrorCode.Err_Not_Found;
			l.selectedVideo = selectedVideo;
			l.audioUserId = audioUserId;
			l.mix = null;
			if (AVDLive.LiveStatus.ls_created == l.status) l.status(AVDLive.LiveStatus.ls_living);
			return ErrorCode.AVD_OK;
		}, (x, r, i) -> x.onSelectMedia4Live(r, liveId));
	}

	/** The live carries the mix of the room's videos laid out as given, and that user's sound. */
	@Implementation
	protected int nativemixMedia4Live(String liveId, final MSvrLive.MixVideos mixs, final String audioUserId) {
		final RoomState rs = rs();
		if (null == mixs || mixs.mixWidth <= 0 || mixs.mixHeight <= 0) return ErrorCode.Err_Invalid_Arg;
		for (MSvrLive.VideoItem v : mixs.videos) {
			if (null == v.id || v.width <= 0 || v.height <= 0) return ErrorCode.Err_Invalid_Arg;
		}
		return answer(liveId, l -> {
			for (MSvrLive.VideoItem v : mixs.videos) {
				if (unknown(v.id, rs.devices)) return ErrorCode.Err_Not_Found;
			}
			if (unknown(audioUserId, rs.users)) return ErrorCode.Err_Not_Found;
			l.mix = mixs;
			l.audioUserId = audioUserId;
			l.selectedVideo = null;
			if (AVDLive.LiveStatus.ls_created == l.status) l.status(AVDLive.LiveStatus.ls_living);
			return ErrorCode.AVD_OK;
		}, (x, r, i) -> x.onMixMedia4Live(r, liveId));
	}

	/** Pausing stops a living live; resuming makes a stopped one live again. */
	@Implementation
	protected int nativepauseResumeLive(String liveId, final boolean isResume) {
		return answer(liveId, l -> {
			AVDLive.LiveStatus from = isResume ? AVDLive.LiveStatus.ls_stopped : AVDLive.LiveStatus.ls_living;
			if (from != l.status) return ErrorCode.Err_Wrong_Status;
			l.status(isResume ? AVDLive.LiveStatus.ls_living : AVDLive.LiveStatus.ls_stopped);
			return ErrorCode.AVD_OK;
		}, (x, r, i) -> x.onPauseResumeLive(r, liveId));
	}

	@Implementation
	protected int nativegetLiveInfo(String liveId) {
		return answer(liveId, l -> ErrorCode.AVD_OK, (x, r, i) -> x.onLiveInfo(r, i));
	}

	@Implementation
	protected int nativedeleteLive(final String liveId) {
		return answer(liveId, l -> {
			l.status(AVDLive.LiveStatus.ls_removed);
			AvdServer.lives.remove(l.id);
			return ErrorCode.AVD_OK;
		}, (x, r, i) -> x.onDeleteLive(r, liveId));
	}

	/** A named id (of a device or a user) that the room does not have. */
	private static boolean unknown(String id, java.util.Map<String, ?> known) {
		return null != id && !id.isEmpty() && !known.containsKey(id);
	}

	interface Answer {
		void call(MSvrLive.Listener listener, int result, AVDLive.LiveInfo info);
	}

	/**
	 * Runs op on the room's live of that id (1008 without an id, 1015 out of the room), then
	 * answers its result, 1011 for an unknown live, with the live's info on the listener.
	 */
	private int answer(String liveId, java.util.function.ToIntFunction<Live> op, final Answer answer) {
		final RoomState rs = rs();
		if (null == liveId || liveId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		Live live = AvdServer.lives.get(liveId);
		if (null != live && (!live.svr || !live.roomId.equals(rs.roomId))) live = null;
		final int result = null == live ? ErrorCode.Err_Not_Found : op.applyAsInt(live);
		final AVDLive.LiveInfo info = null == live ? null : live.info();
		AvdServer.toListener(() -> rs.svrLiveListener, l -> answer.call(l, result, info));
		return ErrorCode.AVD_OK;
	}
}
