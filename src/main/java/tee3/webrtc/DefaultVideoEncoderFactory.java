/*
 * Chooses between hardware and software video encoders. Hardware is tried only when the engine's
 * hardware-encode option is exactly "true", and software is the fallback when hardware returns
 * null. Hardware encoders come from either the built-in HardwareVideoEncoderFactory or one
 * injected through the package-private constructor. Supported codecs merge the software list with
 * a filtered subset of the hardware list.
 */
package tee3.webrtc;

import cn.priladex.avd.AVDEngine;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

/** Helper class that combines HW and SW encoders. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private static final String TAG = "DefaultVideoEncoderFactory";

  private final VideoEncoderFactory hardwareVideoEncoderFactory;
  private final VideoEncoderFactory softwareVideoEncoderFactory;

  /**
   * Create encoder factory using default hardware encoder factory.
   */
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    // The trailing false is a fixed fourth argument passed to HardwareVideoEncoderFactory.
    this.hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(
        eglContext, enableIntelVp8Encoder, enableH264HighProfile, false);
    this.softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  }

  /**
   * Create encoder factory by passing in an HW encoder factory implementation.
   */
  DefaultVideoEncoderFactory(VideoEncoderFactory hardwareVideoEncoderFactory) {
    // The injected factory takes the hardware role with no wrapping, so its createEncoder results
    // are used exactly as it returns them.
    this.hardwareVideoEncoderFactory = hardwareVideoEncoderFactory;
    this.softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  }

  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    // Read on every call, so changing the engine option affects encoders created afterwards.
    String on = AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_hw_encode);
    if ("true".equals(on)) {
      VideoEncoder encoder = hardwareVideoEncoderFactory.createEncoder(info);
      // A null here makes the method fall back to software, and that call may also return null.
      if (encoder != null) {
        Logging.d(TAG, "createEncoder hardware: " + info.name);
        return encoder;
      }
    }
    Logging.d(TAG, "createEncoder software: " + info.name);
    return softwareVideoEncoderFactory.createEncoder(info);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // Insertion order puts software codecs first, and the set removes hardware entries that equal
    // a software entry.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
    VideoCodecInfo[] hwCodecInfos = hardwareVideoEncoderFactory.getSupportedCodecs();
    // Only H264 entries whose profile-level-id is not 42e01f, plus H265 entries, are added from
    // hardware.
    for (VideoCodecInfo cif: hwCodecInfos) {
      /* only hardware H264 other than profile 42e01f, and H265 */
      if ("H264".equals(cif.name) && !"42e01f".equals(cif.params.get("profile-level-id"))) {
        supportedCodecInfos.add(cif);
      }
      else if ("H265".equals(cif.name)) {
        supportedCodecInfos.add(cif);
      }
    }

    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }
}
