package tee3.webrtc;

import javax.annotation.Nullable;

/** Factory for creating VideoEncoders. */
public interface VideoEncoderFactory {
  /**
   * May return null, so callers must check the result before using it.
   */
  @Nullable
  @CalledByNative
  VideoEncoder createEncoder(VideoCodecInfo videoCodecInfo);

  /* Should return the supported codecs for the encoders that will be created. These are not
   * necessarily the same as the native codecs. */
  @CalledByNative
  VideoCodecInfo[] getSupportedCodecs();
}
