/*
 * Robolectric tests for MAudio in a room joined by the JoinedRoom rule, with p1 as a simulated
 * participant. Listener callbacks become one line each in events, and drain() runs the main looper
 * before collecting them, so callbacks the code posted are included. The tests cover the local and
 * remote microphone state rules, speaker and per-user muting, subscription, level monitoring,
 * mixing, per-user PCM, the fake capturer, audio routing over headset, Bluetooth and USB, and the
 * AAC encoder cycle. tearDown restores MAudio's static USB and auto-route state, because statics
 * outlive each test.
 */
package cn.priladex.avd;

import static cn.priladex.avd.JoinedRoom.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tee3.webrtc.AudioTrack;
import tee3.webrtc.MediaCodecAudioEncoder;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/**
	 * Short names for the error codes that the assertions compare against.
	 */
	private static final int WRONG_STATUS = ErrorCode.Err_Wrong_Status;
	private static final int NOT_FOUND = ErrorCode.Err_Not_Found;
	private static final int INVALID = ErrorCode.Err_Invalid_Arg;

	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	private MAudio audio;
	private AvdServer.Participant p1;
	/**
	 * Holds lines in callback order, so a sequence of callbacks can be checked with one List
	 * equality.
	 */
	private final List<String> events = new ArrayList<>();

	/** Records each callback as one line. */
	private final MAudio.Listener listener = new MAudio.Listener() {
		public void onMicrophoneStatusNotify(Device.DeviceStatus status, String from) {
			events.add("mic:" + status + ":" + from);
		}

		public void onAudioLevelMonitorNotify(MAudio.AudioInfo info) {
			// Produces lines such as "level:1000:2000:{p1=2000}": input peak, output peak, then
			// each stream's peak.
			events.add("level:" + info.getInputLevel() + ":" + info.getOutputLevel() + ":" + info.getActiveStreams());
		}

		public void onOpenMicrophoneResult(int result) {
			events.add("open:" + result);
		}

		public void onCloseMicrophoneResult(int result) {
			events.add("close:" + result);
		}

		public void onAudioData(String userId, long timestamp, int sampleRate, int channels, byte[] data, int len) {
			events.add("pcm:" + userId + ":" + timestamp + ":" + sampleRate + ":" + channels + ":" + len);
		}

		public void onMediaPlayNotify(String roomId, String playingMediaId, String userId, int playEvent) {
		}

		public void onMediaPlayProgressNotify(int curMs) {
		}
	};

	@Before
	public void setUp() {
		audio = MAudio.getAudio(joined.room);
		p1 = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		// Lets p1's join be processed before the test starts, so it does not show up in a test's
		// first drain.
		idle();
	}

	@After
	public void tearDown() {
		// These statics persist across tests in the JVM; clearing them keeps one test's USB device
		// or route setting out of the next.
		MAudio.mUsbManager = null;
		MAudio.mUsbDevices = null;
		MAudio.isOpenUsb = false;
		MAudio.enableAutoRoute(true);
	}

	private List<String> drain() {
		// Runs the looper first; callbacks posted but not yet run would otherwise be missed.
		idle();
		List<String> out = new ArrayList<>(events);
		events.clear();
		return out;
	}

	private static byte[] pcm(short... samples) {
		// Two bytes per sample, in the little-endian order the mixer test reads them back in.
		// Lengths passed with these buffers count bytes, so pcm(100, -1000) goes with a length of
		// 4.
		return AvdServer.bytes(samples);
	}

	@Test
	public void microphoneOpensMutesAndClosesAndEveryoneSeesIt() {
		audio.setListener(listener);
		assertEquals(0, audio.openMicrophone());
		// An empty "from" field marks the local microphone; a participant's microphone carries its
		// id, as in "mic:published:p1".
		assertEquals(List.of("mic:published:", "open:0"), drain());
		assertEquals(Device.DeviceStatus.published, audio.getMicrophoneStatus());
		assertEquals(Device.DeviceStatus.published.ordinal(), audio.getMicrophoneStatus2());
		assertTrue(audio.isOpenMicrophone());
		assertEquals(0, audio.muteMicrophone());
		assertTrue(audio.ismuteMicrophone());
		// A muted microphone does not count as open.
		assertFalse(audio.isOpenMicrophone());
		assertEquals(0, audio.unmuteMicrophone());
		assertFalse(audio.ismuteMicrophone());
		assertEquals(0, audio.closeMicrophone());
		assertEquals(List.of("mic:muted:", "mic:published:", "mic:none:", "close:0"), drain());
		// p1 sees each local state change, credited to "me".
		assertEquals(List.of("microphone:me:published", "microphone:me:muted", "microphone:me:published",
				"microphone:me:none"), p1.received);

		// a participant's microphone
		assertEquals(0, p1.microphone("open"));
		assertEquals(List.of("mic:published:p1"), drain());
		assertEquals(Device.DeviceStatus.published, audio.getRemoteMicrophoneStatus("p1"));
		// An unknown user reports none rather than an error.
		assertEquals(Device.DeviceStatus.none, audio.getRemoteMicrophoneStatus("nobody"));

		// a change its state does not allow, or out of the room
		assertEquals(WRONG_STATUS, audio.closeMicrophone());
		assertEquals(WRONG_STATUS, audio.muteMicrophone());
		assertEquals(0, audio.openMicrophone());
		assertEquals(WRONG_STATUS, audio.openMicrophone());
		assertEquals(WRONG_STATUS, audio.unmuteMicrophone());
		// After leaving the room, the status drops to none and the microphone cannot be opened.
		assertEquals(0, joined.room.leave(0));
		assertEquals(Device.DeviceStatus.none, audio.getMicrophoneStatus());
		assertEquals(WRONG_STATUS, audio.openMicrophone());
	}

	@Test
	public void remoteCommandsActOnTheParticipantsMicrophone() {
		audio.setListener(listener);
		assertEquals(0, audio.remotecmdOpenMicrophone("p1"));
		assertEquals(0, audio.remotecmdMuteMicrophone("p1"));
		assertEquals(Device.DeviceStatus.muted, audio.getRemoteMicrophoneStatus("p1"));
		assertEquals(0, audio.remotecmdUnmuteMicrophone("p1"));
		assertEquals(0, audio.remotecmdCloseMicrophone("p1"));
		assertEquals(List.of("mic:published:p1", "mic:muted:p1", "mic:published:p1", "mic:none:p1"), drain());
		// Each remote command reaches p1 as a message naming the local user as the sender.
		assertEquals(List.of("remotecmd:open:me", "remotecmd:mute:me", "remotecmd:unmute:me", "remotecmd:close:me"),
				p1.received);

		// Refusals differ by cause: an unknown user gives NOT_FOUND, a null id gives INVALID, and
		// muting p1's now closed microphone gives WRONG_STATUS.
		assertEquals(NOT_FOUND, audio.remotecmdOpenMicrophone("nobody"));
		assertEquals(INVALID, audio.remotecmdOpenMicrophone(null));
		assertEquals(WRONG_STATUS, audio.remotecmdMuteMicrophone("p1"));
		assertEquals(Device.DeviceStatus.none, audio.getRemoteMicrophoneStatus("p1"));
	}

	@Test
	public void speakerAndUserPlayoutMuteAndTheSpeakerVolume() {
		assertEquals(0, audio.muteSpeaker());
		assertTrue(audio.ismuteSpeaker());
		assertEquals(0, audio.unmuteSpeaker());
		assertFalse(audio.ismuteSpeaker());

		assertEquals(0, audio.muteAudio("p1"));
		assertTrue(audio.isMutedAudio("p1"));
		assertEquals(0, audio.unMuteAudio("p1"));
		assertFalse(audio.isMutedAudio("p1"));
		assertEquals(NOT_FOUND, audio.muteAudio("nobody"));
		// Playout muting applies only to others, so the local user's own id is refused.
		assertEquals(INVALID, audio.muteAudio(JoinedRoom.SELF_ID));

		AudioManager am = AudioRoute.instance().audioManager;
		audio.setSpeakerVolume(3);
		// The speaker volume is the voice-call stream's volume, so the two readings agree.
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(3, audio.getSpeakerVolume());
	}

	/** No Listener set: the SubscribeListener alone gets the results. */
	@Test
	public void subscribeResultsReachTheSubscribeListener() {
		final List<String> results = new ArrayList<>();
		audio.setSubscribeListener(new MAudio.SubscribeListener() {
			public void onSubscribeResult(int result, String userId) {
				results.add("sub:" + result + ":" + userId);
			}

			public void onUnsubscribeResult(int result, String userId) {
				results.add("unsub:" + result + ":" + userId);
			}
		});
		// p2 joins but never opens its microphone, so subscribing to p2 later fails.
		AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p2", "P2");
		p1.microphone("open");
		assertEquals(List.of("p1"), audio.getPubAudioUsers());
		assertTrue(audio.isAudioPublished("p1"));
		assertFalse(audio.isAudioPublished("p2"));

		assertEquals(0, audio.subscribe("p1"));
		assertEquals(List.of("p1"), audio.getSubAudioUsers());
		assertTrue(audio.isAudioSubscribed("p1"));
		// Here and on the second unsubscribe, the call returns 0 even though it fails. The
		// NOT_FOUND only arrives later, in the listener's result.
		assertEquals(0, audio.subscribe("p2"));
		assertEquals(0, audio.unsubscribe("p1"));
		assertEquals(0, audio.unsubscribe("p1"));
		// The results are posted, so the looper must run before they are checked.
		idle();
		assertEquals(List.of("sub:0:p1", "sub:" + NOT_FOUND + ":p2", "unsub:0:p1", "unsub:" + NOT_FOUND + ":p1"),
				results);
		assertEquals(List.of(), audio.getSubAudioUsers());

		// closing the microphone ends the subscription
		audio.subscribe("p1");
		p1.microphone("close");
		// Closing the microphone ends the subscription without an unsubscribe call.
		assertFalse(audio.isAudioSubscribed("p1"));
		assertEquals(NOT_FOUND, audio.subscribe("nobody"));
		assertEquals(INVALID, audio.subscribe(""));
	}

	@Test
	public void levelMonitorReportsTheInputAndTheSubscribed() {
		audio.setListener(listener);
		FakeAudioCapturer capturer = FakeAudioCapturer.instance();
		// The capturer is enabled before the microphone opens, so opening it starts capture.
		assertEquals(0, capturer.enable(true));
		audio.openMicrophone();
		p1.microphone("open");
		audio.subscribe("p1");
		assertEquals(0, audio.monitorAudioLevel());
		assertTrue(audio.ismonitorAudioLevel());
		drain();

		// Levels are peak absolute samples: the input is 1000 from 100 and -1000, and p1's output
		// is 2000 from 2000 and 5.
		assertEquals(0, capturer.inputCapturedFrame(0, 16000, 1, pcm((short) 100, (short) -1000), 4));
		assertEquals(0, p1.speak(0, 16000, 1, (short) 2000, (short) 5));
		assertEquals(List.of("level:1000:2000:{p1=2000}"), drain());
		audio.muteSpeaker();
		p1.speak(0, 16000, 1, (short) -300);
		// Muting the speaker zeroes the output level, but p1's stream still reports 300, the
		// magnitude of -300. The input also reports 0.
		assertEquals(List.of("level:0:0:{p1=300}"), drain());

		assertEquals(0, audio.unmonitorAudioLevel());
		assertFalse(audio.ismonitorAudioLevel());
		p1.speak(0, 16000, 1, (short) 300);
		// Once monitoring stops, speech produces no level callbacks.
		assertEquals(List.of(), drain());
		capturer.enable(false);
	}

	@Test
	public void mixerGetsTheMixOfTheSubscribedUnmutedOnTheEngineThread() {
		final List<String> mixes = new ArrayList<>();
		MAudio.MixerDataListener mixer = new MAudio.MixerDataListener() {
			public void onAudioParam(int freq, int channels) {
				mixes.add("param:" + freq + ":" + channels);
			}

			public void onAudioData(long pts, byte[] buf, int len) {
				// Checks that mix data is delivered on the main looper.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				// Reads only the first sample of the mix, as a little-endian short.
				mixes.add("data:" + pts + ":" + ByteBuffer.wrap(buf, 0, len).order(java.nio.ByteOrder.LITTLE_ENDIAN)
						.asShortBuffer().get(0) + ":" + len);
			}
		};
		AvdServer.Participant p2 = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p2", "P2");
		p1.microphone("open");
		p2.microphone("open");
		audio.subscribe("p1");
		audio.subscribe("p2");
		assertEquals(0, audio.setMixerDataListener(mixer, 8000, 2));
		idle();
		// The chosen format is announced after the looper runs, before any data.
		assertEquals(List.of("param:8000:2"), mixes);

		// 16 kHz mono to 8 kHz stereo: 2 samples give 1 frame of 2 channels
		p1.speak(5000000, 16000, 1, (short) 100, (short) 100);
		p2.speak(6000000, 16000, 1, (short) 20, (short) 20);
		idle();
		// Index 1, because index 0 is the param line. The mix adds the streams (100 + 20 = 120)
		// and carries 4 bytes. Its pts, 5, comes from p1's timestamp of 5000000 rather than p2's
		// later one.
		assertEquals("data:5:120:4", mixes.get(1));
		audio.muteAudio("p2");
		new AudioTrack(p1.audioTrack()).setVolume(2);
		p1.speak(0, 16000, 1, (short) 100, (short) 100);
		p2.speak(0, 16000, 1, (short) 20, (short) 20);
		idle();
		// With p2's playout muted, only p1 is mixed. Its track volume of 2 doubles 100 to 200.
		assertEquals("data:0:200:4", mixes.get(2));

		// A rate of 11025 is refused.
		assertEquals(INVALID, audio.setMixerDataListener(mixer, 11025, 1));
		assertEquals(0, audio.setMixerDataListener(null));
		p1.speak(0, 16000, 1, (short) 100, (short) 100);
		idle();
		// A null listener stops the mix, so no third data line follows.
		assertEquals(3, mixes.size());
	}

	@Test
	public void pcmListenerGetsThatUsersAudioInItsFormat() {
		audio.setListener(listener);
		p1.microphone("open");
		audio.subscribe("p1");
		assertEquals(0, audio.registerPCMDataListener("p1", 8000, 1));
		drain();
		p1.speak(7, 16000, 2, (short) 1, (short) 3, (short) 5, (short) 7);
		// Four stereo samples at 16 kHz are two frames; converted to 8 kHz mono, they become one
		// sample of 2 bytes. The timestamp 7 passes through unchanged.
		assertEquals(List.of("pcm:p1:7:8000:1:2"), drain());

		assertEquals(NOT_FOUND, audio.registerPCMDataListener("nobody", 8000, 1));
		assertEquals(INVALID, audio.registerPCMDataListener("p1", 8000, 3));
		assertEquals(0, audio.unregisterPCMDataListener("p1"));
		p1.speak(7, 16000, 2, (short) 1, (short) 3);
		assertEquals(List.of(), drain());
		// The second unregister finds nothing to remove.
		assertEquals(NOT_FOUND, audio.unregisterPCMDataListener("p1"));
	}

	@Test
	public void fakeAudioCapturerFeedsTheLocalMicrophone() {
		FakeAudioCapturer capturer = FakeAudioCapturer.instance();
		assertSame(capturer, FakeAudioCapturer.instance());
		assertEquals(0, capturer.enable(true));
		// Enabled is not yet running: frames are refused until the local microphone opens.
		assertFalse(capturer.isRunning());
		assertEquals(WRONG_STATUS, capturer.inputCapturedFrame(0, 48000, 1, pcm((short) 1), 2));
		audio.openMicrophone();
		assertTrue(capturer.isRunning());
		// p1 subscribes to the local user so it can count the frames the capturer sends.
		assertEquals(0, p1.subscribeAudio(JoinedRoom.SELF_ID));
		assertEquals(0, capturer.inputCapturedFrame(0, 48000, 2, pcm((short) 1, (short) 2, (short) 3, (short) -400), 8));
		// Eight bytes of 48 kHz stereo are 2 frames; the level of 400 is the peak magnitude of
		// -400.
		assertEquals(Map.of("me", 2), p1.audioFrames);
		assertEquals(Integer.valueOf(400), p1.audioLevels.get("me"));

		// an ADTS frame of 7 bytes: 44.1 kHz (index 4), mono
		byte[] adts = {(byte) 0xff, (byte) 0xf1, (byte) 0x50, (byte) 0x40, (byte) 0x00, (byte) 0xe0, 0};
		assertEquals(0, capturer.inputAACFrame(0, 44100, 1, adts, 7, 1024));
		// Frame counts per user add up: the 1024 samples of the AAC frame join the earlier 2,
		// making 1026.
		assertEquals(Map.of("me", 1026), p1.audioFrames);
		// The same frame is refused when declared stereo, when cut to 6 bytes, or when it claims 0
		// samples.
		assertEquals(INVALID, capturer.inputAACFrame(0, 44100, 2, adts, 7, 1024));
		assertEquals(INVALID, capturer.inputAACFrame(0, 44100, 1, adts, 6, 1024));
		assertEquals(INVALID, capturer.inputAACFrame(0, 44100, 1, adts, 7, 0));

		// bad lengths and formats
		assertEquals(INVALID, capturer.inputCapturedFrame(0, 48000, 1, pcm((short) 1), 3));
		assertEquals(INVALID, capturer.inputCapturedFrame(0, 48000, 2, pcm((short) 1), 2));
		assertEquals(INVALID, capturer.inputCapturedFrame(0, 48000, 1, null, 2));
		assertEquals(INVALID, capturer.inputCapturedFrame(0, 11025, 1, pcm((short) 1), 2));
		assertEquals(INVALID, capturer.inputCapturedFrame(0, 48000, 3, pcm((short) 1, (short) 1, (short) 1), 6));

		assertEquals(0, capturer.enable(false));
		assertFalse(capturer.isRunning());
		// Disabling stops capture, and frames are refused as before opening.
		assertEquals(WRONG_STATUS, capturer.inputCapturedFrame(0, 48000, 1, pcm((short) 1), 2));
	}

	@Test
	public void audioRouteFollowsHeadsetsAndHandFree() {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager am = AudioRoute.instance().audioManager;
		// Both flags are on by default, so the speakerphone starts on.
		assertTrue(audio.isAutoRoute());
		assertTrue(audio.isHandFree());
		assertTrue(am.isSpeakerphoneOn());

		// The shadow's headset state is set before the broadcast so the receiver sees the headset
		// as plugged in.
		am.setWiredHeadsetOn(true);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertFalse(am.isSpeakerphoneOn());
		am.setWiredHeadsetOn(false);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertTrue(am.isSpeakerphoneOn());

		context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
		idle();
		// A connected Bluetooth headset takes audio off the speaker; SCO turns on only when its
		// own state reports connected.
		assertFalse(am.isSpeakerphoneOn());
		context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		idle();
		assertTrue(am.isBluetoothScoOn());
		context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
		idle();
		assertFalse(am.isBluetoothScoOn());
		// Losing the Bluetooth headset turns SCO off and returns audio to the speaker.
		assertTrue(am.isSpeakerphoneOn());

		audio.setHandFree(false);
		assertFalse(audio.isHandFree());
		// Hand-free off turns the speaker off at once.
		assertFalse(am.isSpeakerphoneOn());
		audio.setAutoRoute(false);
		assertFalse(audio.isAutoRoute());
		// With auto routing off, setting hand-free again leaves the speaker as it is; tearDown
		// turns auto routing back on.
		MAudio.enableAutoRoute(false);
		audio.setHandFree(true);
		assertFalse(am.isSpeakerphoneOn());
	}

	private static void send(String action, String extra, int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, state));
		// Runs the looper so the receiver handles the broadcast before the caller checks anything.
		idle();
	}

	/**
	 * Faults: a SCO state other than connected slept 3 s on the main thread and registered the
	 * receiver again; the route leaving Bluetooth, or uninit, left the wait, or SCO, on.
	 */
	@Test
	public void bluetoothScoRetriesLaterAndStopsWithTheRoute() {
		AudioManager am = AudioRoute.instance().audioManager;
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		String bt = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
		send(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
		long start = System.nanoTime();
		send(sco.getAction(), AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// A state other than connected must return quickly (under 2 s here) and leave exactly one
		// receiver registered.
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sco).size());
		// Advances the clock past the 3 s retry so the retry runs within this test.
		JoinedRoom.idleFor(3000);

		send(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
		send(sco.getAction(), AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
		// Once the Bluetooth headset is gone, a later SCO connected report does not turn SCO on.
		assertFalse(am.isBluetoothScoOn());

		send(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
		send(sco.getAction(), AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertTrue(am.isBluetoothScoOn());
		Room.destoryRoom(joined.room);
		// Destroying the room turns SCO off as well.
		assertFalse(am.isBluetoothScoOn());
	}

	@Test
	public void usbAudioDevicesAreReadOnEachCallAndRouteAudio() {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The device list is read on each call: it is empty now and includes devices added later.
		assertEquals(0, MAudio.getAudioUsbDeviceList(context).size());
		UsbDevice headset = usbDevice("/dev/bus/usb/001/002", 0);
		shadowOf(usb).addOrUpdateUsbDevice(headset, true);
		shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 3), true);
		Map<String, UsbDevice> devices = MAudio.getAudioUsbDeviceList(context);
		// Only the class-0 device is listed; the class-3 device is left out.
		assertEquals(List.of(headset.getDeviceName()), new ArrayList<>(devices.keySet()));

		MAudio.openAudioUsbDevice(headset);
		assertTrue(MAudio.isOpenUsb);
		AudioManager am = AudioRoute.instance().audioManager;
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		// While a USB audio device is open, unplugging a headset does not put audio back on the
		// speaker.
		assertFalse(am.isSpeakerphoneOn());
		MAudio.openAudioUsbDevice(null);
		// Passing null closes the USB device.
		assertFalse(MAudio.isOpenUsb);
	}

	/** A USB device of that class, with those configurations (their interfaces). */
	static UsbDevice usbDevice(String name, int deviceClass, UsbConfiguration... configurations) {
		// Serial numbers come from the stub reader, which always returns the same value.
		return new UsbDevice.Builder(name, 1, 2, deviceClass, 0, 0, "maker", "product", "1.0", configurations,
				"serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "serial";
					}
				});
	}

	/** The cycle that the encoder's native caller drives, on Robolectric's MediaCodec. */
	@Test
	public void mediaCodecAudioEncoderEncodesOnItsThread() {
		assertTrue(MediaCodecAudioEncoder.isAacHwSupported());
		// ReflectionHelpers reaches the constructor and methods by name, whatever their access.
		MediaCodecAudioEncoder enc = ReflectionHelpers.callConstructor(MediaCodecAudioEncoder.class);
		ByteBuffer[] in = ReflectionHelpers.callInstanceMethod(enc, "initEncode",
				ClassParameter.from(MediaCodecAudioEncoder.AudioCodecType.class,
						MediaCodecAudioEncoder.AudioCodecType.AUDIO_CODEC_AAC),
				ClassParameter.from(int.class, 44100), ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, 16), ClassParameter.from(int.class, 32000));
		assertNotNull(in);
		int index = ReflectionHelpers.callInstanceMethod(enc, "dequeueInputBuffer");
		in[index].clear();
		// Puts 4 bytes into the dequeued input buffer; encode is told that length and a timestamp
		// of 1000.
		in[index].put(pcm((short) 1, (short) 2));
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(enc, "encode", ClassParameter.from(int.class, index),
				ClassParameter.from(int.class, 4), ClassParameter.from(long.class, 1000L)));
		Object out = ReflectionHelpers.callInstanceMethod(enc, "dequeueOutputBuffer");
		ByteBuffer buffer = ReflectionHelpers.getField(out, "buffer");
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		// Robolectric's codec passes the bytes through unchanged, so the output equals the input
		// and keeps its timestamp.
		assertArrayEquals(pcm((short) 1, (short) 2), bytes);
		assertEquals(1000L, (long) ReflectionHelpers.<Long>getField(out, "presentationTimestampUs"));
		// The output buffer goes back to the codec by the index the dequeue returned.
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(enc, "releaseOutputBuffer",
				ClassParameter.from(int.class, (int) ReflectionHelpers.<Integer>getField(out, "index"))));
		ReflectionHelpers.callInstanceMethod(enc, "release");
	}
}
