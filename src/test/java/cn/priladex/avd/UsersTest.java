/*
 * Tests the room's user list and the role and privilege rules as the local client sees them.
 * Remote users join, change and leave through the fake server. Each change then shows up in three
 * places: the manager's queries, the listener callbacks recorded in `events`, and the messages
 * another participant receives. Leaving the room is the last step in several tests, because it
 * changes the answers afterwards: self updates are refused and the local role falls back to the
 * default. `RolePrivilege` instances are created freely, and the asserts show that they all read
 * one shared role state.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;

/** The room's users (MUserManager) and the roles and privileges (RolePrivilege). */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
	/**
	 * Each test starts inside a joined room whose self user is "me", who is also the host, as the
	 * first test's asserts show.
	 */
	@Rule
	public final JoinedRoom joined = new JoinedRoom();
	/**
	 * Records the manager's listener callbacks as strings such as "userJoin:bob", in the order
	 * they were made.
	 */
	private final Events events = new Events();

	/**
	 * Gets the room's manager and points its listener at `events`. A test that checks callbacks
	 * must call this before any participant acts, or the early events go unrecorded.
	 */
	private MUserManager users() {
		MUserManager users = MUserManager.getUserManager(joined.room);
		users.setListener(events);
		return users;
	}

	/**
	 * Keeps the manager's order, so comparing against a `List` checks the order as well as the
	 * members.
	 */
	private static List<String> ids(List<User> users) {
		List<String> ids = new ArrayList<>();
		for (User u : users) ids.add(u.getUserId());
		return ids;
	}

	@Test
	public void selfAndParticipantsWithCameraOnFirst() {
		MUserManager users = users();
		assertEquals("me", users.getSelfUserId());
		assertEquals("Me", users.getSelfUser().getUserName());
		assertEquals("", users.getSelfUserData());
		assertEquals("me", users.getHost().getUserId());
		assertEquals(0, users.getParticipantsCount());

		for (String id : new String[] {"ann", "bob", "cat", "dan"}) Participant.join(JoinedRoom.ROOM_ID, id, id.toUpperCase());
		// "eve" joins and leaves at once, so the count of 4 shows that departed users are dropped
		// from the list.
		Participant.join(JoinedRoom.ROOM_ID, "eve", "EVE").leave();
		AvdServer.room(JoinedRoom.ROOM_ID).participants.get("bob").updateStatus(User.UserStatus.camera_on);
		AvdServer.room(JoinedRoom.ROOM_ID).participants.get("dan").updateStatus(User.UserStatus.camera_on);
		assertEquals(4, users.getParticipantsCount());
		// Users with the camera on come first (bob, dan), then the rest in join order (ann, cat).
		assertEquals(List.of("bob", "dan", "ann", "cat"), ids(users.getParticipants(0, 4)));
		// A range reaching past the fourth participant still yields a list rather than an error.
		assertEquals(List.of("dan", "cat"), ids(users.getParticipants(2, 5)));
		assertTrue(users.hasUser("cat"));
		// This passes only if `User` equality and hashing ignore the name and data: the stored
		// "cat" is named "CAT", the probe "C".
		assertTrue(new HashSet<>(users.getParticipants(0, 4)).contains(new User("cat", "C", "")));
		assertFalse(users.hasUser("eve"));
		assertEquals("CAT", users.getUser("cat").getUserName());
		assertNull(users.getUser("eve"));
	}

	@Test
	public void selfUpdatesReachTheParticipants() {
		MUserManager users = users();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		// Each self update returns 0 and is relayed to bob in call order. Renaming with
		// `updateUserName` keeps the data "d1" that `updateUser` set.
		assertEquals(0, users.updateUser(new User("me", "Mia", "d1")));
		assertEquals(0, users.updateUserName("me", "Mo"));
		assertEquals(0, users.updateSelfUserData("d2"));
		assertEquals(0, users.updateSelfUserStatus(User.UserStatus.microphone_on));
		assertEquals(List.of("userUpdate:me:Mia:d1", "userUpdate:me:Mo:d1", "userData:me:d2",
				"userStatus:me:" + User.UserStatus.microphone_on), bob.received);
		User self = users.getSelfUser();
		assertEquals("Mo", self.getUserName());
		assertEquals("d2", users.getSelfUserData());
		assertTrue(self.getStatus().isAudioOn());

		// Before leaving, a bad id gives `Err_Not_Found` and a null name `Err_Invalid_Arg`.
		assertEquals(ErrorCode.Err_Not_Found, users.updateUser(new User("nobody", "N", "")));
		assertEquals(ErrorCode.Err_Not_Found, users.updateUserName("nobody", "N"));
		assertEquals(ErrorCode.Err_Invalid_Arg, users.updateUserName("me", null));
		// Once the local user has left the room, self updates are refused with `Err_Wrong_Status`
		// instead of being relayed.
		joined.room.leave(0);
		assertEquals(ErrorCode.Err_Wrong_Status, users.updateSelfUserData("d3"));
		assertEquals(ErrorCode.Err_Wrong_Status, users.updateSelfUserStatus(0));
	}

	@Test
	public void participantsJoiningChangingAndLeavingReachTheListener() {
		// Called only to install the listener before bob acts.
		users();
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		bob.update("Bobby", "b1");
		bob.updateStatus(User.UserStatus.camera_on);
		bob.updateData("b2");
		bob.leave();
		// Lets pending work run so every callback has reached `events` before `take` reads it.
		JoinedRoom.idle();
		assertEquals(List.of("userJoin:bob", "userUpdate:bob:Bobby:b1", "userStatus:bob:" + User.UserStatus.camera_on,
				"userData:bob:b2", "userLeave:bob"), events.take());
	}

	@Test
	public void rolesKeepTheLocalUsersRoleAndPrivileges() {
		// Bob joins first so he is a known user for `updateUserRole` and also receives the role
		// broadcasts.
		Participant bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		RolePrivilege roles = new RolePrivilege();
		assertFalse(roles.isRole("guest"));
		assertEquals(0, roles.setDefaultRole("guest"));
		assertEquals("guest", roles.getDefaultRole());
		// Privileges are bit flags: OR-ing two flags gives a mask, and `hasPrivilege` tests one
		// flag against the local user's mask.
		int chat = RolePrivilege.privilege_chat_publicsmessage | RolePrivilege.privilege_chat_privatemessage;
		int host = RolePrivilege.privilege_room_kickoutuser | RolePrivilege.privilege_room_grantrole;
		assertEquals(0, roles.updateRolePrivileges("guest", chat));
		assertEquals(0, roles.updateRolePrivileges("host", host));
		assertEquals(host, roles.getRolePrivileges("host"));
		// An unknown role simply has no privileges (0) rather than being an error.
		assertEquals(0, roles.getRolePrivileges("nobody"));
		assertTrue(roles.isRole("guest"));
		// The local user has no explicit role yet, so it takes the default role "guest" with its
		// chat flags.
		assertTrue(roles.hasPrivilege(RolePrivilege.privilege_chat_privatemessage));
		assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_kickoutuser));

		assertEquals(0, roles.updateUserRole("me", "host"));
		// A fresh instance reports the same role and privileges, so the state is shared rather
		// than held per instance.
		RolePrivilege later = new RolePrivilege();
		for (RolePrivilege r : new RolePrivilege[] {roles, later}) {
			assertTrue(r.isRole("host"));
			assertTrue(r.hasPrivilege(RolePrivilege.privilege_room_grantrole));
			assertFalse(r.hasPrivilege(RolePrivilege.privilege_chat_publicsmessage));
		}
		// The two flags must differ, or the next checks could not tell replacing the privileges
		// from adding to them.
		assertNotEquals(RolePrivilege.privilege_room_kickoutuser, RolePrivilege.privilege_room_grantrole);
		// `updateUserPrivileges` replaces the user's mask instead of OR-ing into it:
		// `privilege_room_grantrole` from the host role is gone.
		assertEquals(0, roles.updateUserPrivileges("me", RolePrivilege.privilege_room_kickoutuser));
		assertFalse(roles.hasPrivilege(RolePrivilege.privilege_room_grantrole));
		assertTrue(roles.hasPrivilege(RolePrivilege.privilege_room_kickoutuser));
		assertEquals(0, roles.updateUserRole("bob", "host"));
		assertTrue(bob.received.contains("userRole:me:host") && bob.received.contains("userRole:bob:host"));

		// After leaving, the local user is back on the default role "guest" with its chat
		// privileges.
		joined.room.leave(0);
		assertTrue(roles.isRole("guest"));
		assertTrue(roles.hasPrivilege(RolePrivilege.privilege_chat_publicsmessage));

		assertEquals(ErrorCode.Err_Not_Found, roles.updateUserRole("nobody", "host"));
		assertEquals(ErrorCode.Err_Not_Found, roles.updateUserPrivileges("nobody", chat));
		// Before any lookup, an empty or null role name is refused with `Err_Invalid_Arg`.
		assertEquals(ErrorCode.Err_Invalid_Arg, roles.updateUserRole("bob", ""));
		assertEquals(ErrorCode.Err_Invalid_Arg, roles.setDefaultRole(null));
		assertEquals(ErrorCode.Err_Invalid_Arg, roles.updateRolePrivileges("", chat));
	}
}
