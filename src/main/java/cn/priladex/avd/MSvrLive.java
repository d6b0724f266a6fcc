/*
 * Wraps the native server-side live module of a Room. Each public call logs its arguments, some
 * reject an empty live id, and the rest pass straight to a native method that returns an int code.
 * Events from native code go to an internal SDKListener, which is handed to native code when the
 * module is built. SDKListener wraps each event in a Message and posts it to a Handler bound to
 * the main looper, and that Handler calls whichever Listener the app set last. VideoItem and
 * MixVideos carry the layout settings for mixMedia4Live, and dispose releases the native listener
 * handle and the native object.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class MSvrLive extends Module {
	static private final String TAG = "MSvrLive";	    
    /**
     * Handle returned by nativeCreateListener; 0 means none has been created yet. setListener
     * checks it so the native listener is made only once, and dispose sets it back to 0 after
     * freeing it.
     */
    private long nativeListener = 0;
    
    /**
     * Placement of one source in a mix: position, size, stacking order, alpha and scaling mode.
     * The scaling mode has a getter but no setter, so only the no-argument constructor gives it a
     * value.
     */
    static public class VideoItem {
        String id;
        float x;
        float y;
        float width;
        float height;
        int zorder;
        int alpha;
        VideoRenderer.ScalingType render;
        /**
         * Zeroes the geometry, alpha and zorder and picks aspect-fit scaling; id stays null until
         * setId is called.
         */
        public VideoItem()
        {
            height = 0;
            width = 0;
            y = 0;
            x = 0;
            alpha = 0;
            zorder = 0;
            render = VideoRenderer.ScalingType.Scale_Aspect_Fit;
        }
        /**
         * Sets only id, geometry and zorder, so alpha keeps its default of 0.
         */
        public VideoItem(String aId, float ax, float ay, float aw, float ah, int az)
        {
            id = aId;
            x = ax;
            y = ay;
            width = aw;
            height = ah;
            zorder = az;
        }
        
        public String getId() {
    		return id;
    	}

    	public void setId(String value) {
    		id = value;
    	}

        public float getX() {
    		return x;
    	}

    	public void setX(float value) {
    		x = value;
    	}

        public float getY() {
    		return y;
    	}

    	public void setY(float value) {
    		y = value;
    	}

        public float getWidth() {
    		return width;
    	}

    	public void setWidth(float value) {
    		width = value;
    	}

        public float getHeight() {
    		return height;
    	}

    	public void setHeight(float value) {
    		height = value;
    	}

        public int getZorder() {
    		return zorder;
    	}

    	public void setZorder(int value) {
    		zorder = value;
    	}

        public int getAlpha() {
    		return alpha;
    	}

    	public void setAlpha(int value) {
    		alpha = value;
    	}

        public VideoRenderer.ScalingType getRenderType() {
    		return render;
    	}

    	/**
    	 * MixVideos.toString joins these strings into the mixMedia4Live log line.
    	 */
    	@Override
    	public String toString() {
    		return "video--id:" + id + " x:" + x + " y:" + y + " w:" + width + " h:" + height + " z:" + zorder + " r:" + render;
    	}       
    }
    
    /**
     * Output canvas settings plus the per-source layout passed to mixMedia4Live. videos starts
     * empty, and getVideos returns the field itself, so apps fill the layout through it.
     */
    static public class MixVideos {
    	int mixWidth;
        int mixHeight;
    	int backgroundColor;
    	int outBitrate;
    	int outFps;
    	List<VideoItem> videos = new ArrayList<VideoItem>();

    	public MixVideos() {
    		mixHeight = 0;
    		mixWidth = 0;
    		backgroundColor = 0;
    		outBitrate = 0;
    		outFps = 0;
    	}
    	
    	/**
    	 * Width, height and bitrate come from the caller, while background colour and fps stay 0
    	 * until their setters are called.
    	 */
    	public MixVideos(int aw,int ah, int outbt) {
    		mixWidth = aw;
    		mixHeight = ah;
    		outBitrate = outbt;
    		backgroundColor = 0;
    		outFps = 0;
    	}
    	
    	

        public int getMixWidth() {
    		return mixWidth;
    	}

    	public void setMixWidth(int value) {
    		mixWidth = value;
    	}

        public int getMixHeight() {
    		return mixHeight;
    	}

    	public void setMixHeight(int value) {
    		mixHeight = value;
    	}

        public int getBackgroundColor() {
    		return backgroundColor;
    	}

    	public void setBackgroundColor(int value) {
    		backgroundColor = value;
    	}

        public int getOutBitrate() {
    		return outBitrate;
    	}

    	public void setOutBitrate(int value) {
    		outBitrate = value;
    	}

        public int getOutFps() {
    		return outFps;
    	}

    	public void setOutFps(int value) {
    		outFps = value;
    	}

    	public List<VideoItem> getVideos() {
    		return videos;
    	}
    	

    	

        @Override
    	public String toString() {
    		
    		// Items are appended with no separator between them.
    		StringBuffer builder = new StringBuffer("MixVideos mw:" + mixWidth + ",mh:" + mixHeight + ",clr:" + backgroundColor + ",bps:" + outBitrate + ",fps:" + outFps);
            builder.append(" videos: ");
    		// Each item's string follows the last with nothing between them; with items a and b
    		// the text ends " videos: video--id:a ... r:...video--id:b ...".
    		for(VideoItem item : videos) {
    			builder.append(item.toString());
    		}
            return builder.toString();
    	}
    }
    
	/** if the listener is nullptr, no callback will be invoked. */
    private Listener listener4cb = null;
    /**
     * Main-looper Handler, created once by initHandler_main. SDKListener drops every event while
     * this is still null.
     */
    private Handler listenerHandler = null;
    /**
     * Adapter passed to native code. It forwards events into listenerHandler and never calls
     * listener4cb directly, so callbacks reach the app on the main thread.
     */
    private SDKListener listener4native = null;
    /**
     * Casts whatever module the room holds under Type.svrlive.
     */
    public static MSvrLive getSvrLive(Room room) {
        return (MSvrLive)room.getModule(Module.Type.svrlive);
    }

    /**
     * Calls setListener(null) so the handler and native listener exist from construction. Events
     * that arrive before the app sets a listener reach the handler and are thrown away there.
     */
    protected MSvrLive(Room room) {
        super(room, Type.svrlive, room.nativegetMSvrLive());
        Tlog.d(TAG, "MSvrLive, nativeSvrLive:" + nativeobj);
        setListener(null);
    }

    @Override
    protected void dispose() {
        // Frees the native listener once and zeroes both handles, so a second dispose makes no
        // native call. The Java handler and listener fields are not touched.
        if (0 != nativeListener) {
            nativeFreeListener(nativeListener);
        }
        nativeListener = 0;
        nativeobj = 0;
    }

    /**
     * Always returns true. Only the first call, which the constructor makes, creates the handler
     * and the native listener. Later calls just replace listener4cb, which the handler reads at
     * dispatch time, so messages already queued go to the new listener, or are dropped if it is
     * null.
     */
    public boolean setListener(Listener listener) {
        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
       
        listener4cb = listener;
       
        // initHandler must run first, because nativeCreateListener receives listener4native and
        // initHandler is what creates it.
        if (0 == nativeListener) {
        	initHandler();
            nativeListener = nativeCreateListener(listener4native);
            Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }
        
        
        Tlog.v(TAG, "setListener, out:");
        return true;
    } 
    
    private native long nativeCreateListener(Listener listener);
    private native void nativeFreeListener(long listenerHandle);
    
    /**
     * info must be non-null, because its toString is logged before the native call.
     */
    public int createLive(AVDLive.LiveInfo info) {
        Tlog.d(TAG, "createLive, info:" + info.toString());        
        return nativecreateLive(info);
    }
    
    private native int nativecreateLive(AVDLive.LiveInfo info);
    
    /**
     * Unlike the live-id methods below, this one passes its ids to native code without any null or
     * empty check.
     */
    public int selectMedia4Live(String lvbc_id, String selectedVideo, String audioUserId) {
        Tlog.d(TAG, "selectMedia4Live, lvbc_id:" + lvbc_id
        		+ ",selectedVideo:" + selectedVideo
        		+ ",audioUserId:" + audioUserId);
        return nativeselectMedia4Live(lvbc_id,selectedVideo,audioUserId);
    }
    
    private native int nativeselectMedia4Live(String lvbc_id, String selectedVideo, String audioUserId);
    
    /**
     * mixs must be non-null, because the log line walks its video list through MixVideos.toString.
     */
    public int mixMedia4Live(String lvbc_id, MixVideos mixs, String audioUserId) {
        // The log line calls mixs.toString, so a null mixs fails here before native code is
        // reached.
        Tlog.d(TAG, "mixMedia4Live, lvbc_id:" + lvbc_id
        		+ ",mixs:" + mixs.toString()
        		+ ",audioUserId:" + audioUserId);
        return nativemixMedia4Live(lvbc_id,mixs,audioUserId);
    }
    
    private native int nativemixMedia4Live(String lvbc_id, MixVideos mixs, String audioUserId);
    
    public int pauseResumeLive(String liveId, boolean isResume) {
        Tlog.d(TAG, "pauseResumeLive, liveId:" + liveId + ",isResume:" + isResume);
        // A null or empty id returns Err_Invalid_Arg without reaching native code; getLiveInfo and
        // deleteLive use the same check.
        if (null == liveId || liveId.isEmpty())
        {
        	Tlog.e(TAG, "pauseResumeLive, invalid liveId.");
        	return ErrorCode.Err_Invalid_Arg;
        }
        return nativepauseResumeLive(liveId,isResume);
    }
    
    private native int nativepauseResumeLive(String liveId,boolean isResume);
    
    public int getLiveInfo(String liveId) {
        Tlog.d(TAG, "getLiveInfo, liveId:" + liveId);
        if (null == liveId || liveId.isEmpty())
        {
        	Tlog.e(TAG, "getLiveInfo, invalid liveId.");
        	return ErrorCode.Err_Invalid_Arg;
        }
        return nativegetLiveInfo(liveId);
    }
    
    private native int nativegetLiveInfo(String liveId);
    
    public int deleteLive(String liveId) {
        Tlog.d(TAG, "deleteLive, liveId:" + liveId);
        if (null == liveId || liveId.isEmpty())
        {
        	Tlog.e(TAG, "deleteLive, invalid liveId.");
        	return ErrorCode.Err_Invalid_Arg;
        }
        return nativedeleteLive(liveId);
    }
    
    private native int nativedeleteLive(String liveId);
    
    /**
     * Creates the SDKListener first, so it exists even when a handler is already there. It then
     * builds the handler through AVDEngine.runOnLoopThreadSync, but only while listenerHandler is
     * still null. Always returns true.
     */
    private boolean initHandler()
    {
    	if (null == listener4native)
    	{
    		listener4native = new SDKListener();
    	}
        if(null != listenerHandler)
            return true;
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });
        
        return true;
    }
    
    private boolean initHandler_main()
    {
        // The Handler binds to the main looper whichever thread runs this, so every Listener
        // callback runs on the main thread.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no listener set, the message is used up here and the event is lost rather
                // than kept for a later listener.
                if (null == listener4cb) {
                    super.handleMessage(msg);
                    return;
                }
                
                // arg1 holds the result code and obj holds the LiveInfo or live id, matching how
                // SDKListener built the message.
                switch (msg.what) {
                    case msg_onCreateLive:
                        listener4cb.onCreateLive(msg.arg1, (AVDLive.LiveInfo)msg.obj);
                        break;

                    case msg_onSelectMedia4Live:
                        listener4cb.onSelectMedia4Live(msg.arg1, (String) msg.obj);
                        break;
                    case msg_onMixMedia4Live:
                        listener4cb.onMixMedia4Live(msg.arg1, (String) msg.obj);
                        break;
                    case msg_onPauseResumeLive:
                        listener4cb.onPauseResumeLive(msg.arg1, (String) msg.obj);
                        break;
                    case msg_onLiveInfo:
                        listener4cb.onLiveInfo(msg.arg1, (AVDLive.LiveInfo) msg.obj);
                        break;
                    case msg_onDeleteLive:
                        listener4cb.onDeleteLive(msg.arg1, (String) msg.obj);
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
     * Message codes shared by SDKListener and the handler's switch; each only has to differ from
     * the others.
     */
    private static final int msg_onCreateLive = 1;
    private static final int msg_onSelectMedia4Live = 2;
    private static final int msg_onMixMedia4Live = 3;
    private static final int msg_onPauseResumeLive = 4;
    private static final int msg_onLiveInfo = 5;
    private static final int msg_onDeleteLive = 6;
    /**
     * Each callback returns without posting when listenerHandler is null. Otherwise it puts the
     * result in arg1, 0 in arg2 and the payload in obj, then sends the message to the main-thread
     * handler.
     */
    private class SDKListener implements Listener {
       
        public SDKListener() {
        }

        @Override
        public void onCreateLive(int result, AVDLive.LiveInfo info) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onCreateLive, result, 0, info);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onPauseResumeLive(int result, String liveId) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onPauseResumeLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onLiveInfo(int result, AVDLive.LiveInfo info) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onLiveInfo, result, 0, info);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onDeleteLive(int result, String liveId) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onDeleteLive, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onSelectMedia4Live(int result, String liveId) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onSelectMedia4Live, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }
        
        @Override
        public void onMixMedia4Live(int result, String liveId) {
            
            if(null == listenerHandler)
                return;
            
            
            Message msg = Message.obtain(listenerHandler, msg_onMixMedia4Live, result, 0, liveId);
            listenerHandler.sendMessage(msg);
        }      
    }
    
    /**
     * Callbacks the app implements. Each receives the native result code plus a LiveInfo or a live
     * id, and runs on the main thread through listenerHandler.
     */
    public interface Listener {
        void onCreateLive(int result, AVDLive.LiveInfo info);     
        void onSelectMedia4Live(int result, String liveId);
        void onMixMedia4Live(int result, String liveId);
        void onPauseResumeLive(int result, String liveId);
        void onLiveInfo(int result, AVDLive.LiveInfo info);
        void onDeleteLive(int result, String liveId);
    }    
}
