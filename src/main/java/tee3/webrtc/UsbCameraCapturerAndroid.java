/*
 * A single shared VideoCapturer that passes frames from a SurfaceTextureHelper's texture to a
 * CapturerObserver. It also follows USB video devices being attached and detached through a
 * broadcast receiver. initialize stores the helper and observer and registers that receiver.
 * startCapture reports the start and begins listening, after which each texture frame is turned
 * into a VideoFrame of the requested size. Registered UsbCameraEvent listeners hear about attach
 * and detach, and hear onCancel from startCapture when the permission request fails.
 */
package tee3.webrtc;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@TargetApi(21)
public class UsbCameraCapturerAndroid implements VideoCapturer,
  SurfaceTextureHelper.OnTextureFrameAvailableListener {
  public static final String TAG = UsbCameraCapturerAndroid.class.getSimpleName();

  @Nullable
  private SurfaceTextureHelper surfaceTextureHelper;
  @Nullable
  private CapturerObserver capturerObserver;

  private final Object mSync = new Object();
  private int width;
  private int height;
  /**
   * Incremented once per frame in onTextureFrameAvailable and never reset, not even by dispose.
   */
  private long numCapturedFrames = 0;
  /**
   * Only dispose writes this field, setting it to false. While it is false, startCapture calls
   * requestUsbPermission before starting.
   */
  private boolean isRequestedPermission = false;
  /**
   * Public and also readable through isAttached(); usbReceiver updates it from each broadcast's
   * action.
   */
  public boolean isAttached = false;
  private List<UsbCameraEvent> usbCameraEvents = new ArrayList<>();
  private Context context;
  @Nullable
  private Context monitorContext;

  /**
   * Attach and detach of video-class USB devices (the device or one of its interfaces): sets
   * isAttached and tells each listener.
   */
  private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (device == null || !isVideoDevice(device)) {
        return;
      }
      // Any action other than ATTACHED counts as a detach, which works because the filter admits
      // only the two USB device actions.
      isAttached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
      for (UsbCameraEvent cameraEvent : usbCameraEvents) {
        if (isAttached) {
          cameraEvent.onAttach();
        } else {
          cameraEvent.onDetach();
        }
      }
    }
  };

  /**
   * A device counts as video if its own class or any of its interface classes is USB_CLASS_VIDEO.
   * For example, a device whose own class is something else but whose second interface is video
   * still matches.
   */
  private static boolean isVideoDevice(UsbDevice device) {
    if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
      return true;
    }
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
        return true;
      }
    }
    return false;
  }

  /**
   * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
   */
  private static class SingletonHolder {
    private static final UsbCameraCapturerAndroid INSTANCE = new UsbCameraCapturerAndroid();
  }

  private UsbCameraCapturerAndroid() {

  }

  public static UsbCameraCapturerAndroid getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private void checkNotDisposed() {
  }

  /**
   * Ignores null and duplicates and returns this for chaining. The shown code has no way to remove
   * a listener.
   */
  public UsbCameraCapturerAndroid addUsbCameraListener(UsbCameraEvent usbCameraEvent) {
    if (usbCameraEvent != null) {
      if (!usbCameraEvents.contains(usbCameraEvent)) {
        usbCameraEvents.add(usbCameraEvent);
      }
    }
    return this;
  }

  /**
   * Registers the USB receiver once; initialize calls this again for each new source.
   */
  public UsbCameraCapturerAndroid setupUsbCameraMonitor(Context context) {
    // monitorContext doubles as the "registered" flag, so repeated calls register only once,
    // whatever context they pass. Unregistering uses this same stored context.
    if (monitorContext == null) {
      IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      context.registerReceiver(usbReceiver, filter);
      monitorContext = context;
    }
    return this;
  }

  public UsbCameraCapturerAndroid stopUsbCameraMonitor() {
    if (monitorContext != null) {
      monitorContext.unregisterReceiver(usbReceiver);
      monitorContext = null;
    }
    return this;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    this.context = applicationContext;
    this.checkNotDisposed();
    if (capturerObserver == null) {
      throw new RuntimeException("capturerObserver not set.");
    }
    this.capturerObserver = capturerObserver;
    if (surfaceTextureHelper == null) {
      throw new RuntimeException("surfaceTextureHelper not set.");
    }
    this.surfaceTextureHelper = surfaceTextureHelper;
    this.setupUsbCameraMonitor(applicationContext);
  }

  @Override
  public synchronized void startCapture(int width, int height, int ignoredFramerate) {
    this.checkNotDisposed();
    Logging.d(TAG, "startCapture() in, width=" + width + ", height=" + height);
    this.width = width;
    this.height = height;

    // Permission is requested only while isRequestedPermission is false. On refusal every listener
    // gets onCancel, and the observer is never told that capture started.
    if (!isRequestedPermission && !requestUsbPermission()) {
      for (UsbCameraEvent cameraEvent : usbCameraEvents) {
        cameraEvent.onCancel();
      }
      return;
    }
    // The observer hears of the start before frames begin arriving in onTextureFrameAvailable.
    this.capturerObserver.onCapturerStarted(true);
    this.surfaceTextureHelper.startListening(this);
    Logging.d(TAG, "startCapture() out");
  }

  @Override
  public synchronized void stopCapture() {
    this.checkNotDisposed();
    // Runs at the front of the helper's handler queue and waits for it to finish. Listening
    // therefore stops on the helper's thread before the observer hears of the stop.
    ThreadUtils.invokeAtFrontUninterruptibly(this.surfaceTextureHelper.getHandler(), new Runnable() {
      @Override
      public void run() {
        UsbCameraCapturerAndroid.this.surfaceTextureHelper.stopListening();
        UsbCameraCapturerAndroid.this.capturerObserver.onCapturerStopped();
      }
    });
    Logging.d(TAG, "stopCapture() out");
  }

  @Override
  public synchronized void dispose() {
    isRequestedPermission = false;
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
    this.checkNotDisposed();
    this.width = width;
    this.height = height;
  }

  @Override
  public void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix, long timestampNs) {
    // The buffer takes its size from startCapture or changeCaptureFormat, not from the texture,
    // and the transform matrix is converted to an android.graphics.Matrix.
    VideoFrame.Buffer buffer = this.surfaceTextureHelper.createTextureBuffer(this.width, this.height, RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix));
    VideoFrame frame = new VideoFrame(buffer, 0, timestampNs);
    this.capturerObserver.onFrameCaptured(frame);
    numCapturedFrames++;
    // Drops the reference created here once the observer call has returned.
    frame.release();
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  public long getNumCapturedFrames() {
    return numCapturedFrames;
  }

  public interface UsbCameraEvent {
    void onAttach();

    void onDetach();

    void onConnect();

    void onDisconnect();

    void onCancel();
  }


  public boolean isAttached() {
    return isAttached;
  }

  private boolean requestUsbPermission() {
    return true;
  }
}
