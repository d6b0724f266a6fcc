/*
 * Publish-side video options backed by the native option set handle optionset, inherited from
 * VideoOptions. Every query and per-stream setter or getter passes that handle, plus enum
 * ordinals, to a native call. The public constructor passes 0 as quaset and configures the main
 * stream from the given camera capability and codec.
 */
package cn.priladex.avd;

public class PublishVideoOptions extends VideoOptions {
	public PublishVideoOptions(MVideo.CameraCapability cap, VideoCodec codec) {
		super(0);
		
		// The status code from setStreamOptions is discarded here.
		setStreamOptions(StreamType.stream_main, cap, codec);
	}
	
	protected PublishVideoOptions(int quaset) {
		super(quaset);
	}
	
	public boolean hasQuality(VideoQuality value) {
		return nativepubhasQuality(optionset, value.ordinal());
	}
	public boolean hasMainStream() {
		return nativepubhasMainStream(optionset);
	}
	public boolean hasAssist1() {
		return nativepubhasAssist1(optionset);
	}
	
	public boolean hasAssist2() {
		return nativepubhasAssist2(optionset);
	}
	
	public int setStreamOptions(StreamType type, MVideo.CameraCapability cap, VideoCodec codec) {
		// StreamType and VideoCodec go to native code by ordinal, so their enum order must match
		// the native numbering.
		return nativepubsetStreamOptions(optionset, type.ordinal(), cap, codec.ordinal());
	}
	
	public MVideo.CameraCapability getStreamCapability(StreamType type) {
		return nativepubgetStreamCapability(optionset, type.ordinal());
	}
	
	public VideoQuality getStreamQuality(StreamType type) {
		return nativepubgetStreamQuality(optionset, type.ordinal());
	}
	
	public VideoCodec getStreamCodec(StreamType type) {
		return nativepubgetStreamCodec(optionset, type.ordinal());
	}
}
