/*
 * Stand-in for the missing tee3.webrtc.CameraEnumerationAndroid: the capture format type, and the
 * few common formats that the stand-in enumerators report for every camera.
 */
package tee3.webrtc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraEnumerationAndroid {
  /**
   * One size a camera can capture at, with its frame rate range in frames per second.
   */
  public static class CaptureFormat {
    public final int width;
    public final int height;
    public final int minFramerate;
    public final int maxFramerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.minFramerate = minFramerate;
      this.maxFramerate = maxFramerate;
    }

    @Override
    public String toString() {
      return width + "x" + height + "@[" + minFramerate + ":" + maxFramerate + "]";
    }
  }

  static final List<CaptureFormat> COMMON_FORMATS = Collections.unmodifiableList(Arrays.asList(
      new CaptureFormat(320, 240, 1, 30),
      new CaptureFormat(640, 480, 1, 30),
      new CaptureFormat(1280, 720, 1, 30)));

  private CameraEnumerationAndroid() {
  }
}
