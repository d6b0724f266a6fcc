package cn.priladex.avd;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import cn.priladex.avd.AvdServer.Callback;
import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.AvdServer.RoomState;
import cn.priladex.avd.AvdServer.UserState;

/**
 * Stand-in for Room's native half: the conference server's room, kept in {@link AvdServer}.
 */
@Implements(Room.class)
public class ShadowRoom {
	@RealObject
	private Room realRoom;

	private RoomState rs() {
		return AvdServer.object((Long) ReflectionHelpers.getField(realRoom, "nativeobj"));
	}

	@Implementation
	protected static long nativeobtain(String roomId) {
		if (!AvdServer.working || null == roomId || roomId.isEmpty()) return 0;
		return AvdServer.handle(AvdServer.room(roomId));
	}

	@Implementation
	protected static void nativerelease(long nativeroom) {
		AvdServer.free(nativeroom);
	}

	@Implementation
	protected static long nativeCreateListener(Room.Listener javalist) {
		return AvdServer.handle(javalist);
	}

	@Implementation
	protected static void nativeFreeListener(long nativeListener) {
		AvdServer.free(nativeListener);
	}

	@Implementation
	protected int nativesetListener(long listener) {
		rs().roomListener = 0 == listener ? null : AvdServer.<Room.Listener>object(listener);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativejoin(User user, String appRoomPwd) {
		// The room password is ignored in this stub, so any value, null included, joins.
		return join(user);
	}

	@Implementation
	protected int nativejoinWithToken(User user, String appRoomPwd, String appToken) {
		// Only the token's presence is checked here, and its content is never validated.
		if (null == appToken || appToken.isEmpty()) return ErrorCode.Err_No_Token;
		return join(user);
	}

	private int join(User user) {
		final RoomState rs = rs();
		if (!AvdServer.working) return ErrorCode.Err_Not_Initialized;
		if (null == user || null == user.getUserId() || user.getUserId().isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (rs.joined()) return ErrorCode.Err_Wrong_Status;
		rs.lastJoinUser = user;
		// 1055: the userId is taken by another participant
		final int result = rs.users.containsKey(user.getUserId()) ? 1055 : ErrorCode.AVD_OK;
		if (ErrorCode.AVD_OK == result) {
			UserState self = new UserState(user.getUserId(), user.getUserName(), user.getUserData());
			self.status = user.getStatus().getStatus();
			self.userAgent = null == user.getUserAgent() ? "" : user.getUserAgent();
			rs.self = self;
			rs.users.put(self.userId, self);
			if (rs.hostId.isEmpty()) rs.hostId = self.userId;
			rs.tellParticipants(self.userId, "join:" + self.userId);
			AvdServer.refreshRoles();
		}
		rs.toRoom(new Callback<Room.Listener>() {
			public void call(Room.Listener l) {
				l.onConnectionStatus(Room.ConnectionStatus.connecting);
				l.onConnectionStatus(0 == result ? Room.ConnectionStatus.connected : Room.ConnectionStatus.connectFailed);
				l.onJoinResult(result);
			}
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeleave(int reason) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		rs.leaveSelf(reason);
		return ErrorCode.AVD_OK;
	}

	/** Closes the room for everybody: the participants get a leave indication and go. */
	@Implementation
	protected int nativeclose() {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		String selfId = rs.selfId();
		for (Participant p : rs.participants.values()) {
			p.received.add("leaveIndication:" + ErrorCode.Err_Room_closed + ":" + selfId);
			p.putOut(ErrorCode.Err_Room_closed);
			rs.users.remove(p.userId);
		}
		rs.participants.clear();
		rs.status = RoomInfo.RoomStatus.closed;
		rs.leaveSelf(ErrorCode.Err_Room_closed);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativereJoin() {
		RoomState rs = rs();
		if (rs.joined() || null == rs.lastJoinUser) return ErrorCode.Err_Wrong_Status;
		return join(rs.lastJoinUser);
	}

	@Implementation
	protected int nativereConnect() {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		// Reconnecting never fails in this stub, so the listener always sees connecting, then
		// connected.
		rs.toRoom(new Callback<Room.Listener>() {
			public void call(Room.Listener l) {
				l.onConnectionStatus(Room.ConnectionStatus.connecting);
				l.onConnectionStatus(Room.ConnectionStatus.connected);
			}
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativekickoutUser(final int reason, String userId) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		final String selfId = rs.selfId();
		if (selfId.equals(userId)) {
			rs.leaveSelf(reason);
			rs.toRoom(new Callback<Room.Listener>() {
				public void call(Room.Listener l) { l.onLeaveIndication(reason, selfId); }
			});
			return ErrorCode.AVD_OK;
		}
		Participant p = rs.participants.get(userId);
		if (null == p) return ErrorCode.Err_Not_Found;
		p.received.add("kickout:" + reason + ":" + selfId);
		p.leave(reason);
		p.putOut(reason);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected boolean nativeisWorking() {
		return rs().joined();
	}

	@Implementation
	protected int nativeupdateRoomStatus(int status) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (status < 0 || status >= RoomInfo.RoomStatus.values().length) return ErrorCode.Err_Invalid_Arg;
		final RoomInfo.RoomStatus st = RoomInfo.RoomStatus.values()[status];
		rs.status = st;
		rs.tellParticipants(null, "roomStatus:" + st);
		rs.toRoom(new Callback<Room.Listener>() {
			public void call(Room.Listener l) { l.onRoomStatusNotify(st); }
		});
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected RoomInfo.RoomStatus nativegetRoomStatus() {
		return rs().status;
	}

	@Implementation
	protected String nativegetRoomId() {
		return rs().roomId;
	}

	@Implementation
	protected String nativegetAppRoomId() {
		return rs().roomId;
	}

	@Implementation
	protected String nativeGetRoomName() {
		return rs().roomName;
	}

	@Implementation
	protected String nativegetRoomTopic() {
		return rs().roomTopic;
	}

	@Implementation
	protected RoomInfo nativegetRoomInfo() {
		RoomState rs = rs();
		// Apart from ids, name, topic and host, every field is a fixed value in this stub.
		return new RoomInfo(rs.roomId, rs.roomId, rs.roomName, rs.roomTopic, rs.hostId, rs.hostId, "", "", 0, 0,
				RoomInfo.RoomMode_mcu, 0, 100, 100, 100);
	}

	@Implementation
	protected int nativesendPublicData(byte[] data, int len) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == data || len < 0 || len > data.length) return ErrorCode.Err_Invalid_Arg;
		rs.tellParticipants(null, "publicData:" + rs.selfId() + ":" + new String(data, 0, len));
		rs.count(null, "", true, len, 0, 0, 0);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativesendPrivateData(byte[] data, int len, String toId) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == data || len < 0 || len > data.length) return ErrorCode.Err_Invalid_Arg;
		Participant p = rs.participants.get(toId);
		if (null == p) return ErrorCode.Err_Not_Found;
		p.received.add("privateData:" + rs.selfId() + ":" + new String(data, 0, len));
		rs.count(null, "", true, len, 0, 0, 0);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected String nativegetAppData(String key) {
		return java.util.Objects.toString(rs().appData.get(key), "");
	}

	@Implementation
	protected int nativeupdateAppData(final String key, final String value) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == key || key.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		rs.appData.put(key, value);
		rs.tellParticipants(null, "appData:" + key + "=" + value);
		rs.toRoom(new Callback<Room.Listener>() {
			public void call(Room.Listener l) { l.onAppDataNotify(key, value); }
		});
		return ErrorCode.AVD_OK;
	}

	/** A device id of the local user's, for media that the app brings itself. */
	@Implementation
	protected String nativecreateFakeDeviceID(String fakeId) {
		RoomState rs = rs();
		if (!rs.joined() || null == fakeId || fakeId.isEmpty()) return "";
		String deviceId = rs.selfId() + "_" + fakeId;
		rs.devices.put(deviceId, rs.selfId());
		return deviceId;
	}

	/** Turns the counting of what the local user sends and receives on (from zero) or off. */
	@Implementation
	protected int nativeenableStats(boolean isEnable) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		rs.statsEnabled = isEnable;
		rs.statsSince = SystemClock.uptimeMillis();
		rs.bytesSent = rs.bytesReceived = 0;
		rs.media.clear();
		return ErrorCode.AVD_OK;
	}

	/** Bits a second over the time since stats were enabled (at least one second). */
	private static int bps(RoomState rs, long bytes) {
		return (int) (bytes * 8000 / Math.max(1000, SystemClock.uptimeMillis() - rs.statsSince));
	}

	@Implementation
	protected NetworkStats.RoomStats nativegetRoomStats() {
		RoomState rs = rs();
		if (!rs.statsEnabled) return null;
		// Loss, delay and jitter are fixed at zero, and the local address is always loopback in
		// this stub.
		return new NetworkStats.RoomStats(bps(rs, rs.bytesReceived), bps(rs, rs.bytesSent), 0, 0, 0, "127.0.0.1",
				AvdServer.serverUrl, "udp", 0, 0);
	}

	private static NetworkStats.MediaStats mediaStats(RoomState rs, AvdServer.MediaCount c) {
		long ms = Math.max(1000, SystemClock.uptimeMillis() - rs.statsSince);
		return new NetworkStats.MediaStats(bps(rs, c.received), bps(rs, c.sent), 0, 0, 0, c.type, "", c.inputLevel,
				c.outputLevel, c.width, c.height, (int) (c.frames * 1000 / ms));
	}

	/**
	 * The media of a device known in the room, or of a user's microphone (by the user id), counted
	 * while stats are on; else null.
	 */
	@Implementation
	protected NetworkStats.MediaStats nativegetMediaStats(String fromId) {
		RoomState rs = rs();
		if (!rs.statsEnabled || !rs.devices.containsKey(fromId) && !rs.users.containsKey(fromId)) return null;
		AvdServer.MediaCount c = rs.media.get(fromId);
		return mediaStats(rs, null == c ? new AvdServer.MediaCount() : c);
	}

	/** All audio devices' media summed, counted while stats are on; else null. */
	@Implementation
	protected NetworkStats.MediaStats nativegetAudioStats() {
		RoomState rs = rs();
		if (!rs.statsEnabled) return null;
		AvdServer.MediaCount sum = new AvdServer.MediaCount();
		sum.type = "audio";
		for (AvdServer.MediaCount c : rs.media.values()) {
			if (!"audio".equals(c.type)) continue;
			sum.sent += c.sent;
			sum.received += c.received;
			sum.inputLevel = Math.max(sum.inputLevel, c.inputLevel);
			sum.outputLevel = Math.max(sum.outputLevel, c.outputLevel);
		}
		return mediaStats(rs, sum);
	}

	/** Keeps an option's value: "true"/"false" for the boolean ones, a number for the counts and ids. */
	@Implementation
	protected int nativesetOption(int type, String svalue) {
		if (type < 0 || type >= Room.Option.values().length || null == svalue) return ErrorCode.Err_Invalid_Arg;
		switch (Room.Option.values()[type]) {
		case ro_room_reconnect_times: case ro_room_connect_timeout: case ro_video_default_camera:
		case ro_room_rejoin_times:
			if (!svalue.matches("\\d+")) return ErrorCode.Err_Invalid_Arg;
			break;
		case ro_room_options_apply: case ro_video_mixerdata_callback_format:
			break;
		default:
			if (!"true".equals(svalue) && !"false".equals(svalue)) return ErrorCode.Err_Invalid_Arg;
		}
		rs().options.put(type, svalue);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected String nativegetOption(int type) {
		String v = rs().options.get(type);
		return null == v ? "" : v;
	}

	@Implementation
	protected long nativegetMUserManager() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMChat() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMAudio() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMVideo() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMScreen() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMLocalRecord() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMSvrLive() {
		return AvdServer.handle(rs());
	}

	@Implementation
	protected long nativegetMWhiteboard() {
		return AvdServer.handle(rs());
	}
}
