/*
 * Lets the application feed its own video frames into a native capturer and learn when the native
 * side starts or stops it. Construction wraps a Java SDKListener in a native listener and passes
 * that listener in when the native capturer is created. Native start and stop callbacks set
 * misRunning and post a message to a main-looper Handler, which then calls the application's
 * Listener. dispose frees the native capturer and then the native listener, and cuts the callback
 * path.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;


public class FakeVideoCapturer {
	private final static String TAG = "FakeVideoCapturer";

	/**
	 * Native code receives the ordinal, not the name, so reordering or inserting constants changes
	 * what it sees; for example, ft_NV21 is sent as 2.
	 */
	public enum FourccType {
		ft_I420,
		ft_YV12,
		ft_NV21,
		ft_NV12,
		ft_YUY2,
		ft_UYVY,
		ft_MJPG,
		ft_ARGB,
		ft_24BG,
		ft_H264,
	};

	private FourccType mfourFormat;
	private boolean misRunning;

	/**
	 * Returns null instead of throwing when either native create step fails, after logging the
	 * exception.
	 */
	public static FakeVideoCapturer Create(FourccType fourFormat,
			boolean isScreen, Listener listener) {
		FakeVideoCapturer item = null;
		Tlog.i(TAG, "Create FakeVideoCapturer: listener=" + listener
				+ ",fourFormat=" + fourFormat + ",isScreen=" + isScreen);
		try {
			item = new FakeVideoCapturer(listener, fourFormat, isScreen);
		} catch (Exception e) {
			Tlog.e(TAG, "Create FakeVideoCapturer failed. e:" + e.toString());
			return null;
		}
		Tlog.i(TAG, "Create FakeVideoCapturer success.");
		return item;
	}

	static public void destoryCapturer(FakeVideoCapturer capturer) {
		Tlog.d(TAG, "destoryVideoCapturer, capturer:" + capturer);
		if (null == capturer) {
			return;
		}
		capturer.dispose();

		Tlog.v(TAG, "destoryVideoCapturer, out:");
	}

	public boolean isRunning() {
		return misRunning;
	}

	public int inputCapturedFrame(long timestamp_ns, int w, int h,
			byte[] data, int len, int rotation, boolean mirror) {
		return inputCapturedFrame(timestamp_ns, w, h, data, len, rotation,
				mirror, mfourFormat);
	}

	public int inputCapturedFrame(long timestamp_ns, int w, int h,
			byte[] data, int len, int rotation, boolean mirror, FourccType fourFormat) {
		// Encoded frames go through inputEncodedFrame, so a raw frame tagged ft_H264 is refused
		// with Err_Not_Available (1009) before reaching native code.
		if (FourccType.ft_H264 == fourFormat) {
			return ErrorCode.Err_Not_Available;
		}

		return nativeinputCapturedFrame(timestamp_ns, fourFormat.ordinal(), w,
				h, data, len, rotation, mirror);
	}

	public int inputEncodedFrame(long timestamp_ns, int w, int h, byte[] data,
			int len) {
		// Only a capturer created with ft_H264 accepts encoded frames; any raw format gets
		// Err_Not_Available.
		if (FourccType.ft_H264 != mfourFormat) {
			return ErrorCode.Err_Not_Available;
		}

		return nativeinputEncodedFrame(timestamp_ns, w, h, data, len);
	}

	public long nativeCapture() {
		return nativeobj;
	}

	protected long getNativeobj() {
		return nativeobj;
	}

	private long nativeobj = 0;
	private long nativeListener = 0;

	protected FakeVideoCapturer(Listener listener, FourccType fourFormat,
			boolean isScreen)
	{
		Tlog.d(TAG, "FakeVideoCapturer in");
		listener4cb = listener;

		if (0 == nativeListener) {
			initHandler();
			nativeListener = nativeCreateListener(listener4native);
			Tlog.d(TAG, "FakeVideoCapturer, Create nativelistener:"
					+ nativeListener);
		}

		// A zero handle from nativeCreateListener ends construction here; Create catches the
		// exception and returns null.
		if (0 == nativeListener) {
			throw new RuntimeException(
					"Failed to Create FakeVideoCapturer nativeListener!");
		}

		nativeobj = nativeCreateVideoCapturer(nativeListener,
				fourFormat.ordinal(), isScreen);
		// The native listener is freed here because the caller never gets a reference on which
		// dispose could be called.
		if (0 == nativeobj) {
			nativeFreeListener(nativeListener);
			throw new RuntimeException(
					"Failed to Create native FakeVideoCapturer!");
		}

		misRunning = false;
		mfourFormat = fourFormat;
		Tlog.d(TAG, "FakeVideoCapturer, this=" + this + ",nativeobj="
				+ nativeobj + ",nativeListener=" + nativeListener);
	}

	protected void dispose() {
		Tlog.d(TAG, "FakeVideoCapturer dispose ");

		// Cleared first so that messages already queued on the Handler find no callback and are
		// dropped in handleMessage.
		listener4cb = null;
		if (0 != nativeobj) {
			// The native capturer is freed before the native listener it was created with.
			nativeFreeVideoCapturer(nativeobj);
			nativeobj = 0;
		}

		if (0 != nativeListener) {
			nativeFreeListener(nativeListener);
			nativeListener = 0;
		}
		// SDKListener posts nothing once the Handler is null; it only updates misRunning.
		listenerHandler = null;
		listener4native = null;
		Tlog.d(TAG, "FakeVideoCapturer dispose, out:");
	}

	private native long nativeCreateListener(Listener listener);

	private native void nativeFreeListener(long handle);

	private native long nativeCreateVideoCapturer(long listenerHandle,
			int fourFormat, boolean isScreen);

	private native void nativeFreeVideoCapturer(long handle);

	private native boolean nativeisRunning();

	private native int nativeinputCapturedFrame(long timestampNs,
			int fourFormat, int w, int h, byte[] data, int len, int rotation,
			boolean mirror);

	private native int nativeinputEncodedFrame(long timestampNs, int w, int h,
			byte[] data, int len);


	public interface Listener {

		public void onStart();

		public void onStop();
	}

	private Listener listener4cb = null;
	private Handler listenerHandler = null;
	private SDKListener listener4native = null;

	private final static int msg_onStart = 1;
	private final static int msg_onStop = 2;

	private class SDKListener implements Listener {
		public SDKListener() {

		}

		@Override
		public void onStart() {
			misRunning = true;
			Tlog.i(TAG, "SDKListener onStart");
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onStart);
			listenerHandler.sendMessage(msg);
		}

		@Override
		public void onStop() {
			Tlog.i(TAG, "SDKListener onStop");
			misRunning = false;
			if (null == listenerHandler) {
				return;
			}
			Message msg = Message.obtain(listenerHandler, msg_onStop);
			listenerHandler.sendMessage(msg);
		}
	}


	/**
	 * Creates the SDKListener if needed and, only when no Handler exists yet, has initHandler_main
	 * build one through AVDEngine.runOnLoopThreadSync; it returns true in every case.
	 */
	private boolean initHandler() {
		if (null == listener4native) {
			listener4native = new SDKListener();
		}
		if (null != listenerHandler)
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
		// Because the Handler is bound to the main looper, the application's onStart and onStop
		// run on the main thread, whatever thread native code reports from.
		listenerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
				if (null == listener4cb) {
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onStart:
					listener4cb.onStart();
					break;
				case msg_onStop:
					listener4cb.onStop();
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
