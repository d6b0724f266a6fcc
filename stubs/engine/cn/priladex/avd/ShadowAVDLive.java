package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Live;

/**
 * Stand-in for AVDLive's native half: the live server's user lives, kept in {@link AvdServer}.
 * Each request is answered on AVDLive's listener: 1011 for an unknown live.
 */
@Implements(AVDLive.class)
public class ShadowAVDLive {

	/** The live server; none while the engine does not work. */
	@Implementation
	protected static long nativegetAVDLive() {
		return AvdServer.working ? AvdServer.handle(AvdServer.lives) : 0;
	}

	@Implementation
	protected long nativeCreateListener(AVDLive.Listener listener) {
		AvdServer.userLiveListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerPtr) {
		if (AvdServer.userLiveListener == AvdServer.object(listenerPtr)) AvdServer.userLiveListener = null;
		AvdServer.free(listenerPtr);
	}

	/** The server gives the live its id, time, status and URLs; a user live needs its user. */
	@Implementation
	protected int nativecreateUserLive(AVDLive.LiveInfo info) {
		if (null == info || null == info.userId || info.userId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		final AVDLive.LiveInfo created = new Live(false, info, null == info.roomId ? "" : info.roomId, info.userId).info();
		tell(l -> l.onCreateUserLive(ErrorCode.AVD_OK, created));
		return ErrorCode.AVD_OK;
	}

	/** Stops a created or living live for good. */
	@Implementation
	protected int nativestopLive(final String liveId) {
		Live live = find(liveId);
		final int result = null == live ? ErrorCode.Err_Not_Found
				: AVDLive.LiveStatus.ls_stopped == live.status ? ErrorCode.Err_Wrong_Status : ErrorCode.AVD_OK;
		if (ErrorCode.AVD_OK == result) live.status(AVDLive.LiveStatus.ls_stopped);
		tell(l -> l.onStopLive(result, liveId));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativegetLiveInfo(String liveId) {
		Live live = find(liveId);
		final AVDLive.LiveInfo info = null == live ? null : live.info();
		tell(l -> l.onLiveInfo(null == info ? ErrorCode.Err_Not_Found : ErrorCode.AVD_OK, info));
		return ErrorCode.AVD_OK;
	}

	/** The user lives whose name, tags, user or room contain the filter: their total and one page. */
	@Implementation
	protected int nativefindLiveInfos(final int begindex, int ncount, String filter) {
		if (begindex < 0 || ncount <= 0) return ErrorCode.Err_Invalid_Arg;
		final List<AVDLive.LiveInfo> found = new ArrayList<>();
		for (Live l : AvdServer.lives.values()) {
			String text = l.name + "\n" + l.tags + "\n" + l.userId + "\n" + l.roomId;
			if (!l.svr && (null == filter || text.contains(filter))) found.add(l.info());
		}
		final List<AVDLive.LiveInfo> page = new ArrayList<>(
				found.subList(Math.min(begindex, found.size()), Math.min(begindex + ncount, found.size())));
		tell(l -> l.onLiveInfos(ErrorCode.AVD_OK, found.size(), begindex, page));
		return ErrorCode.AVD_OK;
	}

	/** Deletes a live that is not living. */
	@Implementation
	protected int nativedeleteLive(final String liveId) {
		Live live = find(liveId);
		final int result = null == live ? ErrorCode.Err_Not_Found
				: AVDLive.LiveStatus.ls_living == live.status ? ErrorCode.Err_Wrong_Status : ErrorCode.AVD_OK;
		if (ErrorCode.AVD_OK == result) {
			live.status(AVDLive.LiveStatus.ls_removed);
			AvdServer.lives.remove(liveId);
		}
		tell(l -> l.onDeleteLive(result, liveId));
		return ErrorCode.AVD_OK;
	}

	private static Live find(String liveId) {
		Live live = AvdServer.lives.get(liveId);
		return null == live || live.svr ? null : live;
	}

	private static void tell(final AvdServer.Callback<AVDLive.Listener> cb) {
		AvdServer.toListener(() -> AvdServer.userLiveListener, cb);
	}
}
