/*
 * Shows the SDK's call order in an app: initEngine's callback obtains the room and chat and sets
 * the chat listener before joining, so no message after the join is missed, and the join callback
 * lists members and sends a greeting. stop reads the public history, leaves, destroys the room and
 * shuts the engine down; it uses room and chat, so it must follow a successful join.
 */
package cn.priladex.avd.example;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AVImporter;
import cn.priladex.avd.MChat;
import cn.priladex.avd.MUserManager;
import cn.priladex.avd.Room;
import cn.priladex.avd.User;

/**
 * The SDK as an app uses it: start the engine, obtain and join a room, say hello in the chat,
 * print what comes back, leave. Every listener is called on the main looper.
 */
public class ChatExample {
	/** what the example printed, line by line */
	public final List<String> printed = new ArrayList<>();
	private Room room;
	private MChat chat;

	/**
	 * Each line is both printed and kept so a test can compare the output.
	 */
	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	/** Starts the engine; once it is up, joins roomId as userId and greets the room. */
	public void start(Context context, final String roomId, final String userId, final String userName) {
		AVImporter.initEngine(context, "https://avd.example.invalid", "app-key", "secret-key", result -> {
			print("engine: " + AVImporter.getErrorMessage(result));
			// On a non-zero result room and chat stay null.
			if (0 != result) return;
			room = Room.obtain(roomId);
			chat = MChat.getChat(room);
			chat.setListener(new MChat.Listener() {
				public void onPublicMessage(MChat.Message m) {
					print(m.getFromName() + " to all: " + m.getMessage());
				}

				public void onPrivateMessage(MChat.Message m) {
					print(m.getFromName() + " to me: " + m.getMessage());
				}
			});
			room.join(new User(userId, userName, ""), "", joinResult -> {
				print("join " + room.getRoomId() + ": " + AVImporter.getErrorMessage(joinResult));
				if (0 != joinResult) return;
				MUserManager users = MUserManager.getUserManager(room);
				for (User u : users.getParticipants(0, 10)) print("in the room: " + u.getUserName());
				print("me to all: Hello, everybody!");
				chat.sendPublicMessage("Hello, everybody!");
			});
		});
	}

	/** Prints the chat history, leaves the room and stops the engine. */
	public void stop() {
		for (MChat.Message m : chat.getPublicHistoryMessage(false, 0, 10)) {
			print("history: " + m.getFromName() + ": " + m.getMessage());
		}
		print("leave: " + AVImporter.getErrorMessage(room.leave(0)));
		Room.destoryRoom(room);
		AVImporter.uninitEngine();
	}
}
