/*
 * Wraps the native chat object of a Room: messages are sent and history is read through direct
 * native calls, while incoming messages flow the other way. The native side calls an SDKListener,
 * which posts each Message to a Handler bound to the main looper, and that Handler invokes the
 * app's Listener. The native listener is created in the constructor, before any app listener
 * exists, so messages arriving with no listener set are dropped. That native listener is freed
 * only by dispose.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import javax.annotation.Nullable;

public class MChat extends Module {
	private static final String TAG = "MChat"; // tag for log

    /**
     * Holds one chat message. Only the text can be changed after construction, and toString leaves
     * out fromName.
     */
    public static class Message {
        private int timestamp;
        private String fromId;
        private String fromName;
        private String message;
        public Message(int timestamp, String fromId, String fromName, String message) {
            this.timestamp = timestamp;
            this.fromId = fromId;
            this.fromName = fromName;
            this.message = message;
        }

        public int getTimeStamp() {
            return timestamp;
        }

        public String getFromId() {
            return fromId;
        }

        public String getFromName() {
            return fromName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String value) {
            this.message = value;
        }

        @Override
        public String toString() {
            return "Message: ts="+timestamp+",from="+fromId+",msg="+message;
        }
    }

    /**
     * Handle of the native listener. Zero means none exists; it is set by initNativeListener and
     * reset by dispose.
     */
    private long nativeListener = 0;
    /**
     * App callback, read on the main thread by listenerHandler; while it is null, incoming
     * messages are consumed without dispatch.
     */
    private @Nullable Listener listener4cb = null;
    private @Nullable Handler listenerHandler = null;
    /**
     * Java object passed to nativeCreateListener. It is created lazily by initHandler and then
     * kept for the module's lifetime.
     */
    private @Nullable SDKListener listener4native = null;

	/**
	 * Get a reference to the {@link MChat} module object, has one MChat {@link Module} within one {@link Room}
	 * @param room the Room reference
	 * */
	public static @Nullable MChat getChat(final Room room)
	{
        return (MChat) room.getModule(Type.chat);
	}

    protected MChat(Room room) {
        super(room, Module.Type.chat, room.nativegetMChat());
        Tlog.d(TAG,"MChat, nativeChat:" + nativeobj);
        // Creating the native listener here routes incoming messages even before setListener is
        // called.
        initNativeListener();
    }

	@Override
	protected void dispose() {
        // Only a nonzero handle is freed, so a second dispose only rezeroes the fields.
        if( 0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;
	}

    /** Chat listener. */
    public interface Listener {
        void onPublicMessage(Message message);
        void onPrivateMessage(Message message);
    }

    /**
     * Passing null only clears the callback: the native listener stays alive and later messages
     * are dropped in the handler. The result is true in every case.
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG,"setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;
        if(null != listener) {
            initNativeListener();
        }
        Tlog.v(TAG,"setListener, out:");
        return true;
    }

    public void initNativeListener() {
        // The guard keeps this idempotent, so setListener may call it repeatedly without creating
        // more native listeners.
        if(0 != nativeListener) {
            return;
        }

        // This must come before nativeCreateListener, because it is what creates listener4native;
        // otherwise null would be passed to native code.
        initHandler();
        nativeListener = nativeCreateListener(listener4native);
        Tlog.d(TAG,"initNativeListener, Create nativelistener:" + nativeListener);
    }

    public int sendPublicMessage(String message) {
        Tlog.d(TAG,"MChat, sendPublicMessage, message:" + message);
        return nativesendPublicMessage(message);
    }

    public int sendPrivateMessage(String message, String toId) {
        Tlog.d(TAG,"MChat, sendPrivateMessage, message:" + message + ",toId:" + toId);
        return nativesendPrivateMessage(message, toId);
    }

    /**
     * The paging arguments are passed to native code unchanged and only logged here; latest is not
     * logged.
     */
    public List<Message> getPublicHistoryMessage(boolean latest, int begindex, int ncount) {
        Tlog.d(TAG,"MChat, getPublicHistoryMessage, begindex:" + begindex + ",ncount:" + ncount);
        return nativegetPublicHistoryMessage(latest, begindex, ncount);
    }

    public List<Message> getPrivateHistoryMessage(String userId, boolean latest, int begindex, int ncount) {
        Tlog.d(TAG,"MChat, getPrivateHistoryMessage, begindex:" + begindex + ",ncount:" + ncount);
        return nativegetPrivateHistoryMessage(userId, latest, begindex, ncount);
    }

    /**
     * Bridges native callbacks to the main thread. An event that arrives before listenerHandler
     * exists is silently discarded.
     */
    private class SDKListener implements Listener {
        public SDKListener() {
        }

        @Override
        public void onPublicMessage(Message message) {
            if (null == listenerHandler) return;
            // The Message is obtained with listenerHandler as its target, msg_onPublicMessage as
            // what and the chat Message as obj, so handleMessage can route it by what.
            android.os.Message msg = android.os.Message.obtain(listenerHandler, msg_onPublicMessage, message);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onPrivateMessage(Message message) {
            if (null == listenerHandler) return;
            android.os.Message msg = android.os.Message.obtain(listenerHandler, msg_onPrivateMessage, message);
            listenerHandler.sendMessage(msg);
        }
    }

    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerHandle);
    private native int nativesendPublicMessage(String message);
    private native int nativesendPrivateMessage(String message, String toId);
    private native List<Message> nativegetPublicHistoryMessage(boolean latest, int begindex, int ncount);
    private native List<Message> nativegetPrivateHistoryMessage(String userId, boolean latest, int begindex, int ncount);

    /**
     * Each of the two objects is created at most once, and the method returns true in every case.
     */
    private boolean initHandler() {
        if (null == listener4native) {
            listener4native = new SDKListener();
        }
        if (null != listenerHandler) return true;

        // create the main-looper handler from the engine's loop thread
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                // Because the call is synchronous, listenerHandler is set before initHandler
                // returns and therefore before the native listener is registered.
                initHandler_main();
            }
        });
        return true;
    }

    /**
     * These what codes link SDKListener's posts to the switch in handleMessage, so both sides must
     * use the same values.
     */
    private static final int msg_onPublicMessage       = 1;
    private static final int msg_onPrivateMessage		= 2;

    private boolean initHandler_main() {
        // Binding to the main looper makes every Listener callback run on the main thread,
        // whichever thread the native side calls from.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                Tlog.v(TAG,"handleMessage, msg:" + msg.toString());
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }
                // msg.obj holds the chat Message stored by SDKListener, so the cast matches what
                // was posted; unknown codes are ignored.
                switch(msg.what) {
                    case msg_onPublicMessage:
                        listener4cb.onPublicMessage((Message)msg.obj);
                        break;

                    case msg_onPrivateMessage:
                        listener4cb.onPrivateMessage((Message)msg.obj);
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }


}
