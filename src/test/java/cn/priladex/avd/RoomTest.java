/*
 * Checks the engine's error texts and log file, and the joined room's life: join results, leave,
 * rejoin, kickout and close, status and info, public and private data, app data, statistics,
 * options and reconnects on network change. Each test starts from the room the JoinedRoom rule has
 * joined as me; room() attaches the Events listener, JoinedRoom.idle() lets queued callbacks
 * arrive, and events.take() returns what was heard since the last take. Participants are other
 * users driven through AvdServer, and their received lists show what the room sent them.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.priladex.avd.AvdServer.Participant;

/** Engine, logging and the room: joining, leaving, data, app data, stats, options, reconnects. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	private final Events events = new Events();

	/**
	 * Attaches the collecting Events listener to the rule's room before returning it.
	 */
	private Room room() {
		joined.room.setListener(events);
		return joined.room;
	}

	@Test
	public void everyErrorCodeHasItsOwnText() throws Exception {
		Set<String> texts = new HashSet<>();
		for (Field f : ErrorCode.class.getFields()) {
			// Only static fields count and the Err_Base entries are skipped; each remaining code
			// must get the same text from AVImporter and AVDEngine, end with (code), not be
			// Unknown, and not share its text with another code.
			if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getName().startsWith("Err_Base")) continue;
			int code = f.getInt(null);
			String text = AVImporter.getErrorMessage(code);
			assertEquals(text, AVDEngine.getErrorMessage(code));
			assertTrue(text, text.endsWith("(" + code + ")") && !text.startsWith("Unknown"));
			assertTrue(text, texts.add(text));
		}
		// 1012 is expected to fall back to the Unknown text.
		assertTrue(AVImporter.getErrorMessage(1012).startsWith("Unknown"));
	}

	@Test
	public void logParamsSendTheSdkLogToTheFileUntilTurnedOff() throws Exception {
		File log = File.createTempFile("avd", ".log");
		log.deleteOnExit();
		// A non-empty path starts writing the SDK log there and an empty one stops it, so only the
		// first obtain appears in the file; a null first argument is refused.
		assertEquals(0, AVImporter.setLogParams("", log.getPath()));
		Room.obtain("logged");
		assertEquals(0, AVImporter.setLogParams("", ""));
		Room.obtain("unlogged");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("LS_VERBOSE Room::obtain, roomId:logged"));
		assertFalse(text, text.contains("unlogged"));
		assertEquals(ErrorCode.Err_Invalid_Arg, AVImporter.setLogParams(null, log.getPath()));
	}

	@Test
	public void joinAnswersTheJoinResultListenerElseTheRoomListener() {
		Room room = room();
		List<Integer> results = new ArrayList<>();
		// The rule has already joined, so the room leaves first; with a join-result listener the
		// result 0 goes there and the room listener sees only the connection steps.
		assertEquals(0, room.leave(0));
		room.setListener(events);
		assertEquals(0, room.join(new User("me", "Me", ""), "", results::add));
		JoinedRoom.idle();
		assertEquals(List.of(0), results);
		assertEquals(List.of("connection:connecting", "connection:connected"), events.take());
		assertTrue(room.isWorking());

		room.leave(0);
		room.setListener(events);
		// With no join-result listener and a token, the room listener also gets join:0 after
		// connected.
		assertEquals(0, room.join(new User("me", "Me", ""), "", null, "token"));
		JoinedRoom.idle();
		assertEquals(List.of("connection:connecting", "connection:connected", "join:0"), events.take());
	}

	@Test
	public void joinRefusesANullUserATakenIdAndASecondJoin() {
		Room room = room();
		// Joining while joined is Err_Wrong_Status; after leaving, a null user is Err_Invalid_Arg
		// and an empty token Err_No_Token.
		assertEquals(ErrorCode.Err_Wrong_Status, room.join(new User("me", "Me", ""), "", null));
		room.leave(0);
		assertEquals(ErrorCode.Err_Invalid_Arg, room.join(null, "", null));
		assertEquals(ErrorCode.Err_No_Token, room.join(new User("me", "Me", ""), "", null, ""));

		Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		room.setListener(events);
		List<Integer> results = new ArrayList<>();
		// bob is held by a participant: the call returns 0, then 1055 comes through the result
		// listener with connectFailed, and the room is not working.
		assertEquals(0, room.join(new User("bob", "Bob2", ""), "", results::add));
		JoinedRoom.idle();
		assertEquals(List.of(1055), results);
		assertEquals(List.of("connection:connecting", "connection:connectFailed"), events.take());
		assertFalse(room.isWorking());
	}

	@Test
	public void leaveReJoinCloseAndKickout() {
		Room room = room();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		Participant ann = Participant.join(JoinedRoom.ROOM_ID, "ann", "Ann");
		MUserManager users = MUserManager.getUserManager(room);
		users.setListener(events);
		// Bob sees leave(3) as leave:me:3; a second leave and a second reJoin are
		// Err_Wrong_Status, and reJoin tells Bob join:me.
		assertEquals(0, room.leave(3));
		assertFalse(room.isWorking());
		assertEquals(ErrorCode.Err_Wrong_Status, room.leave(0));
		assertEquals(0, room.reJoin());
		assertEquals(ErrorCode.Err_Wrong_Status, room.reJoin());
		assertTrue(room.isWorking());
		assertEquals(List.of("join:ann", "leave:me:3", "join:me"), bob.received);

		room.setListener(events);
		JoinedRoom.idle();
		events.take();
		// Kicking an unknown user fails at once; kicking ann reaches the room listener as
		// userLeave with the reason, reaches ann as a kickout from me, and removes her from the
		// user manager.
		assertEquals(ErrorCode.Err_Not_Found, room.kickoutUser(808, "nobody"));
		assertEquals(0, room.kickoutUser(808, "ann"));
		JoinedRoom.idle();
		assertEquals(List.of("userLeave:808:ann"), events.take());
		assertTrue(ann.received.contains("kickout:808:me"));
		assertFalse(users.hasUser("ann"));

		// Kicking oneself arrives as leaveIndication and ends the working state.
		assertEquals(0, room.kickoutUser(808, "me"));
		JoinedRoom.idle();
		assertEquals(List.of("leaveIndication:808:me"), events.take());
		assertFalse(room.isWorking());

		room.reJoin();
		// After the reJoin, close sends participants leaveIndication with 810 and drops them; the
		// status becomes closed and a second close is Err_Wrong_Status.
		assertEquals(0, room.close());
		assertTrue(bob.received.contains("leaveIndication:810:me"));
		assertFalse(users.hasUser("bob"));
		assertEquals(RoomInfo.RoomStatus.closed, room.getRoomStatus());
		assertEquals(ErrorCode.Err_Wrong_Status, room.close());
	}

	@Test
	public void roomStatusAndInfo() {
		Room room = room();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		// A fresh room reports opening; a status change notifies the local listener and every
		// participant.
		assertEquals(RoomInfo.RoomStatus.opening, room.getRoomStatus());
		assertEquals(0, room.updateRoomStatus(RoomInfo.RoomStatus.locked));
		JoinedRoom.idle();
		assertEquals(List.of("roomStatus:locked"), events.take());
		assertEquals(RoomInfo.RoomStatus.locked, room.getRoomStatus());
		assertTrue(bob.received.contains("roomStatus:locked"));

		assertEquals("room1", room.getRoomId());
		assertEquals("room1", room.getAppRoomId());
		assertEquals("room1", room.getRoomName());
		assertEquals("", room.getRoomTopic());
		RoomInfo info = room.getRoomInfo();
		assertEquals("room1", info.getRoomId());
		assertEquals("me", info.getHostId());
		// A RoomInfo built from only the id room1 is found in a HashSet, so equals and hashCode
		// agree on the room id.
		assertTrue(new HashSet<>(List.of(info)).contains(new RoomInfo("room1")));
		room.leave(0);
		assertEquals(ErrorCode.Err_Wrong_Status, room.updateRoomStatus(RoomInfo.RoomStatus.opening));
	}

	@Test
	public void dataGoesBothWays() {
		Room room = room();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		Participant ann = Participant.join(JoinedRoom.ROOM_ID, "ann", "Ann");
		// The length argument bounds what is sent: 2 bytes of hi all go out as hi, and a length
		// past the data, 2 for x, is Err_Invalid_Arg; participants have the data before any idle.
		assertEquals(0, room.sendPublicData("hi all".getBytes(), 2));
		assertEquals(0, room.sendPrivateData("psst".getBytes(), 4, "bob"));
		assertEquals(ErrorCode.Err_Not_Found, room.sendPrivateData("psst".getBytes(), 4, "nobody"));
		assertEquals(ErrorCode.Err_Invalid_Arg, room.sendPublicData("x".getBytes(), 2));
		assertEquals(List.of("join:ann", "publicData:me:hi", "privateData:me:psst"), bob.received);
		assertEquals(List.of("publicData:me:hi"), ann.received);

		// A null target sends to everyone; the private data for ann is not heard by the local
		// listener.
		bob.sendData(null, "to all");
		bob.sendData("me", "to me");
		bob.sendData("ann", "to ann");
		JoinedRoom.idle();
		assertEquals(List.of("publicData:bob:to all", "privateData:bob:to me"), events.take());
		assertTrue(ann.received.contains("privateData:bob:to ann"));
	}

	@Test
	public void appDataAndFakeDevices() {
		Room room = room();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		// An empty key is refused; a key never set reads as the empty string.
		assertEquals(0, room.updateAppData("layout", "grid"));
		assertEquals(ErrorCode.Err_Invalid_Arg, room.updateAppData("", "x"));
		JoinedRoom.idle();
		assertEquals(List.of("appData:layout=grid"), events.take());
		assertEquals("grid", room.getAppData("layout"));
		assertEquals("", room.getAppData("never set"));
		assertTrue(bob.received.contains("appData:layout=grid"));

		// A fake device id is owned by the local user, so MChat resolves it to me and Me; an
		// unknown id has an empty owner.
		String deviceId = room.createFakeDeviceID("left");
		assertNotEquals("", deviceId);
		MChat chat = MChat.getChat(room);
		assertEquals("me", chat.getOwnerId(deviceId));
		assertTrue(chat.isSelfDevice(deviceId));
		assertEquals("Me", chat.getOwnerName(deviceId));
		assertEquals("", chat.getOwnerId("other"));
	}

	@Test
	public void statsCountWhatWasSentAndReceivedSinceEnabled() {
		Room room = room();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		// Stats are null until enabled, and the data sent before enabling is not counted.
		assertNull(room.getRoomStats());
		room.sendPublicData("before".getBytes(), 6);
		assertEquals(0, room.enableStats(true));
		room.sendPublicData("hello".getBytes(), 5);
		bob.sendData(null, "abc");
		// a participant's camera and microphone count once the local user subscribes: 4x2 frames of 12 bytes
		AvdServer.VideoFeed cam = bob.publishCamera("bob_cam", 640, 480, 15);
		bob.microphone("open");
		cam.push(AvdServer.frame(4, 2, 1));
		bob.speak(0, 16000, 1, (short) 40, (short) -40);
		assertEquals(0, MVideo.getVideo(room).subscribe("bob_cam"));
		MAudio audio = MAudio.getAudio(room);
		assertEquals(0, audio.subscribe("bob"));
		cam.push(AvdServer.frame(4, 2, 1));
		cam.push(AvdServer.frame(4, 2, 1));
		bob.speak(0, 16000, 1, (short) 40, (short) -40);
		// the local microphone sends
		audio.openMicrophone();
		assertEquals(0, FakeAudioCapturer.instance().enable(true));
		assertEquals(0, FakeAudioCapturer.instance().inputCapturedFrame(0, 16000, 1, AvdServer.bytes(new short[] {7, 9}), 4));
		// Two seconds of looper time make each rate bytes × 8 / 2: sent is hello (5) plus the
		// microphone's 2 samples (4) = 36 bps; received is abc (3), the two frames after
		// subscribing (24) and Bob's second speech (4) = 124 bps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		NetworkStats.RoomStats rs = room.getRoomStats();
		assertEquals((5 + 4) * 8 / 2, rs.getBps_sent());
		assertEquals((3 + 24 + 4) * 8 / 2, rs.getBps_received());
		NetworkStats.MediaStats camStats = room.getMediaStats("bob_cam");
		// The camera alone gives 24 × 8 / 2 = 96 bps, and two counted frames in 2 s give a frame
		// rate of 1.
		assertEquals(24 * 8 / 2, camStats.getBps_received());
		assertEquals(4, camStats.getFrame_width());
		assertEquals(2, camStats.getFrame_height());
		assertEquals(1, camStats.getFrame_rate());
		// The audio levels match the largest sample magnitude: 40 from the received ±40, 9 from
		// the sent 7 and 9.
		assertEquals(40, room.getMediaStats("bob").getAudio_output_level());
		NetworkStats.MediaStats audioStats = room.getAudioStats();
		// Audio moved 4 bytes each way, so 4 × 8 / 2 = 16 bps received and sent.
		assertEquals(4 * 8 / 2, audioStats.getBps_received());
		assertEquals(4 * 8 / 2, audioStats.getBps_sent());
		assertEquals(40, audioStats.getAudio_output_level());
		assertEquals(9, audioStats.getAudio_input_level());
		assertNull(room.getMediaStats("nobody_cam"));

		// Disabling sets the stats back to null; enabling after leaving is Err_Wrong_Status.
		assertEquals(0, room.enableStats(false));
		assertNull(room.getRoomStats());
		assertNull(room.getAudioStats());
		room.leave(0);
		assertEquals(ErrorCode.Err_Wrong_Status, room.enableStats(true));
	}

	@Test
	public void everyOptionKeepsAValueOfItsKind() {
		Room room = room();
		for (Room.Option o : Room.Option.values()) {
			// Picks a value by kind: names ending in times, timeout or camera take 3, the apply
			// option JSON, the mixer format NV21, the rest true; each must read back unchanged.
			String value = o.name().endsWith("times") || o.name().endsWith("timeout") || o.name().endsWith("camera")
					? "3" : o == Room.Option.ro_room_options_apply ? "{\"a\":1}"
					: o == Room.Option.ro_video_mixerdata_callback_format ? "NV21" : "true";
			assertEquals(o.name(), 0, room.setOption(o, value));
			assertEquals(value, room.getOption(o));
		}
		// Values of the wrong kind are refused, the format is case-sensitive (nv21 gives 1004),
		// and a refused set leaves the earlier true in place.
		assertEquals(ErrorCode.Err_Invalid_Arg, room.setOption(Room.Option.ro_room_auto_rejoin, "yes"));
		assertEquals(ErrorCode.Err_Invalid_Arg, room.setOption(Room.Option.ro_room_rejoin_times, "many"));
		assertEquals(1004, room.setOption(Room.Option.ro_video_mixerdata_callback_format, "nv21"));
		assertEquals("true", room.getOption(Room.Option.ro_room_auto_rejoin));
	}

	@Test
	public void aNetworkChangeMakesTheRoomReconnect() {
		room();
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connectivity broadcast with active Wi-Fi makes the joined room reconnect, seen as
		// connecting then connected; losing the network produces no room events.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		JoinedRoom.idle();
		assertEquals(List.of("connection:connecting", "connection:connected"), events.take());

		shadowOf(cm).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		JoinedRoom.idle();
		assertEquals(List.of(), events.take());
	}

	@Test
	public void theNetworkProberWorksAgainAfterBeingDisabledAndLetsAListenerLeaveInItsCallback() {
		NetworkProber prober = NetworkProber.instance();
		// Disabling and then enabling must leave the prober still reacting to broadcasts.
		prober.enable(false);
		prober.enable(true);
		List<String> heard = new ArrayList<>();
		// A listener that unregisters itself inside its callback must not stop the next one from
		// being called; both hear the Wi-Fi status in registration order.
		NetworkProber.Listener leaving = new NetworkProber.Listener() {
			public void onNetworkChanged(NetworkProber.Status status) {
				heard.add("leaving:" + status);
				prober.unregisterReceiver(this);
			}
		};
		assertTrue(prober.registerReceiver(leaving));
		assertTrue(prober.registerReceiver(status -> heard.add("staying:" + status)));
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		JoinedRoom.idle();
		assertEquals(List.of("leaving:Network_Wifi_Actived", "staying:Network_Wifi_Actived"), heard);
	}
}
