/*
 * Stand-in for the missing tee3.webrtc.VideoFrame: one plain I420 picture in a byte array, with
 * its rotation and capture time.
 */
package tee3.webrtc;

import javax.annotation.Nullable;

public class VideoFrame {
  /**
   * I420 pixels: the width x height luma plane, then the U and V planes of
   * ((width + 1) / 2) x ((height + 1) / 2) bytes each, so width * height * 3 / 2 bytes for even
   * sizes.
   */
  public static class Buffer {
    private final int width;
    private final int height;
    private final byte[] data;

    /**
     * WebRTC's VideoFrame.Buffer is a reference-counted interface with I420 and texture kinds;
     * this is a plain array checked only for size.
     */
    public Buffer(int width, int height, byte[] data) {
      if (data.length < i420Size(width, height)) {
        throw new IllegalArgumentException(
            "I420 " + width + "x" + height + " needs " + i420Size(width, height) + " bytes");
      }
      this.width = width;
      this.height = height;
      this.data = data;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public byte[] getData() {
      return data;
    }

    static int i420Size(int width, int height) {
      return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    }

    /**
     * Copies the given rectangle, clipped to this buffer, into a new buffer; null if nothing of
     * it lies inside. The chroma planes start at (cropX / 2, cropY / 2).
     */
    @Nullable
    Buffer crop(int cropX, int cropY, int cropWidth, int cropHeight) {
      // WebRTC's buffers crop through cropAndScale, which also takes an output size; this crop
      // only clips and copies.
      int x = Math.max(0, Math.min(cropX, width));
      int y = Math.max(0, Math.min(cropY, height));
      int w = Math.min(cropWidth, width - x);
      int h = Math.min(cropHeight, height - y);
      if (w <= 0 || h <= 0) {
        return null;
      }
      int srcChromaWidth = (width + 1) / 2;
      int srcChromaSize = srcChromaWidth * ((height + 1) / 2);
      int dstChromaWidth = (w + 1) / 2;
      int dstChromaHeight = (h + 1) / 2;
      byte[] out = new byte[i420Size(w, h)];
      copyPlane(data, 0, width, x, y, out, 0, w, h);
      int srcU = width * height;
      int dstU = w * h;
      copyPlane(data, srcU, srcChromaWidth, x / 2, y / 2,
          out, dstU, dstChromaWidth, dstChromaHeight);
      copyPlane(data, srcU + srcChromaSize, srcChromaWidth, x / 2, y / 2,
          out, dstU + dstChromaWidth * dstChromaHeight, dstChromaWidth, dstChromaHeight);
      return new Buffer(w, h, out);
    }

    private static void copyPlane(byte[] src, int srcOffset, int srcStride, int x, int y,
        byte[] dst, int dstOffset, int width, int height) {
      for (int row = 0; row < height; row++) {
        System.arraycopy(src, srcOffset + (y + row) * srcStride + x, dst, dstOffset + row * width,
            width);
      }
    }
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getWidth() {
    return buffer.getWidth();
  }

  public int getHeight() {
    return buffer.getHeight();
  }

  /** The I420 bytes, see {@link Buffer}. */
  public byte[] getData() {
    return buffer.getData();
  }

  /** Clockwise rotation in degrees that the picture needs to be shown upright. */
  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  /** Nothing to free: the pixels are a plain array. */
  public void release() {
  }
}
