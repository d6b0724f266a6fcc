package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Callback;
import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for AVDOutgoing's native half: the outgoing-call server. It calls a user at an address
 * into a room, where the user is a participant of {@link AvdServer} until taken out.
 */
@Implements(AVDOutgoing.class)
public class ShadowAVDOutgoing {

	@Implementation
	protected static long nativegetAVDOutgoing() {
		return AvdServer.handle(AvdServer.rooms);
	}

	@Implementation
	protected long nativeCreateListener(AVDOutgoing.Listener listener) {
		AvdServer.outgoingListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerPtr) {
		if (AvdServer.<Object>object(listenerPtr) == AvdServer.outgoingListener) AvdServer.outgoingListener = null;
		AvdServer.free(listenerPtr);
	}

	@Implementation
	protected int nativecreateOutgoingUser(final String roomId, User user, final String user_address, String loginName,
			String loginPass, String assist_address) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (empty(roomId) || empty(user.getUserId()) || empty(user_address)) return ErrorCode.Err_Invalid_Arg;
		final String userId = user.getUserId();
		RoomState rs = AvdServer.rooms.get(roomId);
		Participant p = null == rs ? null : Participant.enter(rs, user);
		if (null != p) p.outgoingAddress = user_address;
		// 1055: the userId is taken in that room
		final int result = null == rs ? ErrorCode.Err_Room_None : null == p ? 1055 : ErrorCode.AVD_OK;
		send(l -> l.onCreateOutgoingUser(result, roomId, userId, user_address));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativedestoryOutgoingUser(final String roomId, final String userid, final String user_address) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (empty(roomId) || empty(userid)) return ErrorCode.Err_Invalid_Arg;
		RoomState rs = AvdServer.rooms.get(roomId);
		Participant p = null == rs ? null : rs.participants.get(userid);
		boolean found = null != p && null != p.outgoingAddress
				&& (empty(user_address) || p.outgoingAddress.equals(user_address));
		if (found) p.leave();
		final int result = null == rs ? ErrorCode.Err_Room_None : found ? ErrorCode.AVD_OK : ErrorCode.Err_Not_Found;
		send(l -> l.onDestoryOutgoingUser(result, roomId, userid, user_address));
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativegetOutgoingUsers(final String roomId) {
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (empty(roomId)) return ErrorCode.Err_Invalid_Arg;
		RoomState rs = AvdServer.rooms.get(roomId);
		final List<User> users = new ArrayList<>();
		if (null != rs) {
			for (Participant p : rs.participants.values()) {
				if (null != p.outgoingAddress) users.add(p.user().toUser());
			}
		}
		final int result = null == rs ? ErrorCode.Err_Room_None : ErrorCode.AVD_OK;
		send(l -> l.onGetOutgoingUsers(result, roomId, users));
		return ErrorCode.AVD_OK;
	}

	private static boolean empty(String s) {
		return null == s || s.isEmpty();
	}

	private static void send(final Callback<AVDOutgoing.Listener> cb) {
		AvdServer.toListener(() -> AvdServer.outgoingListener, cb);
	}
}
