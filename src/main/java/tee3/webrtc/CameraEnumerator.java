/*
 * Lists cameras by device name, reports which way each one faces and what capture formats it
 * supports, and creates a capturer for a named device.
 */
package tee3.webrtc;

import java.util.List;

/**
 * Base interface for camera enumerators.
 */
public interface CameraEnumerator {
  public String[] getDeviceNames();
  public boolean isFrontFacing(String deviceName);
  public boolean isBackFacing(String deviceName);
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
