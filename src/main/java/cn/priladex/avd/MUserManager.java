/*
 * Wraps the native user-manager module of a Room. Most public methods pass straight to a native
 * call. getParticipants also turns a null result into an empty list and moves users with video on
 * to the front. User events from native code reach an internal SDKListener, whose native side is
 * created when the module is built; it posts each event as a Message to a main-looper Handler,
 * which calls the app's Listener.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class MUserManager extends Module {
    static private final String TAG = "MUserManager";

    /**
     * Native listener handle; 0 means none exists yet. initNativeListener checks it so the
     * listener is created once, and dispose resets it after freeing it.
     */
    private long nativeListener = 0;

    /** if the listener is nullptr, no callback will be invoked. */
    @Nullable
    private Listener listener4cb = null;
    @Nullable
    private Handler listenerHandler = null;
    @Nullable
    private SDKListener listener4native = null;

    /**
     * Casts whatever module the room holds under Type.usermanager.
     */
    public static @Nullable MUserManager getUserManager(Room room) {
        return (MUserManager)room.getModule(Type.usermanager);
    }

    /**
     * Creates the native listener right away, so events are routed even before setListener is
     * called. Until an app listener exists, the handler drops them.
     */
    protected MUserManager(Room room) {
        super(room, Type.usermanager, room.nativegetMUserManager());
        Tlog.d(TAG, "UserManager, nativeUserManager:" + nativeobj);
        initNativeListener();
    }

    @Override
    protected void dispose() {
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;
    }

    /**
     * Passing null only clears listener4cb and keeps the native listener in place. A non-null
     * listener calls initNativeListener, which does nothing once the handle is set. Always returns
     * true.
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;
        if (null != listener)
            initNativeListener();
        Tlog.v(TAG, "setListener, out");

        return true;
    }

    private void initNativeListener() {
        // The handle guard means repeated calls neither rebuild the handler nor create a second
        // native listener.
        if (0 != nativeListener)
            return;
        // Must come before nativeCreateListener, because that call receives listener4native, which
        // initHandler creates.
        initHandler();
        nativeListener = nativeCreateListener(listener4native);
        Tlog.d(TAG, "initNativeListener, Create nativelistener:" + nativeListener);
    }
    
    public int updateUser(User user)
    {
    	return nativeupdateUser(user);
    }
    
    public boolean hasUser(String userId)
    {
    	return nativehasUser(userId);
    }
    
    public User getUser(String userId)
    {
        return nativegetUser(userId);
    }
    
    public User getHost()
    {
        return nativegetHost();
    }
    
    public User getSelfUser()  
    {
    	return nativegetSelfUser();
    }

    public String getSelfUserId()
    {
    	return nativegetSelfUserId();
    }

    public String getSelfUserData()
    {
    	return nativegetSelfUserData();
    }
    
    public int updateSelfUserData(String userData)
    {
    	return nativeupdateSelfUserData(userData);
    }
    
    public int updateUserName(String userId, String newUserName)
    {
    	return nativeupdateUserName(userId, newUserName);
    }
    
    public int updateSelfUserStatus(int status)
    {
    	return nativeupdateSelfUserStatus(status);
    }
    
    public int getParticipantsCount()
    {
    	return nativegetParticipantsCount();
    }
    
    public List<User> getParticipants(int begindex, int ncount)
    {
    	List<User> users = nativegetParticipants(begindex,ncount);
        Tlog.d(TAG,"getParticipants, count=" + (null == users?0:users.size()));
        // A null from native code becomes a new empty list, so callers can iterate without
        // checking.
        if (users == null) {
        	return new ArrayList<>();
        }
        // users with video on come first
        if (users.size() >= 2) {
        	// Collections.sort is stable, so users keep their native order within each group: [A
        	// off, B on, C off, D on] becomes [B, D, A, C]. Every user's getStatus must return
        	// non-null for this comparator to work.
        	Collections.sort(users, new Comparator<User>() {

				@Override
				public int compare(User o1, User o2) {
					if (o1.getStatus().isVideoOn() && !o2.getStatus().isVideoOn()) {
						return -1;
					} else if (!o1.getStatus().isVideoOn() && o2.getStatus().isVideoOn()) {
						return 1;
					} else {
						return 0;
					}
				}
			});
        }
    	return users;
    }
    



    /**
     * onUserLeaveNotify has two overloads, and the one with a reason is sent under its own message
     * code.
     */
    public interface Listener {
        void onUserJoinNotify(User user);
        void onUserLeaveNotify(User user);
        void onUserLeaveNotify(int reason, User user);
        void onUserUpdateNotify(User user);
        void onUserStatusNotify(int status, String fromId);
        void onUserDataNotify(String userData, String fromId);
    }    


    
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerHandle);
    private native int nativeupdateUser(User user);
    private native boolean nativehasUser(String userId);
    private native User nativegetUser(String userId);
    private native User nativegetHost();
    private native User nativegetSelfUser();
    private native String nativegetSelfUserId();
    private native String nativegetSelfUserData();
    private native int nativeupdateSelfUserData(String userData);
    private native int nativeupdateUserName(String userId, String newUserName);
    private native int nativeupdateSelfUserStatus(int status);
    private native int nativegetParticipantsCount();
    private native List<User> nativegetParticipants(int begindex, int ncount);


    /**
     * Makes the SDKListener if it is missing, then builds the main-looper handler through
     * AVDEngine.runOnLoopThreadSync, but only while listenerHandler is null. Always returns true.
     */
    private boolean initHandler() {
        if (null == listener4native) {
        	listener4native = new SDKListener();    
        }
            	
        if (null != listenerHandler)
            return true;

        AVDEngine.runOnLoopThreadSync(
            new Runnable() {
                @Override
                public void run() {
                    initHandler_main();
                }
            });

        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no listener set, the event is used up here and not replayed later.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch (msg.what) {
                    case msg_onUserJoinNotify:
                    	listener4cb.onUserJoinNotify((User) msg.obj);
                    	break;

                    case msg_onUserLeaveNotify:
                    	listener4cb.onUserLeaveNotify((User) msg.obj);
                    	break;
                    case msg_onUserLeaveExceptionNotify:
                    	// Reads the reason from arg1; SDKListener stores it in both arg1 and arg2.
                    	listener4cb.onUserLeaveNotify(msg.arg1, (User)  msg.obj);
                    	break;

                    case msg_onUserUpdateNotify:
                    	listener4cb.onUserUpdateNotify((User) msg.obj);
                    	break;
                    case msg_onUserStatusNotify:
                    	listener4cb.onUserStatusNotify(msg.arg1, (String) msg.obj);
                    	break;
                    case msg_onUserDataNotify:
                    	// Both strings come from the Bundle built by obtainMessage, under the same
                    	// two keys used there.
                    	listener4cb.onUserDataNotify(msg.getData().getString("userData"), msg.getData().getString("fromId"));
                    	break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };

        return true;
    }

    /**
     * Message codes shared by SDKListener and the handler's switch; each only has to be distinct.
     */
    private static final int msg_onUserJoinNotify = 1;
    private static final int msg_onUserLeaveNotify = 2;
    private static final int msg_onUserUpdateNotify = 3;
    private static final int msg_onUserStatusNotify = 4;
    private static final int msg_onUserDataNotify = 5;
    private static final int msg_onUserLeaveExceptionNotify = 6;

    /**
     * Each callback returns without posting when listenerHandler is null. Events carrying one
     * object use Message.obtain(handler, what, obj), which leaves arg1 at 0; status and reason
     * travel in arg1.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

    	@Override
        public void onUserJoinNotify(User user) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onUserJoinNotify, user);
            listenerHandler.sendMessage(msg);
        }

    	@Override
        public void onUserLeaveNotify(User user) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onUserLeaveNotify, user);
            listenerHandler.sendMessage(msg);
        }
    	
    	@Override
        public void onUserLeaveNotify(int reason, User user) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onUserLeaveExceptionNotify, reason, reason, user);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onUserUpdateNotify(User user) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onUserUpdateNotify, user);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onUserStatusNotify(int status,String fromId) {
        	
        	if(null == listenerHandler)
        		return;
        	
        	
        	Message msg = Message.obtain(listenerHandler, msg_onUserStatusNotify,status, 0, fromId);
        	listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onUserDataNotify(String userData,String fromId) {
        	
        	if(null == listenerHandler)
        		return;
        	
        	
        	Message msg = obtainMessage(msg_onUserDataNotify, userData, fromId);
        	listenerHandler.sendMessage(msg);
        }
    }
    
    /**
     * A Message has only one obj slot, so the two strings travel in a Bundle, and the keys must
     * match the reads in handleMessage. The message targets listenerHandler, which the caller has
     * already checked is non-null.
     */
    private Message obtainMessage(int what, String userData,String fromId)
    {
    	Message msg = Message.obtain(listenerHandler);
    	msg.what = what;
    	Bundle data = new Bundle();
    	data.putString("userData", userData);
    	data.putString("fromId", fromId);
    	msg.setData(data);
    	return msg;
    }
}
