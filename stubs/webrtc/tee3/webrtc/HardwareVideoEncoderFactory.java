/*
 * Stand-in for the missing tee3.webrtc.HardwareVideoEncoderFactory: lists the encoders a typical
 * device offers, as the flags allow, and creates plain codecs that only know their name.
 */
package tee3.webrtc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;
  private final boolean enableH265;

  /**
   * Always lists H264 constrained baseline; VP8, H264 constrained high and H265 only when their
   * flag is set. sharedContext is unused.
   */
  public HardwareVideoEncoderFactory(@Nullable EglBase.Context sharedContext,
      boolean enableIntelVp8Encoder, boolean enableH264HighProfile, boolean enableH265) {
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
    this.enableH265 = enableH265;
  }

  /** Null for a codec name not in getSupportedCodecs(). */
  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    return PlainVideoCodec.create(getSupportedCodecs(), info.name, "hardware");
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<VideoCodecInfo>();
    if (enableIntelVp8Encoder) {
      codecs.add(PlainVideoCodec.codecInfo("VP8"));
    }
    if (enableH264HighProfile) {
      codecs.add(PlainVideoCodec.h264Info(PlainVideoCodec.H264_CONSTRAINED_HIGH));
    }
    codecs.add(PlainVideoCodec.h264Info(PlainVideoCodec.H264_CONSTRAINED_BASELINE));
    if (enableH265) {
      codecs.add(PlainVideoCodec.codecInfo("H265"));
    }
    return codecs.toArray(new VideoCodecInfo[codecs.size()]);
  }
}
