/*
 * Drives cloud recording, outgoing users, the importer and the RTSP client against AvdServer and
 * its Participant helpers, using the room the JoinedRoom rule supplies. Each SDK call returns a
 * code at once, while its outcome comes later through a listener; JoinedRoom.idle() is called so
 * those callbacks land in the events, infos and users lists before the asserts read them. Argument
 * errors come back synchronously, whereas failures that depend on server state, like unknown ids
 * or rooms, return 0 and arrive as the callback's result. The record and outgoing singletons keep
 * their listener between tests, so tearDown clears it.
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

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.priladex.avd.AVDRecord.RecordInfo;
import cn.priladex.avd.AVDRecord.RecordStatus;
import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.FakeVideoCapturer.FourccType;
import tee3.webrtc.SurfaceViewRenderer;
import tee3.webrtc.VideoFrame;

/** Cloud recording, outgoing users, the importer and the RTSP client. */
@RunWith(RobolectricTestRunner.class)
public class RecordsOutgoingImporterRtspTest {
	/**
	 * Rule supplying joined.room together with the ROOM_ID and SELF_ID that the record, outgoing
	 * and importer calls use.
	 */
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	/**
	 * Made fresh for each test instance; callbacks append in arrival order so a whole sequence can
	 * be compared in one assert.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<RecordInfo> infos = new ArrayList<>();
	private final List<User> users = new ArrayList<>();

	@After
	public void tearDown() {
		// AVDRecord and AVDOutgoing come from instance(), so a listener left set would feed a
		// later test's callbacks into this instance's lists.
		AVDRecord.instance().setListener(null);
		AVDOutgoing.instance().setListener(null);
	}

	/**
	 * Turns each record callback into a string tagged with its result and keeps any RecordInfo,
	 * including a null one, so a test can inspect it after the events.
	 */
	private final AVDRecord.Listener recordListener = new AVDRecord.Listener() {
		public void onCreateUserRecord(int result, RecordInfo info) {
			events.add("create:" + result);
			infos.add(info);
		}

		public void onStopRecord(int result, String recordId) {
			events.add("stop:" + result + ":" + recordId);
		}

		public void onRecordInfo(int result, RecordInfo info) {
			events.add("info:" + result);
			infos.add(info);
		}

		// total counts every match and begin echoes the offset asked for; only the returned page
		// goes into infos, as the search test shows with total 2 but one item.
		public void onRecordInfos(int result, int total, int begin, List<RecordInfo> items) {
			events.add("infos:" + result + ":" + total + ":" + begin);
			infos.addAll(items);
		}

		public void onDeleteRecord(int result, String recordId) {
			events.add("delete:" + result + ":" + recordId);
		}
	};

	/**
	 * Tags each outgoing callback with result, room, user and address, so creates, destroys and
	 * listings can be checked as one ordered list.
	 */
	private final AVDOutgoing.Listener outgoingListener = new AVDOutgoing.Listener() {
		public void onCreateOutgoingUser(int result, String roomId, String userId, String userAddress) {
			events.add("create:" + result + ":" + roomId + ":" + userId + ":" + userAddress);
		}

		public void onDestoryOutgoingUser(int result, String roomId, String userId, String userAddress) {
			events.add("destroy:" + result + ":" + roomId + ":" + userId + ":" + userAddress);
		}

		public void onGetOutgoingUsers(int result, String roomId, List<User> list) {
			events.add("users:" + result + ":" + roomId);
			users.addAll(list);
		}
	};

	/**
	 * Builds a request for one user's single audio and main video; tests vary only the room, the
	 * user and the name.
	 */
	private static RecordInfo recordOf(String roomId, String userId, String name) {
		RecordInfo info = new RecordInfo();
		info.setRoomId(roomId);
		info.setUserId(userId);
		info.setName(name);
		info.setAudioType(AVDRecord.RecordAudioType.ra_user_single);
		info.setVideoType(AVDRecord.RecordVideoType.rv_main);
		return info;
	}

	/**
	 * Needs recordListener to be set: clears infos, checks the synchronous 0, idles so
	 * onCreateUserRecord fires, and returns the new record's id from the first info.
	 */
	private String createRecord(AVDRecord rec, String name) {
		infos.clear();
		assertEquals(0, rec.createUserRecord(recordOf(JoinedRoom.ROOM_ID, JoinedRoom.SELF_ID, name)));
		JoinedRoom.idle();
		return infos.get(0).getId();
	}

	@Test
	public void cloudRecordIsCreatedStoppedFoundAndDeleted() {
		AVDRecord rec = AVDRecord.instance();
		rec.setListener(recordListener);
		String id = createRecord(rec, "lesson");
		RecordInfo created = infos.get(0);
		assertTrue(created.isValid());
		assertEquals(RecordStatus.rs_recording, created.getStatus());
		assertFalse(created.getCreateTime().isEmpty());

		// The record's duration is measured on the looper clock, so advancing it 90 s makes the
		// stopped record report 90 and a size of 90 × (8000 + 64000) = 6,480,000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals(0, rec.stopRecord(id));
		// Issued after stop, so the info already shows the available status; it lands at index 1
		// because stop adds no info and the created record sits at 0.
		assertEquals(0, rec.getRecordInfo(id));
		JoinedRoom.idle();
		RecordInfo done = infos.get(1);
		assertEquals(RecordStatus.rs_availble, done.getStatus());
		assertEquals(90, done.getDuration());
		assertEquals(90 * (8000 + 64000), done.getSize());
		assertEquals("https://server.invalid/records/" + id + ".mp4", done.getUrl());
		assertEquals(2, done.getUrls().size());

		String other = createRecord(rec, "talk");
		events.clear();
		infos.clear();
		// From offset 1 of the SELF_ID matches, total is 2 and only the second record, other, is
		// returned; searching by the name talk matches only other, total 1.
		assertEquals(0, rec.findRecordInfos(1, 5, JoinedRoom.SELF_ID));
		assertEquals(0, rec.findRecordInfos(0, 5, "talk"));
		JoinedRoom.idle();
		assertEquals(Arrays.asList("infos:0:2:1", "infos:0:1:0"), events);
		assertEquals(Arrays.asList(other, other), Arrays.asList(infos.get(0).getId(), infos.get(1).getId()));

		events.clear();
		// After deletion the lookup still answers through the callback, but with Err_Not_Found and
		// a null info, which is the last entry of infos.
		assertEquals(0, rec.deleteRecord(id));
		assertEquals(0, rec.getRecordInfo(id));
		JoinedRoom.idle();
		assertEquals(Arrays.asList("delete:0:" + id, "info:" + ErrorCode.Err_Not_Found), events);
		assertNull(infos.get(infos.size() - 1));
	}

	@Test
	public void recordErrors() {
		AVDRecord rec = AVDRecord.instance();
		rec.setListener(recordListener);
		// Empty or null ids, a negative offset and an empty user id are refused at once with
		// Err_Invalid_Arg.
		assertEquals(ErrorCode.Err_Invalid_Arg, rec.stopRecord(""));
		assertEquals(ErrorCode.Err_Invalid_Arg, rec.getRecordInfo(null));
		assertEquals(ErrorCode.Err_Invalid_Arg, rec.deleteRecord(""));
		assertEquals(ErrorCode.Err_Invalid_Arg, rec.findRecordInfos(-1, 5, null));
		assertEquals(ErrorCode.Err_Invalid_Arg, rec.createUserRecord(recordOf(JoinedRoom.ROOM_ID, "", "x")));
		String id = createRecord(rec, "once");
		events.clear();
		// Unknown ids, a second stop, an unjoined room and an unknown user all return 0 at once;
		// their codes arrive only in the callbacks, in call order: 1011 for the unknown id and
		// user, 1015 for the repeated stop, Err_Room_None for the room.
		assertEquals(0, rec.stopRecord("nope"));
		assertEquals(0, rec.deleteRecord("nope"));
		assertEquals(0, rec.stopRecord(id));
		assertEquals(0, rec.stopRecord(id));
		assertEquals(0, rec.createUserRecord(recordOf("noroom", JoinedRoom.SELF_ID, "x")));
		assertEquals(0, rec.createUserRecord(recordOf(JoinedRoom.ROOM_ID, "nobody", "x")));
		JoinedRoom.idle();
		assertEquals(Arrays.asList("stop:1011:nope", "delete:1011:nope", "stop:0:" + id, "stop:1015:" + id,
				"create:" + ErrorCode.Err_Room_None, "create:1011"), events);
	}

	@Test
	public void outgoingUserJoinsIsListedAndLeaves() {
		// Bob's received list records the notices the room sends him.
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		AVDOutgoing out = AVDOutgoing.instance();
		out.setListener(outgoingListener);
		// The outgoing user sip1 joins as an ordinary room user: Bob hears join:sip1, the user
		// manager has it, and getOutgoingUsers lists it.
		assertEquals(0, out.createOutgoingUser(JoinedRoom.ROOM_ID, new User("sip1", "Phone", ""), "sip:1@pbx", "u", "p", ""));
		assertEquals(0, out.getOutgoingUsers(JoinedRoom.ROOM_ID));
		JoinedRoom.idle();
		assertTrue(bob.received.contains("join:sip1"));
		assertTrue(MUserManager.getUserManager(joined.room).hasUser("sip1"));
		assertEquals(1, users.size());
		assertEquals("sip1", users.get(0).getUserId());

		// Destroying it sends Bob a leave with reason 0, and the next listing comes back empty;
		// the four events keep call order.
		assertEquals(0, out.destoryOutgoingUser(JoinedRoom.ROOM_ID, "sip1", "sip:1@pbx"));
		users.clear();
		assertEquals(0, out.getOutgoingUsers(JoinedRoom.ROOM_ID));
		JoinedRoom.idle();
		assertTrue(bob.received.contains("leave:sip1:0"));
		assertTrue(users.isEmpty());
		assertEquals(Arrays.asList("create:0:room1:sip1:sip:1@pbx", "users:0:room1", "destroy:0:room1:sip1:sip:1@pbx",
				"users:0:room1"), events);
	}

	@Test
	public void outgoingErrors() {
		AVDOutgoing out = AVDOutgoing.instance();
		out.setListener(outgoingListener);
		// Only the empty address is refused at once; the other failures return 0 and show up as
		// callback results: 404 for an unknown room, 1055 for the id me, which the local user
		// holds, 1011 for destroying me, whose creation failed.
		assertEquals(ErrorCode.Err_Invalid_Arg, out.createOutgoingUser(JoinedRoom.ROOM_ID, new User("x", "X", ""), "", "", "", ""));
		assertEquals(0, out.createOutgoingUser("noroom", new User("x", "X", ""), "sip:x", "", "", ""));
		assertEquals(0, out.createOutgoingUser(JoinedRoom.ROOM_ID, new User("me", "Me", ""), "sip:me", "", "", ""));
		assertEquals(0, out.destoryOutgoingUser(JoinedRoom.ROOM_ID, "me", ""));
		assertEquals(0, out.getOutgoingUsers("noroom"));
		JoinedRoom.idle();
		assertEquals(Arrays.asList("create:404:noroom:x:sip:x", "create:1055:room1:me:sip:me", "destroy:1011:room1:me:",
				"users:404:noroom"), events);
	}

	@Test
	public void importerJoinsPublishesAndItsMediaReachTheSubscribers() {
		// Bob joins and the looper is idled before the listener is attached, so his own join is
		// not among the notices seen collects.
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		JoinedRoom.idle();
		final List<String> seen = new ArrayList<>();
		MUserManager.getUserManager(joined.room).setListener(new UsersSeen(seen));
		MVideo video = MVideo.getVideo(joined.room);
		video.setListener(new MVideo.Listener() {
			public void onCameraStatusNotify(Device.DeviceStatus status, String fromId) { }
			public void onCameraDataNotify(int level, String description, String fromId) { }
			public void onPublishCameraNotify(MVideo.Camera from) { seen.add("publish:" + from.getId()); }
			public void onUnpublishCameraNotify(MVideo.Camera from) { seen.add("unpublish:" + from.getId()); }
			public void onSubscribeResult(int result, String fromId) { }
			public void onUnsubscribeResult(int result, String fromId) { }
			public void onPublishLocalResult(int result, String fromId) { }
			public void onUnpublishLocalResult(int result, String fromId) { }
		});
		MAudio audio = MAudio.getAudio(joined.room);
		assertEquals(0, audio.setMixerDataListener(new MAudio.MixerDataListener() {
			public void onAudioParam(int freq, int channels) {
			}

			public void onAudioData(long pts, byte[] buf, int len) {
				seen.add("mix:" + Arrays.toString(Arrays.copyOf(buf, len)));
			}
		}, 16000, 1));
		// obtain keeps one importer per room, and the leading space does not count: the join
		// callback reports room1.
		AVImporter imp = AVImporter.obtain(" " + JoinedRoom.ROOM_ID);
		assertSame(imp, AVImporter.obtain(" " + JoinedRoom.ROOM_ID));
		// no Listener set: the join result still reaches the join's listener
		assertEquals(0, imp.join(new User("imp", "Importer", ""), (roomId, result) -> seen.add("joined:" + roomId + ":" + result)));
		JoinedRoom.idle();
		assertEquals(Arrays.asList("join:imp", "joined:room1:0"), seen);
		assertTrue(imp.isWorking());
		assertTrue(bob.received.contains("join:imp"));

		// its microphone and camera: the local user and the participants subscribe
		assertEquals(0, imp.enableAudio(true));
		assertEquals(0, imp.enableVideo(true));
		JoinedRoom.idle();
		// Enabling video publishes a camera whose id is the user id with the _importer suffix.
		assertTrue(seen.contains("publish:imp_importer"));
		assertTrue(bob.received.containsAll(Arrays.asList("microphone:imp:published", "publishCamera:imp_importer")));
		// The local user and Bob both subscribe before any frame is pushed, so the counts below
		// include every input frame.
		assertEquals(0, video.subscribe("imp_importer"));
		SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
		assertEquals(0, video.attachRender("imp_importer", new VideoRenderer(view)));
		assertEquals(0, audio.subscribe("imp"));
		assertEquals(0, bob.subscribeAudio("imp"));
		byte[] pcm = { 0, 0x40, 0, (byte) 0xC0 }; // +16384, -16384
		// Little-endian 16-bit mono at 16 kHz: 4 bytes are 2 samples.
		assertEquals(0, imp.audio_inputPCMFrame(0, 16000, 1, pcm, 4));
		assertEquals(0, imp.audio_inputAACFrame(0, 16000, 2, new byte[213], 213, 1024));
		byte[] rgb = new byte[4 * 2 * 3]; // 24BG 4x2
		assertEquals(0, imp.video_inputRAWFrame(0, 4, 2, rgb, rgb.length, 90, false, FourccType.ft_24BG));
		byte[] nv12 = new byte[12];
		// NV12 4x2 needs 4×2 luma bytes plus 4×2/2 chroma bytes = 12.
		assertEquals(0, imp.video_inputRAWFrame(0, 4, 2, nv12, 12, 0, true, FourccType.ft_NV12));
		assertEquals(0, imp.video_input264Frame(0, 640, 480, new byte[1500], 1500));
		JoinedRoom.idle();
		// The three frames are the 24BG, NV12 and H.264 inputs; the H.264 one comes last, so the
		// view reports its 640 width.
		assertEquals(3, view.getFrameCount());
		assertEquals(640, view.getLastFrame().getWidth());
		// the PCM frame is mixed; the AAC frame is only heard, 2 + 1024 samples
		assertTrue(seen.contains("mix:[0, 64, 0, -64]"));
		assertEquals(Integer.valueOf(1026), bob.audioFrames.get("imp"));
		// Disabling video unpublishes imp_importer, which the video listener logs.
		assertEquals(0, imp.enableVideo(false));
		JoinedRoom.idle();
		assertTrue(seen.contains("unpublish:imp_importer"));

		// Destroying the importer takes its user out of the room: the local listener logs
		// leave:imp and Bob gets a leave with reason 0.
		AVImporter.destoryImporter(imp);
		JoinedRoom.idle();
		assertTrue(seen.contains("leave:imp"));
		assertTrue(bob.received.contains("leave:imp:0"));
	}

	@Test
	public void importerHearsWhyTheRoomPutItsUserOut() {
		// Kickout reason 7 and the room closing both reach the importer's Listener through
		// onStatus and leave it not working; it can join again after the kickout.
		AVImporter imp = AVImporter.obtain(JoinedRoom.ROOM_ID);
		final List<Integer> statuses = new ArrayList<>();
		imp.setListener(new AVImporter.Listener() {
			public void onStatus(int reason) { statuses.add(reason); }
			public void onError(int result) { }
		});
		assertEquals(0, imp.join(new User("imp", "Importer", ""), null));
		assertEquals(0, joined.room.kickoutUser(7, "imp"));
		JoinedRoom.idle();
		assertFalse(imp.isWorking());
		assertEquals(0, imp.join(new User("imp", "Importer", ""), null));
		assertEquals(0, joined.room.close());
		JoinedRoom.idle();
		assertFalse(imp.isWorking());
		assertEquals(Arrays.asList(7, ErrorCode.Err_Room_closed), statuses);
	}

	@Test
	public void importerInputRules() {
		// Inputs are gated in order: before join Err_Wrong_Status, after join but before enabling
		// Err_Not_Available, then size and format checks.
		AVImporter imp = AVImporter.obtain(JoinedRoom.ROOM_ID);
		byte[] i420 = new byte[6];
		assertEquals(ErrorCode.Err_Wrong_Status, imp.audio_inputPCMFrame(0, 16000, 1, new byte[4], 4));
		assertEquals(ErrorCode.Err_Wrong_Status, imp.video_input264Frame(0, 2, 2, i420, 6));
		assertEquals(ErrorCode.Err_Wrong_Status, imp.enableVideo(true));
		assertEquals(0, imp.join(new User("imp", "Importer", ""), null));
		assertEquals(ErrorCode.Err_Not_Available, imp.audio_inputPCMFrame(0, 16000, 1, new byte[4], 4));
		assertEquals(ErrorCode.Err_Not_Available, imp.video_input264Frame(0, 2, 2, i420, 6));
		assertEquals(0, imp.enableAudio(true));
		assertEquals(0, imp.enableVideo(true));
		// 6 bytes are 1.5 stereo 16-bit frames; I420 2x2 needs 2×2 + 1 + 1 = 6 bytes, so 5 fails;
		// YUY2 2x2 needs 8 bytes, and 16 is refused too, so the length must match exactly.
		assertEquals(ErrorCode.Err_Invalid_Arg, imp.audio_inputPCMFrame(0, 16000, 2, new byte[6], 6));
		assertEquals(ErrorCode.Err_Invalid_Arg, imp.audio_inputAACFrame(0, 16000, 1, new byte[4], 4, 3));
		assertEquals(ErrorCode.Err_Invalid_Arg, imp.video_inputRAWFrame(0, 2, 2, i420, 5, 0, false, FourccType.ft_I420));
		assertEquals(ErrorCode.Err_Invalid_Arg, imp.video_inputRAWFrame(0, 2, 2, new byte[16], 16, 0, false, FourccType.ft_YUY2));
		// The RAW input does not take the H264 fourcc.
		assertEquals(ErrorCode.Err_Not_Available, imp.video_inputRAWFrame(0, 2, 2, i420, 6, 0, false, FourccType.ft_H264));
		assertEquals(0, imp.enableVideo(false));
		// Turning video off makes the H.264 input unavailable again.
		assertEquals(ErrorCode.Err_Not_Available, imp.video_input264Frame(0, 2, 2, i420, 6));

		// Importers for other rooms are separate: room2 joins with result 0, and room1 with a
		// trailing space maps back to imp.
		AVImporter second = AVImporter.obtain("room2");
		final List<Integer> results = new ArrayList<>();
		assertEquals(0, second.join(new User("me", "Me", ""), (roomId, result) -> results.add(result)));
		AVImporter third = AVImporter.obtain("room1 ");
		assertSame(imp, third);
		JoinedRoom.idle();
		assertEquals(Arrays.asList(0), results);
		AVImporter clash = AVImporter.obtain("room3");
		// carol is already in room3, so the importer's user carol gets 1055 and the importer stays
		// not working.
		Participant.join("room3", "carol", "Carol");
		assertEquals(0, clash.join(new User("carol", "C", ""), (roomId, result) -> results.add(result)));
		JoinedRoom.idle();
		assertEquals(Arrays.asList(0, 1055), results);
		assertFalse(clash.isWorking());
	}

	@Test
	public void rtspClientPlaysIntoTheFakeCapturers() {
		short[] samples = new short[1024];
		Arrays.fill(samples, (short) -1); // bytes ff ff, as an ADTS header begins
		// Registers a source with no credentials, one 4x2 video frame and one 1024-sample mono
		// chunk at 16 kHz.
		AvdServer.addRtspSource("rtsp://cam/3", null, null, Arrays.asList(AvdServer.frame(4, 2, 7)), 16000, 1,
				Arrays.asList(AvdServer.bytes(samples)));
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		// Bob counts the local user's audio frames, which here come from the fake capturer once
		// the microphone is open and the capturer is enabled.
		MAudio.getAudio(joined.room).openMicrophone();
		FakeAudioCapturer audio = FakeAudioCapturer.instance();
		assertEquals(0, audio.enable(true));
		assertEquals(0, bob.subscribeAudio(JoinedRoom.SELF_ID));
		FakeVideoCapturer camera = FakeVideoCapturer.Create(FourccType.ft_I420, false, null);
		// The fake camera is published under a fake device id so that a render attached to that id
		// shows what the client feeds into the camera.
		String id = joined.room.createFakeDeviceID("rtsp");
		MVideo video = MVideo.getVideo(joined.room);
		assertEquals(0, video.publishLocalCamera(camera, new MVideo.CameraCapability(320, 240, 15), id, "Rtsp"));
		SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
		assertEquals(0, video.attachRender(id, new VideoRenderer(view)));

		RtspClient client = RtspClient.create();
		assertEquals(0, client.setAudioCapture(audio));
		assertEquals(0, client.setVideoCapture(camera));
		assertEquals(0, client.enableAudioCallbackEncoded(true));
		assertEquals(0, client.enableVideoCallbackEncoded(true));
		assertEquals(0, client.start("rtsp://cam/3", "", ""));
		JoinedRoom.idle();
		// decoded and "encoded": each frame twice, each chunk as PCM and as one AAC frame
		assertEquals(2, view.getFrameCount());
		assertEquals(Integer.valueOf(2048), bob.audioFrames.get(JoinedRoom.SELF_ID));
		RtspClient.destoryClient(client);
		FakeVideoCapturer.destoryCapturer(camera);
	}

	@Test
	public void rtspClientPlaysARegisteredSourceIntoTheRender() {
		VideoFrame f1 = AvdServer.frame(4, 2, 7), f2 = AvdServer.frame(4, 2, 9);
		// The source wants admin and pw; f1 and f2 differ only in their last argument, so matching
		// data proves f2 was rendered last.
		AvdServer.addRtspSource("rtsp://cam/1", "admin", "pw", Arrays.asList(f1, f2), 8000, 1, new ArrayList<>());
		SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
		RtspClient client = RtspClient.create();
		assertEquals(0, client.setRender(new VideoRenderer(view)));
		// start refuses a non-rtsp scheme, an unregistered url and a wrong password; stop before
		// any start and a second start both give Err_Wrong_Status.
		assertEquals(ErrorCode.Err_Invalid_Arg, client.start("http://cam/1", "admin", "pw"));
		assertEquals(ErrorCode.Err_Not_Found, client.start("rtsp://cam/2", "admin", "pw"));
		assertEquals(ErrorCode.Err_Unauthorized, client.start("rtsp://cam/1", "admin", "bad"));
		assertEquals(ErrorCode.Err_Wrong_Status, client.stop());
		assertEquals(0, client.start("rtsp://cam/1", "admin", "pw"));
		assertEquals(ErrorCode.Err_Wrong_Status, client.start("rtsp://cam/1", "admin", "pw"));
		JoinedRoom.idle();
		assertEquals(2, view.getFrameCount());
		assertArrayEquals(f2.getBuffer().getData(), view.getLastFrame().getBuffer().getData());

		// A start that is stopped before the looper runs renders nothing more, so the count stays
		// 2.
		assertEquals(0, client.stop());
		assertEquals(0, client.start("rtsp://cam/1", "admin", "pw"));
		assertEquals(0, client.stop());
		JoinedRoom.idle();
		assertEquals(2, view.getFrameCount());
		RtspClient.destoryClient(client);
	}

	/**
	 * Logs only joins and leaves as join:id and leave:id into the shared list; the leave overload
	 * with a reason and the other notices are ignored.
	 */
	private static class UsersSeen implements MUserManager.Listener {
		private final List<String> seen;

		UsersSeen(List<String> seen) {
			this.seen = seen;
		}

		public void onUserJoinNotify(User user) {
			seen.add("join:" + user.getUserId());
		}

		public void onUserLeaveNotify(User user) {
			seen.add("leave:" + user.getUserId());
		}

		public void onUserLeaveNotify(int reason, User user) {
		}

		public void onUserUpdateNotify(User user) {
		}

		public void onUserStatusNotify(int status, String fromId) {
		}

		public void onUserDataNotify(String userData, String fromId) {
		}
	}
}
