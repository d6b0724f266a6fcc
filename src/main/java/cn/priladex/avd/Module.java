/*
 * Base class for a room's feature modules. Each module keeps its room, a Type tag and a native
 * object handle. createModule maps a Type to its concrete module and registers it with the room.
 * Owner and name lookups chain through other modules: getOwnerName goes through getOwnerId to
 * getUserName, and isSelfDevice goes through getOwnerId to isSelfUser. Both paths rely on the
 * room's usermanager module.
 */
package cn.priladex.avd;

import android.text.TextUtils;

import javax.annotation.Nullable;

@Keep
public class Module {
	private static final String TAG = "Module";

	protected enum Type {usermanager, chat, audio, video, screen, localrecord, svrlive, MWhiteboard};

	private Type type;
	protected long nativeobj;
	private Room room;

	protected Type getType() { return type;};
	
	protected Module(Room room, Type type, long nativeobj) {
		this.type = type;
		this.room = room;
		this.nativeobj = nativeobj;
	}

	@Nullable
	protected static Module createModule(Room room, Type type) {
		Module newmod = null;
		// Each of the eight Type values maps to one subclass. A null type makes the switch throw
		// NullPointerException.
		switch(type) {
			case usermanager:
				newmod = new MUserManager(room);
				break;
			case chat:
				newmod = new MChat(room);
				break;
			case audio:
				newmod = new MAudio(room);
				break;
			case video:
				newmod = new MVideo(room);
				break;
			case screen:
				newmod = new MScreen(room);
				break;
			case localrecord:
				newmod = new MLocalRecord(room);
				break;
			case svrlive:
				newmod = new MSvrLive(room);
				break;
			case MWhiteboard:
				newmod = new MWhiteboard(room);
				break;
		}

		if(null != newmod)
			room.addModule(newmod);
		
		return newmod;
	}
	
	/**
	 * Empty hook; subclasses override it to release their own resources.
	 */
	protected void dispose() {
		
	}
	
	public Room getRoom() {
		return room;
	}
	
	@Nullable
	public MUserManager getUserManager() {
		return (MUserManager)(room.getModule(Type.usermanager));
	}
	
	@Nullable
	public String getOwnerId(String deviceId) {
		String ownerId = "";
		// Any module other than the user manager resolves the owner natively. The user manager
		// delegates to the chat module, so the room must have one.
		if(Type.usermanager != getType())
			ownerId = nativegetOwnerId(deviceId);
		else {
			Module chat = room.getModule(Type.chat);
			ownerId = chat.getOwnerId(deviceId);
		}
		
		// Null and empty owner ids both come back as "", so callers never receive null from this
		// method.
		return TextUtils.isEmpty(ownerId) ?"" : ownerId;
	}
	
	@Nullable
	public String getOwnerName(String deviceId) {
		return getUserName(getOwnerId(deviceId));
	}
	
    @Nullable
    public String getUserName(String userId) {
    	// Requires the room's usermanager module; getUserManager returns whatever room.getModule
    	// gives, and the call is made on it directly.
    	User user = getUserManager().getUser(userId);
    	if(null == user)
    		return null;
    	
    	return user.getUserName();
    }
    
    public boolean isSelfUser(String userId) {
    	if(null == userId)
    		return false;
    	
    	return userId.equals(getUserManager().getSelfUserId());
    }
    
    public boolean isSelfDevice(String deviceId) {
    	if(null == deviceId)
    		return false;
    	
    	// An unknown device yields "" from getOwnerId, which is then compared with the self user
    	// id.
    	return isSelfUser(getOwnerId(deviceId));
    }
	private native String nativegetOwnerId(String deviceId);
}
