/*
 * A test listener for a room, its users and its chat: each callback appends one line of
 * colon-separated fields to lines. Tests compare whole sequences, and take() hands out the lines
 * so far and clears them, so the next check sees only newer calls.
 */
package cn.priladex.avd;

import java.util.ArrayList;
import java.util.List;

/** Test listener for the room, its users and its chat: each call is kept as one line. */
public class Events implements Room.Listener, MUserManager.Listener, MChat.Listener {
	public final List<String> lines = new ArrayList<>();

	/** The lines so far, which are then forgotten. */
	public List<String> take() {
		// Copies before clearing, so the returned list is unaffected by later callbacks.
		List<String> l = new ArrayList<>(lines);
		lines.clear();
		return l;
	}

	private static String text(byte[] data, int len) {
		// Decodes only the first len bytes, with the platform default charset.
		return new String(data, 0, len);
	}

	public void onJoinResult(int result) { lines.add("join:" + result); }
	public void onLeaveIndication(int reason, String userId) { lines.add("leaveIndication:" + reason + ":" + userId); }
	public void onPublicData(byte[] data, int len, String fromId) { lines.add("publicData:" + fromId + ":" + text(data, len)); }
	public void onPrivateData(byte[] data, int len, String fromId) { lines.add("privateData:" + fromId + ":" + text(data, len)); }
	public void onAppDataNotify(String key, String value) { lines.add("appData:" + key + "=" + value); }
	public void onRoomStatusNotify(RoomInfo.RoomStatus status) { lines.add("roomStatus:" + status); }
	public void onConnectionStatus(Room.ConnectionStatus status) { lines.add("connection:" + status); }
	/**
	 * Keeps only the room id of an invite.
	 */
	public void onOutgoingInviteStatusNotify(int type, String roomId, String addr, int status, String msg) { lines.add("invite:" + roomId); }

	public void onUserJoinNotify(User user) { lines.add("userJoin:" + user.getUserId()); }
	public void onUserLeaveNotify(User user) { lines.add("userLeave:" + user.getUserId()); }
	/**
	 * The overload with a reason adds it as a field, so lines from the two overloads can be told
	 * apart.
	 */
	public void onUserLeaveNotify(int reason, User user) { lines.add("userLeave:" + reason + ":" + user.getUserId()); }
	public void onUserUpdateNotify(User user) { lines.add("userUpdate:" + user.getUserId() + ":" + user.getUserName() + ":" + user.getUserData()); }
	public void onUserStatusNotify(int status, String fromId) { lines.add("userStatus:" + fromId + ":" + status); }
	public void onUserDataNotify(String userData, String fromId) { lines.add("userData:" + fromId + ":" + userData); }

	public void onPublicMessage(MChat.Message m) { lines.add("publicMessage:" + m.getFromId() + ":" + m.getFromName() + ":" + m.getMessage()); }
	public void onPrivateMessage(MChat.Message m) { lines.add("privateMessage:" + m.getFromId() + ":" + m.getFromName() + ":" + m.getMessage()); }
}
