/*
 * Wraps a native RTSP client behind a long handle held in nativeobj. The factory create() turns a
 * failed native allocation, which the private constructor reports as a RuntimeException, into a
 * null return, and destoryClient releases the handle through dispose. Between those, start and
 * stop drive the session. The setters hand over the native handles of a renderer or capturers, and
 * switches choose which encoded, YUV or PCM data is called back.
 */
package cn.priladex.avd;

import android.util.Log;

public class RtspClient {
  private static final String TAG = "RtspClient";

  /**
   * Returns null instead of throwing when the native object cannot be made, so callers must check
   * the result.
   */
  public static RtspClient create()
  {
    Log.i(TAG, "RtspClient::create ");
    RtspClient item = null;
    try {
      item = new RtspClient();
    } catch (Exception e) {
      Log.e(TAG, "Create RtspClient failed. e:" + e.toString());
      return null;
    }
    Log.i(TAG, "Create RtspClient success.");
    return item;
  }

  /**
   * A null client is ignored; dispose zeroes the handle, so destroying the same client twice frees
   * the native object only once.
   */
  public static void destoryClient(RtspClient client)
  {
    Log.d(TAG, "RtspClient::destoryClient, client:" + client);
    if (null == client) {
      return;
    }

    client.dispose();
    Log.v(TAG, "destoryClient, out:");
  }

  public int start(String uri, String username, String password)
  {
    // The password is passed on to native code but left out of the log line.
    Log.d(TAG,
        "RtspClient::start , uri:" + uri + "username:" + username);
    return nativestart(uri, username, password);
  }

  public int stop()
  {
    Log.d(TAG, "RtspClient::stop ");
    return nativestop();
  }

  /**
   * A null renderer returns -1 without reaching native code; otherwise the renderer's own native
   * handle is passed.
   */
  public int setRender(VideoRenderer render)
  {
    Log.d(TAG, "RtspClient::setRender, render:" + render);
    if (null == render) {
      Log.e(TAG, "setRender, render is null.");
      return -1;
    }
    return nativesetRender(render.nativeRender());
  }

  /**
   * Same null check and -1 result as setRender, passing the capturer's native handle.
   */
  public int setAudioCapture(FakeAudioCapturer capture)
  {
    Log.d(TAG, "RtspClient::setAudioCapture, capture:" + capture);
    if (null == capture) {
      Log.e(TAG, "setAudioCapture, capture is null.");
      return -1;
    }
    return nativesetAudioCapture(capture.nativeCapture());
  }

  public int setVideoCapture(FakeVideoCapturer capture)
  {
    Log.d(TAG, "RtspClient::setVideoCapture, capture:" + capture);
    if (null == capture) {
      Log.e(TAG, "setVideoCapture, capture is null.");
      return -1;
    }
    return nativesetVideoCapture(capture.nativeCapture());
  }

  public int enableVideoCallbackEncoded(boolean callbackEncodedData)
  {
    Log.d(
        TAG,
        "RtspClient::enableVideoCallbackEncoded, callbackEncodedData:"
            + callbackEncodedData);
    return nativeenableVideoCallbackEncoded(callbackEncodedData);
  }

  public int enableVideoCallbackYUV(boolean callbackYUVData)
  {
    Log.d(TAG, "RtspClient::enableVideoCallbackYUV, callbackYUVData:"
        + callbackYUVData);
    return nativeenableVideoCallbackYUV(callbackYUVData);
  }

  public int enableAudioCallbackEncoded(boolean callbackEncodedData)
  {
    Log.d(
        TAG,
        "RtspClient::enableAudioCallbackEncoded, callbackEncodedData:"
            + callbackEncodedData);
    return nativeenableAudioCallbackEncoded(callbackEncodedData);
  }

  public int enableAudioCallbackPCM(boolean callbackPcmData)
  {
    Log.d(TAG, "RtspClient::enableAudioCallbackPCM, callbackPcmData:" + callbackPcmData);
    return nativeenableAudioCallbackPCM(callbackPcmData);
  }

  /**
   * nativecreate returns 0 on failure; throwing here is what create() catches to return null.
   */
  private RtspClient()
  {
    nativeobj = nativecreate();
    if (0 == nativeobj) {
      throw new RuntimeException("Failed to Create RtspClient!");
    }
  }

  /**
   * Zeroing the handle after nativedestroy makes any later dispose call do nothing.
   */
  protected void dispose()
  {
    if (0 != nativeobj) {
      nativedestroy(nativeobj);
      nativeobj = 0;
    }
  }

  private static native long nativecreate();

  private static native void nativedestroy(long nativeobj);

  private native int nativestart(String uri, String username, String password);

  private native int nativestop();

  private native int nativesetRender(long render);

  private native int nativesetAudioCapture(long capture);

  private native int nativesetVideoCapture(long capture);

  private native int nativeenableVideoCallbackEncoded(boolean callbackEncodedData);

  private native int nativeenableVideoCallbackYUV(boolean callbackYUVData);

  private native int nativeenableAudioCallbackEncoded(
      boolean callbackEncodedData);

  private native int nativeenableAudioCallbackPCM(boolean callbackPcmData);

  /**
   * 0 means no native object; field initializers run before the constructor body, so this does not
   * overwrite the handle set there.
   */
  private long nativeobj = 0;
}
