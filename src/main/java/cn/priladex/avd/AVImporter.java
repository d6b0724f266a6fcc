/*
 * Wraps a native audio/video import engine and per-room importer objects that take caller-supplied
 * PCM, AAC, raw and H.264 frames. initEngine must succeed before importers are used; native
 * reports its result through SDKEngineListener, which reposts it to a Handler that calls the
 * stored callback. obtain reuses or creates one AVImporter per trimmed room id in a shared list,
 * each holding native handles for the importer and its listener. Native status, error and join
 * events pass through SDKListener onto a main-thread Handler that forwards them to the user
 * Listener or the one-shot join callback. uninitEngine disposes every listed importer before
 * shutting down the engine.
 */
package cn.priladex.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

public class AVImporter {
	private static final String TAG = "AVImporter";

	public static int initEngine(Context context, String severuri, String appkey, String secretkey,
			EngineInitResultListener cb) {
		Tlog.i(TAG, "initEngine, context:" + context + ",severuri:" + severuri + ",appkey:" + appkey + ",cb:" + cb);
		// When the engine already reports working, this returns 0 and changes no state, so cb from
		// this call is not stored and any earlier callback stays in place.
		if (isEngineWorking()) {
			Tlog.w(TAG, "initEngine, isEngineWorking is ok. not do real init.");
			return 0;
		}
		appcontext = context;
		// Engine
		AVDEngine.instance(); // create engine.
		// A nonzero code here is returned unchanged and native engine init is not attempted.
		int ret = AVDEngine.initJavaForNoEngine(context, false);
		if (0 != ret) {
			Tlog.e(TAG, "initEngine initJavaForNoEngine failed." + "ret=" + ret);
			return ret;
		}
		// The Java listener is created once and reused on later init calls; native receives this
		// object, not cb.
		if (null == engine_listener4native) {
			engine_listener4native = new SDKEngineListener();
		}
		if (null == engine_listener4native) {
			Tlog.e(TAG, "initEngine new SDKEngineListener failed.");
			return ErrorCode.Err_Out_Of_Memory;
		}

		// A Handler built without a Looper binds to the calling thread's Looper, so the init
		// result is delivered on the thread that called initEngine, which must have a Looper.
		engine_listenerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tlog.i(TAG, "initEngine handleMessage, msg:" + msg.toString());
				if (null == engine_cb) {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onEngineInitResult:
					engine_cb.onEngineInitResult(msg.arg1);
					break;
				}
				super.handleMessage(msg);
			}
		};

		// engine_cb is assigned only when native init returns 0; until then SDKEngineListener
		// drops results because it finds engine_cb null.
		ret = nativeinitEngine(engine_listener4native, severuri, appkey, secretkey);
		if (0 == ret) {
			engine_cb = cb;
		}
		Tlog.i(TAG, "initEngine, end. ret=" + ret);
		return ret;
	}

	public static int uninitEngine() {
		Tlog.i(TAG, "uninitEngine,");
		// Importers are disposed first, while the native engine still exists to release their
		// handles.
		clearImporters();
		int ret = nativeuninitEngine();
		appcontext = null;
		engine_cb = null;
		engine_listenerHandler = null;
		engine_listener4native = null;
		Tlog.i(TAG, "uninitEngine, end.");
		return ret;
	}

	public static boolean isEngineWorking() {
		return nativeisEngineWorking();
	}

	public static String getErrorMessage(int code) {
		return AVDEngine.getErrorMessage(code);
	}

	public static int setLogParams(String params, String filename) {
		return AVDEngine.instance().setLogParams(params, filename);
	}

	/**
	 * Shared by initEngine, SDKEngineListener and the handler; uninitEngine sets it back to null.
	 */
	private static EngineInitResultListener engine_cb = null;

	public interface EngineInitResultListener {
		void onEngineInitResult(int result);
	}

	private static SDKEngineListener engine_listener4native = null;
	private static Handler engine_listenerHandler = null;
	private static Context appcontext = null;
	private static final int msg_onEngineInitResult = 1;

	private static class SDKEngineListener implements EngineInitResultListener {
		public SDKEngineListener() {
		}

		@Override
		public void onEngineInitResult(int result) {
			// Forwarded only when a callback is registered; the result rides in arg1 and is read
			// by handleMessage on the handler's thread.
			if (null == engine_cb) return;
			Message msg = Message.obtain(engine_listenerHandler, msg_onEngineInitResult, result, 0);
			engine_listenerHandler.sendMessage(msg);
		}
	}

	private AVImporter(String roomId) {
		// A null roomId throws NullPointerException here, which obtain catches and turns into a
		// null return.
		m_roomId = roomId.trim();

		// Runs before nativeobtain so listenerHandler and listener4native exist before any native
		// callback can arrive.
		initHandler();

		nativeobj = nativeobtain(m_roomId);
		// A zero handle means native creation failed; obtain catches this and registers nothing.
		if (0 == nativeobj) throw new RuntimeException("Failed to Create AVImporter!");

		Tlog.i(TAG, "AVImporter, roomId:" + m_roomId + "this=" + this + ",nativeobj=" + nativeobj);
	}

	/**
	 * listener4cb is cleared first so queued status and error messages are dropped by the
	 * handler's null check. Handles are zeroed after release, so a second dispose makes no native
	 * calls.
	 */
	protected void dispose() {
		Tlog.i(TAG, "AVImporter dispose ");
		listener4cb = null;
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
		Tlog.i(TAG, "dispose, out:");
	}

	public interface Listener {
		void onStatus(int reason);

		void onError(int result);
	}

	/**
	 * Created lazily by obtain; clearImporters returns at once while it is null.
	 */
	private static List<AVImporter> rooms = null; // using lock to operate rooms object by sync with rooms.
	private String m_roomId;
	private long nativeobj;
	private long nativeListener;

	// getOrCreate
	public static synchronized AVImporter obtain(String roomId) {
		// Returns the importer whose id equals the trimmed roomId, else creates and registers one;
		// returns null if creation throws. obtain is synchronized, so concurrent callers share
		// one list and one importer per room.
		Tlog.d(TAG, "obtain, roomId:" + roomId);
		if (null == rooms) {
			rooms = new LinkedList<AVImporter>();
		}

		AVImporter room = null;
		// find room by roomId
		synchronized (rooms) {
			for (AVImporter iter : rooms) {
				// A null roomId is compared against null, which equals never matches, so the
				// search falls through; for example obtain(" r1 ") finds an importer created as
				// "r1".
				if (iter.getRoomId().equals(null == roomId ? null : roomId.trim())) {
					room = iter;
					break;
				}
			}
			if (null != room) {
				return room;
			}
		}

		try {
			room = new AVImporter(roomId);
		} catch (Exception e) {
			Tlog.e(TAG, "obtain, new AVImporter exception:"
					+ e.toString());
			return null;
		}
		synchronized (rooms) {
			rooms.add(room);
		}
		Tlog.v(TAG, "obtain, out:");
		return room;
	}

	// clear
	protected static void clearImporters() {
		if (null == rooms) return;
		Tlog.w(TAG, "clearImporters, rooms:"
				+ rooms.size());
		synchronized (rooms) {
			// Each importer is disposed while the lock is held, then the list is emptied, so a
			// later obtain creates a fresh importer.
			for (AVImporter iter : rooms) {
				iter.dispose();
			}
			rooms.clear();
		}
	}

	// destory
	public static void destoryImporter(AVImporter room) {
		Tlog.i(TAG, "destoryImporter, room:" + room);
		if (null == room) return;

		synchronized (rooms) {
			rooms.remove(room);
		}
		room.dispose();
		Tlog.i(TAG, "destoryImporter, out:");
	}

	public String getRoomId() {
		return m_roomId;
	}

	/**
	 * The native listener wraps listener4native, not the argument, and is created only once; later
	 * calls just replace listener4cb, which the handler reads at dispatch time. Passing null keeps
	 * join results flowing but drops status and error events. Always returns 0.
	 */
	public int setListener(Listener listener) {
		Tlog.d(TAG, "setListener, nativeRoom:" + nativeobj + ",listener:"
				+ listener);
		listener4cb = listener;
		if (0 == nativeListener) {
			nativeListener = nativeCreateListener(listener4native);
			nativesetListener(nativeListener);
		}
		Tlog.v(TAG, "setListener, out:");
		return 0;
	}

	public interface RoomJoinResultListener {
		void onRoomJoinResult(String roomId, int result);
	}

	private RoomJoinResultListener joinroom_cb = null;

	public int join(User user, RoomJoinResultListener joinresult) {
		Tlog.i(TAG, "join, user:" + user.toString() + ",joinresult:" + joinresult + "this=" + this
				+ ",nativeobj=" + nativeobj + ",nativeListener=" + nativeListener);
		// Makes sure a native listener exists so the join result can reach joinroom_cb via
		// listenerHandler.
		if (0 == nativeListener) {
			setListener(null); // 直接使用直播回掉
		}
		int ret = nativejoin(user);
		// The join callback is kept only when nativejoin returns 0; a failed call leaves any
		// earlier pending callback in place.
		if (0 == ret) {
			joinroom_cb = joinresult;
		}
		Tlog.i(TAG, "join, out:");
		return ret;
	}

	public int enableAudio(boolean enable) {
		return nativeenableAudio(enable);
	}

	public int enableVideo(boolean enable) {
		return nativeenableVideo(enable);
	}

	public boolean isWorking() {
		return nativeisWorking();
	}

	public int audio_inputPCMFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len) {
		return nativeinputPCMFrame(timestamp_ns, sampleRate, channels, data, len);
	}

	public int audio_inputAACFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len,
			int samplesOfEncodedData) {
		return nativeinputAACFrame(timestamp_ns, sampleRate, channels, data, len, samplesOfEncodedData);
	}

	public int video_inputRAWFrame(long timestamp_ns, int w, int h, byte[] data, int len, int rotation, boolean mirror,
			FakeVideoCapturer.FourccType fourFormat) {
		// H.264 data is refused here with Err_Not_Available; it goes through video_input264Frame
		// instead.
		if (FakeVideoCapturer.FourccType.ft_H264 == fourFormat) {
			return ErrorCode.Err_Not_Available;
		}
		// The format crosses to native as its enum ordinal, so reordering FourccType constants
		// changes the value native receives.
		return nativeinputRAWFrame(timestamp_ns, fourFormat.ordinal(), w, h, data, len, rotation, mirror);
	}

	public int video_input264Frame(long timestamp_ns, int w, int h, byte[] data, int len) {
		return nativeinput264Frame(timestamp_ns, w, h, data, len);
	}

	private Listener listener4cb = null;
	private Handler listenerHandler = null;
	private SDKListener listener4native = null;

	private class SDKListener implements Listener {
		public SDKListener() {
		}

		/**
		 * Not part of Listener; posts the join result the same way as the other events, with the
		 * code in arg1.
		 */
		public void onJoinResult(int result) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onRoomJoinResult, result, 0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onError(int result) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onError, result, 0);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onStatus(int reason) {
			if (null == listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onStatus, reason, 0);
			listenerHandler.sendMessage(msg);
		}
	}

	/**
	 * Message codes for listenerHandler only; engine init uses its own handler and code.
	 */
	private final int msg_onRoomJoinResult = 5;
	private final int msg_onError = 10;
	private final int msg_onStatus = 11;

	private boolean initHandler() {
		Tlog.i(TAG, "initHandler listener4native:" + listener4native + ",listenerHandler=" + listenerHandler);
		if (null == listener4native) {
			listener4native = new SDKListener();
		}

		// An existing handler is kept, so a second call only ensures listener4native exists.
		if (null != listenerHandler) return true; // not support change End

		// initHandler_main is run through AVDEngine.runOnLoopThreadSync; because the Handler it
		// builds is bound to the main Looper, callbacks land on the main thread whichever thread
		// builds it.
		AVDEngine.runOnLoopThreadSync(new Runnable() {
			@Override
			public void run() {
				initHandler_main();
			}
		});
		return true;
	}

	// main init handler
	private boolean initHandler_main() {
		listenerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				// With no Listener set, every message but the join result is dropped, because the
				// RoomJoinResultListener passed to join may still be waiting for it.
				if (null == listener4cb && msg_onRoomJoinResult != msg.what) {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onRoomJoinResult:
					// res joinroom_cb for joinroom once
					if (null != joinroom_cb) {
						joinroom_cb.onRoomJoinResult(m_roomId, msg.arg1);
						joinroom_cb = null;
					} else {
						Tlog.i(TAG, "handleMessage, joinroom_cb is null when onRoomJoinResult: roomid="
								+ m_roomId + ",ret=" + msg.arg1);
					}
					break;
				case msg_onError:
					listener4cb.onError(msg.arg1);
					break;
				case msg_onStatus:
					listener4cb.onStatus(msg.arg1);
					break;
				}

				super.handleMessage(msg);
			}
		};
		return true;
	}

	// Native:
	private static native int nativeinitEngine(EngineInitResultListener listener, String severuri, String appkey,
			String secretkey);

	private static native int nativeuninitEngine();

	private static native boolean nativeisEngineWorking();

	private static native long nativeobtain(String _roomId);

	private static native void nativerelease(long _native_id);

	private static native long nativeCreateListener(Listener listener);

	private static native void nativeFreeListener(long _native_listener);

	private native int nativesetListener(long _native_listener);

	private native int nativejoin(User _user);

	private native boolean nativeisWorking();

	private native int nativeenableAudio(boolean enable);

	private native int nativeenableVideo(boolean enable);

	// for audio or video frame input
	private native int nativeinputPCMFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len);

	private native int nativeinputAACFrame(long timestamp_ns, int sampleRate, int channels, byte[] data, int len,
			int samplesOfEncodedData);

	private native int nativeinputRAWFrame(long timestamp_ns, int fourFormat, int w, int h, byte[] data, int len,
			int rotation, boolean mirror);

	private native int nativeinput264Frame(long timestamp_ns, int w, int h, byte[] data, int len);

}
