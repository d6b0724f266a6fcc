package cn.priladex.avd;

import android.util.Log;

import tee3.webrtc.Loggable;
import tee3.webrtc.Logging;

/**
 * Routes each message either to android.util.Log or, when log2sdk is set, to AVDEngine.log2SDK
 * with the tag merged into the text.
 */
public class Tlog {
	
	private Tlog() {
	}
	
	static boolean log2sdk = false;
	/**
	 * Controls verbose output on its own. enableLog2SDK never changes it.
	 */
	static boolean log2sdk_v = false;
	
	/**
	 * Forwards webrtc log messages into Tlog. LS_VERBOSE is logged at debug level, and any
	 * severity not listed is dropped.
	 */
	private static class RtcLogger implements Loggable {
		
		public RtcLogger() {
		}

		@Override
		public void onLogMessage(String message, Logging.Severity severity, String tag) {
			switch (severity) {
			case LS_VERBOSE:
				Tlog.d(tag, message);
				break;
			case LS_INFO:
				Tlog.i(tag, message);
				break;
			case LS_WARNING:
				Tlog.w(tag, message);
				break;
			case LS_ERROR:
				Tlog.e(tag, message);
				break;
			default:
				break;
			}
		}
	}
	
	static RtcLogger rtclogger;
	
	/**
	 * Created on the first call and the same instance is returned afterwards.
	 */
	public static Loggable getRtcLogger(){
		if (null == rtclogger) {
			rtclogger = new RtcLogger();
		}
		return rtclogger;
	}
	
	public static void enableLog2SDK(boolean enable){
		Log.i("Tlog", "enableLog2SDK:"+enable);
		log2sdk = enable;
	}

	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	/**
	 * Verbose log; only written when log2sdk_v is enabled.
	 */
	public static int v(String tag, String msg) {
		// When log2sdk_v is on, verbose goes to the SDK even if log2sdk is off.
		if (!log2sdk_v) return 0;
		return log2sdk_v ? sdk_v(tag, msg) : Log.v(tag, msg);
	}

	/**
	 * Debug log, to the SDK or to Log.d.
	 */
	public static int d(String tag, String msg) {
		return log2sdk ? sdk_d(tag, msg) : Log.d(tag, msg);
	}

	/**
	 * Info log, to the SDK or to Log.i.
	 */
	public static int i(String tag, String msg) {
		return log2sdk ? sdk_i(tag, msg) : Log.i(tag, msg);
	}

	/**
	 * Warning log, to the SDK or to Log.w.
	 */
	public static int w(String tag, String msg) {
		return log2sdk ? sdk_w(tag, msg) : Log.w(tag, msg);
	}

	/*
	 * Send a {@link #WARN} log message and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message. It usually
	 * identifies the class or activity where the log call occurs.
	 * @param amsg The message you would like logged.
	 * @param tr An exception to log
	 */
	public static int w(String tag, String amsg, Throwable tr) {
		// The stack trace follows the message after a newline in a single entry.
		String msg = amsg + '\n' + Log.getStackTraceString(tr);
		return log2sdk ? sdk_w(tag, msg) : Log.w(tag, msg);
	}

	/*
	 * Error log, to the SDK or to Log.e.
	 */
	public static int e(String tag, String msg) {
		return log2sdk ? sdk_e(tag, msg) : Log.e(tag, msg);
	}

	/*
	 * Send an {@link #ERROR} log message and log the exception.
	 * 
	 * @param tag Used to identify the source of a log message. It usually
	 * identifies the class or activity where the log call occurs.
	 * 
	 * @param amsg The message you would like logged.
	 * 
	 * @param tr An exception to log
	 */
	public static int e(String tag, String amsg, Throwable tr) {
		String msg = amsg + '\n' + Log.getStackTraceString(tr);
		return log2sdk ? sdk_e(tag, msg) : Log.e(tag, msg);
	}

	///////////////////// Tlog2SDK /////////////////////
	
	static String mergeTagMsg(String tag, String amsg) { return tag + "::" + amsg; }
	
	/**
	 * The sdk_ variants always return 0, unlike Log, which returns a byte count.
	 */
	static int sdk_v(String tag, String amsg) {
		String msg = mergeTagMsg(tag, amsg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_VERBOSE, msg);
		return 0;
	}
	
	/**
	 * The SDK has no debug level, so debug is sent as LS_VERBOSE.
	 */
	static int sdk_d(String tag, String amsg) {
		String msg = mergeTagMsg(tag, amsg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_VERBOSE, msg);
		return 0;
	}
	
	static int sdk_i(String tag, String amsg) {
		String msg = mergeTagMsg(tag, amsg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_INFO, msg);
		return 0;
	}
	
	static int sdk_w(String tag, String amsg) {
		String msg = mergeTagMsg(tag, amsg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_WARNING, msg);
		return 0;
	}
	
	static int sdk_e(String tag, String amsg) {
		String msg = mergeTagMsg(tag, amsg);
		AVDEngine.log2SDK(AVDEngine.LoggingSeverity.LS_ERROR, msg);
		return 0;
	}

}
