package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.VideoOptions.VideoCodec;
import cn.priladex.avd.VideoOptions.VideoQuality;

/**
 * Stand-in for VideoOptions' native half (PublishVideoOptions, VideoDeviceOptions): the engine's
 * packing of video options into one int.
 * <ul>
 * <li>device options: bit i set when the camera captures SIZES[i], at up to MAX_FPS;</li>
 * <li>publish options: 10 bits a stream (main, assist1, assist2, from bit 0, 10, 20): bit 0 the
 * stream is there, bits 1-3 its SIZES index, bit 4 portrait, bits 5-6 the VideoCodec, bits 7-9 its
 * FPS index. A stream's quality follows from its size: low up to 240 lines, normal up to 480,
 * else high.</li>
 * </ul>
 */
@Implements(VideoOptions.class)
public class ShadowVideoOptions {
	static final int[][] SIZES = {{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}, {640, 360}, {960, 540},
			{352, 288}, {176, 144}};
	static final int[] FPS = {5, 10, 15, 20, 24, 25, 30, 60};
	static final int MAX_FPS = 30;

	@RealObject
	private VideoOptions realOptions;

	/** The SIZES index of a capability's size, either way round; -1 if none. */
	static int size(MVideo.CameraCapability cap) {
		int w = Math.max(cap.getWidth(), cap.getHeight()), h = Math.min(cap.getWidth(), cap.getHeight());
		for (int i = 0; i < SIZES.length; i++) {
			if (SIZES[i][0] == w && SIZES[i][1] == h) return i;
		}
		return -1;
	}

	/** The publish option bits of one stream at cap with codec, in place; 0 if they can't be named. */
	static int stream(int stream, MVideo.CameraCapability cap, int codec) {
		int s = size(cap), f = FPS.length - 1;
		while (f >= 0 && FPS[f] != cap.getMaxFPS()) f--;
		if (s < 0 || f < 0 || codec < 0 || codec >= VideoCodec.values().length) return 0;
		int bits = 1 | s << 1 | (cap.getWidth() < cap.getHeight() ? 1 << 4 : 0) | codec << 5 | f << 7;
		return bits << 10 * stream;
	}

	private static int bits(int optionset, int stream) {
		return stream < 0 || stream > 2 ? 0 : optionset >> 10 * stream & 0x3ff;
	}

	/** A stream's capability, null if the set has no such stream. */
	static MVideo.CameraCapability capability(int optionset, int stream) {
		int b = bits(optionset, stream);
		if (0 == (b & 1)) return null;
		int[] s = SIZES[b >> 1 & 7];
		boolean portrait = 0 != (b & 1 << 4);
		return new MVideo.CameraCapability(portrait ? s[1] : s[0], portrait ? s[0] : s[1], FPS[b >> 7 & 7]);
	}

	static VideoQuality quality(int optionset, int stream) {
		MVideo.CameraCapability cap = capability(optionset, stream);
		if (null == cap) return null;
		int lines = Math.min(cap.getWidth(), cap.getHeight());
		return lines <= 240 ? VideoQuality.quality_low : lines <= 480 ? VideoQuality.quality_normal
				: VideoQuality.quality_high;
	}

	/** Device option bits for the given capture sizes. */
	static int deviceOptions(List<MVideo.CameraCapability> caps) {
		int set = 0;
		for (MVideo.CameraCapability cap : caps) {
			if (size(cap) >= 0) set |= 1 << size(cap);
		}
		return set;
	}

	@Implementation
	protected boolean nativedevhasCapability(int optionset, MVideo.CameraCapability cap) {
		return null != cap && size(cap) >= 0 && 0 != (optionset & 1 << size(cap)) && cap.getMaxFPS() > 0
				&& cap.getMaxFPS() <= MAX_FPS;
	}

	@Implementation
	protected List<MVideo.CameraCapability> nativedevgetCapabilities(int optionset) {
		List<MVideo.CameraCapability> caps = new ArrayList<>();
		for (int i = 0; i < SIZES.length; i++) {
			if (0 != (optionset & 1 << i)) caps.add(new MVideo.CameraCapability(SIZES[i][0], SIZES[i][1], MAX_FPS));
		}
		return caps;
	}

	@Implementation
	protected boolean nativepubhasQuality(int optionset, int quality) {
		for (int s = 0; s < 3; s++) {
			VideoQuality q = quality(optionset, s);
			if (null != q && q.ordinal() == quality) return true;
		}
		return false;
	}

	/** Sets that stream of the object's option set: 1008 for a bad argument, 1028 for a size or rate it can't name. */
	@Implementation
	protected int nativepubsetStreamOptions(int optionset, int stream, MVideo.CameraCapability cap, int codec) {
		if (stream < 0 || stream > 2 || null == cap || codec < 0 || codec >= VideoCodec.values().length) {
			return ErrorCode.Err_Invalid_Arg;
		}
		int bits = stream(stream, cap, codec);
		if (0 == bits) return ErrorCode.Err_Video_NotSupportResolution;
		realOptions.optionset = optionset & ~(0x3ff << 10 * stream) | bits;
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected MVideo.CameraCapability nativepubgetStreamCapability(int optionset, int stream) {
		return capability(optionset, stream);
	}

	@Implementation
	protected VideoQuality nativepubgetStreamQuality(int optionset, int stream) {
		return quality(optionset, stream);
	}

	@Implementation
	protected VideoCodec nativepubgetStreamCodec(int optionset, int stream) {
		int b = bits(optionset, stream);
		return 0 == (b & 1) ? null : VideoCodec.values()[b >> 5 & 3];
	}

	@Implementation
	protected boolean nativepubhasMainStream(int optionset) {
		return 0 != (bits(optionset, 0) & 1);
	}

	@Implementation
	protected boolean nativepubhasAssist1(int optionset) {
		return 0 != (bits(optionset, 1) & 1);
	}

	@Implementation
	protected boolean nativepubhasAssist2(int optionset) {
		return 0 != (bits(optionset, 2) & 1);
	}
}
