/*
 * Wraps one native audio capturer as a process-wide singleton. The first call to instance() builds
 * it, and the constructor obtains a native handle and refuses a zero one. The input methods pass
 * caller-supplied audio frames unchanged to that native object. dispose releases the handle and
 * resets it to 0, which is what nativeCapture returns from then on.
 */
package cn.priladex.avd;




public class FakeAudioCapturer {
	private static final String TAG = "FakeAudioCapturer";
	
	/**
	 * The JVM initialises this holder only on first access from instance(), which gives lazy,
	 * thread-safe creation; if the constructor throws, that first call fails with an
	 * ExceptionInInitializerError.
	 */
	private static class SingletonHolder {
		static final FakeAudioCapturer INSTANCE = new FakeAudioCapturer();
	}

	public static FakeAudioCapturer instance() {
		return SingletonHolder.INSTANCE;
	}

	static public void destoryCapturer(FakeAudioCapturer capturer) {
		Tlog.d(TAG, "destoryAudioCapturer, capturer:" + capturer);
		if (null == capturer) {
			return;
		}

		Tlog.v(TAG, "destoryAudioCapturer, out:");
	}

	
	private FakeAudioCapturer() {
		nativeobj = nativeCreateAudioCapturer();
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create FakeAudioCapturer!");
		}
		
	}

	protected void dispose() {
		if (0 != nativeobj) {
			nativeFreeAudioCapturer(nativeobj);
			nativeobj = 0;
		}
	}

	public boolean isRunning() {
		return nativeisRunning();
	}

	public int enable(boolean isEnable) {
		return nativeenable(isEnable);
	}


	public int inputCapturedFrame(long timestamp_ns, int sampleRate,
			int channels, byte[] data, int len) {
		return nativeinputCapturedFrame(timestamp_ns, sampleRate, channels,
				data, len);
	}

	public int inputAACFrame(long timestamp_ns, int sampleRate, int channels,
			byte[] data, int len, int samplesOfEncodedData) {
		return nativeinputAACFrame(timestamp_ns, sampleRate, channels, data,
				len, samplesOfEncodedData);
	}

	private native long nativeCreateAudioCapturer();

	private native void nativeFreeAudioCapturer(long handle);

	private native boolean nativeisRunning();

	private native int nativeenable(boolean isEnable);

	private native int nativeinputCapturedFrame(long timestampNs,
			int sampleRate, int channels, byte[] data, int len);

	private native int nativeinputAACFrame(long timestampNs, int sampleRate,
			int channels, byte[] data, int len, int samplesOfEncodedData);

	public long nativeCapture() {
		return nativeobj;
	}

	private long nativeobj = 0;
}
