package tee3.webrtc;

/**
 * BitrateAdjuster allows adjusting the bitrate of a hardware codec without re-configuring
 * the codec instance. It keeps track of how the video encoder value QP values and
 * framerate (theses are received through the CodecOutputBuffer) to determine if the actual
 * bitrate produced by a hardware encoder is higher or lower than the target, and then
 * adjusts the bitrate suggested by the MediaCodec.
 */
interface BitrateAdjuster {
  /**
   * Sets the target bitrate in bits per second.
   */
  void setTargets(int targetBitrateBps, int targetFps);

  /**
   * Should be used to report the encoded frame size, so that the bitrate adjuster can
   * calculate update its scale factor accordingly.
   */
  void reportEncodedFrame(int size);

  /**
   * Gets the current bitrate.
   */
  int getAdjustedBitrateBps();

  /**
   * Gets the current configured framerate.
   */
  int getCodecConfigFramerate();
}
