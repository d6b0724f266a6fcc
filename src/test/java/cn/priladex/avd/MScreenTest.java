/*
 * Tests the room's screen sharing in both directions: publishing the local display (full, at a
 * preset size, or a cropped zone) and subscribing to and rendering screens that the AvdServer
 * participant bob publishes. bob.received logs what reaches bob, so it shows what the local side
 * published. The listener set in setUp logs remote screen events into events. Local capture runs
 * on the SDK's handler threads, so publishing is followed by idleThreads(), and frame counts are
 * driven by idleFor().
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;
import tee3.webrtc.ScaleScreenCapturer;
import tee3.webrtc.ScreenCapturerAndroid;
import tee3.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class MScreenTest {
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private MScreen screen;
	private Participant bob;

	@Before
	public void setUp() {
		bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		screen = MScreen.getScreen(joined.room);
		screen.setListener(new MScreen.Listener() {
			public void onScreenStatusNotify(Device.DeviceStatus status, String name) { events.add("status:" + name); }
			public void onScreenDataNotify(int level, String description, String from) { events.add("data:" + from); }
			public void onPublishScreenNotify(MScreen.ScreenWindow from) { events.add("publish:" + from.getId()); }
			public void onUnpublishScreenNotify(MScreen.ScreenWindow from) { events.add("unpublish:" + from.getId()); }
			public void onSubscribeResult(int result, String from) { events.add("subscribe:" + result + ":" + from); }
			public void onUnsubscribeResult(int result, String from) { events.add("unsubscribe:" + result + ":" + from); }
		});
	}

	/**
	 * The render state AvdServer keeps for r's native render: its frame count and last size.
	 */
	private AvdServer.Render render(VideoRenderer r) {
		return AvdServer.object(r.nativeRender());
	}

	private VideoRenderer newRender() {
		return new VideoRenderer(new SurfaceViewRenderer(context));
	}

	/**
	 * The display's real size, which full-screen capture publishes.
	 */
	private DisplayMetrics display() {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}

	private String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void publishedScreensSharesTheFullDisplay() {
		MVideo.getVideo(joined.room).sendScreenIntent(new Intent());
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_FULL, 10, true));
		JoinedRoom.idleThreads();
		String id = screen.getScreenId(MScreen.ScreenType.SCREEN_FULL);
		// The full screen's id is the local user id with a fixed suffix.
		assertEquals("me_androidFullScreenId", id);
		DisplayMetrics dm = display();
		// Published at the display size and the requested 10 fps.
		assertEquals("publishScreen:" + id + ":" + dm.widthPixels + "x" + dm.heightPixels + "@10", last(bob.received));
		assertTrue(screen.isPublishedScreen(MScreen.ScreenType.SCREEN_FULL));
		assertFalse(screen.isPublishedScreen(MScreen.ScreenType.SCREEN_SCALED));
		assertTrue(screen.hasScreenPublished());
		assertEquals(1, screen.getPublishedScreens().size());

		VideoRenderer r = newRender();
		assertEquals(0, screen.attachRender(id, r));
		JoinedRoom.idleFor(1000);
		// 10 fps for one second gives 10 frames, each as tall as the display.
		assertEquals(10, render(r).frames);
		assertEquals(dm.heightPixels, render(r).height);
		// own screens are the participants' news, not the local listener's
		assertTrue(events.isEmpty());
	}

	@Test
	public void presetSizesFollowTheDisplayOrientation() {
		// 360P in portrait is published as 360x640.
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 5, true));
		assertEquals("publishScreen:me_androidFullScreenId:360x640@5", last(bob.received));
		// Unpublishing returns 0 at once. The capture stops once the handler threads run.
		assertEquals(0, screen.unpublishedScreens());
		JoinedRoom.idleThreads();
		// nothing of the local user's is left to unpublish
		assertEquals(ErrorCode.Err_Wrong_Status, screen.unpublishedScreens());

		// In landscape the same preset flips to 640x360.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 5, true));
		assertEquals("publishScreen:me_androidFullScreenId:640x360@5", last(bob.received));
		// Publishing again while published is refused.
		assertEquals(ErrorCode.Err_Duplicate_Publish, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 5, true));
	}

	@Test
	public void publishScaleScreenSharesAZoneOfTheDisplay() {
		DisplayMetrics dm = display();
		// A zone running past the right edge (x at width-8, plus 16) and a zone of zero width are
		// refused with 1001.
		assertEquals(1001, screen.publishScaleScreen(new ScaleScreenCapturer.ScaleZone(dm.widthPixels - 8, 0, 16, 16)));
		assertEquals(1001, screen.publishScaleScreen(new ScaleScreenCapturer.ScaleZone(0, 0, 0, 16)));
		// fault: with no full-screen capture to cut it from, a 0x0 zone was published
		assertEquals(1001, screen.publishScaleScreen(new ScaleScreenCapturer.ScaleZone(8, 4, 100, 50)));
		assertFalse(screen.hasScreenPublished());
		// the full screen is captured locally only: it feeds the zone
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_FULL, 10, false));
		// The zone is accepted once the full screen is captured, even though that capture is not
		// published.
		assertEquals(0, screen.publishScaleScreen(new ScaleScreenCapturer.ScaleZone(8, 4, 100, 50)));
		JoinedRoom.idleThreads();
		String id = screen.getScreenId(MScreen.ScreenType.SCREEN_SCALED);
		// The zone is published at its own 100x50 size and 5 fps.
		assertEquals("publishScreen:" + id + ":100x50@5", last(bob.received));
		assertFalse(screen.isPublishedScreen(MScreen.ScreenType.SCREEN_FULL));

		VideoRenderer r = newRender();
		assertEquals(0, screen.attachRender(id, r));
		JoinedRoom.idleFor(200);
		// 200 ms at 5 fps is 2 frames.
		assertEquals(2, render(r).frames);
		// cropped to the zone, aligned to 8 and 4 pixels
		assertEquals(96, render(r).width);
		// 100 rounds down to 96, a multiple of 8, and 50 to 48, a multiple of 4.
		assertEquals(48, render(r).height);

		assertEquals(0, screen.unpublishScreen(MScreen.ScreenType.SCREEN_SCALED));
		JoinedRoom.idleThreads();
		assertEquals("unpublishScreen:" + id, last(bob.received));
		assertFalse(screen.hasScreenPublished());
		JoinedRoom.idleFor(200);
		// After unpublishing, no more frames reach the render.
		assertEquals(2, render(r).frames);
	}

	/** Fault: unpublishing one type took off both screens, but the other's capture ran on. */
	@Test
	public void unpublishingOneOfTwoScreensStopsBothCaptures() {
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 10, true));
		assertEquals(0, screen.publishScaleScreen(new ScaleScreenCapturer.ScaleZone(8, 4, 100, 50)));
		JoinedRoom.idleThreads();
		// The full-screen capturer, looked up on MVideo by class and asked through reflection
		// whether it still runs.
		Object full = MVideo.getVideo(joined.room).getCaptureByType(ScreenCapturerAndroid.class);
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(full, "isCapturing"));
		// Unpublishing the scaled screen ends both publications and the full-screen capture.
		assertEquals(0, screen.unpublishScreen(MScreen.ScreenType.SCREEN_SCALED));
		JoinedRoom.idleThreads();
		assertFalse(screen.hasScreenPublished());
		assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(full, "isCapturing"));
	}

	@Test
	public void aParticipantsScreenIsSubscribedAndShown() {
		// bob's publication reaches the listener after idle(). Attaching a render before
		// subscribing is Err_Wrong_Status.
		String id = bob.publishScreen("slides", 64, 48, 5);
		JoinedRoom.idle();
		assertEquals("publish:" + id, last(events));
		VideoRenderer r = newRender();
		assertEquals(ErrorCode.Err_Wrong_Status, screen.attachRender(id, r));
		assertEquals(0, screen.subscribe(id));
		JoinedRoom.idle();
		assertEquals("subscribe:0:" + id, last(events));
		assertTrue(screen.isScreenSubscribed(id));
		assertEquals(id, screen.getSubscribedScreens().get(0).getId());

		assertEquals(0, screen.attachRender(id, r));
		// Remote frames are delivered to the render at once: 1 frame, 64 wide.
		bob.screenFrame(id, 7);
		assertEquals(1, render(r).frames);
		assertEquals(64, render(r).width);
		// Detaching by id stops delivery, and a second detach by id is Err_Not_Found. Detaching by
		// the render object works as well.
		assertEquals(0, screen.detachRender(id));
		bob.screenFrame(id, 8);
		assertEquals(1, render(r).frames);
		assertEquals(ErrorCode.Err_Not_Found, screen.detachRender(id));
		assertEquals(0, screen.attachRender(id, r));
		assertEquals(0, screen.detachRender(r));
		bob.screenFrame(id, 9);
		assertEquals(1, render(r).frames);

		assertEquals(0, screen.attachRender(id, r));
		// Unsubscribing with a render still attached also stops delivery.
		assertEquals(0, screen.unsubscribe(id));
		JoinedRoom.idle();
		assertEquals("unsubscribe:0:" + id, last(events));
		assertFalse(screen.isScreenSubscribed(id));
		bob.screenFrame(id, 10);
		assertEquals(1, render(r).frames);

		bob.unpublishScreen(id);
		JoinedRoom.idle();
		assertEquals("unpublish:" + id, last(events));
		assertTrue(screen.getPublishedScreens().isEmpty());
		// Once bob unpublishes, the local camera switch keeps no render for the id.
		assertNull(joined.room.getLocalCameraSwith().getRender(id));
	}

	@Test
	public void subscribeRefusesUnknownOwnAndRepeatedScreens() {
		String id = bob.publishScreen("slides", 64, 48, 5);
		// An unknown screen is Err_Not_Found. Unsubscribing before subscribing and subscribing
		// twice are Err_Wrong_Status.
		assertEquals(ErrorCode.Err_Not_Found, screen.subscribe("bob_none"));
		assertEquals(ErrorCode.Err_Wrong_Status, screen.unsubscribe(id));
		assertEquals(0, screen.subscribe(id));
		assertEquals(ErrorCode.Err_Wrong_Status, screen.subscribe(id));
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 5, true));
		// The local user's own screen can't be subscribed.
		assertEquals(ErrorCode.Err_Invalid_Arg, screen.subscribe(screen.getScreenId(MScreen.ScreenType.SCREEN_FULL)));
		// A null render gets 1008.
		assertEquals(1008, screen.attachRender(id, null));
		// leaving, the participant takes its screen away
		bob.leave();
		JoinedRoom.idle();
		assertEquals("unpublish:" + id, last(events));
		// The one screen left is the local user's own.
		assertEquals(1, screen.getPublishedScreens().size());
	}

	@Test
	public void updateScreenDataAndPauseCapture() {
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 10, true));
		JoinedRoom.idleThreads();
		String id = screen.getScreenId(MScreen.ScreenType.SCREEN_FULL);
		// The data is relayed to bob as "screenData:id:level:description" and the level is stored
		// on the published screen.
		assertEquals(0, screen.updateScreenData(id, 2, "slides"));
		assertEquals("screenData:" + id + ":2:slides", last(bob.received));
		assertEquals(2, screen.getPublishedScreens().get(0).getLevel());
		// An unknown id is Err_Not_Found. bob's screen, which is not the local user's, is
		// Err_Invalid_Arg.
		assertEquals(ErrorCode.Err_Not_Found, screen.updateScreenData("me_none", 2, ""));
		assertEquals(ErrorCode.Err_Invalid_Arg, screen.updateScreenData(bob.publishScreen("cam", 8, 8, 5), 2, ""));

		VideoRenderer r = newRender();
		assertEquals(0, screen.attachRender(id, r));
		JoinedRoom.idleFor(300);
		// At 10 fps, 300 ms gives 3 frames. While paused the count stays at 3, and after resuming
		// 300 ms more bring it to 6.
		assertEquals(3, render(r).frames);
		screen.pauseCapture();
		JoinedRoom.idleFor(300);
		assertEquals(3, render(r).frames);
		screen.resumeCapture();
		JoinedRoom.idleFor(300);
		assertEquals(6, render(r).frames);
	}

	/** Fault: a room that never made its MVideo had no handler thread to start the source on. */
	@Test
	public void screenSharingStartsWithoutTheAppMakingMVideo() {
		// No video module exists when publishing starts, so screen sharing must get by without one
		// made by the app.
		assertNull(joined.room.findModule(Module.Type.video));
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 10, true));
		JoinedRoom.idleThreads();
		VideoRenderer r = newRender();
		assertEquals(0, screen.attachRender(screen.getScreenId(MScreen.ScreenType.SCREEN_FULL), r));
		JoinedRoom.idleFor(100);
		// 100 ms at 10 fps gives one frame.
		assertEquals(1, render(r).frames);
	}

	/** Fault: the own screen's render was looked up by the tracked camera id. */
	@Test
	public void detachRenderOfTheOwnScreenLeavesTheCameraRender() {
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 10, true));
		JoinedRoom.idleThreads();
		String id = screen.getScreenId(MScreen.ScreenType.SCREEN_FULL);
		VideoRenderer r = newRender();
		assertEquals(0, screen.attachRender(id, r));
		// the camera preview as previewLocalCamera leaves it in single-camera mode
		MVideo.LocalCameraSwitch camSwitch = joined.room.getLocalCameraSwith();
		VideoRenderer cam = newRender();
		cam.setVideoId("me_camera");
		camSwitch.addRender(cam);
		camSwitch.setCurrentVideoId("me_camera");

		// Detaching the screen's render by id leaves the camera render registered under
		// "me_camera".
		assertEquals(0, screen.detachRender(id));
		assertSame(cam, camSwitch.getRender("me_camera"));
		JoinedRoom.idleFor(300);
		// The screen render was detached before any looper time passed, so it got no frames.
		assertEquals(0, render(r).frames);
	}
}
