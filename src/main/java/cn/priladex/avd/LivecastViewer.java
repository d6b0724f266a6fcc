/*
 * Gives a viewer access to a shared live room: it either reuses the room already registered under
 * an id or creates one and adds it to the shared rooms list, then forwards watch, broadcaster-id
 * and dialogue requests to native code. Viewer events come back as Messages to
 * ViewerListenerHandler, which passes them to listener4cb2 and then to the base handler.
 * setListener2 must run before these callbacks can reach Java, and dispose detaches the viewer
 * listener before the base teardown.
 */
package cn.priladex.avd;

import android.os.Message;

public class LivecastViewer extends Livecast
{
    private static final String TAG = "LivecastViewer";

    protected String mPlayUrl;
    protected VideoRenderer mRender;
    protected LivecastViewer( String url)
    {
        super(url,false);
    }

    /**
     * Like MainBroadcaster.obtain: the room registered under roomId, else a new one added to the
     * shared rooms list; null if it cannot be created.
     */
    public static LivecastViewer obtain(String roomId)
    {
        Tlog.i(TAG, "obtain, roomId:" + roomId);
        Livecast room = Livecast.obtain(roomId);
        if (null == room) {
            try {
                room = new LivecastViewer(roomId);
            } catch (Exception e) {
                return null;
            }
            // The rooms list is shared across instances, so the add is made under its lock.
            synchronized (LivecastViewer.rooms) {
                LivecastViewer.rooms.add(room);
            }
        }
        return (LivecastViewer) room;
    }

    public int setListener2( LivecastViewer.Listener listener )
    {
        Tlog.i(TAG, "setListener2, nativeListener:"+nativeListener+",listener:"+listener);
        listener4cb2 = listener;
        // As MainBroadcaster.publish does: the native listener handle has to exist first.
        if (0 == nativeListener) {
            setListener(null);
        }
        // Returns the native result code unchanged.
        return nativeviewersetListener2(nativeListener);
    }

    public int setBroadcasterId(String broadcaster_id)
    {
        Tlog.i(TAG,"setBroadcasterId, broadcasterId="+broadcaster_id);
        return nativesetBroadcasterId(broadcaster_id);
    }

    public int watchRoom( String rtmpurl , VideoRenderer render)
    {
        Tlog.i(TAG,"watchRoom, playUrl="+rtmpurl+",render="+render);
        // The URL and renderer are stored and the prober started before the native call; a null
        // render throws at nativeRender() after these steps have already run.
        mPlayUrl = rtmpurl;
        mRender = render;
        beginNetProber();
        return nativewatchRoom(rtmpurl,mRender.nativeRender());
    }

    public int dialogue()
    {
        Tlog.i(TAG,"dialogue, render="+mRender);
        return nativedialogue();
    }

    @Override
    protected void dispose()
    {
        // Passes a 0 handle to clear the native viewer listener and drops the Java callback before
        // the base class releases its own resources.
        nativeviewersetListener2(0);
        listener4cb2 = null;
        super.dispose();
    }

    public interface Listener{
        void onDialogueResult( int ret );
        void onRtmpPlay( String rtmpurl );
        void onRtmpStop();
    }
    protected Listener listener4cb2 = null;

    @Override
    protected boolean initHandler(){
        super.initHandler();
        if (null != listenerHandler){
            return true;
        }
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            public void run()
            {
                initHandler_main();
            }
        });
        return true;
    }
    private boolean initHandler_main()
    {
        listenerHandler = new ViewerListenerHandler();
        return true;
    }

    protected class ViewerListenerHandler extends ListenerHandler {
        public ViewerListenerHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
            // With no viewer listener, every message goes only to base handling; otherwise viewer
            // messages are dispatched first and all messages still reach the base handler.
            if (null == listener4cb2) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case msg_onDialogueResult:
                    listener4cb2.onDialogueResult(msg.arg1);
                    break;
                case msg_onRtmpPlay:
                    listener4cb2.onRtmpPlay( (String)msg.obj);
                    break;
                case msg_onRtmpStop:
                    listener4cb2.onRtmpStop();
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
