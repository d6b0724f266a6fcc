/*
 * Represents one native live-broadcast room and its callbacks. The constructor obtains a native
 * room handle for a room id and prepares an SDKListener. setListener wraps that SDKListener in a
 * native listener once and registers it, and SDKListener turns native events into Handler messages
 * that ListenerHandler maps back to the application's Listener. A static room list, guarded by
 * synchronizing on the list, is searched by obtain and emptied by clearRooms and destoryRoom,
 * which dispose rooms. beginNetProber adds a network listener that asks native code to reconnect
 * on any change other than a disconnect.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;


public class Livecast {
	private static final String TAG = "Livecast";

	public interface Listener {

		void onLivecastStatus(LivecastStatus status);
	}

	public enum LivecastStatus {
		lc_init,
		lc_connecting,
		lc_livecast,
		lc_dialogue,
		lc_reconnecting
	}

	/**
	 * Shared by all instances and created lazily in obtain; clearRooms returns early while the
	 * list is still null.
	 */
	protected static List<Livecast> rooms = null;

	/**
	 * Linear search that compares roomId with each room's getRoomId(), a native call per entry;
	 * returns null when no room matches or the list is empty.
	 */
	protected static Livecast obtain(String roomId) {

		if (null == rooms) {
			rooms = new LinkedList<Livecast>();
		}
		synchronized (rooms) {
			for (Livecast room : rooms) {
				if (room.getRoomId().equals(roomId)) {
					return room;
				}
			}
		}
		return null;
	}

	protected static void clearRooms() {
		if (null == rooms)
			return;

		Tlog.i(TAG, "clearRooms, rooms:" + rooms.size());
		synchronized (rooms) {
			// Rooms are disposed and the list is cleared under one lock, so a concurrent obtain
			// never sees a disposed room.
			for (Livecast room : rooms) {
				room.dispose();
			}
			rooms.clear();
		}
	}

	static public void destoryRoom(Livecast room) {
		Tlog.i(TAG, "destoryRoom, room:" + room);
		if (null == room)
			return;

		// The room leaves the list before disposal, so a concurrent obtain cannot return a room
		// whose native handle is being released.
		synchronized (rooms) {
			rooms.remove(room);
		}

		room.dispose();
		Tlog.v(TAG, "destoryRoom, out:");
	}

	protected long nativeobj;
	protected long nativeListener;

	protected Listener listener4cb = null;
	protected Handler listenerHandler = null;
	protected SDKListener listener4native = null;

	/**
	 * initHandler runs first so the SDKListener exists before setListener wraps it; a zero native
	 * handle for the room id throws RuntimeException.
	 */
	protected Livecast(String roomId, boolean isMainBroadcaster)
	{
		initHandler();
		nativeobj = nativeobtain(roomId, isMainBroadcaster);
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create Livecast!");
		}
		
		AudioRoute.instance();
		Tlog.i(TAG, "Livecast, roomId:" + roomId + "this=" + this
				+ ",nativeobj=" + nativeobj);
	}

	/**
	 * Always returns 0. The native listener is created and registered only on the first call;
	 * later calls only replace the Java callback, and passing null silences callbacks without
	 * unregistering anything.
	 */
	public int setListener(Listener listener) {
		Tlog.i(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:"
				+ listener);

		listener4cb = listener;

		if (0 == nativeListener) {
			nativeListener = nativeCreateListener(listener4native);
			nativesetListener(nativeListener);
		}

		Tlog.v(TAG, "setListener, out:");
		return 0;
	}

	protected native int nativesetListener(long listenerHandle);

	protected native int nativesetBroadcasterId(String broadcasterId);

	protected native int nativereConnect();

	protected native int nativemainbdsetListener2(long listenerHandle);

	protected native int nativewatchRoom(String roomId, long optionPtr);

	protected native int nativeviewersetListener2(long listenerHandle);

	protected native int nativepublish(String streamId, long privatePtr);

	protected native int nativeunpublish();

	protected native int nativedialogue();

	public boolean isDialogue() {
		return nativeisDialogue();
	}

	protected native boolean nativeisDialogue();

	public int hangup() {
		Tlog.i(TAG, "hangup, ");
		return nativehangup();
	}

	protected native int nativehangup();

	public int captureImage(String fileName, int quality) {
		Tlog.i(TAG, "captureImage, fileName:" + fileName + ",quality:"
				+ quality);
		return nativecaptureImage(fileName, quality);
	}

	protected native int nativecaptureImage(String fileName, int quality);


	public MUserManager getUserManager() {
		return null;
	}

	protected native long nativegetMUserManager();


	public LivecastStatus getLiveStatus() {
		return nativegetLiveStatus();
	}

	protected native LivecastStatus nativegetLiveStatus();

	public String getRoomId() {
		return nativegetRoomId();
	}

	protected native String nativegetRoomId();

	public int switchCamera() {
		Tlog.i(TAG, "switchCamera,");
		return nativerswitchCamera();
	}

	protected native int nativerswitchCamera();

	public int muteMicrophone(boolean isMute) {
		Tlog.i(TAG, "muteMicrophone,isMute=" + isMute);
		return nativemuteMicrophone(isMute);
	}

	protected native int nativemuteMicrophone(boolean isMute);

	public int setVideoSource(FakeVideoCapturer vcapturer) {
		Tlog.i(TAG, "setVideoSource,vcapturer=" + vcapturer);
		// A null capturer is sent to native code as handle 0.
		return nativesetVideoSource((null == vcapturer) ? 0 : vcapturer.getNativeobj());
	}

	protected native int nativesetVideoSource(long sourceHandle);

	
	
	/**
	 * Native code receives the Room.Option ordinal, so the enum order must match what native code
	 * expects.
	 */
	public int setOption(Room.Option type, String svalue) {

		Tlog.i(TAG, "setOption, type:" + type + ",svalue:" + svalue);
		return nativersetOption(type.ordinal(), svalue);
	}

	public String getOption(Room.Option type) {
		return nativergetOption(type.ordinal());
	}

	protected native int nativersetOption(int type, String svalue);

	protected native String nativergetOption(int type);
	

	protected static native long nativeobtain(String roomId,
			boolean isMainBroadcaster);

	protected static native void nativerelease(long handle);

	protected static native long nativeCreateListener(Listener listener);

	protected static native void nativeFreeListener(long handle);


	protected native int nativesetLiveVideoTypeaSize(int vType, int w, int h);

	protected native int nativesetLiveVideoScaleType(int scaleType);

	protected native int nativesetLiveVideoBackgroud(String imageFile);

	protected native void nativeclearLiveSubVideos();

	protected native int nativesetLiveMainVideo(String videoId);

	protected native int nativeautoLayoutParams(boolean isAuto, float x,
			float y, float width, float height);

	protected native int nativeaddLiveSubVideo(String videoId, int index,
			float x, float y, float width, float height);

	protected native int nativeupdateLiveSubVideo(String videoId, int index,
			float x, float y, float width, float height);

	protected native void nativeremoveLiveSubVideo(String videoId);

	protected native List<VideoDevice> nativegetPublishedVideos();

	protected native int nativekickoutUser(int userType, String userId);




	/**
	 * ListenerHandler dispatches only msg_onLivecastStatus; messages with the other codes reach
	 * its default branch and call nothing on listener4cb.
	 */
	protected final int msg_onLivecastStatus = 1;

	protected final int msg_onPublishResult = 100;
	protected final int msg_onDialogueResult = 200;
	protected final int msg_onRtmpPlay = 201;
	protected final int msg_onRtmpStop = 202;

	/**
	 * Creates the SDKListener once and returns true in every case; listenerHandler is left as it
	 * is.
	 */
	protected boolean initHandler() {
		if (null == listener4native) {
			listener4native = new SDKListener();
		}



		return true;
	}


	protected class ListenerHandler extends Handler {
		public ListenerHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
			if (null == listener4cb) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case msg_onLivecastStatus:
				// arg1 carries the ordinal set in SDKListener.onLivecastStatus, so 2 maps back to
				// lc_livecast.
				listener4cb.onLivecastStatus(LivecastStatus.values()[msg.arg1]);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * One object implements three listener interfaces, so it can be passed wherever any of them is
	 * expected; each method drops the event while listenerHandler is null.
	 */
	protected class SDKListener implements Listener, 
			MainBroadcaster.Listener,
			LivecastViewer.Listener {

		public SDKListener() {

		}

		@Override
		public void onLivecastStatus(LivecastStatus status) {
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onLivecastStatus,
					status.ordinal(), 0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onPublishResult(int result) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onPublishResult,
					result, 0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onDialogueResult(int result) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler,
					msg_onDialogueResult, result, 0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onRtmpPlay(String url) {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onRtmpPlay, url);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onRtmpStop() {
			if (null == listenerHandler)
				return;
			Message msg = Message.obtain(listenerHandler, msg_onRtmpStop);
			listenerHandler.sendMessage(msg);
		}

	}


	protected void dispose() {
		Tlog.d(TAG, "Room dispose ");


		// Cleared first so that messages already queued reach ListenerHandler with no callback to
		// call.
		listener4cb = null;

		if(null != _netProber) {
			NetworkProber.instance().unregisterReceiver(_netProber);
			_netProber = null;
		}

		// The listener is detached from the native room before it is freed, and the room itself is
		// released last.
		nativesetListener(0);
		if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}

		if (0 != nativeobj) {
			nativerelease(nativeobj);
			nativeobj = 0;
		}

		listenerHandler = null;
		listener4native = null;

		Tlog.d(TAG, "dispose, out:");
	}


	protected NetworkProberLister _netProber = null;

	class NetworkProberLister implements NetworkProber.Listener {

		@Override
		public void onNetworkChanged(NetworkProber.Status status) {
			Tlog.v(TAG, "onNetworkChanged status=" + status);
			// Every status other than Network_Diconnected triggers nativereConnect, so repeated
			// change events can call it more than once.
			if (status != NetworkProber.Status.Network_Diconnected) {
				nativereConnect();
			}
		}
	}

	/**
	 * Registers at most one prober listener per room; dispose unregisters it and resets the field,
	 * so a later call registers a fresh one.
	 */
	protected void beginNetProber() {
		if (null == _netProber) {
			_netProber = new NetworkProberLister();
			NetworkProber.instance().registerReceiver(_netProber);
		}
	}
}
