package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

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
		idle();
	}

	@Override
	protected void after() {
		Room.clearRooms();
		AVImporter.uninitEngine();
		// Robolectric calls a custom shadow's @Resetter only through a generated ShadowProvider
		ShadowAVDEngine.reset();
	}

	/** Runs what the engine posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
