/*
 * Stand-in for the missing tee3.webrtc.SoftwareVideoEncoderFactory: lists VP8, VP9 and H264
 * constrained baseline, and creates plain codecs that only know their name.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
  /** Null for a codec name not in getSupportedCodecs(). */
  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    // The returned encoder encodes nothing, unlike WebRTC's, which returns a working one.
    return PlainVideoCodec.create(getSupportedCodecs(), info.name, "software");
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return PlainVideoCodec.softwareCodecs();
  }
}
