/*
 * Tests MChat in a room joined by the JoinedRoom rule, with simulated participants from AvdServer.
 * events records the local listener's calls, each participant's received list shows what reached
 * it, and texts() reduces messages to "from:text" so history pages compare as lists. One test
 * checks routing and refusals both ways; the other pages the history from either end.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;

/** The room's chat (MChat): messages both ways and the history. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	private final Events events = new Events();

	private MChat chat() {
		// Attaches the recording listener on every fetch, so each test gets a chat that reports
		// into events.
		MChat chat = MChat.getChat(joined.room);
		chat.setListener(events);
		return chat;
	}

	private static List<String> texts(List<MChat.Message> messages) {
		List<String> texts = new ArrayList<>();
		for (MChat.Message m : messages) texts.add(m.getFromId() + ":" + m.getMessage());
		return texts;
	}

	@Test
	public void messagesGoBothWays() {
		MChat chat = chat();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		Participant ann = Participant.join(JoinedRoom.ROOM_ID, "ann", "Ann");
		assertEquals(0, chat.sendPublicMessage("hello"));
		assertEquals(0, chat.sendPrivateMessage("psst", "bob"));
		// Bob's first line is Ann's join. The public message reaches both participants, the
		// private one only Bob.
		assertEquals(List.of("join:ann", "publicMessage:me:hello", "privateMessage:me:psst"), bob.received);
		assertEquals(List.of("publicMessage:me:hello"), ann.received);

		bob.chat(null, "hi all");
		bob.chat("me", "hi me");
		bob.chat("ann", "hi ann");
		JoinedRoom.idle();
		// A null target is public and "me" is private to the local user. Local lines include the
		// sender's name. Bob's message to Ann is not reported locally.
		assertEquals(List.of("publicMessage:bob:Bob:hi all", "privateMessage:bob:Bob:hi me"), events.take());
		assertTrue(ann.received.contains("privateMessage:bob:hi ann"));

		// Refused in turn: an unknown recipient, a null text, and any sending after leaving.
		assertEquals(ErrorCode.Err_Not_Found, chat.sendPrivateMessage("psst", "nobody"));
		assertEquals(ErrorCode.Err_Invalid_Arg, chat.sendPublicMessage(null));
		joined.room.leave(0);
		assertEquals(ErrorCode.Err_Wrong_Status, chat.sendPublicMessage("late"));
	}

	@Test
	public void historyPagesFromTheNewestOrTheOldestEnd() {
		MChat chat = chat();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		chat.sendPublicMessage("m1");
		bob.chat(null, "m2");
		chat.sendPrivateMessage("p1", "bob");
		chat.sendPublicMessage("m3");
		bob.chat("me", "p2");
		bob.chat(null, "m4");
		// Newest first with offset 0 and count 2 gives m4, m3. Private messages p1 and p2 never
		// appear in the public history.
		assertEquals(List.of("bob:m4", "me:m3"), texts(chat.getPublicHistoryMessage(true, 0, 2)));
		// Offset 2 with count 5 returns only the 2 remaining messages.
		assertEquals(List.of("bob:m2", "me:m1"), texts(chat.getPublicHistoryMessage(true, 2, 5)));
		// Oldest first, offset 1 skips m1 and count 2 gives m2, m3.
		assertEquals(List.of("bob:m2", "me:m3"), texts(chat.getPublicHistoryMessage(false, 1, 2)));
		// An offset of 4 is past the four public messages, so the page is empty.
		assertEquals(List.of(), texts(chat.getPublicHistoryMessage(false, 4, 2)));
		// The private history with Bob holds both directions, oldest first.
		assertEquals(List.of("me:p1", "bob:p2"), texts(chat.getPrivateHistoryMessage("bob", false, 0, 10)));
		assertEquals(List.of("bob:p2"), texts(chat.getPrivateHistoryMessage("bob", true, 0, 1)));
		assertEquals(List.of(), texts(chat.getPrivateHistoryMessage("ann", true, 0, 10)));
		assertEquals("Bob", chat.getPublicHistoryMessage(true, 0, 1).get(0).getFromName());
	}
}
