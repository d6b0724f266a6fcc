/*
 * Checks ChatExample end to end: bob joins the lobby before Alice, idling the main looper runs the
 * engine and join callbacks, then bob replies quoting the last message he received. The expected
 * lines fix the order of engine start, join, member list, greeting, reply, history in sending
 * order and leave.
 */
package cn.priladex.avd.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.priladex.avd.AvdServer.Participant;

/**
 * Runs {@link ChatExample} under Robolectric with the engine stand-in, which plays Bob: he is in
 * the room already and answers the first message he hears. The example prints to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {
	@Test
	public void chatExample() {
		Participant bob = Participant.join("lobby", "bob", "Bob");
		ChatExample app = new ChatExample();
		app.start(RuntimeEnvironment.getApplication(), "lobby", "alice", "Alice");
		shadowOf(Looper.getMainLooper()).idle();
		// Splits the last message into at most three fields; the third is the chat text, any
		// colons in it kept.
		String heard = bob.received.get(bob.received.size() - 1).split(":", 3)[2];
		bob.chat(null, "Hi Alice, I heard \"" + heard + "\"");
		shadowOf(Looper.getMainLooper()).idle();
		app.stop();
		assertEquals(List.of("engine: OK (0)", "join lobby: OK (0)", "in the room: Bob", "me to all: Hello, everybody!",
				"Bob to all: Hi Alice, I heard \"Hello, everybody!\"", "history: Alice: Hello, everybody!",
				"history: Bob: Hi Alice, I heard \"Hello, everybody!\"", "leave: OK (0)"), app.printed);
	}
}
