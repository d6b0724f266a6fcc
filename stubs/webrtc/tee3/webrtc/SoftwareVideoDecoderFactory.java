/*
 * Stand-in for the missing tee3.webrtc.SoftwareVideoDecoderFactory: lists VP8, VP9 and H264
 * constrained baseline, and creates plain codecs that only know their name.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
  /** Null for a codec name not in getSupportedCodecs(). */
  @Nullable
  @Override
  public VideoDecoder createDecoder(String codecType) {
    // The returned decoder decodes nothing, unlike WebRTC's, which returns a working one.
    return PlainVideoCodec.create(getSupportedCodecs(), codecType, "software");
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return PlainVideoCodec.softwareCodecs();
  }
}
