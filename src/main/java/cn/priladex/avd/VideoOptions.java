/*
 * Holds a video option bit set as a plain int and declares native calls that decode it; each
 * native method takes the int as an argument rather than reading the field. Subclasses such as
 * VideoDeviceOptions call these with their own optionset.
 */
package cn.priladex.avd;

import java.util.List;

public class VideoOptions {

	private static final String TAG = "VideoOptions";

	protected int optionset = 0;

	public static enum VideoRatio {
		ratio_4_3, ratio_16_9, ratio_cif
	};

	public static enum VideoCodec {
		codec_vp8, codec_h264, codec_vp9, codec_h265
	};

	public static enum StreamType {
		stream_main, stream_assist1, stream_assist2
	};

	public static enum VideoQuality {
		quality_low, quality_normal, quality_high
	};

	/**
	 * Maps each quality to its own bit, low 0x1, normal 0x2, high 0x4, so several can be combined
	 * in one int; null gives 0.
	 */
	public static int VideoQuality2native(VideoQuality quality) {
		if (VideoQuality.quality_low == quality) {
			return 0x00000001;
		} else if (VideoQuality.quality_normal == quality) {
			return 0x00000002;
		} else if (VideoQuality.quality_high == quality) {
			return 0x00000004;
		} else {
			return 0x00000000;
		}
	}

	protected VideoOptions(int quaset) {
		this.optionset = quaset;
	}

	protected int getValue() {
		return optionset;
	}

	/**
	 * Replaces the whole set rather than adding bits to it.
	 */
	protected void setValue(int quaset) {
		this.optionset = quaset;
	}

	protected native boolean nativedevhasCapability( int optionset, MVideo.CameraCapability cap );
	protected native List<MVideo.CameraCapability> nativedevgetCapabilities( int optionset );

	protected native boolean nativepubhasQuality( int optionset, int quality );
	protected native int nativepubsetStreamOptions( int optionset, int stream, MVideo.CameraCapability cap, int codec );
	protected native MVideo.CameraCapability nativepubgetStreamCapability( int optionset, int stream );
	protected native VideoQuality nativepubgetStreamQuality( int optionset, int stream );
	protected native VideoCodec nativepubgetStreamCodec( int optionset, int stream );
	protected native boolean nativepubhasMainStream( int optionset );
	protected native boolean nativepubhasAssist1( int optionset );
	protected native boolean nativepubhasAssist2( int optionset );
}
