/*
 * Tests engine start-up and shut-down through AVImporter, and room lookup once the engine works.
 * initEngine returns at once and reports its result through the callback only when the main looper
 * runs. tearDown clears rooms and uninitializes the engine, so each test starts with no engine.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	@After
	public void tearDown() {
		Room.clearRooms();
		AVImporter.uninitEngine();
	}

	@Test
	public void initEngineAnswersAfterTheLooperRunsAndUninitStopsIt() {
		Context context = RuntimeEnvironment.getApplication();
		final List<Integer> results = new ArrayList<>();
		assertNull(Room.obtain("r1"));
		assertEquals(0, AVImporter.initEngine(context, "https://server.invalid", "key", "secret", results::add));
		// The call has returned 0, but the result callback waits for the looper.
		assertTrue(results.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(0), results);
		assertTrue(AVImporter.isEngineWorking());
		assertTrue(AVDEngine.instance().isWorking());

		Room room = Room.obtain("r1");
		// Ids are trimmed, so " r1 " finds the same room.
		assertSame(room, Room.obtain(" r1 "));

		assertEquals(0, AVImporter.uninitEngine());
		assertFalse(AVImporter.isEngineWorking());
	}

	@Test
	public void initEngineRefusesAnEmptyServerOrAppKey() {
		Context context = RuntimeEnvironment.getApplication();
		// An empty server or app key is refused and leaves the engine not working.
		assertNotEquals(0, AVImporter.initEngine(context, "", "key", "secret", null));
		assertNotEquals(0, AVImporter.initEngine(context, "https://server.invalid", "", "secret", null));
		assertFalse(AVImporter.isEngineWorking());
	}
}
