/*
 * Tests the video module against two simulated cameras, registered for both the legacy camera API
 * and camera2. Frames come from the fake server's feeds, and the main looper is advanced by set
 * amounts of time, so frame counts follow from the frame rate: at 20 fps, 1000 ms yields 20
 * frames. Each test drives `MVideo` through preview, publish, switch, mute and subscribe. It then
 * checks four things: return codes, listener events gathered in `events`, messages a fake
 * participant received, and frames counted on renderers. Fake and USB capturers feed frames
 * directly, without a camera. `tearDown` resets the static state `MVideo` keeps between tests.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.priladex.avd.MVideo.CameraCapability;
import cn.priladex.avd.MVideo.CameraType;
import cn.priladex.avd.VideoOptions.StreamType;
import cn.priladex.avd.VideoOptions.VideoCodec;
import cn.priladex.avd.VideoOptions.VideoQuality;
import tee3.webrtc.DefaultVideoDecoderFactory;
import tee3.webrtc.DefaultVideoEncoderFactory;
import tee3.webrtc.SurfaceViewRenderer;
import tee3.webrtc.UsbCameraCapturerAndroid;
import tee3.webrtc.VideoCodecInfo;
import tee3.webrtc.VideoFrame;

/** The video module: this device's cameras (back "me_camera_0", front "me_camera_1"), previews, publishing, remote video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Camera ids are the self user id "me" followed by the camera index, which matches the order
	 * in `setUp`.
	 */
	private static final String BACK = "me_camera_0";
	private static final String FRONT = "me_camera_1";

	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listener callbacks flattened to strings such as "publishLocal:0:me_camera_0". `drain`
	 * empties the list between checks.
	 */
	private final List<String> events = new ArrayList<>();
	private MVideo video;

	@Before
	public void setUp() {
		// Back is index 0 and front is index 1. That order fixes the camera ids and the order of
		// `getLocalCameras`.
		addCamera(0, android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK, CameraCharacteristics.LENS_FACING_BACK);
		addCamera(1, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, CameraCharacteristics.LENS_FACING_FRONT);
		// With the permission granted every test can open cameras; `previewErrors` revokes it to
		// check the refusal.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		video = MVideo.getVideo(joined.room);
		video.setListener(new MVideo.Listener() {
			public void onCameraStatusNotify(Device.DeviceStatus status, String fromId) { events.add("status:" + status + ":" + fromId); }
			public void onCameraDataNotify(int level, String description, String fromId) { events.add("data:" + level + ":" + description + ":" + fromId); }
			public void onPublishCameraNotify(MVideo.Camera from) { events.add("publish:" + from.getId()); }
			public void onUnpublishCameraNotify(MVideo.Camera from) { events.add("unpublish:" + from.getId()); }
			public void onSubscribeResult(int result, String fromId) { events.add("subscribe:" + result + ":" + fromId); }
			public void onUnsubscribeResult(int result, String fromId) { events.add("unsubscribe:" + result + ":" + fromId); }
			public void onPublishLocalResult(int result, String fromId) { events.add("publishLocal:" + result + ":" + fromId); }
			public void onUnpublishLocalResult(int result, String fromId) { events.add("unpublishLocal:" + result + ":" + fromId); }
		});
	}

	@After
	public void tearDown() {
		// One test turns the camera2 path off; turning it back on keeps that from leaking into the
		// next test.
		MVideo.enableCamera2API(true);
		// MVideo caches the device's cameras for good: forget this test's
		ReflectionHelpers.setStaticField(MVideo.class, "cameraInfoList", new ArrayList<>());
	}

	/**
	 * Registers one camera with both the legacy `Camera` shadow and the camera2 `CameraManager`
	 * shadow, so either enumeration path finds it under the same index.
	 */
	private void addCamera(int index, int facing, int lensFacing) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(index, info);
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.LENS_FACING, lensFacing);
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(index), cc);
	}

	/** Runs what was posted to the MVideo thread, then the main looper for ms (camera frames come every 1000/fps ms). */
	private static void run(long ms) {
		// Threads run first so posted camera starts are in place before looper time advances and
		// frames are produced.
		JoinedRoom.idleThreads();
		JoinedRoom.idleFor(ms);
	}

	private VideoRenderer render() {
		return new VideoRenderer(new SurfaceViewRenderer(app));
	}

	/**
	 * The number of frames the renderer's view has drawn so far.
	 */
	private static int frames(VideoRenderer r) {
		return r.viewRenderer.getFrameCount();
	}

	/**
	 * Idles first so callbacks posted to the looper have been recorded, then returns and clears
	 * them.
	 */
	private List<String> drain() {
		JoinedRoom.idle();
		List<String> out = new ArrayList<>(events);
		events.clear();
		return out;
	}

	private static String size(VideoRenderer r) {
		VideoFrame f = r.viewRenderer.getLastFrame();
		return f.getWidth() + "x" + f.getHeight();
	}

	@Test
	public void localCamerasCapabilitiesAndDeviceNames() {
		List<MVideo.Camera> cams = video.getLocalCameras();
		assertEquals(Arrays.asList(BACK, FRONT), Arrays.asList(cams.get(0).getId(), cams.get(1).getId()));
		assertEquals(CameraType.front, video.getCamera(CameraType.front).getCameraType());
		assertEquals("Camera 0, Facing back", video.getCamera(BACK).getName());
		assertFalse(video.getCamera("nope").valid());
		assertTrue(video.isSelfDevice(FRONT));

		List<CameraCapability> caps = video.getCameraCapability(BACK);
		// Both cameras report the same three 30 fps capabilities.
		assertEquals(Arrays.asList(new CameraCapability(320, 240, 30), new CameraCapability(640, 480, 30),
				new CameraCapability(1280, 720, 30)), caps);
		assertEquals(caps, video.getCameraCapabilities(CameraType.front));
		assertEquals(caps, video.getCamera(BACK).getDeviceQualities().getCapabilities());
		// `hasCapability` accepts a rotated size (720x1280 against 1280x720) at a lower frame rate
		// (15 ≤ 30).
		assertTrue(video.getCamera(BACK).getDeviceQualities().hasCapability(new CameraCapability(720, 1280, 15)));
		assertNull(video.getCameraCapability("nope"));

		assertEquals(0, video.setCaptureCapability(BACK, new CameraCapability(640, 480, 15)));
		// 800x600 matches no listed size and 60 fps exceeds every listed 30, so both are refused
		// with 1028.
		assertEquals(1028, video.setCaptureCapability(CameraType.front, new CameraCapability(800, 600, 15)));
		assertEquals(1028, video.setCaptureCapability(BACK, new CameraCapability(640, 480, 60)));
		assertEquals(1011, video.setCaptureCapability("nope", new CameraCapability(640, 480, 15)));
		assertEquals(1008, video.setCaptureCapability(BACK, null));
		assertEquals(1008, video.setCaptureCapability((CameraType) null, null));

		assertArrayEquals(new String[] {"0", "1"}, video.getDeviceNames());
		MVideo.enableCamera2API(false);
		// With camera2 the names are the `CameraManager` ids; with the legacy API they are built
		// from index and facing.
		assertArrayEquals(new String[] {"Camera 0, Facing back", "Camera 1, Facing front"}, video.getDeviceNames());
	}

	@Test
	public void previewShowsTheCameraMirroredForFrontUntilUnpreview() {
		// `r` and `r2` both show the front camera, and `r3` shows the back one, which the engine
		// has to open itself.
		VideoRenderer r = render(), r2 = render(), r3 = render();
		assertEquals(0, video.previewLocalCamera(CameraType.front, r));
		assertEquals(0, video.previewLocalCamera(FRONT, r2));
		// a camera nothing feeds: the engine opens it itself, at its capability
		assertEquals(0, video.setCaptureCapability(BACK, new CameraCapability(640, 480, 15)));
		assertEquals(0, video.previewLocalCamera(BACK, r3));
		AvdServer.VideoFeed back = AvdServer.room(JoinedRoom.ROOM_ID).feeds.get(BACK);
		run(1000);
		// The front camera runs at 20 fps, so 1000 ms gives 20 frames to each of its renderers, in
		// the portrait 720x1280 size.
		assertEquals(20, frames(r));
		assertEquals(20, frames(r2));
		// The back camera follows the capability set just before: 15 fps gives 15 frames in 1000
		// ms, at 640x480.
		assertEquals(15, frames(r3));
		assertEquals("720x1280", size(r));
		assertEquals("640x480", size(r3));
		assertEquals(BACK, r3.getVideoId());
		assertTrue(r.viewRenderer.isMirror());
		assertEquals(FRONT, r.getVideoId());
		assertEquals(CameraType.front, video.getCurrentCameraType());
		assertEquals(new CameraCapability(720, 1280, 20), video.getCurrentRealCaptureCapability());

		assertEquals(0, video.unpreviewLocalCamera());
		run(1000);
		// After unpreview the front renderer stays at 20 frames, while the back camera keeps
		// feeding `r3`: 15 + 15 = 30.
		assertEquals(20, frames(r));
		// Nothing is previewed any more, so a second unpreview returns 1015.
		assertEquals(1015, video.unpreviewLocalCamera());
		assertNull(r.getVideoId());
		assertEquals(30, frames(r3));
		// closed once nothing shows it
		assertEquals(0, video.detachRender(r3));
		assertFalse(back.started);
	}

	@Test
	public void previewErrors() {
		VideoRenderer r = render();
		// Null arguments are refused with 1008 and an unknown id with 1011. Unpreviewing before
		// any preview gives 1002.
		assertEquals(1008, video.previewLocalCamera((CameraType) null, r));
		assertEquals(1008, video.previewLocalCamera(CameraType.back, null));
		assertEquals(1008, video.previewLocalCamera(BACK, null));
		assertEquals(1011, video.previewLocalCamera("nope", r));
		assertEquals(1002, video.unpreviewLocalCamera());
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// Without the camera permission, preview and publish are refused with 1035.
		assertEquals(1035, video.previewLocalCamera(CameraType.back, r));
		assertEquals(1035, video.previewLocalCamera(BACK, r));
		assertEquals(1035, video.publishLocalCamera(CameraType.back));
		// With the engine torn down, the same calls return 1002 instead.
		AVImporter.uninitEngine();
		assertEquals(1002, video.previewLocalCamera(CameraType.back, r));
		assertEquals(1002, video.publishLocalCamera(CameraType.back));
	}

	@Test
	public void publishLocalCameraByTypeAtTheDefaultCapabilityOption() {
		// The engine option sets the default capture capability as JSON; publishing by camera type
		// uses it, hence 640x480 at 10 fps below.
		AVDEngine.instance().setOption(AVDEngine.Option.eo_camera_capability_default,
				"{\"width\":640,\"height\":480,\"maxFPS\":10}");
		AvdServer.Participant p = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		assertEquals(0, video.publishLocalCamera(CameraType.back));
		run(1000);
		assertEquals(Arrays.asList("publishLocal:0:" + BACK), drain());
		assertTrue(p.received.contains("publishCamera:" + BACK));
		assertTrue(video.ispublishedLocalCamera());
		assertTrue(video.isCameraPublished(CameraType.back));
		assertFalse(video.isCameraPublished(FRONT));
		assertEquals(BACK, video.getPublishedCameras().get(0).getId());
		assertEquals(Device.DeviceStatus.published, video.getRemoteCameras(JoinedRoom.SELF_ID).get(0).getStatus());
		User.UserStatus st = video.getUserManager().getSelfUser().getStatus();
		assertTrue(st.hasCamera() && st.isVideoOn());
		assertEquals(new CameraCapability(640, 480, 10), video.getCurrentRealCaptureCapability());
		PublishVideoOptions pub = video.getCamera(BACK).getPublishedQualities();
		assertEquals(new CameraCapability(640, 480, 10), pub.getStreamCapability(StreamType.stream_main));
		// At 10 fps, 1000 ms delivers 10 frames to the server feed.
		assertEquals(10, AvdServer.room(JoinedRoom.ROOM_ID).frames(BACK));
		// Publishing an already published camera returns 802.
		assertEquals(802, video.publishLocalCamera(CameraType.back));

		assertEquals(0, video.unpublishLocalCamera());
		run(1000);
		assertEquals(Arrays.asList("unpublishLocal:0:" + BACK), drain());
		assertTrue(p.received.contains("unpublishCamera:" + BACK));
		assertFalse(video.ispublishedLocalCamera());
		assertFalse(video.getUserManager().getSelfUser().getStatus().hasCamera());
		// Still 10 after another 1000 ms, so no frames reached the server after unpublishing.
		assertEquals(10, AvdServer.room(JoinedRoom.ROOM_ID).frames(BACK));
		assertEquals(1015, video.unpublishLocalCamera());
	}

	@Test
	public void publishACameraAndUnpublishItById() {
		AvdServer.Participant p = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		// A null camera object is refused with 1008.
		assertEquals(1008, video.publishLocalCamera((MVideo.Camera) null));
		// nothing feeds it: the engine opens it itself, at the default capability
		assertEquals(0, video.publishLocalCamera(video.getCamera(FRONT)));
		assertTrue(video.isCameraPublished(FRONT));
		assertTrue(p.received.contains("publishCamera:" + FRONT));
		VideoRenderer r = render();
		assertEquals(0, video.attachRender(FRONT, r));
		AvdServer.VideoFeed front = AvdServer.room(JoinedRoom.ROOM_ID).feeds.get(FRONT);
		run(1000);
		// The front camera at its default 20 fps and portrait size, as in the preview test: 20
		// frames in 1000 ms.
		assertEquals(20, frames(r));
		assertEquals("720x1280", size(r));
		assertEquals(1011, video.unpublishLocalCamera("nope"));
		assertEquals(0, video.unpublishLocalCamera(FRONT));
		// The camera is no longer published, so the second unpublish returns 1015.
		assertEquals(1015, video.unpublishLocalCamera(FRONT));
		assertEquals(Arrays.asList("publishLocal:0:" + FRONT, "unpublishLocal:0:" + FRONT), drain());
		assertTrue(p.received.contains("unpublishCamera:" + FRONT));
		run(500);
		// Another 500 ms at 20 fps adds 10 frames: 20 + 10 = 30.
		assertEquals(30, frames(r)); // open while a render shows it
		assertEquals(0, video.detachRender(FRONT));
		assertFalse(front.started);
	}

	@Test
	public void switchMovesTheCameraAndItsAttachedRender() {
		AvdServer.Participant p = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		// Nothing is published yet, so there is no camera to switch from (1015).
		assertEquals(1015, video.switchToLocalCamera());
		assertEquals(0, video.publishLocalCamera(CameraType.front));
		VideoRenderer r = render();
		assertEquals(0, video.attachRender(FRONT, r));
		// The front camera's renderer is mirrored; after the switch the same renderer shows the
		// back camera unmirrored.
		assertTrue(r.viewRenderer.isMirror());
		assertEquals(1008, video.switchToLocalCamera(null));

		// The switch unpublishes the front camera and publishes the back one, and the attached
		// renderer follows to the new id.
		assertEquals(0, video.switchToLocalCamera());
		assertEquals(CameraType.back, video.getCurrentCameraType());
		assertEquals(BACK, video.getCurrentCameraId());
		assertEquals(BACK, r.getVideoId());
		assertFalse(r.viewRenderer.isMirror());
		run(500);
		// The back camera runs at 20 fps here, so 500 ms gives 10 frames.
		assertEquals(10, frames(r));
		assertTrue(video.isCameraPublished(BACK) && !video.isCameraPublished(FRONT));
		assertTrue(p.received.containsAll(Arrays.asList("unpublishCamera:" + FRONT, "publishCamera:" + BACK)));

		// `FRONT` is no longer in use, so it cannot be the camera switched from (1015); an unknown
		// target gives 1011.
		assertEquals(1015, video.switchLocalCamera(FRONT, BACK));
		assertEquals(1011, video.switchLocalCamera(BACK, "nope"));
		assertEquals(0, video.switchLocalCamera(BACK, FRONT));
		assertEquals(FRONT, video.getCurrentCameraId());
		run(500); // the app's source didn't switch: the engine opened the front camera
		// 500 ms more at 20 fps adds 10 frames to the 10 already drawn: 20.
		assertEquals(20, frames(r));
		assertEquals(0, video.switchToLocalCamera(CameraType.front));
		assertTrue(video.isCameraPublished(FRONT));
	}

	@Test
	public void muteDataBitrateAndCaptureFormatOfThePublishedCamera() {
		AvdServer.Participant p = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		List<Integer> previewed = new ArrayList<>();
		VideoRenderer r = render();
		assertEquals(0, video.publishLocalCamera(CameraType.back));
		assertEquals(0, video.attachRender(BACK, r));
		// The preview callback receives every captured frame, even while the camera is muted.
		video.setPreviewCallback(f -> previewed.add(f.getWidth()));
		run(500);
		assertEquals(10, frames(r));

		assertEquals(0, video.muteLocalCamera(BACK));
		run(500);
		assertEquals(10, frames(r));
		// Over 1000 ms at 20 fps the callback saw all 20 frames, but the renderer drew only the 10
		// from before the mute.
		assertEquals(20, previewed.size());
		assertTrue(p.received.contains("cameraStatus:" + BACK + ":muted"));
		// Muting turns off the self user's video status.
		assertFalse(video.getUserManager().getSelfUser().getStatus().isVideoOn());
		assertEquals(0, video.unmuteLocalCamera(BACK));
		run(500);
		assertEquals(20, frames(r));
		assertEquals(1011, video.muteLocalCamera("nope"));
		// An unknown id gives 1011, and the front camera, which is not published, gives 1015.
		assertEquals(1015, video.muteLocalCamera(FRONT));

		assertEquals(0, video.updateCameraData(BACK, 3, "desk"));
		assertTrue(drain().contains("data:3:desk:" + BACK));
		assertTrue(p.received.contains("cameraData:" + BACK + ":3:desk"));
		assertEquals(3, video.getCamera(BACK).getLevel());
		assertEquals(0, video.setVideoBitrate(BACK, 100000, 500000));
		// A minimum bitrate above the maximum is refused with 1008.
		assertEquals(1008, video.setVideoBitrate(BACK, 500000, 100000));
		assertEquals(1015, video.setVideoBitrate(FRONT, 100000, 500000));

		video.changeCaptureFormat(320, 240, 10);
		run(1000);
		// `changeCaptureFormat` returns nothing; only the real capture capability shows that it
		// took effect.
		assertEquals(new CameraCapability(320, 240, 10), video.getCurrentRealCaptureCapability());
		// the engine has the source follow a new capability of the camera in use (a participant is there)
		assertEquals(0, video.setCaptureCapability(BACK, new CameraCapability(640, 480, 15)));
		run(1000);
		assertEquals(new CameraCapability(640, 480, 15), video.getCurrentRealCaptureCapability());
		assertEquals("640x480", size(r));
	}

	@Test
	public void remoteCameraSubscribeAttachDetachUnsubscribe() {
		AvdServer.Participant p = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "p1", "P1");
		AvdServer.VideoFeed cam = p.publishCamera("p1_cam", 640, 480, 15);
		// A participant publishing a camera raises a publish event and turns on that user's video
		// status.
		assertEquals(Arrays.asList("publish:p1_cam"), drain());
		assertTrue(video.getUserManager().getUser("p1").getStatus().isVideoOn());
		assertEquals("p1_cam", video.getRemoteCameras("p1").get(0).getId());
		assertEquals(1011, video.subscribe("nope"));
		VideoRenderer r = render(), r2 = render();
		assertEquals(0, video.attachRender("p1_cam", r));
		// A renderer attached before subscribing draws nothing, because frames reach it only once
		// subscribed.
		cam.push(AvdServer.frame(640, 480, 1));
		assertEquals(0, frames(r));

		assertEquals(0, video.subscribe("p1_cam"));
		// A second subscribe to the same camera returns 1015.
		assertEquals(1015, video.subscribe("p1_cam"));
		assertEquals(Arrays.asList("subscribe:0:p1_cam"), drain());
		cam.push(AvdServer.frame(640, 480, 2));
		assertEquals(1, frames(r));
		assertEquals("640x480", size(r));
		assertTrue(video.isCameraSubscribed("p1_cam"));
		assertEquals("p1_cam", video.getSubscribedCameras().get(0).getId());
		assertEquals(0, video.changeSubscribedVideoQuality("p1_cam", VideoQuality.quality_high));
		// The server gets one subscribe message per request. The trailing number follows the
		// quality asked for: 2 for the plain subscribe, then 4 for `quality_high`.
		assertEquals(Arrays.asList("subscribe:me:p1_cam:2", "subscribe:me:p1_cam:4"), p.received);

		assertEquals(0, video.detachRender("p1_cam"));
		assertNull(r.getVideoId());
		cam.push(AvdServer.frame(640, 480, 3));
		// After detaching, pushed frames no longer reach the renderer, so the count stays at 1.
		assertEquals(1, frames(r));
		assertEquals(1011, video.detachRender("p1_cam"));
		assertEquals(0, video.attachRender("p1_cam", r2));
		assertEquals(0, video.detachRender(r2));
		// A renderer can be detached by object as well as by id; detaching it twice gives 1011.
		assertEquals(1011, video.detachRender(r2));

		assertEquals(0, video.attachRender("p1_cam", r));
		assertEquals(0, video.unsubscribe("p1_cam"));
		assertEquals(1015, video.unsubscribe("p1_cam"));
		cam.push(AvdServer.frame(640, 480, 4));
		// After unsubscribing, a still-attached renderer gets no frames.
		assertEquals(1, frames(r));
		assertEquals(Arrays.asList("unsubscribe:0:p1_cam"), drain());
		// Subscribing to the `stream_assist1` stream type is refused with 1008.
		assertEquals(1008, video.subscribeWithStreamType("p1_cam", StreamType.stream_assist1));
		assertEquals(0, video.subscribeWithVideoQuality("p1_cam", VideoQuality.quality_low));
		// A `quality_low` subscribe is sent with 1.
		assertTrue(p.received.contains("subscribe:me:p1_cam:1"));

		p.muteCamera("p1_cam", true);
		cam.push(AvdServer.frame(640, 480, 5));
		// A camera the remote side has muted sends no frames to the renderer.
		assertEquals(1, frames(r));
		p.unpublishCamera("p1_cam");
		// The events arrive in order: the `quality_low` subscribe result, the mute status, then
		// the unpublish.
		assertEquals(Arrays.asList("subscribe:0:p1_cam", "status:muted:p1_cam", "unpublish:p1_cam"), drain());
		assertFalse(video.isCameraSubscribed("p1_cam"));
		assertEquals(1011, video.subscribeWithVideoQuality("p1_cam", VideoQuality.quality_low));
		// After the unpublish the camera object is still found, so a remote publish command can be
		// sent (0). An unpublish command fails with 1015 because the camera is not published.
		assertEquals(0, video.remotecmdPublishCamera(video.getCamera("p1_cam")));
		assertEquals(1015, video.remotecmdUnpublishCamera("p1_cam"));
		assertTrue(p.received.contains("remotecmdPublishCamera:me:p1_cam"));
		p.leave();
		// Once the participant has left, the camera id is unknown (1011).
		assertEquals(1011, video.remotecmdUnpublishCamera("p1_cam"));
	}

	@Test
	public void fakeCapturerFramesWhilePublished() {
		final List<String> calls = new ArrayList<>();
		FakeVideoCapturer.Listener l = new FakeVideoCapturer.Listener() {
			public void onStart() { calls.add("start"); }
			public void onStop() { calls.add("stop"); }
		};
		FakeVideoCapturer cap = FakeVideoCapturer.Create(FakeVideoCapturer.FourccType.ft_I420, false, l);
		String id = joined.room.createFakeDeviceID("fake");
		// 320x240 in I420 takes 320*240 luma bytes plus two quarter-size chroma planes: 115200
		// bytes.
		byte[] data = new byte[320 * 240 * 3 / 2];
		Arrays.fill(data, (byte) 9);
		// A capturer that has not been published is not running, so frames are refused with 1015.
		assertEquals(1015, cap.inputCapturedFrame(0, 320, 240, data, data.length, 0, false));
		// Publishing a fake capturer needs a device id; a null id gives 1008.
		assertEquals(1008, video.publishLocalCamera(cap, new CameraCapability(320, 240, 15), null, "Fake"));
		assertEquals(0, video.publishLocalCamera(cap, new CameraCapability(320, 240, 15), id, "Fake"));
		JoinedRoom.idle();
		assertTrue(cap.isRunning());
		// A fake device is not counted by `ispublishedLocalCamera`, even while published and
		// running.
		assertFalse(video.ispublishedLocalCamera());
		VideoRenderer r = render();
		assertEquals(0, video.attachRender(id, r));

		assertEquals(0, cap.inputCapturedFrame(0, 320, 240, data, data.length, 0, false));
		assertEquals(1, frames(r));
		// The filler byte 9 reaches the renderer unchanged at offset 100, in the luma plane.
		assertEquals(9, r.viewRenderer.getLastFrame().getData()[100]);
		assertEquals(1008, cap.inputCapturedFrame(0, 320, 240, data, data.length - 1, 0, false));
		// Both are refused with 1008 because the length does not fit the size: 115199 is one byte
		// short, and 160x240 I420 needs 57600.
		assertEquals(1008, cap.inputCapturedFrame(0, 160, 240, data, data.length, 0, false));
		// YUY2 packs 2 bytes per pixel, so 160x240 needs 76800 bytes.
		assertEquals(0, cap.inputCapturedFrame(0, 160, 240, data, 160 * 240 * 2, 0, false, FakeVideoCapturer.FourccType.ft_YUY2));
		// ARGB is B G R A in memory: a red pixel then a black one, mirrored, shows black then red luma
		byte[] argb = {0, 0, (byte) 255, (byte) 255, 0, 0, 0, (byte) 255};
		assertEquals(0, cap.inputCapturedFrame(0, 2, 1, argb, argb.length, 0, true, FakeVideoCapturer.FourccType.ft_ARGB));
		// After mirroring, black comes first: its luma is 16 and red's is 82 (0.257*255 + 16 ≈ 82,
		// in studio-range BT.601).
		assertArrayEquals(new byte[] {16, 82}, Arrays.copyOf(r.viewRenderer.getLastFrame().getData(), 2));
		// An I420 capturer refuses encoded frames with 1009; the H264 capturer below refuses raw
		// frames the same way.
		assertEquals(1009, cap.inputEncodedFrame(0, 320, 240, data, 10));

		PublishVideoOptions pub = video.getCamera(id).getPublishedQualities();
		assertEquals(new CameraCapability(320, 240, 15), pub.getStreamCapability(StreamType.stream_main));
		// The fake camera is published with the given capability as main stream, using H264, and
		// only the low quality.
		assertEquals(VideoCodec.codec_h264, pub.getStreamCodec(StreamType.stream_main));
		assertTrue(pub.hasMainStream() && pub.hasQuality(VideoQuality.quality_low) && !pub.hasAssist1());

		assertEquals(0, video.unpublishLocalCamera(id));
		JoinedRoom.idle();
		assertFalse(cap.isRunning());
		// The capturer listener saw exactly one start, at publish, and one stop, at unpublish.
		assertEquals(Arrays.asList("start", "stop"), calls);
		assertEquals(1015, cap.inputCapturedFrame(0, 320, 240, data, data.length, 0, false));

		FakeVideoCapturer h264 = FakeVideoCapturer.Create(FakeVideoCapturer.FourccType.ft_H264, true, l);
		assertEquals(1015, h264.inputEncodedFrame(0, 320, 240, data, 10));
		assertEquals(0, video.publishLocalCamera(h264, new CameraCapability(320, 240, 15), id, "Fake"));
		assertEquals(0, video.attachRender(id, r));
		// An encoded frame shows at its own 640x480 size, not the 320x240 capability it was
		// published with.
		assertEquals(0, h264.inputEncodedFrame(0, 640, 480, data, 10));
		assertEquals("640x480", size(r));
		assertEquals(1009, h264.inputCapturedFrame(0, 320, 240, data, data.length, 0, false));
		FakeVideoCapturer.destoryCapturer(h264);
		// Destroying a published capturer also unpublishes its device.
		assertFalse(video.isCameraPublished(id));
		FakeVideoCapturer.destoryCapturer(cap);
	}

	@Test
	public void usbCameraPublishesTheFramesOfTheUsbDeviceUntilItIsUnplugged() {
		AvdServer.Participant bob = AvdServer.Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		UsbCameraCapturerAndroid usb = UsbCameraCapturerAndroid.getInstance();
		// The USB camera's id is the self user id followed by "_UsbCamera".
		String id = JoinedRoom.SELF_ID + "_UsbCamera";
		try {
			assertFalse(video.isPublishedUsbCamera());
			assertEquals(0, video.publishUsbCamera());
			// Zero-length run: only the posted work runs, with no frame time.
			run(0);
			assertTrue(video.isPublishedUsbCamera());
			assertSame(usb, video.getCaptureByType(UsbCameraCapturerAndroid.class));
			VideoRenderer r = render();
			assertEquals(0, video.attachRender(id, r));
			float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
			long counted = usb.getNumCapturedFrames();
			// One texture frame with an identity transform is drawn at 1280x720 and adds one to
			// the capturer's frame count.
			usb.onTextureFrameAvailable(1, identity, 0);
			assertEquals("1280x720", size(r));
			assertEquals(counted + 1, usb.getNumCapturedFrames());

			// a USB headset unplugged changes nothing; the camera (a video interface) unplugged is released
			plug(UsbManager.ACTION_USB_DEVICE_DETACHED, UsbConstants.USB_CLASS_AUDIO);
			assertTrue(video.isPublishedUsbCamera());
			// A detached device counts as the camera only if it has a video-class interface. An
			// audio-class one leaves the USB camera published.
			plug(UsbManager.ACTION_USB_DEVICE_DETACHED, UsbConstants.USB_CLASS_VIDEO);
			assertFalse(usb.isAttached());
			assertFalse(video.isPublishedUsbCamera());
			assertNull(video.getCaptureByType(UsbCameraCapturerAndroid.class));
			assertTrue(bob.received.contains("unpublishCamera:" + id));
			// Unplugging the camera unpublished it through the same path as an explicit unpublish,
			// hence both events.
			assertEquals(Arrays.asList("publishLocal:0:" + id, "unpublishLocal:0:" + id), drain());

			// plugged in again, it publishes again, and is released again when unplugged
			plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbConstants.USB_CLASS_VIDEO);
			assertTrue(usb.isAttached());
			assertEquals(0, video.publishUsbCamera());
			run(0);
			assertTrue(video.isPublishedUsbCamera());
			plug(UsbManager.ACTION_USB_DEVICE_DETACHED, UsbConstants.USB_CLASS_VIDEO);
			assertFalse(video.isPublishedUsbCamera());

			// fault: unplugged after the room (and its MVideo) went, it met the null room
			plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbConstants.USB_CLASS_VIDEO);
			assertEquals(0, video.publishUsbCamera());
			Room.destoryRoom(joined.room);
			plug(UsbManager.ACTION_USB_DEVICE_DETACHED, UsbConstants.USB_CLASS_VIDEO);
		} finally {
			// The capturer is a shared instance, so its USB monitor is stopped even when an
			// assertion fails, to keep it out of later tests.
			usb.stopUsbCameraMonitor();
		}
	}

	/** What Android broadcasts when a USB device with one interface of that class is plugged in or out. */
	private void plug(String action, int interfaceClass) {
		// One configuration with one interface of the given class.
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 0);
		config.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "interface", interfaceClass, 1, 0) });
		// The device class is misc, so only the interface class tells a video device from an audio
		// one.
		UsbDevice device = AudioTest.usbDevice("/dev/bus/usb/001/009", UsbConstants.USB_CLASS_MISC, config);
		// The broadcast carries the device as `EXTRA_DEVICE`, and `run(0)` lets its handling
		// finish before the caller checks.
		app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		run(0);
	}

	@Test
	public void videoOptionsAnswerFromTheirBits() {
		PublishVideoOptions pub = new PublishVideoOptions(new CameraCapability(1280, 720, 30), VideoCodec.codec_vp8);
		// assist2 takes 240x320 at 10 fps with H265. assist1's 1000x700 is refused with 1028, so
		// assist1 stays unset.
		assertEquals(0, pub.setStreamOptions(StreamType.stream_assist2, new CameraCapability(240, 320, 10), VideoCodec.codec_h265));
		assertEquals(1028, pub.setStreamOptions(StreamType.stream_assist1, new CameraCapability(1000, 700, 10), VideoCodec.codec_h264));
		assertTrue(pub.hasMainStream() && !pub.hasAssist1() && pub.hasAssist2());
		assertEquals(new CameraCapability(240, 320, 10), pub.getStreamCapability(StreamType.stream_assist2));
		// The main stream reports `quality_high`; an unset stream has no quality (null).
		assertEquals(VideoQuality.quality_high, pub.getStreamQuality(StreamType.stream_main));
		assertEquals(VideoCodec.codec_h265, pub.getStreamCodec(StreamType.stream_assist2));
		assertNull(pub.getStreamQuality(StreamType.stream_assist1));
		// With only main and assist2 set, low is present and normal absent, so assist2 is the
		// stream reported as low.
		assertTrue(pub.hasQuality(VideoQuality.quality_low) && !pub.hasQuality(VideoQuality.quality_normal));
	}

	@Test
	public void codecFactoriesUseHardwareOnlyWhenTheEngineOptionSaysSo() {
		DefaultVideoEncoderFactory enc = new DefaultVideoEncoderFactory(null, false, true);
		DefaultVideoDecoderFactory dec = new DefaultVideoDecoderFactory(null);
		List<String> encoders = new ArrayList<>();
		// VP8 and VP9 have no profile-level-id, and concatenating a null in Java gives the text
		// "null".
		for (VideoCodecInfo info : enc.getSupportedCodecs()) encoders.add(info.name + info.params.get("profile-level-id"));
		assertEquals(Arrays.asList("VP8null", "VP9null", "H26442e01f", "H264640c1f"), encoders);
		assertEquals(4, dec.getSupportedCodecs().length);
		VideoCodecInfo h264 = enc.getSupportedCodecs()[2];
		assertEquals("software H264", enc.createEncoder(h264).toString());
		assertEquals("software H264", dec.createDecoder("H264").toString());
		// Both factories read these engine options when creating a codec, so the same H264 info
		// now yields hardware codecs.
		AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_hw_encode, "true");
		AVDEngine.instance().setOption(AVDEngine.Option.eo_video_codec_hw_decode, "true");
		assertEquals("hardware H264", enc.createEncoder(h264).toString());
		assertEquals("hardware H264", dec.createDecoder("H264").toString());
		// VP9 stays in software even with hardware encoding on, and an unlisted codec name (AV1)
		// gets no decoder.
		assertEquals("software VP9", enc.createEncoder(enc.getSupportedCodecs()[1]).toString());
		assertNull(dec.createDecoder("AV1"));
	}
}
