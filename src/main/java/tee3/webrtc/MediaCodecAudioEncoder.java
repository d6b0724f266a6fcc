/*
 * Wraps an Android MediaCodec AAC encoder that is driven one call at a time, with no callbacks.
 * initEncode creates the codec, applies the format through setPareams and configParams, starts it
 * and returns its input buffers. After that, dequeueInputBuffer, encode, dequeueOutputBuffer and
 * releaseOutputBuffer must run on the thread that called initEncode, which checkOnMediaCodecThread
 * enforces. release stops the codec and clears the recorded thread so initEncode may run again.
 * Sample rate, channel count and bitrate are static fields, so every instance shares them.
 */
package tee3.webrtc;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecAudioEncoder {

  private static final String TAG = "MediaCodecAudioEncoder";

  // Timeout for input buffer dequeue.
  private static final int DEQUEUE_TIMEOUT = 0;
  // Audio Codec Type.
  public enum AudioCodecType {
    AUDIO_CODEC_UNKNOWN,
    AUDIO_CODEC_AAC,
  }

  // Mime types for audio.
  private static final String AAC_MIME_TYPE = "audio/mp4a-latm";
  /**
   * Static, so a value stored by setPareams on one instance applies to all instances and outlives
   * release.
   */
  private static int audioSampleRate = 44100;
  private static int audioChannel = 16;
  private static int audioBitsPerSample = 2;
  public static int audioBitrate = 32000;
  private AudioCodecType audioCodecType = AudioCodecType.AUDIO_CODEC_AAC;

  private MediaCodec audioEncoder;
  private Thread mediaCodecThread;
  private ByteBuffer[] outputBuffers;

  /**
   * Returns false at API level JELLY_BEAN or lower without probing. Otherwise it creates an
   * encoder for the AAC MIME type and releases it at once, so each check costs a full codec
   * allocation.
   */
  public static boolean isAacHwSupported() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
      return false;
    }

    try {
      MediaCodec.createEncoderByType(AAC_MIME_TYPE).release();
    } catch (IOException e) {
      Logging.e(TAG, "Create audioEncoder failed, Hardware AAC encoder is not supported.");
      e.printStackTrace();
      return false;
    }
    return true;
  }

  MediaCodecAudioEncoder() {
    Logging.d(TAG, "construct MediaCodecAudioEncoder");
  }

  /**
   * Stores the new values, then reconfigures the codec that already exists. A channel count other
   * than 1 or 2 returns false before the bitrate is stored. Because configParams needs a codec,
   * calling this before initEncode only updates the statics and returns false.
   */
  public boolean setPareams(int sampleRate, int channel, int bitsPerSample, int bitrate) {
    if (sampleRate != audioSampleRate) {
      audioSampleRate = sampleRate;
    }
    if (1 != channel && 2 != channel) {
      Logging.e(TAG, "Supported aac encoder with 1 or 2 channels only. ");
      return false;
    } else {
      audioChannel = channel;
    }
    if (bitrate != audioBitrate) {
      audioBitrate = bitrate;
    }
    return configParams();
  }

  /**
   * Every AudioCodecType, AUDIO_CODEC_UNKNOWN included, maps to the AAC MIME type.
   */
  private String convertTypeToAndorid(AudioCodecType type) {
    switch (type) {
      case AUDIO_CODEC_AAC:
        return AAC_MIME_TYPE;
      default:
        return AAC_MIME_TYPE;
    }
  }

  /**
   * Builds a MediaFormat from the static fields and configures the codec for encoding, so it must
   * run after the codec is created and before start(). Returns false when no codec exists or
   * configure throws IllegalStateException.
   */
  private boolean configParams() {
    if (null != audioEncoder) {
      try {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, this.convertTypeToAndorid(this.audioCodecType));
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, MediaCodecAudioEncoder.audioSampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, MediaCodecAudioEncoder.audioChannel);

        audioBitrate = 8 * 8000;  // 64k
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        this.audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      } catch (IllegalStateException e) {
        Logging.e(TAG, "configParams failed", e);
        return false;
      }
      return true;
    }

    return false;
  }

  /**
   * Compares thread ids with the thread recorded by initEncode, so it requires initEncode to have
   * run first.
   */
  private void checkOnMediaCodecThread() {
    if (mediaCodecThread.getId() != Thread.currentThread().getId()) {
      throw new RuntimeException("MediaCodecAudioEncoder previously operated on " + mediaCodecThread
              + " but is now called on " + Thread.currentThread());
    }
  }

  public ByteBuffer[] initEncode(AudioCodecType type, int sampleRate, int channel, int bitsPerSample, int bitrate) {
    Logging.d(TAG, "initEncode, type = " + type
            + ",sampleRate = " + sampleRate
            + ",channel = " + channel
            + ", bitsPerSample = " + bitsPerSample
            + ",bitRate = " + bitrate);
    // A recorded thread means an earlier initEncode was not followed by release, so a second codec
    // is refused.
    if (mediaCodecThread != null) {
      throw new RuntimeException("Forgot to release()?");
    }
    // Recorded before the codec is created, which ties every later buffer call to this thread.
    mediaCodecThread = Thread.currentThread();
    try {
      this.audioEncoder = MediaCodec.createEncoderByType(this.convertTypeToAndorid(type));
    } catch (IOException e) {
      Logging.e(TAG, "Create audioEncoder failed, Hardware AAC encoder is not supported.");
      e.printStackTrace();
      return null;
    }
    this.audioCodecType = type;
    // On success the codec is started and its input buffer array is returned; indexes from
    // dequeueInputBuffer point into this array. A null return means creation or configuration
    // failed.
    if (this.setPareams(sampleRate, channel, bitsPerSample, bitrate)) {
      this.audioEncoder.start();
      ByteBuffer[] inputBuffers = this.audioEncoder.getInputBuffers();
      this.outputBuffers = this.audioEncoder.getOutputBuffers();
      Logging.v(TAG, "Input buffers: " + inputBuffers.length + ". Output buffers: " + this.outputBuffers.length);
      return inputBuffers;
    } else {
      return null;
    }
  }

  /**
   * Hands the input buffer at index to the codec with size bytes from offset 0 and the given
   * timestamp. The caller must fill that buffer after getting its index from dequeueInputBuffer.
   */
  private boolean encode(int index, int size, long presentationTimestampUs) {
    this.checkOnMediaCodecThread();
    try {
      this.audioEncoder.queueInputBuffer(index, 0, size, presentationTimestampUs, 0);
      return true;
    } catch (IllegalStateException e) {
      Logging.e(TAG, "encode failed", e);
      return false;
    }
  }

  private int dequeueInputBuffer() {
    this.checkOnMediaCodecThread();

    try {
      // With the zero timeout the codec returns at once, giving a negative index when no input
      // buffer is free. The catch returns -2 to mark an IllegalStateException.
      return this.audioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT);
    } catch (IllegalStateException e) {
      Logging.e(TAG, "dequeueIntputBuffer failed", e);
      return -2;
    }
  }

  /**
   * Result of dequeueOutputBuffer. The index must later be passed to releaseOutputBuffer, and an
   * index of -1 with a null buffer signals a codec error.
   */
  private static class OutputBufferInfo {
    private final int index;
    private final ByteBuffer buffer;
    private final boolean isKeyFrame;
    private final long presentationTimestampUs;

    public OutputBufferInfo(int index, ByteBuffer buffer, boolean isKeyFrame, long presentationTimestampUs) {
      this.index = index;
      this.buffer = buffer;
      this.isKeyFrame = isKeyFrame;
      this.presentationTimestampUs = presentationTimestampUs;
    }
  }

  /**
   * Polls once for encoded output. Buffer-change and format-change notices are handled by
   * refreshing or ignoring them and polling again, until real data or "try again later" comes
   * back.
   */
  private OutputBufferInfo dequeueOutputBuffer() {
    this.checkOnMediaCodecThread();

    try {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int index = this.audioEncoder.dequeueOutputBuffer(info, 0L);
      if (index >= 0) {
        // duplicate() leaves the cached buffer's position and limit untouched. With offset 0 and
        // size 372, position 0 and limit 372 make the slice a 372-byte view of the codec's memory.
        // That view stays valid only until releaseOutputBuffer(index).
        ByteBuffer buffer = this.outputBuffers[index].duplicate();
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);

        return new OutputBufferInfo(index, buffer.slice(), false, info.presentationTimeUs);
      } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // Output buffers changed: refresh and try again.
        this.outputBuffers = this.audioEncoder.getOutputBuffers();
        return this.dequeueOutputBuffer();
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // A format change carries no data here, so the next output is polled at once.
        return this.dequeueOutputBuffer();
      } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        Logging.d(TAG, "no acc out");
        // Null means no encoded data yet, as distinct from the -1 sentinel returned on an
        // exception.
        return null;
      } else {
        throw new RuntimeException("dequeueOutputBuffer: " + index);
      }
    } catch (IllegalStateException e) {
      Logging.e(TAG, "dequeueOutputBuffer failed", e);
      return new OutputBufferInfo(-1, null, false, -1L);
    }
  }

  /**
   * Gives the output buffer back to the codec. Each successful dequeueOutputBuffer needs one such
   * call, or the codec runs short of output buffers.
   */
  private boolean releaseOutputBuffer(int index) {
    this.checkOnMediaCodecThread();

    try {
      this.audioEncoder.releaseOutputBuffer(index, false);
      return true;
    } catch (IllegalStateException e) {
      Logging.e(TAG, "releaseOutputBuffer failed", e);
      return false;
    }
  }

  private void release() {
    Logging.v(TAG, "Java releaseEncoder");

    try {
      this.audioEncoder.stop();
      this.audioEncoder.release();
    } catch (IllegalStateException e) {
      Logging.e(TAG, "release failed", e);
    }

    // Cleared even when stop or release throws, so initEncode can be called again afterwards.
    this.audioEncoder = null;
    this.mediaCodecThread = null;
  }
}
