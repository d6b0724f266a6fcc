package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Callback;
import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.RoomState;
import cn.priladex.avd.AvdServer.UserState;

/**
 * Stand-in for MUserManager's native half: the room's users, kept in {@link AvdServer}.
 */
@Implements(MUserManager.class)
public class ShadowMUserManager extends ShadowModule {
	@Implementation
	protected long nativeCreateListener(MUserManager.Listener listener) {
		rs().userListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listenerHandle) {
		RoomState rs = rs();
		if (null != rs && rs.userListener == AvdServer.object(listenerHandle)) rs.userListener = null;
		AvdServer.free(listenerHandle);
	}

	/** Updates the name and data of a user; the local user's reach the participants. */
	@Implementation
	protected int nativeupdateUser(User user) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == user) return ErrorCode.Err_Invalid_Arg;
		UserState us = rs.users.get(user.getUserId());
		if (null == us) return ErrorCode.Err_Not_Found;
		us.userName = null == user.getUserName() ? "" : user.getUserName();
		us.userData = null == user.getUserData() ? "" : user.getUserData();
		rs.tellParticipants(us.userId, "userUpdate:" + us.userId + ":" + us.userName + ":" + us.userData);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativehasUser(String userId) {
		return rs().users.containsKey(userId);
	}

	@Implementation
	protected User nativegetUser(String userId) {
		UserState us = rs().users.get(userId);
		return null == us ? null : us.toUser();
	}

	@Implementation
	protected User nativegetHost() {
		RoomState rs = rs();
		UserState us = rs.users.get(rs.hostId);
		return null == us ? null : us.toUser();
	}

	@Implementation
	protected User nativegetSelfUser() {
		RoomState rs = rs();
		return null == rs.self ? null : rs.self.toUser();
	}

	@Implementation
	protected String nativegetSelfUserId() {
		return rs().selfId();
	}

	@Implementation
	protected String nativegetSelfUserData() {
		RoomState rs = rs();
		return null == rs.self ? "" : rs.self.userData;
	}

	@Implementation
	protected int nativeupdateSelfUserData(String userData) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		rs.self.userData = null == userData ? "" : userData;
		rs.tellParticipants(rs.self.userId, "userData:" + rs.self.userId + ":" + rs.self.userData);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeupdateUserName(String userId, String newUserName) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		UserState us = rs.users.get(userId);
		if (null == us) return ErrorCode.Err_Not_Found;
		if (null == newUserName) return ErrorCode.Err_Invalid_Arg;
		us.userName = newUserName;
		rs.tellParticipants(userId, "userUpdate:" + userId + ":" + us.userName + ":" + us.userData);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeupdateSelfUserStatus(int status) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		rs.self.status = status;
		rs.tellParticipants(rs.self.userId, "userStatus:" + rs.self.userId + ":" + status);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativegetParticipantsCount() {
		return rs().participants.size();
	}

	/** The participants (the local user left out) from begindex, at most ncount of them. */
	@Implementation
	protected List<User> nativegetParticipants(int begindex, int ncount) {
		RoomState rs = rs();
		List<User> users = new ArrayList<>();
		int i = 0;
		for (Participant p : rs.participants.values()) {
			if (i++ < begindex) continue;
			if (users.size() >= ncount) break;
			users.add(rs.users.get(p.userId).toUser());
		}
		return users;
	}
}
