/*
 * Stand-in for the missing tee3.webrtc.CapturerObserver: where a capturer reports its start, its
 * stop and each captured frame.
 */
package tee3.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
