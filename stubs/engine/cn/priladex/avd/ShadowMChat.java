package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for MChat's native half: the conference server's chat, its messages and history kept
 * in {@link AvdServer}'s room.
 */
@Implements(MChat.class)
public class ShadowMChat extends ShadowModule {
	@Implementation
	protected long nativeCreateListener(MChat.Listener listener) {
		rs().chatListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerHandle) {
		RoomState rs = rs();
		if (null != rs && rs.chatListener == AvdServer.object(listenerHandle)) rs.chatListener = null;
		AvdServer.free(listenerHandle);
	}

	/** A message to every participant, kept in the room's public history. */
	@Implementation
	protected int nativesendPublicMessage(String message) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == message) return ErrorCode.Err_Invalid_Arg;
		rs.chat(rs.selfId(), null, message);
		rs.count(null, "", true, message.getBytes().length, 0, 0, 0);
		rs.tellParticipants(null, "publicMessage:" + rs.selfId() + ":" + message);
		return ErrorCode.AVD_OK;
	}

	/** A message to one participant, kept in the private history with that user. */
	@Implementation
	protected int nativesendPrivateMessage(String message, String toId) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == message || null == toId) return ErrorCode.Err_Invalid_Arg;
		Participant p = rs.participants.get(toId);
		if (null == p) return ErrorCode.Err_Not_Found;
		rs.chat(rs.selfId(), toId, message);
		rs.count(null, "", true, message.getBytes().length, 0, 0, 0);
		p.received.add("privateMessage:" + rs.selfId() + ":" + message);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected List<MChat.Message> nativegetPublicHistoryMessage(boolean latest, int begindex, int ncount) {
		return page(rs().publicMessages, latest, begindex, ncount);
	}

	@Implementation
	protected List<MChat.Message> nativegetPrivateHistoryMessage(String userId, boolean latest, int begindex,
			int ncount) {
		List<MChat.Message> history = rs().privateMessages.get(userId);
		return page(null == history ? new ArrayList<MChat.Message>() : history, latest, begindex, ncount);
	}

	/**
	 * At most ncount messages from begindex, counted from the newest end (newest first) when
	 * latest, else from the oldest end (oldest first); a negative index or count gives none.
	 */
	private static List<MChat.Message> page(List<MChat.Message> history, boolean latest, int begindex, int ncount) {
		List<MChat.Message> all = new ArrayList<>(history);
		if (latest) Collections.reverse(all);
		if (begindex < 0 || ncount < 0 || begindex >= all.size()) return new ArrayList<>();
		return new ArrayList<>(all.subList(begindex, Math.min(all.size(), begindex + ncount)));
	}
}
