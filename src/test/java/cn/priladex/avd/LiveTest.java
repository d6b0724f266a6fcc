/*
 * Exercises live streaming against the joined room: server lives bound to the room, user lives
 * through the AVDLive singleton, and RTMP publishing, watching and dialogue through
 * MainBroadcaster and LivecastViewer. Every listener appends one string per callback to events,
 * and created LiveInfo objects go to infos. take() drains events, so each assertion checks only
 * what happened since the previous one. Calls return a code at once, but their results arrive only
 * after idle() runs the main looper, so each block of calls ends with idle() before take().
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tee3.webrtc.SurfaceViewRenderer;
import tee3.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/** what the listeners got, one line an event */
	private final List<String> events = new ArrayList<>();
	/**
	 * Every LiveInfo passed to an onCreate callback, in arrival order. userLive and the tests read
	 * them back by index.
	 */
	private final List<AVDLive.LiveInfo> infos = new ArrayList<>();

	/**
	 * The JoinedRoom rule clears Room rooms but not Livecast rooms or the AVDLive singleton's
	 * listener, so without this one test's broadcasters and listener would carry into the next.
	 */
	@After
	public void tearDown() {
		Livecast.clearRooms();
		AVDLive.instance().setListener(null);
	}

	private static void idle() {
		JoinedRoom.idle();
	}

	/**
	 * Returns the events since the last take() and empties the list, so a later assert never sees
	 * earlier events.
	 */
	private List<String> take() {
		List<String> got = new ArrayList<>(events);
		events.clear();
		return got;
	}

	/**
	 * Registers n cameras with Robolectric: index 0 faces front and the rest face back.
	 * switchCamera with one camera gives Err_Not_Available and with two succeeds.
	 */
	private static void cameras(int n) {
		for (int i = 0; i < n; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = 0 == i ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	/**
	 * A fresh VideoRenderer on its own SurfaceViewRenderer. Tests read delivered frames back
	 * through its viewRenderer field.
	 */
	private static VideoRenderer render() {
		return new VideoRenderer(new SurfaceViewRenderer(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Logs MSvrLive callbacks as "name:result". onLiveInfo adds the status, or null when no info
	 * came. onDeleteLive adds the id, and onCreateLive also keeps the LiveInfo in infos.
	 */
	private MSvrLive.Listener svrListener() {
		return new MSvrLive.Listener() {
			public void onCreateLive(int result, AVDLive.LiveInfo info) {
				events.add("create:" + result);
				infos.add(info);
			}

			public void onSelectMedia4Live(int result, String liveId) { events.add("select:" + result); }

			public void onMixMedia4Live(int result, String liveId) { events.add("mix:" + result); }

			public void onPauseResumeLive(int result, String liveId) { events.add("pauseResume:" + result); }

			public void onLiveInfo(int result, AVDLive.LiveInfo info) {
				events.add("info:" + result + ":" + (null == info ? null : info.getStatus()));
			}

			public void onDeleteLive(int result, String liveId) { events.add("delete:" + result + ":" + liveId); }
		};
	}

	/**
	 * Logs AVDLive callbacks. onLiveInfo adds status and duration. onLiveInfos adds total and
	 * begin, then the name of each item in page order, so an empty page ends after begin.
	 */
	private AVDLive.Listener userListener() {
		return new AVDLive.Listener() {
			public void onCreateUserLive(int result, AVDLive.LiveInfo info) {
				events.add("create:" + result);
				infos.add(info);
			}

			public void onStopLive(int result, String liveId) { events.add("stop:" + result); }

			public void onLiveInfo(int result, AVDLive.LiveInfo info) {
				events.add("info:" + result + ":" + (null == info ? null : info.getStatus() + ":" + info.getDuration()));
			}

			public void onLiveInfos(int result, int total, int begin, List<AVDLive.LiveInfo> items) {
				StringBuilder s = new StringBuilder("infos:" + result + ":" + total + ":" + begin);
				for (AVDLive.LiveInfo i : items) s.append(":").append(i.getName());
				events.add(s.toString());
			}

			public void onDeleteLive(int result, String liveId) { events.add("delete:" + result); }
		};
	}

	/** A broadcaster whose listeners log into events with its name. */
	private MainBroadcaster broadcaster(final String id) {
		MainBroadcaster b = MainBroadcaster.obtain(id);
		// setListener2 first: it makes the native listener itself
		assertEquals(0, b.setListener2(result -> events.add(id + ":published:" + result)));
		// Status changes are logged as "id:status", for example "anchor:lc_livecast".
		b.setListener(status -> events.add(id + ":" + status));
		return b;
	}

	/**
	 * Logs the viewer's dialogue result, RTMP play and stop callbacks, and status changes, each
	 * prefixed with id.
	 */
	private LivecastViewer viewer(final String id) {
		LivecastViewer v = LivecastViewer.obtain(id);
		assertEquals(0, v.setListener2(new LivecastViewer.Listener() {
			public void onDialogueResult(int ret) { events.add(id + ":dialogue:" + ret); }

			public void onRtmpPlay(String url) { events.add(id + ":play:" + url); }

			public void onRtmpStop() { events.add(id + ":stop"); }
		}));
		v.setListener(status -> events.add(id + ":" + status));
		return v;
	}

	/**
	 * Returns the LiveInfo the listener received rather than the request, so it carries the
	 * assigned id and URLs. userListener() must already be set: otherwise infos stays empty and
	 * get(-1) throws.
	 */
	private AVDLive.LiveInfo userLive(String userId, String name) {
		AVDLive.LiveInfo info = new AVDLive.LiveInfo();
		info.setUserId(userId);
		info.setName(name);
		assertEquals(0, AVDLive.instance().createUserLive(info));
		idle();
		return infos.get(infos.size() - 1);
	}

	@Test
	public void serverLiveOfTheRoomIsAnsweredOnItsListener() {
		// getSvrLive keeps one instance per room, separate from other room modules such as MChat.
		MSvrLive svr = MSvrLive.getSvrLive(joined.room);
		assertNotNull(svr);
		assertSame(svr, MSvrLive.getSvrLive(joined.room));
		assertNotSame(svr, MChat.getChat(joined.room));
		svr.setListener(svrListener());

		AVDLive.LiveInfo req = new AVDLive.LiveInfo();
		req.setName("class");
		assertEquals(0, svr.createLive(req));
		idle();
		// The create result reaches the listener only after idle(), never during createLive.
		assertEquals(List.of("create:0"), take());
		AVDLive.LiveInfo live = infos.get(0);
		assertTrue(live.isValid());
		assertEquals(JoinedRoom.ROOM_ID, live.getRoomId());
		assertEquals(JoinedRoom.SELF_ID, live.getUserId());
		assertEquals(AVDLive.LiveStatus.ls_created, live.getStatus());
		String id = live.getId();

		// A device id made by the room for "cam", used below as the media to select and mix.
		String cam = joined.room.createFakeDeviceID("cam");
		assertEquals(0, svr.selectMedia4Live(id, cam, JoinedRoom.SELF_ID));
		MSvrLive.MixVideos mix = new MSvrLive.MixVideos(640, 360, 800);
		mix.getVideos().add(new MSvrLive.VideoItem(cam, 0, 0, 1, 1, 0));
		assertEquals(0, svr.mixMedia4Live(id, mix, JoinedRoom.SELF_ID));
		// All six calls return 0 and are answered in order. The first pause succeeds, getLiveInfo
		// then sees ls_stopped, and the second pause gets 1015. After delete, the info lookup gets
		// 1011 with a null info.
		assertEquals(0, svr.pauseResumeLive(id, false));
		assertEquals(0, svr.getLiveInfo(id));
		assertEquals(0, svr.pauseResumeLive(id, false));
		assertEquals(0, svr.deleteLive(id));
		assertEquals(0, svr.getLiveInfo(id));
		idle();
		assertEquals(List.of("select:0", "mix:0", "pauseResume:0", "info:0:ls_stopped", "pauseResume:1015",
				"delete:0:" + id, "info:1011:null"), take());

		// an empty id is refused at once; an unknown id or device is answered 1011
		assertEquals(1008, svr.selectMedia4Live("", cam, ""));
		assertEquals(1008, svr.mixMedia4Live("", mix, ""));
		assertEquals(1008, svr.pauseResumeLive("", true));
		assertEquals(1008, svr.getLiveInfo(""));
		assertEquals(1008, svr.deleteLive(null));
		// A second, real live, so the mix below fails only on its device list.
		assertEquals(0, svr.createLive(req));
		idle();
		String other = infos.get(1).getId();
		// The mix now holds cam and the unknown "nocam". That one unknown item is enough for the
		// answer 1011.
		mix.getVideos().add(new MSvrLive.VideoItem("nocam", 0, 0, 1, 1, 1));
		assertEquals(0, svr.mixMedia4Live(other, mix, ""));
		assertEquals(0, svr.selectMedia4Live("nolive", cam, ""));
		assertEquals(0, svr.deleteLive("nolive"));
		idle();
		assertEquals(List.of("create:0", "mix:1011", "select:1011", "delete:1011:nolive"), take());
	}

	@Test
	public void userLivesAreCreatedFoundPagedStoppedAndDeleted() {
		AVDLive lives = AVDLive.instance();
		lives.setListener(userListener());
		// a and b are the listener's copies, so their ids and URLs come from the created lives.
		AVDLive.LiveInfo a = userLive("u1", "sports");
		AVDLive.LiveInfo b = userLive("u2", "news");
		userLive("u1", "sports2");
		assertEquals(List.of("create:0", "create:0", "create:0"), take());
		assertTrue(a.isValid());
		assertFalse(a.getId().equals(b.getId()));
		assertFalse(a.getCreateTime().isEmpty());
		assertEquals(AVDLive.LiveStatus.ls_created, a.getStatus());
		// The publish and play URLs are built on the host passed to initEngine by JoinedRoom, with
		// the rtmp scheme.
		assertTrue(a.getPublishurl().startsWith("rtmp://server.invalid/"));
		assertTrue(a.getRtmpurl().startsWith("rtmp://server.invalid/"));
		assertTrue(a.getHlsurl().contains(a.getId()));

		// findLiveInfos(begin, count, filter) over the three lives. Begin 1 with count 1 gives
		// total 3 and only "news". Filter "sports" matches both sports lives for total 2. Filter
		// "u2" matches the one live of that user, but begin 5 is past it, so the page is empty.
		assertEquals(0, lives.findLiveInfos(1, 1, ""));
		assertEquals(0, lives.findLiveInfos(0, 10, "sports"));
		assertEquals(0, lives.findLiveInfos(5, 10, "u2"));
		// Stop, then info shows ls_stopped with duration 0, because no looper time passed. A
		// second stop gets 1015. After delete, info gets 1011 with null, and so does a second
		// delete.
		assertEquals(0, lives.stopLive(a.getId()));
		assertEquals(0, lives.getLiveInfo(a.getId()));
		assertEquals(0, lives.stopLive(a.getId()));
		assertEquals(0, lives.deleteLive(a.getId()));
		assertEquals(0, lives.getLiveInfo(a.getId()));
		assertEquals(0, lives.deleteLive(a.getId()));
		idle();
		assertEquals(List.of("infos:0:3:1:news", "infos:0:2:0:sports:sports2", "infos:0:1:5", "stop:0",
				"info:0:ls_stopped:0", "stop:1015", "delete:0", "info:1011:null", "delete:1011"), take());

		// Bad arguments are returned as 1008 at once: empty or null ids, a negative begin, and a
		// LiveInfo with neither user id nor name.
		assertEquals(1008, lives.stopLive(""));
		assertEquals(1008, lives.getLiveInfo(null));
		assertEquals(1008, lives.deleteLive(""));
		assertEquals(1008, lives.findLiveInfos(-1, 10, ""));
		assertEquals(1008, lives.createUserLive(new AVDLive.LiveInfo()));
	}

	@Test
	public void broadcasterPublishesToALiveAndTheViewerWatchesItsUrl() {
		cameras(1);
		AVDLive.instance().setListener(userListener());
		AVDLive.LiveInfo live = userLive("u1", "show");
		MainBroadcaster b = broadcaster("anchor");
		VideoRenderer preview = render();
		// A new broadcaster starts in lc_init, and its room id is the id it was obtained with.
		assertEquals(Livecast.LivecastStatus.lc_init, b.getLiveStatus());
		assertEquals("anchor", b.getRoomId());
		// Drops the "create:0" that userLive left in events.
		events.clear();
		assertEquals(0, b.publish(live.getPublishurl(), preview));
		idle();
		// Publishing reports lc_connecting, then lc_livecast, then the setListener2 result.
		assertEquals(List.of("anchor:lc_connecting", "anchor:lc_livecast", "anchor:published:0"), take());
		assertEquals(Livecast.LivecastStatus.lc_livecast, b.getLiveStatus());
		// Frames come every 1000/15 ms, so one second of looper time gives 15 preview frames, each
		// 640 wide.
		JoinedRoom.idleFor(1000);
		assertEquals(15, preview.viewRenderer.getFrameCount());
		assertEquals(640, preview.viewRenderer.getLastFrame().getWidth());

		LivecastViewer v = viewer("fan");
		VideoRenderer screen = render();
		// Watching a URL that nobody publishes is refused at once with 1011. The live's play URL,
		// for the stream b publishes through the publish URL, is accepted.
		assertEquals(1011, v.watchRoom("rtmp://server.invalid/live/none", screen));
		assertEquals(0, v.watchRoom(live.getRtmpurl(), screen));
		idle();
		assertEquals(List.of("fan:lc_connecting", "fan:lc_livecast", "fan:play:" + live.getRtmpurl()), take());
		// Two more seconds at 15 per second put 30 frames on the viewer's screen.
		JoinedRoom.idleFor(2000);
		assertEquals(30, screen.viewRenderer.getFrameCount());
		// 1000 + 2000 ms of looper time have passed since publishing, which the info reports as
		// duration 3.
		assertEquals(0, AVDLive.instance().getLiveInfo(live.getId()));
		idle();
		assertEquals(List.of("info:0:ls_living:3"), take());

		// the URL is taken: a second broadcaster's publish fails (told with setListener2 alone)
		MainBroadcaster second = MainBroadcaster.obtain("second");
		assertEquals(0, second.setListener2(result -> events.add("second:published:" + result)));
		assertEquals(0, second.publish(live.getRtmpurl(), render()));
		idle();
		assertEquals(List.of("second:published:413"), take());

		// Unpublishing tells the viewer: stop, then lc_init. Its frame count then stays at 30, and
		// a second unpublish gets 1015.
		assertEquals(0, b.unpublish());
		idle();
		assertEquals(List.of("fan:stop", "fan:lc_init"), take());
		assertEquals(Livecast.LivecastStatus.lc_init, v.getLiveStatus());
		JoinedRoom.idleFor(1000);
		assertEquals(30, screen.viewRenderer.getFrameCount());
		assertEquals(1015, b.unpublish());
		assertEquals(0, AVDLive.instance().getLiveInfo(live.getId()));
		idle();
		// The stopped live keeps the duration of 3 it reached.
		assertEquals(List.of("info:0:ls_stopped:3"), take());
	}

	@Test
	public void mixLayoutPlacesTheDialogueViewersVideoAndCaptureImageWritesTheFrame() throws Exception {
		cameras(1);
		MainBroadcaster b = broadcaster("anchor");
		// The broadcaster's video comes from frames pushed by hand into this capturer. Each pushed
		// frame has one luma value, so the value read back shows where it lands in the mix.
		final FakeVideoCapturer fake = FakeVideoCapturer.Create(FakeVideoCapturer.FourccType.ft_I420, false, null);
		assertEquals(0, b.setVideoSource(fake));
		// The mixed stream is 320x240, so the watcher's screen gets 320-wide frames.
		// autoLayoutParams gives the auto column its place and size.
		assertEquals(0, b.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_auto_overlay, 320, 240));
		assertEquals(0, b.setLiveVideoScaleType(VideoRenderer.ScalingType.Scale_Aspect_Fill));
		assertEquals(0, b.autoLayoutParams(true, 0.25f, 0.25f, 0.75f, 0f));
		assertEquals(0, b.publish("rtmp://example.invalid/show", render()));
		LivecastViewer watcher = viewer("watcher");
		VideoRenderer screen = render();
		assertEquals(0, watcher.watchRoom("rtmp://example.invalid/show", screen));
		LivecastViewer fan = viewer("fan");
		// dialogue() gets 1015 until setBroadcasterId names the broadcaster's room.
		assertEquals(1015, fan.dialogue());
		assertEquals(0, fan.setBroadcasterId("anchor"));
		assertEquals(0, fan.dialogue());
		idle();
		// The connect and dialogue events are not checked in this test.
		events.clear();
		assertTrue(fan.isDialogue());
		assertTrue(b.isDialogue());
		assertEquals(Livecast.LivecastStatus.lc_dialogue, b.getLiveStatus());
		List<String> videos = new ArrayList<>();
		for (VideoDevice d : b.getPublishedVideos()) videos.add(d.getId() + ":" + d.getDescription());
		// Published videos are named "<room id>_video". The fan's camera follows the broadcaster's
		// own source.
		assertEquals(List.of("anchor_video:fake", "fan_video:camera"), videos);

		JoinedRoom.idleFor(1000); // the fan's camera: 15 frames, the last of value 14
		// A 64x48 I420 frame is 64*48*3/2 = 4608 bytes, all set to 200. Pushing it yields a mixed
		// frame on the watcher's screen without any looper step.
		fake.inputCapturedFrame(0, 64, 48, fill(64, 48, 200), 64 * 48 * 3 / 2, 0, false);
		VideoFrame shown = screen.viewRenderer.getLastFrame();
		// In pixels the auto column spans x from 0.75*320 = 240 and rows 0 to 0.25*240 = 60, so
		// (10,10) lies in the main video.
		assertEquals(320, shown.getWidth());
		assertEquals(200, luma(shown, 10, 10));
		assertEquals(14, luma(shown, 300, 50)); // the auto column at x 0.75, y 0, 0.25 x 0.25
		// (300,70) is below row 60, so it shows the main video again.
		assertEquals(200, luma(shown, 300, 70));

		// manual layout: only the sub videos added, by index
		assertEquals(0, b.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_manual, 320, 240));
		fake.inputCapturedFrame(0, 64, 48, fill(64, 48, 200), 64 * 48 * 3 / 2, 0, false);
		// In manual layout with no sub video added, the former column area shows the main video's
		// 200.
		assertEquals(200, luma(screen.viewRenderer.getLastFrame(), 300, 50));
		assertEquals(0, b.addLiveSubVideo("fan_video", 1, 0f, 0f, 0.5f, 0.5f));
		// Adding the same sub video twice gets 1015. The update moves it to start at (0.5,0.5)
		// with size 0.5, which is pixels 160..320 by 120..240, so (200,200) shows the fan's 14 and
		// (10,10) the main 200.
		assertEquals(1015, b.addLiveSubVideo("fan_video", 1, 0f, 0f, 0.5f, 0.5f));
		assertEquals(0, b.updateLiveSubVideo("fan_video", 1, 0.5f, 0.5f, 0.5f, 0.5f));
		fake.inputCapturedFrame(0, 64, 48, fill(64, 48, 200), 64 * 48 * 3 / 2, 0, false);
		assertEquals(200, luma(screen.viewRenderer.getLastFrame(), 10, 10));
		assertEquals(14, luma(screen.viewRenderer.getLastFrame(), 200, 200));
		b.removeLiveSubVideo("fan_video");
		// A removed sub video can't be updated and an unknown one can't be added, both 1011. x 0.6
		// plus width 0.5 runs past 1, so that add gets 1008.
		assertEquals(1011, b.updateLiveSubVideo("fan_video", 1, 0f, 0f, 0.5f, 0.5f));
		assertEquals(1011, b.addLiveSubVideo("nobody_video", 1, 0f, 0f, 0.5f, 0.5f));
		assertEquals(1008, b.addLiveSubVideo("fan_video", 1, 0.6f, 0f, 0.5f, 0.5f));
		b.clearLiveSubVideos();
		// A zero width gets 1008. So does a 0.5-wide column at x 0.75, which would reach 1.25,
		// while the 0.25-wide one reached exactly 1.0.
		assertEquals(1008, b.setLiveVideoTypeaSize(MainBroadcaster.MixerVideoLayoutType.vl_manual, 0, 240));
		assertEquals(1008, b.autoLayoutParams(true, 0.5f, 0.5f, 0.75f, 0f));
		// A missing background file gets 1011. An existing file is accepted, even the empty one
		// newFile creates.
		assertEquals(1011, b.setLiveVideoBackgroud(new File(tmp.getRoot(), "none.png").getPath()));
		assertEquals(0, b.setLiveVideoBackgroud(tmp.newFile("bg.png").getPath()));

		// the fan's video as main video: the stream shows its camera
		assertEquals(1011, b.setLiveMainVideo("nobody_video"));
		assertEquals(0, b.setLiveMainVideo("fan_video"));
		JoinedRoom.idleFor(1000);
		// With the fan's video as the main video, another second of 15 frames after the value 14
		// seen earlier leaves a last value of 29.
		assertEquals(29, luma(screen.viewRenderer.getLastFrame(), 10, 10));

		// captureImage: the broadcaster's own frame, the viewer's watched one
		File own = new File(tmp.getRoot(), "own.jpg");
		File seen = new File(tmp.getRoot(), "seen.jpg");
		// A quality of 101 is refused with 1008. A viewer that watches nothing gets 1015.
		assertEquals(1008, b.captureImage(own.getPath(), 101));
		assertEquals(0, b.captureImage(own.getPath(), 80));
		assertEquals(0, watcher.captureImage(seen.getPath(), 80));
		assertEquals(1015, viewer("idle").captureImage(seen.getPath(), 80));
		// The broadcaster's image has the size of its own source frame, 64x48. The watcher's image
		// has the size of the mixed stream, 320x240.
		assertImage(own, 64, 48);
		assertImage(seen, 320, 240);

		// ending the dialogue: hangup, and kickoutUser from the broadcaster's side
		assertEquals(0, fan.hangup());
		idle();
		// Hangup returns the fan to lc_init and the broadcaster to lc_livecast.
		assertEquals(List.of("fan:lc_init", "anchor:lc_livecast"), take());
		assertFalse(b.isDialogue());
		// A second hangup gets 1015. A new dialogue is then ended from the broadcaster's side,
		// where an unknown user gets 1011.
		assertEquals(1015, fan.hangup());
		assertEquals(0, fan.dialogue());
		assertEquals(1011, b.kickoutUser(0, "nobody"));
		assertEquals(0, b.kickoutUser(0, "fan"));
		idle();
		assertEquals(List.of("fan:lc_dialogue", "fan:dialogue:0", "anchor:lc_dialogue", "fan:lc_init",
				"anchor:lc_livecast"), take());
		// With the fan kicked out, only the broadcaster's own video is still published.
		assertEquals(1, b.getPublishedVideos().size());
		FakeVideoCapturer.destoryCapturer(fake);
	}

	@Test
	public void broadcasterControlsCameraMicrophoneOptionsAndDestroysItsRoom() {
		cameras(2);
		MainBroadcaster b = broadcaster("anchor");
		// switchCamera gets 1015 before publishing. After publishing, with two cameras, it
		// succeeds.
		assertEquals(1015, b.switchCamera());
		assertEquals(0, b.muteMicrophone(true));
		// The first Room.Option is set through the broadcaster and read back unchanged.
		assertEquals(0, b.setOption(Room.Option.values()[0], "on"));
		assertEquals("on", b.getOption(Room.Option.values()[0]));
		assertEquals(0, b.publish("rtmp://example.invalid/show", render()));
		assertEquals(0, b.switchCamera());
		LivecastViewer v = viewer("fan");
		assertEquals(0, v.watchRoom("rtmp://example.invalid/show", render()));
		idle();
		events.clear();

		Livecast.destoryRoom(b);
		idle();
		// Destroying the broadcaster's room ends the viewer's playback, which logs stop and then
		// lc_init. It also drops b from the registry, so obtain makes a new broadcaster and the
		// URL can no longer be watched.
		assertEquals(List.of("fan:stop", "fan:lc_init"), take());
		assertNotSame(b, MainBroadcaster.obtain("anchor"));
		assertEquals(1011, v.watchRoom("rtmp://example.invalid/show", render()));
		// The newly obtained "anchor" is destroyed too, and the cameras are reset to one, so a
		// publishing broadcaster's switchCamera gets Err_Not_Available.
		Livecast.destoryRoom(MainBroadcaster.obtain("anchor"));
		ShadowCamera.clearCameraInfo();
		cameras(1);
		MainBroadcaster one = broadcaster("single");
		assertEquals(0, one.publish("rtmp://example.invalid/one", render()));
		assertEquals(ErrorCode.Err_Not_Available, one.switchCamera());
	}

	@Test
	public void broadcasterAndViewerReconnectOnANetworkChange() {
		cameras(1);
		MainBroadcaster b = broadcaster("anchor");
		assertEquals(0, b.publish("rtmp://example.invalid/show", render()));
		LivecastViewer v = viewer("fan");
		assertEquals(0, v.watchRoom("rtmp://example.invalid/show", render()));
		idle();
		events.clear();

		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network plus the connectivity broadcast makes both sides reconnect,
		// and the viewer plays the URL again.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		List<String> got = take();
		// Only membership is checked, not the order of the two sides' events relative to each
		// other.
		assertTrue(got.toString(), got.containsAll(Arrays.asList("anchor:lc_reconnecting", "anchor:lc_livecast",
				"fan:lc_reconnecting", "fan:lc_livecast", "fan:play:rtmp://example.invalid/show")));
		assertEquals(Livecast.LivecastStatus.lc_livecast, v.getLiveStatus());
	}

	/**
	 * An I420 buffer holds w*h luma bytes plus w*h/2 chroma bytes, so w*h*3/2 in all. With every
	 * byte set to value, any luma sample reads back as value.
	 */
	private static byte[] fill(int w, int h, int value) {
		byte[] data = new byte[w * h * 3 / 2];
		Arrays.fill(data, (byte) value);
		return data;
	}

	/**
	 * Reads the luma byte at (x, y) from the first plane, which has width bytes per row. The &
	 * 0xff turns the signed byte back into 0..255, so 200 reads as 200 and not -56.
	 */
	private static int luma(VideoFrame f, int x, int y) {
		return f.getData()[y * f.getWidth() + x] & 0xff;
	}

	/**
	 * Decodes the bounds only (inJustDecodeBounds skips the pixels) and checks that the file
	 * starts with the JPEG marker bytes 0xFF 0xD8.
	 */
	private static void assertImage(File file, int w, int h) throws java.io.IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		assertEquals(w, o.outWidth);
		assertEquals(h, o.outHeight);
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		assertEquals("JPEG start", 0xffd8, (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff));
	}
}
