/*
 * Java front for a native service that creates, removes and lists outgoing users of a room, held
 * as a process-wide singleton with a native handle. Request methods log and forward to native
 * methods, returning their int codes at once. Results return through a native listener around an
 * SDKListener, which posts Messages to a main-looper Handler that calls the user's Listener.
 * Create and destroy results travel in a Bundle built by obtainMessage1, while the user list
 * travels in arg1 and obj. setListener(non-null) sets this up once, and setListener(null) tears it
 * down.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class AVDOutgoing {
    private static final String TAG = "AVDOutgoing";

    /**
     * Lazy holder: the instance is built on the first instance() call, and a constructor failure
     * surfaces there as ExceptionInInitializerError.
     */
    private static class SingletonHolder {
        static final AVDOutgoing INSTANCE = new AVDOutgoing();
    }

    public static AVDOutgoing instance() {
        return SingletonHolder.INSTANCE;
    }


    // setup listenr
    private long nativeobj = 0;
    /**
     * Zero means no native listener; it guards initWithCB so setup happens once until dispose.
     */
    private long nativeListener = 0;
    private Listener listener4cb = null;
    private Handler listenerHandler = null;
    private SDKListener listener4native = null;


    /**
     * Codes shared by SDKListener and handleMessage; they must stay distinct.
     */
    private static final int msg_onCreateOutgoingUser = 1;
    private static final int msg_onDestoryOutgoingUser = 2;
    private static final int msg_onGetOutgoingUsers = 3;


    private AVDOutgoing() {
        nativeobj = nativegetAVDOutgoing();
        if (0 == nativeobj)
            throw new RuntimeException("Failed to Create AVDOutgoing!");
    }

    /**
     * Always swaps in cb. The Handler and native listener are built only on the first call, with
     * initHandler first so listener4native exists.
     */
    protected void initWithCB(Listener cb) {
        this.listener4cb = cb;
        if(0 == this.nativeListener) {
            this.initHandler();
            this.nativeListener = this.nativeCreateListener(this.listener4native);
            Tlog.d(TAG, "initWithCB, Create nativelistener:" + this.nativeListener);
        }
    }

    /**
     * After this, SDKListener callbacks find no handler and are dropped until setListener is
     * called again.
     */
    protected void dispose() {
        if( 0 != this.nativeListener) {
            this.nativeFreeListener(this.nativeListener);
            this.nativeListener = 0;
        }
        this.listener4cb = null;
        this.listenerHandler = null;
        this.listener4native = null;
    }

    public boolean setListener(final Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + this.listener4native + ",listenerHandler=" + this.listenerHandler);

        if(null == listener) {
            this.dispose();
        } else {
            this.initWithCB(listener);
        }

        Tlog.v(TAG, "setListener, out:");
        return true;
    }

    // outgoing user
    public int createOutgoingUser(String roomId, User user, String user_address, String loginName, String loginPass, String assist_address) {
        Tlog.i(TAG, "createOutgoingUser, roomId:" + roomId + ",userid=" + user.getUserId() +
                ",user_address=" + user_address + ",loginName=" + loginName + ",assist=" + assist_address);

        return this.nativecreateOutgoingUser(roomId, user, user_address, loginName, loginPass, assist_address);
    }

    public int destoryOutgoingUser(String roomId, String userid, String user_address) {
        Tlog.i(TAG, "destoryOutgoingUser, roomId:" + roomId + ",userid=" + userid
                + ",user_address=" + user_address );

        return this.nativedestoryOutgoingUser(roomId, userid, user_address);
    }

    public int getOutgoingUsers(String roomId) {
        Tlog.i(TAG, "getOutgoingUsers, roomId:" + roomId);

        return this.nativegetOutgoingUsers(roomId);
    }


    private static native long nativegetAVDOutgoing();
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerPtr);

    // outgoing user
    private native int nativecreateOutgoingUser(String roomId, User user, String user_address, String loginName, String loginPass, String assist_address);

    private native int nativedestoryOutgoingUser(String roomId, String userid, String user_address);

    private native int nativegetOutgoingUsers(String roomId);

    /**
     * Creates the SDKListener if it is missing, then builds the Handler only once through
     * AVDEngine.runOnLoopThreadSync; it always returns true.
     */
    private boolean initHandler() {
        if(null == this.listener4native)
            this.listener4native = new SDKListener();

        if( null != this.listenerHandler)
            return true;

        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        // Bound to the main looper, so callbacks run on the main thread. Create and destroy
        // results arrive in the message Bundle; the user list arrives in arg1 and obj, its roomId
        // in the Bundle.
        this.listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // Without a listener, the message goes to the base Handler and is discarded.
                if(null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }

                switch(msg.what) {
                    case msg_onCreateOutgoingUser:
                        listener4cb.onCreateOutgoingUser(msg.getData().getInt("result"),
                                msg.getData().getString("roomId"),
                                msg.getData().getString("userId"),
                                msg.getData().getString("userAddress"));
                        break;
                    case msg_onDestoryOutgoingUser:
                        listener4cb.onDestoryOutgoingUser(msg.getData().getInt("result"),
                                msg.getData().getString("roomId"),
                                msg.getData().getString("userId"),
                                msg.getData().getString("userAddress")
                        );
                        break;
                    case msg_onGetOutgoingUsers:
                        // Unlike create and destroy, the result here is in arg1, and only roomId
                        // is in the Bundle.
                        listener4cb.onGetOutgoingUsers(msg.arg1, msg.getData().getString("roomId"), (List<User>)msg.obj);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        return true;
    }

    public interface Listener {
        public void onCreateOutgoingUser(int result, String roomId, String userId, String userAddress);

        public void onDestoryOutgoingUser(int result, String roomId, String userId, String userAddress);

        public void onGetOutgoingUsers(int result, String roomId, List<User> users);
    }

    /**
     * Registered with native code. Create and destroy callbacks go through obtainMessage1, and the
     * user list is posted with the result in arg1.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        public void onCreateOutgoingUser(int result, String roomId, String userid, String user_address) {
            // With no handler, for example after dispose, the callback is dropped.
            if(null == listenerHandler) {
                return;
            }
            Message msg = obtainMessage1(msg_onCreateOutgoingUser, result, roomId, userid, user_address);            
            listenerHandler.sendMessage(msg);
        }

        public void onDestoryOutgoingUser(int result, String roomId, String userid, String user_address) {
            if(null == listenerHandler) {
                return;
            }
            Message msg = obtainMessage1(msg_onDestoryOutgoingUser, result, roomId, userid, user_address);  
            listenerHandler.sendMessage(msg);
        }

        public void onGetOutgoingUsers(int result, String roomId, List<User> users) {
            if(null == listenerHandler) {
                return;
            }
            // users is passed by reference in obj and cast back unchecked in handleMessage.
            Message msg = Message.obtain(listenerHandler, msg_onGetOutgoingUsers, result, 0, users);
            msg.getData().putString("roomId", roomId);
            listenerHandler.sendMessage(msg);
        }
    }

    /**
     * Message.obtain(listenerHandler) sets the target, and arg1 stays 0 because the result goes in
     * the Bundle. The Bundle keys must match the reads in handleMessage.
     */
    private Message obtainMessage1(int what, int result, String roomId, String userId, String user_address) {
        Message msg = Message.obtain(listenerHandler);
        msg.what = what;

        Bundle data = new Bundle();
        data.putInt("result", result);
        data.putString("roomId", roomId);
        data.putString("userId", userId);
        data.putString("userAddress", user_address);
        msg.setData(data);

        return msg;
    }

}
