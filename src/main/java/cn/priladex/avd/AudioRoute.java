/*
 * Singleton that steers voice audio between speaker, wired headset, Bluetooth SCO and USB through
 * the AudioManager of AVDEngine's context. init turns on speakerphone and automatic routing, which
 * registers HeadsetPlugReceiver for wired-headset and Bluetooth-headset connection broadcasts;
 * each such event reruns audioAutoRoute, which prefers USB, then Bluetooth, then wired headset,
 * then the internal mic and speaker with speakerphone following isHandFree. Bluetooth routing
 * starts SCO and waits on a second receiver that retries until SCO connects or gives up. uninit
 * restores the audio mode saved at construction and unregisters the headset receiver; isenable
 * gates init, uninit, setAutoRoute and setHandFree.
 */
package cn.priladex.avd;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nullable;

//音频路由类
//   单例类

//  handsfree智能设置。 如果连接了对应设备，自动选择路由。
//       如果没有连接设备（蓝牙，有线耳机).当设置为免提时,路由到免提.
//       如果连接了对应设备，设置了不使用免提，则使用该设备.如果断开了该设备，自动断开相关使用，路由到免提

class AudioRoute {

	private static final String TAG = "AudioRoute";

	public static AudioRoute instance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		static final AudioRoute INSTANCE = new AudioRoute();
	}

	private AudioRoute() {
		// Field initializers run before this body, so audioManager is already set; the mode read
		// here is what uninit restores.
		oldmode = audioManager.getMode();
	}

	/**
	 * With false, init, uninit, setAutoRoute and setHandFree return at once; the volume methods
	 * still act.
	 */
	public void enable(boolean enable) {
		this.isenable = enable;
	}

	boolean isenable = true; // 允许修改路由. 默认为支持。

	public void init() {
		if (!isenable) return;
		Tlog.i(TAG, "init, change to MODE_IN_COMMUNICATION, handfree, autoroute, oldmode:" + oldmode);
		setHandFree(true);
		setAutoRoute(true);
	}

	public void uninit() {
		if (!isenable) return;
		Tlog.i(TAG, "uninit, change to oldmode:" + oldmode);
		audioManager.setMode(oldmode);
		// Teardown runs only with auto routing on and a registered receiver; if unregistering
		// throws, the flags and Bluetooth routing are left unchanged.
		if (autoRoute && null != headsetPlug) {
			try {
				AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
				headsetPlug = null;
				autoRoute = false;
				isHandFree = false;
				setRouteBluetooth(false);
			} catch (Exception e) {
				Tlog.e(TAG, "headsetPlug.unregisterReceiver,Exception e=" + e.toString());
			}
		}
	}

	// config
	AudioManager audioManager = (AudioManager) AVDEngine.instance().getContext().getSystemService(Context.AUDIO_SERVICE);
	// default
	private int oldmode = 0;
	private boolean autoRoute = false;
	private boolean isHandFree = false;
	private boolean isBlueTooth = false;

	public boolean isAutoRoute() {
		return autoRoute;
	}

	// 设置是否为自动路由。 如果设置为自动路由，则按默认的蓝牙，耳机，免提，内发，内听方式配置。
	public void setAutoRoute(boolean isOn) {
		if (!isenable) return;
		// Returning on an unchanged value keeps the receiver from being registered twice.
		if (autoRoute == isOn) return;
		Tlog.i(TAG, "setAutoRoute, isOn=" + isOn);
		if (isOn) {
			if (null == headsetPlug) {
				headsetPlug = new HeadsetPlugReceiver();
			}
			// One receiver is registered under two filters; a single unregisterReceiver removes
			// both.
			AVDEngine.instance().getContext().registerReceiver(headsetPlug, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			AVDEngine.instance().getContext().registerReceiver(headsetPlug,
					new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		} else if (null != headsetPlug) {
			try {
				AVDEngine.instance().getContext().unregisterReceiver(headsetPlug);
				headsetPlug = null;
			} catch (Exception e) {
				Tlog.e(TAG, "headsetPlug.unregisterReceiver,Exception e=" + e.toString());
			}
		}
		autoRoute = isOn;
		// When auto routing was just turned off, audioAutoRoute returns at once, so the current
		// route stays as it is.
		audioAutoRoute(true);
	}

	public boolean isHandFree() {
		return isHandFree;
	}

	// 设置是否免提。
	public void setHandFree(boolean isOn) {
		if (!isenable) return;
		// The flag is refreshed from the device first, so the comparison reflects the real
		// speakerphone state rather than the last value set here.
		isHandFree = audioManager.isSpeakerphoneOn();
		if (isHandFree == isOn) return;
		Tlog.i(TAG, "setHandFree, isOn=" + isOn);
		isHandFree = isOn;
		setSpeakerOn(isOn);
	}

	private void setSpeakerOn(boolean isOn) {
		Tlog.i(TAG, "setSpeakerOn, isOn=" + isOn);
		audioManager.setSpeakerphoneOn(isOn);
	}

	public int getSpeakerVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	public void setSpeakerVolume(int value) {
		// Flags 0 change the voice-call volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0);
	}

	/**
	 * checkbt false skips the Bluetooth branch even if AudioManager still reports SCO or A2DP on,
	 * as after a headset disconnect or after SCO retries run out. Example: with no Bluetooth and a
	 * wired headset plugged in, both Bluetooth routing and the speaker are turned off.
	 */
	private void audioAutoRoute(boolean checkbt) {
		if (!isAutoRoute()) return;
		if (MAudio.isOpenUsb) {
			setRouteBluetooth(false);
			setSpeakerOn(false);
			return;
		}
		if (checkbt && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn())) {

			Tlog.i(TAG, "audioAutoRoute,isBluetoothScoOn:" + audioManager.isBluetoothScoOn() + " isBluetoothA2dpOn:"
					+ audioManager.isBluetoothA2dpOn());
			setSpeakerOn(false);
			// Resets the retry count before a fresh SCO attempt.
			sco_try = 0;
			setRouteBluetooth(true);
		} else if (audioManager.isWiredHeadsetOn()) {
			Tlog.i(TAG, "audioAutoRoute,isWiredHeadsetOn nobt=" + checkbt);
			setRouteBluetooth(false);
			setSpeakerOn(false);
		} else {
			Tlog.i(TAG, "audioAutoRoute,phone internal mic and spk nobt=" + checkbt);
			setRouteBluetooth(false);
			setSpeakerOn(isHandFree());
		}
	}

	private void startBluetoothSco(boolean isOn) {
		try {
			// SCO is stopped first so each start begins from a stopped link; with isOn false it
			// stays stopped.
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			if (!isOn) return;
			audioManager.startBluetoothSco();
		} catch (NullPointerException e) {
			Tlog.e(TAG, "startBluetoothSco, isOn=" + isOn + " NullPointerException", e);
		}
	}

	/**
	 * No-op if the state is unchanged. Turning on waits for SCO_AUDIO_STATE_CONNECTED before
	 * routing audio to Bluetooth; turning off drops that wait.
	 */
	private void setRouteBluetooth(boolean isOn) {
		if (isBlueTooth == isOn) return;
		Tlog.d(TAG, "setRouteBluetooth, isOn=" + isOn);
		isBlueTooth = isOn;
		startBluetoothSco(isOn);
		if (!isOn) {
			// Drops a pending SCO wait so it cannot switch audio to Bluetooth after routing has
			// moved away.
			if (null != receiver) {
				AVDEngine.instance().getContext().unregisterReceiver(receiver);
				receiver = null;
			}
			return;
		}

		// retry Bluetooth SCO until it connects, then route audio to it.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra yields -1, handled like any non-connected state and counted as a
				// retry.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
					Tlog.i(TAG, "Bluetooth receiver,SCO_AUDIO_STATE_CONNECTED, do use bt. isOn=" + isOn);
					// isOn is the captured argument, always true on this path.
					audioManager.setBluetoothScoOn(isOn);
					AVDEngine.instance().getContext().unregisterReceiver(this);
					receiver = null;
				} else {
					Tlog.i(TAG, "Bluetooth receiver,state=" + state + ",sco_try=" + sco_try);

					// sco_try starts at 0, so up to six restarts are made. Each is posted 3000 ms
					// later to the main thread, where onReceive runs, while this receiver stays
					// registered for the next state: about 18 s in all before falling back to
					// non-Bluetooth routing.
					if (sco_try > 5) {
						Tlog.i(TAG, "Bluetooth receiver, autoroute, too much sco_try=" + sco_try);
						AVDEngine.instance().getContext().unregisterReceiver(this);
						receiver = null;
						audioAutoRoute(false);
					} else {
						final BroadcastReceiver waiting = this;
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								// not if routing left Bluetooth meanwhile
								if (receiver == waiting) audioManager.startBluetoothSco();
							}
						}, 3000);
						// Counted after posting; callers reset sco_try to 0 before each
						// setRouteBluetooth(true).
						sco_try++;
					}
				}

			}

		};
		AVDEngine.instance().getContext()
				.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

	}

	int sco_try = 0;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	BroadcastReceiver receiver;
	@Nullable
	HeadsetPlugReceiver headsetPlug = null; // hold BroadcastReceiver obj

	public class HeadsetPlugReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) { // 有线耳机
				// A missing extra defaults to 4, which matches neither 0 nor 1, so the event is
				// ignored.
				int state = intent.getIntExtra("state", 4);
				Tlog.i(TAG, "HeadsetPlugReceiver, ACTION_HEADSET_PLUG: state=" + state);
				if (state == 1 || state == 0) {
					// 1: 耳机插入; 0: 耳机拔出
					audioAutoRoute(true);
				}
			} else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// The default 0 equals BluetoothHeadset.STATE_DISCONNECTED, so an intent without
				// the extra is handled as a disconnect.
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
				Tlog.i(TAG, "HeadsetPlugReceiver, BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED: state=" + state);
				if (state == BluetoothHeadset.STATE_CONNECTED) { // 蓝牙耳机 连接
					setSpeakerOn(false);
					sco_try = 0;
					setRouteBluetooth(true);
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) { // 蓝牙耳机 断开连接
					audioAutoRoute(false);
				}
			} else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				Tlog.d(TAG, "ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset intent=" + intent.toString());
			}
		}
	}

	private class UsbAccessoryPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only logs the USB permission result; routing is not changed by it.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (accessory == null) {
							return;
						}
						Tlog.i(TAG, "UsbAccessoryPlugReceiver, accessory=" + accessory.toString());
					} else {
						Tlog.d(TAG, "UsbAccessoryPlugReceiver, permission denied for accessory " + accessory);
					}
				}
			}
		}
	}

}
