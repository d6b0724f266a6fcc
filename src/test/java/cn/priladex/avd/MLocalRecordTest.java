/*
 * Tests local recording of the joined room's streams: MLocalRecord writing selected video and
 * audio to a file or handing them to a listener, and AVDRecord2Local driving an Android
 * MediaRecorder. setUp has AvdServer join bob and eve with open microphones, has bob publish a 4x2
 * screen, and subscribes to it, so every test starts with one remote screen to record. chunks()
 * parses the recorder's file to check exactly what was written and whether the file was finalised.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.Surface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;

@RunWith(RobolectricTestRunner.class)
public class MLocalRecordTest {
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private MLocalRecord record;
	private MScreen screen;
	private Participant bob;
	private Participant eve;
	private String bobScreen;
	/**
	 * The bytes pushed through the local microphone. audioStreamOut checks that it gets them back
	 * unchanged.
	 */
	private final byte[] pcm = {1, 2, 3, 4};

	@Before
	public void setUp() {
		bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		eve = Participant.join(JoinedRoom.ROOM_ID, "eve", "Eve");
		record = MLocalRecord.getRecord(joined.room);
		screen = MScreen.getScreen(joined.room);
		bob.microphone("open");
		eve.microphone("open");
		// A 4x2 screen, so one I420 frame is 4*2*3/2 = 12 bytes.
		bobScreen = bob.publishScreen("slides", 4, 2, 5);
		assertEquals(0, screen.subscribe(bobScreen));
	}

	/** The chunks of a recorder's file, one "kind:stream:a:b:firstByte:length" each, once complete. */
	private List<String> chunks(File f, int complete) throws IOException {
		List<String> list = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			byte[] magic = new byte[4];
			in.readFully(magic);
			// Header: the magic, a version int of 1, then the complete flag. An unfinished file
			// has nothing after the flag.
			assertEquals("AVDR", new String(magic));
			assertEquals(1, in.readInt());
			assertEquals(complete, in.readInt());
			if (0 == complete) return list;
			// A complete file then holds the chunk count and the total payload length, which must
			// equal the sum of the chunk data lengths, with no bytes after the last chunk.
			int n = in.readInt();
			long payload = in.readLong();
			for (int i = 0; i < n; i++) {
				char kind = (char) in.readByte();
				// Each chunk is a kind byte, three ints and a length-prefixed data block. Only the
				// block's first byte and length are kept.
				String head = kind + ":" + in.readInt() + ":" + in.readInt() + ":" + in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				payload -= data.length;
				list.add(head + ":" + data[0] + ":" + data.length);
			}
			assertEquals(0, payload);
			assertEquals(-1, in.read());
		}
		return list;
	}

	@Test
	public void createRecorderWritesTheSelectedStreamsToAFile() throws IOException {
		File f = new File(folder.getRoot(), "rec/room1.avdr");
		// createRecorder returns the id it was given when it succeeds.
		assertEquals("r1", record.createRecorder(f.getPath(), "r1"));
		assertEquals(0, record.selectVideo4Recorder("r1", bobScreen));
		assertEquals(0, record.selectAudio4Recorder("r1", "bob"));
		// a camera too: bob's, as the local user gets it
		AvdServer.VideoFeed cam = bob.publishCamera("bob_cam", 640, 480, 15);
		assertEquals(0, MVideo.getVideo(joined.room).subscribe("bob_cam"));
		assertEquals(0, record.selectVideo4Recorder("r1", "bob_cam"));
		// One item per selected stream: the screen at value 3 (4x2, 12 bytes), a 2x2 camera frame
		// of value 6 (2*2*3/2 = 6 bytes), and bob's two 16-bit samples as 4 bytes. eve's speech is
		// not selected, so it is never written.
		bob.screenFrame(bobScreen, 3);
		cam.push(AvdServer.frame(2, 2, 6));
		bob.speak(0, 16000, 1, (short) 513, (short) 1027);
		eve.speak(0, 16000, 1, (short) 513, (short) 1027);
		// the header is final only once stopped
		chunks(f, 0);
		// Stopping writes the complete flag, the count and the payload length.
		assertEquals(0, record.stopRecorder("r1"));
		assertEquals(Arrays.asList("V:1:4:2:3:12", "V:2:2:2:6:6", "A:3:16000:1:1:4"), chunks(f, 1));
		// Frames after the stop are not appended: the file still holds 3 chunks.
		bob.screenFrame(bobScreen, 4);
		bob.speak(0, 16000, 1, (short) 513, (short) 1027);
		assertEquals(3, chunks(f, 1).size());
	}

	@Test
	public void createRecorder2HandsTheSelectedStreamsToTheListener() {
		final List<String> out = new ArrayList<>();
		String id = record.createRecorder2(new MLocalRecord.StreamOutListener() {
			public void videoStreamOut(String recorderId, long userId, int width, int height, boolean bKeyFrame,
					byte[] videoData, int videoLen) {
				out.add(recorderId + ":V" + userId + ":" + width + "x" + height + ":" + videoData[0] + ":" + videoLen);
			}

			public void audioStreamOut(String recorderId, long streamId, int sampleRate, int channels, byte[] audioData,
					int audioLen) {
				assertArrayEquals(pcm, Arrays.copyOf(audioData, audioLen));
				out.add(recorderId + ":A" + streamId + ":" + sampleRate + ":" + channels);
			}
		}, "", true);
		assertNotEquals("", id);
		// 360P in portrait is 360x640, which the listener gets as 360*640*3/2 bytes.
		assertEquals(0, screen.publishedScreens(MScreen.ScreenResolution.SCREEN_360P, 10, true));
		JoinedRoom.idleThreads();
		assertEquals(0, record.selectVideo4Recorder(id, screen.getScreenId(MScreen.ScreenType.SCREEN_FULL)));
		// All remote audio without the local user's. eve's speech arrives as stream 2, and the
		// local microphone frame below is left out.
		assertEquals(0, record.selectAllAudioWithoutMe4Recorder(id));
		// At 10 fps, 100 ms of looper time yields one screen frame.
		JoinedRoom.idleFor(100);
		eve.speak(0, 8000, 2, (short) 513, (short) 1027);
		// the local user's microphone, left out
		FakeAudioCapturer.instance().enable(true);
		MAudio.getAudio(joined.room).openMicrophone();
		FakeAudioCapturer.instance().inputCapturedFrame(0, 8000, 2, pcm, 4);
		JoinedRoom.idle();
		assertEquals(Arrays.asList(id + ":V1:360x640:0:" + 360 * 640 * 3 / 2, id + ":A2:8000:2"), out);

		// Switching to all audio brings in the local microphone as stream 3.
		assertEquals(0, record.selectAllAudio4Recorder(id));
		FakeAudioCapturer.instance().inputCapturedFrame(0, 8000, 2, pcm, 4);
		JoinedRoom.idle();
		assertEquals(id + ":A3:8000:2", out.get(2));

		assertEquals(0, record.stopRecorderAll());
		// After stopRecorderAll, further screen frames and speech reach the listener no more, so
		// out stays at 3.
		JoinedRoom.idleFor(300);
		eve.speak(0, 8000, 2, (short) 513, (short) 1027);
		JoinedRoom.idle();
		assertEquals(3, out.size());
	}

	@Test
	public void aDuplicateIdOrAnUnknownRecorderIsAnError() {
		String path = new File(folder.getRoot(), "a.avdr").getPath();
		assertEquals("r1", record.createRecorder(path, "r1"));
		// A second recorder with the same id is refused with "". A path that is a directory also
		// gives "", so r2 never exists.
		assertEquals("", record.createRecorder(path, "r1"));
		assertEquals("", record.createRecorder(folder.getRoot().getPath(), "r2"));
		assertEquals(ErrorCode.Err_Not_Found, record.selectVideo4Recorder("r2", bobScreen));
		assertEquals(ErrorCode.Err_Not_Found, record.selectVideo4Recorder("r1", "bob_none"));
		assertEquals(ErrorCode.Err_Not_Found, record.selectAudio4Recorder("r1", "nobody"));
		assertEquals(ErrorCode.Err_Invalid_Arg, record.selectAudio4Recorder("r1", ""));
		assertEquals(ErrorCode.Err_Not_Found, record.selectAllAudio4Recorder("r2"));
		// An empty recorder id gets -1 rather than Err_Not_Found.
		assertEquals(-1, record.selectVideo4Recorder("", bobScreen));
		assertEquals(ErrorCode.Err_Not_Found, record.stopRecorder("r2"));
		assertEquals(0, record.stopRecorder("r1"));
		// Stopping removes the recorder, so a second stop finds nothing.
		assertEquals(ErrorCode.Err_Not_Found, record.stopRecorder("r1"));
	}

	/** Fault: a bare file name, which has no parent, threw a NullPointerException. */
	@Test
	public void createRecorderTakesABareFileName() throws IOException {
		// A relative name in the working directory. nanoTime keeps names apart between runs, and
		// finally removes the file.
		File f = new File("bare-" + System.nanoTime() + ".avdr");
		try {
			assertEquals("r1", record.createRecorder(f.getPath(), "r1"));
			assertEquals(0, record.stopRecorder("r1"));
			// A recorder with nothing selected still writes a complete file with zero chunks.
			assertEquals(0, chunks(f.getAbsoluteFile(), 1).size());
		} finally {
			f.delete();
		}
	}

	/** What MediaCodec.createPersistentInputSurface gives on a device (Robolectric's gives null). */
	private Surface persistentSurface() {
		Class<? extends Surface> c = ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
		return ReflectionHelpers.callConstructor(c);
	}

	@Test
	public void avdRecord2LocalDrivesTheMediaRecorder() {
		AVDRecord2Local local = AVDRecord2Local.getInstance();
		String path = new File(folder.getRoot(), "local.mp4").getPath();
		// The encoding bitrate is width*height*4, so 640*360*4 = 921600, with a surface video
		// source and MPEG-4 output.
		local.startRecorder(persistentSurface(), 640, 360, 15, path);
		MediaRecorder mr = ReflectionHelpers.getField(local, "mMediaRecorder");
		ShadowMediaRecorder smr = shadowOf(mr);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, smr.getState());
		assertEquals(path, smr.getOutputPath());
		assertEquals(640, smr.getVideoWidth());
		assertEquals(360, smr.getVideoHeight());
		assertEquals(640 * 360 * 4, smr.getVideoEncodingBitRate());
		assertEquals(15, smr.getVideoFrameRate());
		assertEquals(MediaRecorder.VideoSource.SURFACE, smr.getVideoSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, smr.getOutputFormat());
		// stopRecord returns the recorder to its initial state. release() releases it and clears
		// the field, so the next startRecorder builds a new MediaRecorder.
		local.stopRecord();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, smr.getState());
		local.release();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, smr.getState());
		assertNull(ReflectionHelpers.getField(local, "mMediaRecorder"));
		local.startRecorder(persistentSurface(), 320, 240, 10, path);
		assertNotSame(mr, ReflectionHelpers.getField(local, "mMediaRecorder"));
		local.release();
	}
}
