/*
 * Holds the process-wide engine singleton through which Java code reaches the native engine and
 * its shared Java resources. initJavaForNoEngine must run first: it stores the application
 * context, routes logs to Tlog and starts the network prober, and until then getContext returns
 * null. LoggingSeverity and Option values cross to native as their ordinals, so the order of each
 * enum is part of the contract with native code. getEglBaseContext hands every caller the same
 * lazily created EGL context. runOnLoopThreadSync lets any thread run work on the main looper and
 * wait until it has finished.
 */
package cn.priladex.avd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;

import tee3.webrtc.EglBase;
import tee3.webrtc.Logging;

/**
 * The engine: the Java side that the modules share (application context, loop thread, EGL
 * context, logging) and the native engine's options and state.
 */
public class AVDEngine {
	private static final String TAG = "AVDEngine";

	/**
	 * Sent to native as its ordinal by log2SDK, so reordering the constants changes the level
	 * native receives; for example, LS_INFO is sent as 2.
	 */
	public enum LoggingSeverity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE };

	/** 引擎选项，序号与Native一致 */
	public enum Option {
		eo_camera_mode_frontback,//boolean: "true" when only front and back cameras are used
		eo_camera_capability_default,//json: {"width":w,"height":h,"maxFPS":fps}
		eo_video_codec_hw_encode,//boolean
		eo_video_codec_hw_decode,//boolean
		eo_video_codec_priority,//codec name
	};

	/**
	 * Created by instance() under the class lock. Nothing in this class resets it, so the context
	 * and EGL root it holds last as long as the process.
	 */
	private static AVDEngine engine = null;
	/**
	 * Null until initJavaForNoEngine succeeds; only that method sets it, always to the application
	 * context.
	 */
	private Context context = null;
	/**
	 * Created on the first getEglBaseContext call and reused afterwards, so all renderers share
	 * one EGL context.
	 */
	private EglBase rootEglBase = null;

	private AVDEngine() {
	}

	/**
	 * Being synchronized means that first calls from several threads still create only one engine.
	 */
	public static synchronized AVDEngine instance() {
		if (null == engine) {
			engine = new AVDEngine();
		}
		return engine;
	}

	/**
	 * Java-side setup that the native engine needs: the application context, the network prober
	 * and the webrtc logs routed into Tlog.
	 */
	public static int initJavaForNoEngine(Context context, boolean log2sdk) {
		// Returns before any state changes, so a null context leaves an earlier setup in place.
		if (null == context) {
			Tlog.e(TAG, "initJavaForNoEngine, context is null.");
			return ErrorCode.Err_Invalid_Arg;
		}
		// Stores the application context rather than the caller's, so the singleton does not hold
		// on to an Activity.
		instance().context = context.getApplicationContext();
		Tlog.enableLog2SDK(log2sdk);
		// From here on, webrtc log messages at LS_INFO and above go to Tlog's logger.
		Logging.injectLoggable(Tlog.getRtcLogger(), Logging.Severity.LS_INFO);
		NetworkProber.instance().init(instance().context);
		return ErrorCode.AVD_OK;
	}

	public boolean isWorking() {
		return nativeisWorking();
	}

	public Context getContext() {
		return context;
	}

	public EglBase.Context getEglBaseContext() {
		if (null == rootEglBase) {
			// Passing null creates a root context that shares with no other context.
			rootEglBase = EglBase.create(null);
		}
		return rootEglBase.getEglBaseContext();
	}

	/**
	 * Runs r on the engine's loop thread (the main thread) and returns once it has run; inline
	 * when already there.
	 */
	public static void runOnLoopThreadSync(final Runnable r) {
		// Already on the main thread, posting and waiting would deadlock: this thread would block
		// on a latch that only it can release. So r runs inline.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		// Released exactly once, after r has run on the main thread.
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					// Counting down in finally wakes the waiting caller even if r throws. The
					// exception itself is thrown on the main thread.
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early, possibly before r has run. Restoring the flag lets
			// the caller see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	public static void log2SDK(LoggingSeverity severity, String msg) {
		nativelog2SDK(severity.ordinal(), msg);
	}

	public static String getErrorMessage(int code) {
		return nativegetErrorMessage(code);
	}

	/**
	 * Sets the engine's log parameters and file; with a file, Tlog's messages go there too.
	 */
	public int setLogParams(String params, String filename) {
		int ret = nativesetLogParams(params, filename);
		// Only a successful call changes where Tlog writes: a null or empty filename turns writing
		// to the engine log off.
		if (0 == ret) {
			Tlog.enableLog2SDK(!TextUtils.isEmpty(filename));
		}
		return ret;
	}

	public String getOption(Option type) {
		// The option travels as its ordinal, like the value passed by setOption.
		return nativegetOption(type.ordinal());
	}

	public int setOption(Option type, String svalue) {
		Tlog.i(TAG, "setOption, type:" + type + ",svalue:" + svalue);
		return nativesetOption(type.ordinal(), svalue);
	}

	private native boolean nativeisWorking();
	private static native void nativelog2SDK(int severity, String msg);
	private static native String nativegetErrorMessage(int code);
	private native int nativesetLogParams(String params, String filename);
	private native String nativegetOption(int type);
	private native int nativesetOption(int type, String svalue);
}
