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
   * One size a camera can capture at, with its highest frame rate in frames per second.
   */
  public static class CaptureFormat {
    public final int width;
    public final int height;
    /**
     * WebRTC's CaptureFormat holds a framerate range and an image format; here only the top rate.
     */
    public final int maxFramerate;

    public CaptureFormat(int width, int height, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.maxFramerate = maxFramerate;
    }
  }

  static final List<CaptureFormat> COMMON_FORMATS = Collections.unmodifiableList(Arrays.asList(
      new CaptureFormat(320, 240, 30),
      new CaptureFormat(640, 480, 30),
      new CaptureFormat(1280, 720, 30)));

  private CameraEnumerationAndroid() {
  }
}
