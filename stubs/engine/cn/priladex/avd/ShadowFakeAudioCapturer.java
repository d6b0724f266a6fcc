package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for FakeAudioCapturer's native half: the engine's external audio input
 * ({@link AvdServer.AudioInput}), which replaces the device microphone while enabled; its frames
 * go to the local microphone of each joined room ({@link RoomState#audio}).
 */
@Implements(FakeAudioCapturer.class)
public class ShadowFakeAudioCapturer {
	/** the sampling rates of AAC, by their index in an ADTS header */
	static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
			11025, 8000, 7350};

	@RealObject
	private FakeAudioCapturer realCapturer;

	/** The one input, which the singleton holds while its handle is not freed. */
	private AvdServer.AudioInput input() {
		return 0 == realCapturer.nativeCapture() ? null : AvdServer.audioInput;
	}

	/** The joined rooms whose local microphone is open: where the input goes. */
	private static List<RoomState> rooms() {
		List<RoomState> open = new ArrayList<>();
		for (RoomState rs : AvdServer.rooms.values()) {
			if (rs.joined() && rs.micOpen(rs.selfId())) open.add(rs);
		}
		return open;
	}

	@Implementation
	protected long nativeCreateAudioCapturer() {
		return AvdServer.handle(AvdServer.audioInput);
	}

	@Implementation
	protected void nativeFreeAudioCapturer(long handle) {
		AvdServer.free(handle);
	}

	/** Running: enabled, and a local microphone is open to take its samples. */
	@Implementation
	protected boolean nativeisRunning() {
		AvdServer.AudioInput in = input();
		return null != in && in.enabled && !rooms().isEmpty();
	}

	@Implementation
	protected int nativeenable(boolean isEnable) {
		AvdServer.AudioInput in = input();
		if (null == in) return ErrorCode.Err_Wrong_Status;
		in.enabled = isEnable;
		return ErrorCode.AVD_OK;
	}

	/** 16-bit PCM into the local microphones: Err_Wrong_Status while not running. */
	@Implementation
	protected int nativeinputCapturedFrame(long timestampNs, int sampleRate, int channels, byte[] data, int len) {
		int err = AvdServer.pcmFormat(sampleRate, channels, data, len);
		if (0 != err) return err;
		if (!nativeisRunning()) return ErrorCode.Err_Wrong_Status;
		for (RoomState rs : rooms()) rs.audio(rs.selfId(), timestampNs, sampleRate, channels, data, len);
		return ErrorCode.AVD_OK;
	}

	/** One AAC frame (see aacFormat): the subscribers hear its samples; with no PCM, it gives no level or mix. */
	@Implementation
	protected int nativeinputAACFrame(long timestampNs, int sampleRate, int channels, byte[] data, int len,
			int samplesOfEncodedData) {
		int err = aacFormat(sampleRate, channels, data, len, samplesOfEncodedData);
		if (0 != err) return err;
		if (!nativeisRunning()) return ErrorCode.Err_Wrong_Status;
		for (RoomState rs : rooms()) {
			if (Device.DeviceStatus.published == rs.micStatus(rs.selfId())) rs.heard(rs.selfId(), samplesOfEncodedData, -1);
		}
		return ErrorCode.AVD_OK;
	}

	/**
	 * Err_Invalid_Arg unless data[0, len) is one AAC frame: raw, or ADTS whose header agrees with
	 * the arguments and its length.
	 */
	static int aacFormat(int sampleRate, int channels, byte[] data, int len, int samplesOfEncodedData) {
		int rateIndex = -1;
		for (int i = 0; i < AAC_RATES.length; i++) if (AAC_RATES[i] == sampleRate) rateIndex = i;
		if (rateIndex < 0 || (1 != channels && 2 != channels) || null == data || len <= 0 || len > data.length
				|| (960 != samplesOfEncodedData && 1024 != samplesOfEncodedData && 2048 != samplesOfEncodedData)) {
			return ErrorCode.Err_Invalid_Arg;
		}
		if (len >= 2 && 0xff == (data[0] & 0xff) && 0xf0 == (data[1] & 0xf0)) {
			if (len < 7) return ErrorCode.Err_Invalid_Arg;
			int adtsRate = (data[2] >> 2) & 0xf;
			int adtsChannels = ((data[2] & 1) << 2) | ((data[3] >> 6) & 3);
			int adtsLen = ((data[3] & 3) << 11) | ((data[4] & 0xff) << 3) | ((data[5] & 0xff) >> 5);
			if (adtsRate != rateIndex || adtsChannels != channels || adtsLen != len) return ErrorCode.Err_Invalid_Arg;
		}
		return ErrorCode.AVD_OK;
	}
}
