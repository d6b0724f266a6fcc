/*
 * Stand-in for the missing tee3.webrtc.HardwareVideoDecoderFactory: lists the decoders a typical
 * device offers and creates plain codecs that only know their name.
 */
package tee3.webrtc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
  private final boolean enableH265;

  /**
   * Lists VP8, H264 constrained high and constrained baseline, and H265 when enableH265 is set.
   * sharedContext is unused.
   */
  public HardwareVideoDecoderFactory(@Nullable EglBase.Context sharedContext, boolean enableH265) {
    this.enableH265 = enableH265;
  }

  /** Null for a codec name not in getSupportedCodecs(). */
  @Nullable
  @Override
  public VideoDecoder createDecoder(String codecType) {
    return PlainVideoCodec.create(getSupportedCodecs(), codecType, "hardware");
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<VideoCodecInfo>();
    codecs.add(PlainVideoCodec.codecInfo("VP8"));
    codecs.add(PlainVideoCodec.h264Info(PlainVideoCodec.H264_CONSTRAINED_HIGH));
    codecs.add(PlainVideoCodec.h264Info(PlainVideoCodec.H264_CONSTRAINED_BASELINE));
    if (enableH265) {
      codecs.add(PlainVideoCodec.codecInfo("H265"));
    }
    return codecs.toArray(new VideoCodecInfo[codecs.size()]);
  }
}
