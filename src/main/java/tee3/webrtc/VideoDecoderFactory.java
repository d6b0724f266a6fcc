/*
 * Native code asks this factory for a decoder by codec type name; by default it lists no supported
 * codecs.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

/** Factory for creating VideoDecoders. */
public interface VideoDecoderFactory {
  @Nullable
  @CalledByNative
  VideoDecoder createDecoder(String codecType);

  @CalledByNative
  default VideoCodecInfo[] getSupportedCodecs() {
    return new VideoCodecInfo[0];
  }
}
