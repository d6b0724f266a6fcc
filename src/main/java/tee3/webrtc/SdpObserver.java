/*
 * Callback interface that native code calls to report whether creating or setting a session
 * description succeeded.
 */
package tee3.webrtc;

/**
 * Java version of webrtc::SdpObserver.
 */
public interface SdpObserver {
  @CalledByNative
  void onCreateSuccess(SessionDescription sessionDescription);

  @CalledByNative
  void onSetSuccess();

  @CalledByNative
  void onCreateFailure(String error);

  @CalledByNative
  void onSetFailure(String error);
}
