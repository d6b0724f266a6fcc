/*
 * Stand-in helper for the missing tee3.webrtc codec factories: the codec they create, which only
 * knows its name and kind and encodes or decodes nothing, and the codec infos they list.
 */
package tee3.webrtc;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

final class PlainVideoCodec implements VideoEncoder, VideoDecoder {
  static final String H264_CONSTRAINED_BASELINE = "42e01f";
  static final String H264_CONSTRAINED_HIGH = "640c1f";

  private final String name;
  private final String kind;

  private PlainVideoCodec(String name, String kind) {
    this.name = name;
    this.kind = kind;
  }

  /** A codec of the given name and kind ("hardware", "software"); null if not in supported. */
  @Nullable
  static PlainVideoCodec create(VideoCodecInfo[] supported, String name, String kind) {
    // Matching is by name alone, with parameters ignored, and the codec made encodes and decodes
    // nothing.
    for (VideoCodecInfo info : supported) {
      if (info.name.equals(name)) {
        return new PlainVideoCodec(name, kind);
      }
    }
    return null;
  }

  static VideoCodecInfo codecInfo(String name) {
    return new VideoCodecInfo(name, new HashMap<String, String>());
  }

  static VideoCodecInfo h264Info(String profileLevelId) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("level-asymmetry-allowed", "1");
    params.put("packetization-mode", "1");
    params.put("profile-level-id", profileLevelId);
    return new VideoCodecInfo("H264", params);
  }

  /** What both software factories list: VP8, VP9 and H264 constrained baseline. */
  static VideoCodecInfo[] softwareCodecs() {
    return new VideoCodecInfo[] {
        codecInfo("VP8"),
        codecInfo("VP9"),
        h264Info(H264_CONSTRAINED_BASELINE),
    };
  }

  @Override
  public String toString() {
    return kind + " " + name;
  }
}
