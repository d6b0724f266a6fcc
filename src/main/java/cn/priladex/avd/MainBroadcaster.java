/*
 * Publishes a live room's stream to a push URL, arranges the mixed live picture, and forwards
 * native publish results to a Java listener. obtain reuses the room that Livecast.obtain finds for
 * the id, or creates a new one and adds it to the shared rooms list under that list's lock.
 * publish makes sure a native listener handle exists, starts network probing, and passes the
 * renderer's native handle; unpublish stops probing and drops listener4cb. Incoming messages go
 * through a BroadListenerHandler, which calls listener4cb2 for publish results and then always
 * runs the base handling. dispose clears the native listener before the base teardown.
 */
package cn.priladex.avd;

import android.os.Message;

import java.util.List;

@Keep
public class MainBroadcaster extends Livecast {
    private static final String TAG = "MainBroadcaster";

    public enum MixerVideoLayoutType {
        vl_auto_overlay, vl_auto_segment, vl_manual
    }

    private MainBroadcaster(String roomId) {
        super(roomId, true);
    }

    public static MainBroadcaster obtain(String roomId) {
        Tlog.i(TAG, "obtain, roomId:" + roomId);
        // A room already registered under roomId is cast at the end, so it must have been created
        // as a MainBroadcaster.
        Livecast room = Livecast.obtain(roomId);
        if (null == room) {
            // If construction throws, null is returned and nothing is added to rooms.
            try {
                room = new MainBroadcaster(roomId);
            } catch (Exception e) {
                return null;
            }
            // The rooms list is shared with other lookups, so it is only changed while holding its
            // lock.
            synchronized (MainBroadcaster.rooms) {
                MainBroadcaster.rooms.add(room);
            }

            Tlog.v(TAG, "obtain, created");
        }
        return (MainBroadcaster) room;
    }


    public static interface Listener {
        public void onPublishResult(int result);

    }

    ;

    /**
     * Keeps the Java listener for message 100 and hands the native listener handle to the native
     * side.
     */
    public int setListener2(MainBroadcaster.Listener listener) {
        Tlog.i(TAG, "setListener2, nativeListener:" + nativeListener + ",listener:" + listener);
        this.listener4cb2 = listener;
        // As in publish: the native listener handle has to exist before it is handed over.
        if (0 == this.nativeListener) {
            this.setListener(null);
        }
        // Returns the native status code unchanged.
        return nativemainbdsetListener2(this.nativeListener);
    }


    public int publish(String pushUrl, VideoRenderer preview) {
        Tlog.i(TAG, "publish, pushUrl:" + pushUrl + ",preview:" + preview + "this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + this.nativeListener);

        // When nativeListener is still 0, setListener(null) is called so a handle exists before
        // nativepublish runs.
        if (0 == this.nativeListener) {
            this.setListener(null);
        }

        // Probing starts before the native publish; unpublish undoes it through _netProber.
        beginNetProber();
        // preview must not be null, since its nativeRender() handle is read here.
        return nativepublish(pushUrl, preview.nativeRender());
    }

    public int unpublish() {
        Tlog.i(TAG, "unpublish,this=" + this + ",nativeobj=" + nativeobj + ",nativeListener=" + this.nativeListener);
        // The field is nulled after unregistering, so a second unpublish skips this step.
        if (null != _netProber) {
            NetworkProber.instance().unregisterReceiver(_netProber);
            _netProber = null;
        }

        int ret = nativeunpublish();
        // Only listener4cb is cleared here; listener4cb2 stays set until dispose.
        this.listener4cb = null;
        Tlog.v(TAG, "unpublish, out:");
        return ret;
    }

    public int kickoutUser(int reason, String userId) {
        Tlog.i(TAG, "kickoutUser, reason:" + reason + ",userId:" + userId);
        int ret = nativekickoutUser(reason, userId);

        Tlog.i(TAG, "kickoutUser, out:");
        return ret;
    }

    public List<VideoDevice> getPublishedVideos() {
        return nativegetPublishedVideos();
    }

    public int setLiveVideoTypeaSize(MixerVideoLayoutType layout, int width, int height) {
        Tlog.i(TAG, "setLiveVideoTypeaSize, layout:" + layout + ",width=" + width + ",height=" + height);
        // The enum goes to native code by ordinal: vl_auto_overlay is 0, vl_auto_segment 1 and
        // vl_manual 2, so reordering the enum changes what native code receives.
        return nativesetLiveVideoTypeaSize(layout.ordinal(), width, height);
    }

    public int setLiveVideoScaleType(VideoRenderer.ScalingType scale) {
        Tlog.i(TAG, "setLiveVideoScaleType, scale:" + scale);
        // Also sent by ordinal, so the ScalingType order must match the native numbering.
        return nativesetLiveVideoScaleType(scale.ordinal());
    }

    public int setLiveVideoBackgroud(String background) {
        Tlog.i(TAG, "setLiveVideoBackgroud, background:" + background);
        return nativesetLiveVideoBackgroud(background);
    }

    public void clearLiveSubVideos() {
        Tlog.i(TAG, "clearLiveSubVideos");
        nativeclearLiveSubVideos();
    }

    public int setLiveMainVideo(String deviceId) {
        Tlog.i(TAG, "setLiveMainVideo, deviceId=" + deviceId);
        return nativesetLiveMainVideo(deviceId);
    }

    public int autoLayoutParams(boolean isTopdown, float w, float h, float x_begin, float y_begin) {
        Tlog.i(TAG, "autoLayoutParams, isTopdown=" + isTopdown + ",x_begin=" + x_begin + ",y_begin=" + y_begin + ",w=" + w + ",h=" + h);
        // The arguments are reordered: the Java signature takes w, h, x_begin, y_begin, but native
        // code receives x_begin, y_begin, w, h.
        return nativeautoLayoutParams(isTopdown, x_begin, y_begin, w, h);
    }

    public int addLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h) {
        Tlog.i(TAG, "addLiveSubVideo, deviceId=" + deviceId + ",zorder=" + zorder + ",x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
        return nativeaddLiveSubVideo(deviceId, zorder, x, y, w, h);
    }

    public int updateLiveSubVideo(String deviceId, int zorder, float x, float y, float w, float h) {
        Tlog.i(TAG, "updateLiveSubVideo, deviceId=" + deviceId + ",zorder=" + zorder + ",x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
        return nativeupdateLiveSubVideo(deviceId, zorder, x, y, w, h);
    }

    public void removeLiveSubVideo(String deviceId) {
        Tlog.i(TAG, "removeLiveSubVideo, deviceId=" + deviceId);
        nativeremoveLiveSubVideo(deviceId);
    }

    @Override
    protected void dispose() {
        // The native side gets a 0 handle before the Java listener is dropped and the base dispose
        // runs.
        nativemainbdsetListener2(0L);
        this.listener4cb2 = null;
        super.dispose();
    }

    /**
     * Set by setListener2 and read by BroadListenerHandler when messages arrive.
     */
    protected Listener listener4cb2 = null;//should set to null when destroy.

    @Override
    protected boolean initHandler() {
        // If the base call, or an earlier call, has already set listenerHandler, that handler is
        // kept and no BroadListenerHandler is created.
        super.initHandler();
        if (null != listenerHandler) return true;

        // The handler is built inside the Runnable passed to runOnLoopThreadSync rather than
        // directly on the calling thread.
        AVDEngine.runOnLoopThreadSync(new Runnable() {
            @Override
            public void run() {
                initHandler_main();
            }
        });

        // Returns true on every path.
        return true;
    }

    private boolean initHandler_main() {
        listenerHandler = new BroadListenerHandler();
        return true;
    }

    protected class BroadListenerHandler extends ListenerHandler {
        public BroadListenerHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
            // With no listener4cb2, message 100 is not forwarded; only base handling runs.
            if (null == listener4cb2) {
                super.handleMessage(msg);
                return;
            }

            // Only msg_onPublishResult is forwarded, with the result taken from arg1; every
            // message then still reaches the base handler.
            switch (msg.what) {
                case msg_onPublishResult: {
                    if (null != listener4cb2) {
                        listener4cb2.onPublishResult(msg.arg1);
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }


}
