/*
 * Chooses between hardware and software video decoders. Hardware is tried only when the engine's
 * hardware-decode option is the string "true", and software is the fallback whenever hardware
 * yields nothing. The advertised codec list is the software list plus a filtered subset of the
 * hardware list.
 */
package tee3.webrtc;

import cn.priladex.avd.AVDEngine;

import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

/** Helper class that combines HW and SW decoders. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private static final String TAG = "DefaultVideoDecoderFactory";

  private final HardwareVideoDecoderFactory hardwareVideoDecoderFactory;
  private final SoftwareVideoDecoderFactory softwareVideoDecoderFactory;

  /** Create decoder factory using default hardware decoder factory. */
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    hardwareVideoDecoderFactory = new HardwareVideoDecoderFactory(eglContext, false);
    softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();
  }

  @Nullable
  @Override
  public VideoDecoder createDecoder(String codecType) {
    // A null option or any string other than exactly "true" skips hardware entirely.
    String on = AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_hw_decode);
    if ("true".equals(on)) {
      VideoDecoder decoder = hardwareVideoDecoderFactory.createDecoder(codecType);
      // A null result means the hardware factory cannot handle this codec, so control falls
      // through to software, which may itself return null.
      if (decoder != null) {
        Logging.d(TAG, "createDecoder hardware: " + codecType);
        return decoder;
      }
    }
    Logging.d(TAG, "createDecoder software: " + codecType);
    return softwareVideoDecoderFactory.createDecoder(codecType);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // LinkedHashSet keeps software codecs first and drops hardware entries that
    // VideoCodecInfo.equals treats as duplicates.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

    supportedCodecInfos.addAll(Arrays.asList(softwareVideoDecoderFactory.getSupportedCodecs()));
    VideoCodecInfo[] hwCodecInfos = hardwareVideoDecoderFactory.getSupportedCodecs();
    // Every other hardware codec, including VP8 and VP9, is left out of the list.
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
