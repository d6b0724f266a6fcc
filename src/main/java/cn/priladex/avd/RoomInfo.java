/*
 * Holds the settings of one room: ids, name, topic, owner and host, passwords, timing, bandwidth,
 * attendee, audio and video limits, and a mode bit set. Constructors range from a full
 * field-by-field form to shortcuts that fill most ids from one room id, with the mcu mode bit and
 * limits of 100. The shortcuts first call setZero to start from empty strings and zeros. The mode
 * is changed and tested through RolePrivilege flag helpers, where a value with the 0x1 bit set
 * asks to clear the other bits it carries. Equality and hashing use roomId only.
 */
package cn.priladex.avd;

public class RoomInfo {
	public static enum RoomStatus {
		scheduled, opening, locked, closed
	}

	/**
	 * RoomMode_p2p is RoomMode_mcu plus the 0x1 clear bit, so setRoomMode(RoomMode_p2p) removes
	 * the mcu bit rather than setting anything.
	 */
	public static final int RoomMode_mcu = 0x80000000;
	public static final int RoomMode_p2p = 0x80000001;
	private static final int RoomMode_clear_set = 0x00000001;

	/**
	 * Each odd value is the even one before it plus the 0x1 clear bit: 0x5 = 0x4 | 0x1 undoes
	 * netacc, and 0x9 = 0x8 | 0x1 undoes hostcontrol.
	 */
	public static final int RoomMode_rm_attr_netacc = 0x00000004;
	public static final int RoomMode_rm_attr_netacc_close = 0x00000005;
	public static final int RoomMode_rm_attr_hostcontrol = 0x00000008;
	public static final int RoomMode_rm_attr_freespeech = 0x00000009;

	/**
	 * 房间id
	 */
	String roomId;
	String appRoomId;
	/**
	 * 房间名称
	 */
	String roomName;
	/**
	 * 房间主题
	 */
	String roomTopic;
	/**
	 * 房主id
	 */
	String ownerId;
	/**
	 * 主持人id
	 */
	String hostId;
	/**
	 * 主持人密码
	 */
	String hostPassword;
	/**
	 * 会议密码
	 */
	String confPassword;

	/**
	 * 开始时间
	 */
	int startTime;
	/**
	 * 持续时间
	 */
	int duration;
	/**
	 * 带宽限制
	 */
	int bandwidth;
	/**
	 * 人数上限
	 */
	int maxAttendee;

	/**
	 * The shortcut constructors give maxAudio and maxVideo the same value as maxAttendee.
	 */
	int maxAudio;

	int maxVideo;
	/**
	 * 会议模式
	 */
	int roomMode;
	/**
	 * 是否声音激活
	 */
	boolean enableVoiceActivated;

	/**
	 * Stores every field, turning each null string into ""; enableVoiceActivated keeps its default
	 * false.
	 */
	public RoomInfo(String roomId, String appRoomId, String roomName,
			String roomTopic, String ownerId, String hostId, String hostPass,
			String confPass, int startTime, int duration, int roomMode,
			int bandwidth, int maxAttendee, int maxAudio, int maxVideo) {
		this.roomId = roomId == null ? "" : roomId;
		this.appRoomId = appRoomId == null ? "" : appRoomId;
		this.roomName = roomName == null ? "" : roomName;
		this.roomTopic = roomTopic == null ? "" : roomTopic;
		this.ownerId = ownerId == null ? "" : ownerId;
		this.hostId = hostId == null ? "" : hostId;
		this.hostPassword = hostPass == null ? "" : hostPass;
		this.confPassword = confPass == null ? "" : confPass;
		this.startTime = startTime;
		this.duration = duration;
		this.roomMode = roomMode;
		this.bandwidth = bandwidth;
		this.maxAttendee = maxAttendee;

		this.maxAudio = maxAudio;
		this.maxVideo = maxVideo;
	}

	/**
	 * setZero runs first, so the checks on roomId and roomName read the fields it just emptied and
	 * both stay ""; only appRoomId comes from the arguments, and the one maxAttendee value also
	 * becomes maxAudio and maxVideo.
	 */
	public RoomInfo(String appRoomId, int roomMode, int maxAttendee) {
		setZero();
		this.roomId = roomId == null ? "" : roomId;
		this.appRoomId = appRoomId == null ? "" : appRoomId;
		this.roomName = roomName == null ? "" : roomName;
		this.roomMode = roomMode;
		this.maxAttendee = maxAttendee;
		this.maxAudio = maxAttendee;
		this.maxVideo = maxAttendee;
	}

	/**
	 * Uses the one id for appRoomId, roomId, roomName and ownerId, with the mcu mode and limits of
	 * 100; the id is stored as given, with no null-to-empty mapping.
	 */
	public RoomInfo(String roomId) {
		setZero();
		this.appRoomId = roomId;

		this.roomId = roomId;
		this.roomName = roomId;
		this.ownerId = roomId;
		this.roomMode = RoomMode_mcu;
		this.maxAttendee = 100;
		this.maxAudio = 100;
		this.maxVideo = 100;
	}

	public RoomInfo(String roomId, boolean enableVoiceActivated) {
		setZero();
		this.appRoomId = roomId;

		this.roomId = roomId;
		this.roomName = roomId;
		this.ownerId = roomId;
		this.roomMode = RoomMode_mcu;
		this.maxAttendee = 100;
		this.maxAudio = 100;
		this.maxVideo = 100;

		this.enableVoiceActivated = enableVoiceActivated;
	}

	/**
	 * Like the voice-activation form, but ownerId and hostId both come from hostId instead of the
	 * room id.
	 */
	public RoomInfo(String roomId, boolean enableVoiceActivated, String hostId) {
		setZero();
		this.appRoomId = roomId;

		this.roomId = roomId;
		this.roomName = roomId;
		this.ownerId = hostId;
		this.hostId = hostId;
		this.roomMode = RoomMode_mcu;
		this.maxAttendee = 100;
		this.maxAudio = 100;
		this.maxVideo = 100;

		this.enableVoiceActivated = enableVoiceActivated;
	}

	/**
	 * Leaves the same state as setZero, with enableVoiceActivated false.
	 */
	public RoomInfo() {
		this.roomId = "";
		this.appRoomId = "";
		this.roomName = "";
		this.roomTopic = "";
		this.ownerId = "";
		this.hostId = "";
		this.hostPassword = "";
		this.confPassword = "";
		this.startTime = 0;
		this.duration = 0;
		this.roomMode = 0;
		this.maxAttendee = 0;
		this.bandwidth = 0;
		this.maxAudio = 0;
		this.maxVideo = 0;
	}

	/**
	 * Resets every field except enableVoiceActivated.
	 */
	private void setZero() {
		this.roomId = "";
		this.appRoomId = "";
		this.roomName = "";
		this.roomTopic = "";
		this.ownerId = "";
		this.hostId = "";
		this.hostPassword = "";
		this.confPassword = "";
		this.startTime = 0;
		this.duration = 0;
		this.roomMode = 0;
		this.maxAttendee = 0;
		this.bandwidth = 0;
		this.maxAudio = 0;
		this.maxVideo = 0;
	}

	public String getRoomId() {
		return this.roomId;
	}

	public String getAppRoomId() {
		return this.appRoomId;
	}

	public String getRoomName() {
		return this.roomName;
	}

	public String getRoomTopic() {
		return this.roomTopic;
	}

	public String getOwnerId() {
		return this.ownerId;
	}

	public String getHostId() {
		return this.hostId;
	}

	public String getConfPassword() {
		return this.confPassword;
	}

	public String getHostPassword() {
		return this.hostPassword;
	}

	public int getStartTime() {
		return this.startTime;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getRoomMode() {
		return this.roomMode;
	}

	public int getMaxAttendee() {
		return this.maxAttendee;
	}

	public int getBandwidth() {
		return this.bandwidth;
	}

	public int getMaxAudio() {
		return this.maxAudio;
	}

	public int getMaxVideo() {
		return this.maxVideo;
	}

	public void setRoomId(String value) {
		this.roomId = value == null ? "" : value;
	}

	public void setAppRoomId(String value) {
		this.appRoomId = value == null ? "" : value;
	}

	public void setRoomTopic(String value) {
		this.roomTopic = value == null ? "" : value;
	}

	public void setRoomName(String value) {
		this.roomName = value == null ? "" : value;
	}

	public void setOwnerId(String value) {
		this.ownerId = value == null ? "" : value;
	}

	public void setHostId(String value) {
		this.hostId = value == null ? "" : value;
	}

	public void setConfPassword(String value) {
		this.confPassword = value == null ? "" : value;
	}

	public void setHostPassword(String hostPass) {
		this.hostPassword = hostPass == null ? "" : hostPass;
	}

	public void setStartTime(int value) {
		this.startTime = value;
	}

	public void setDuration(int value) {
		this.duration = value;
	}

	public void setMaxAttendee(int value) {
		this.maxAttendee = value;
	}

	public void setBandwidth(int value) {
		this.bandwidth = value;
	}

	public void setMaxAudio(int value) {
		this.maxAudio = value;
	}

	public void setMaxVideo(int value) {
		this.maxVideo = value;
	}

	/**
	 * True when the mcu bit 0x80000000 is set in roomMode.
	 */
	public boolean isMcu() {
		return RolePrivilege.hasFlag(roomMode, RoomMode_mcu);
	}

	/**
	 * Without the 0x1 bit, the flag is set through setFlag. For example, from 0x80000000,
	 * setRoomMode(0x4) sets bit 0x4, giving 0x80000004. A later setRoomMode(0x5) strips the 0x1 to
	 * get 0x4 and clears that bit, giving 0x80000000 again.
	 */
	public void setRoomMode(int flag) {
		// a flag carrying RoomMode_clear_set clears the remaining bits instead of setting them
		if (RolePrivilege.hasFlag(flag, RoomMode_clear_set)) {
			int dwFlag = RolePrivilege.clearFlag(flag, RoomMode_clear_set);

			roomMode = RolePrivilege.clearFlag(roomMode, dwFlag);
		} else {
			roomMode = RolePrivilege.setFlag(roomMode, flag);
		}
	}

	/**
	 * Mirrors setRoomMode: a plain mode asks whether its bits are set, while a mode carrying the
	 * 0x1 bit asks whether the remaining bits are absent, so
	 * hasMode(RoomMode_rm_attr_netacc_close) is true exactly when hasMode(RoomMode_rm_attr_netacc)
	 * is false.
	 */
	public boolean hasMode(int mode) {
		if (RolePrivilege.hasFlag(mode, RoomMode_clear_set)) {
			int dwFlag = RolePrivilege.clearFlag(mode, RoomMode_clear_set);

			return !RolePrivilege.hasFlag(this.roomMode, dwFlag);
		} else {
			return RolePrivilege.hasFlag(this.roomMode, mode);
		}
	}

	/**
	 * Equality is by roomId alone, and so is the hash code. A null or non-RoomInfo argument gives
	 * false.
	 */
	@Override
	public boolean equals(Object obj) {
		RoomInfo objd = obj instanceof RoomInfo ? (RoomInfo) obj : null;
		if (null == objd) {
			return false;
		}
		return objd.getRoomId().equals(getRoomId());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null roomId, which the single-id constructors can store;
		// hashing the same field that equals compares keeps equal rooms' hash codes equal.
		return java.util.Objects.hashCode(roomId);
	}

	@Override
	public String toString() {
		return "Room: id=" + roomId + ",mode=" + roomMode + ",maxu="
				+ maxAttendee + ",maxa=" + maxAudio + ",maxv=" + getMaxVideo()
				+ ", enableVoiceActivated=" + enableVoiceActivated;
	}

}
