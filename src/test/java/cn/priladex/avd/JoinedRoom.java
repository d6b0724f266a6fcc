/*
 * Gives each test an engine set up against the given server address and a room joined as the local
 * user, and tears both down after the test. before() asserts that every setup call returns 0, so a
 * broken engine fails the test during setup rather than partway through it. The static helpers run
 * Robolectric loopers, so each test decides when queued engine work and timed frames are
 * delivered.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Test rule: a working engine and room "room1" joined as user "me", as an app does it; the rooms
 * and the engine are released after the test.
 */
public class JoinedRoom extends ExternalResource {
	public static final String ROOM_ID = "room1";
	public static final String SELF_ID = "me";
	public Room room;

	@Override
	protected void before() {
		assertEquals(0, AVImporter.initEngine(RuntimeEnvironment.getApplication(), "https://server.invalid", "key",
				"secret", null));
		room = Room.obtain(ROOM_ID);
		assertEquals(0, room.join(new User(SELF_ID, "Me", ""), "", null));
		// Lets the join's posted work run, so the test body starts in a joined room.
		idle();
	}

	@Override
	protected void after() {
		Room.clearRooms();
		AVImporter.uninitEngine();
	}

	/** Runs what the engine posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for ms of its time (camera and screen frames come every 1000/fps ms). */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs what the SDK's own handler threads (MVideo's) have queued, then the main looper. */
	public static void idleThreads() {
		for (Looper l : ShadowLooper.getAllLoopers()) {
			// The main looper is skipped here and idled last. Loopers whose threads have ended are
			// left alone.
			if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
		}
		idle();
	}
}
