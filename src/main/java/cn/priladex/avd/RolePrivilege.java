/*
 * Bit flags for role privileges, with helpers to set, clear and test them. Calls to native code
 * get or set the default role, the privileges of each role, and a user's role or privileges.
 * Privileges are an int bitmask combined from the privilege_ constants. isRole and hasPrivilege
 * read this object's own role and privileges fields and do not call native code.
 */
package cn.priladex.avd;

@Keep
public class RolePrivilege {
	private static final String TAG = "RolePrivilege";
	public static interface Listener {
	    public void onUserRoleNotify(String userId, String role);
	    public void onUserPrivilegesNotify(String userId, int privileges);
	    public void onRolePrivilegesNotify(String role, int privileges);
	}
	
	/**
	 * Returns a new value and does not change the caller's variable. For example, setFlag(0,
	 * privilege_chat_privatemessage) is 2, and clearFlag(3, privilege_chat_publicsmessage) is 2.
	 */
	public static int setFlag(int value, int flag) {
		value |= flag;
		return value;
	}
	public static int clearFlag(int value, int flag) {
		value &= ~flag;
		return value;
	}
	public static boolean hasFlag(int value, int flag) {
		// True if any bit of flag is set, so a combined mask passes on a partial match: hasFlag(1,
		// 3) is true.
		return (0 != (value & flag));
	}
	
	/**
	 * Bits are grouped by area: chat uses 0–1, audio 4–5, video 8–11, screen 16, and room 24–29
	 * and 31.
	 */
	public static final int privilege_chat_publicsmessage = (1<<0);
	public static final int privilege_chat_privatemessage = (1<<1);
	
	public static final int privilege_audio_openmicrophone = (1<<4);
	public static final int privilege_audio_openremotemicrophone = (1<<5);
	
	public static final int privilege_video_subscriblecamera = (1<<8);
	public static final int privilege_video_publishcamera = (1<<9);
	public static final int privilege_video_publishremotecamera = (1<<10);
	public static final int privilege_video_setpublishcapbility = (1<<11);
	
	public static final int privilege_screen_publishscreen =(1<<16);
	public static final int privilege_room_updateappdata = (1<<24);
	public static final int privilege_room_closeroom = (1<<25);
	public static final int privilege_room_updateroomstatus = (1<<26);
	public static final int privilege_room_kickoutuser = (1<<27);
	public static final int privilege_room_grantrole = (1<<28);
	public static final int privilege_room_updateroleprivilege = (1<<29);
	/**
	 * 1<<31 is Integer.MIN_VALUE, so any mask holding this bit is negative. The bitwise helpers
	 * still handle it correctly.
	 */
	public static final int privilege_room_grantprivilege = (1<<31);
	
	private String role;
	private int privileges;//privilege_ 
	
	public int setDefaultRole(String role) {
		Tlog.i(TAG, "setDefaultRole,role:"+role);
		return nativesetDefaultRole(role);
	}
	
	public String getDefaultRole() {
		return nativegetDefaultRole();
	}
	
	public int updateRolePrivileges(String role, int privileges) {
		Tlog.i(TAG, "updateRolePrivileges,role:"+role+",privileges:"+privileges);
		return nativesetRolePrivilege(role, privileges);
	}
	
	public int getRolePrivileges(String role) {
		return nativegetRolePrivilege(role);
	}
	
	public int updateUserRole(String userId, String role) { //uid,role
		Tlog.i(TAG, "updateUserRole,userId:"+userId+",role:"+role);
		return nativeupdateUserRole(userId, role);
	}
	
	public int updateUserPrivileges(String userId, int privileges) {
		Tlog.i(TAG, "updateUserRole,userId:"+userId+",privileges:"+privileges);
		return nativeupdateUserPrivileges(userId, privileges);
	}
	
	/**
	 * role must be non-null here, because equals is called on it.
	 */
	public boolean isRole(String value) { return this.role.equals(value);}
	public boolean hasPrivilege(int privilege) {
		return hasFlag(this.privileges, privilege);
	}
	
	
	private native String nativegetDefaultRole();
	private native int nativesetDefaultRole(String role) ;
	private native int nativesetRolePrivilege(String role, int privileges);
	private native int nativegetRolePrivilege(String role);
	private native int nativeupdateUserRole(String uid, String role);
	private native int nativeupdateUserPrivileges(String uid, int privileges);
}
