package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.MWhiteboard.Whiteboard;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardTest {
	@Rule
	public JoinedRoom joined = new JoinedRoom();

	private Activity activity;
	private WhiteboardView view;
	private MWhiteboard board;
	private Participant bob;
	/** what the board Listener heard, one line an event */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new WhiteboardView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		JoinedRoom.idle();
		board = MWhiteboard.getWhiteboard(joined.room);
		board.setListener(new MWhiteboard.Listener() {
			public void onCreateBoardNotify(Whiteboard wb) { events.add("create:" + wb.getBoardId()); }
			public void onRemoveBoardNotify(String bid) { events.add("remove:" + bid); }
			public void onUpdateBoardNotify(Whiteboard wb) { events.add("update:" + wb.getBoardId() + ":" + wb.get_title()); }
			public void onShareBoardNotify(Whiteboard wb) { events.add("share:" + wb.getBoardId() + ":" + wb.get_title()); }
			public void onCloseBoardNotify(String bid) { events.add("close:" + bid); }
		});
		board.onAttachView(view);
	}

	@Test
	public void localBoardIsSharedAfterTheLayoutPassThenClosedAndRebuilt() {
		String id = board.createLocalWhiteboard("Plan", "today", Color.WHITE);
		assertTrue(board.hasWhiteboardShared());
		assertFalse(board.hasLocalWhiteboardShared());
		assertTrue(bob.received.isEmpty());
		JoinedRoom.idle();
		assertEquals(List.of("share:" + id + ":Plan"), events);
		assertEquals(List.of("createBoard:" + id, "shareBoard:" + id), bob.received);
		assertTrue(board.hasLocalWhiteboardShared());
		assertTrue(board.isWhiteboardShared(id));
		assertEquals(id, board.getLocalWhiteboardId());
		assertEquals(View.VISIBLE, view.getVisibility());
		Whiteboard shared = board.getSharedWhiteBoards().get(0);
		assertEquals(List.of(id, JoinedRoom.SELF_ID, "Plan", view.getWidth(), view.getHeight()),
				List.of(shared.getBoardId(), shared.get_ownId(), shared.get_title(), shared.get_width(), shared.get_height()));

		assertEquals(id, board.createLocalWhiteboard("Plan 2", "later", Color.BLACK));
		assertEquals("Plan 2", board.getWhiteBoards().get(0).get_title());

		bob.received.clear();
		board.closeLocalBoard();
		assertEquals(List.of("close:" + id), events.subList(2, 3));
		assertEquals(List.of("closeBoard:" + id), bob.received);
		assertFalse(board.hasLocalWhiteboardShared());
		assertFalse(board.hasWhiteboardShared());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(ErrorCode.Err_Invalid_Arg, board.showWhiteboard(""));
		assertEquals(1002, board.showWhiteboard(id));

		board.rebuildLocalWhiteboard();
		assertTrue(board.isWhiteboardShared(id));
		assertEquals(1, board.getWhiteBoards().size());
		assertEquals(0, board.showWhiteboard(id));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("Plan 2", view.getWhiteboard().get_title());
	}

	@Test
	public void backgroundUrlBoardCarriesTheOwnersName() {
		String id = board.createLocalWhiteboard("Map", "", "https://img.invalid/map.png", Color.WHITE);
		JoinedRoom.idle();
		assertEquals(List.of("share:" + id + ":Map"), events);
		assertEquals(List.of("createBoard:" + id, "shareBoard:" + id), bob.received);
		Whiteboard shared = board.getSharedWhiteBoards().get(0);
		assertEquals("https://img.invalid/map.png", shared.get_remoteBgUrl());
		assertEquals("Me", view.getWhiteboard().get_ownName());
	}

	@Test
	public void boardApiChangesTheServersBoardsAndRefusesUnknownIds() throws Exception {
		Whiteboard wb = new Whiteboard("b1", JoinedRoom.SELF_ID, "One", "", "", 640, 480, 0, 255, 255, 255, 255);
		assertEquals(0, board.createBoard(wb));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.createBoard(new Whiteboard("", "me", "", "", "", 1, 1, 0, 0, 0, 0, 0)));
		assertTrue(board.getSharedWhiteBoards().isEmpty());
		assertEquals(0, board.shareBoard("b1"));
		wb.set_title("Uno");
		assertEquals(0, board.updateBoard("b1", wb));
		java.io.File image = java.io.File.createTempFile("board", ".png");
		image.deleteOnExit();
		assertEquals(0, board.setBackground("b1", image.getPath()));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setBackground("b1", image.getPath() + ".missing"));
		assertEquals(0, board.setBackground("b1", (char) 10, (char) 20, (char) 30, (char) 255));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setBackground("b1", (char) 256, (char) 0, (char) 0, (char) 0));
		assertEquals(0, board.setWidth("b1", 800));
		assertEquals(0, board.setHeight("b1", 600));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setHeight("b1", 0));
		assertEquals(0, board.attachBoard("b1", 7));
		Whiteboard got = board.getSharedWhiteBoards().get(0);
		assertEquals(List.of("Uno", image.getPath(), 10, 20, 30, 255, 800, 600, 7L), List.of(got.get_title(),
				got.get_remoteBgUrl(), got.get_r(), got.get_g(), got.get_b(), got.get_a(), got.get_width(), got.get_height(),
				got.get_wndid()));
		assertEquals(0, board.detachBoard("b1"));
		assertEquals(ErrorCode.Err_Wrong_Status, board.detachBoard("b1"));
		for (int code : new int[] {board.shareBoard("nope"), board.updateBoard("nope", wb), board.setWidth("nope", 1),
				board.setBackground("nope", (char) 0, (char) 0, (char) 0, (char) 0), board.attachBoard("nope", 1),
				board.detachBoard("nope")}) {
			assertEquals(ErrorCode.Err_Not_Found, code);
		}
		board.removeBoard("b1");
		assertTrue(board.getWhiteBoards().isEmpty());
		assertEquals(List.of("createBoard:b1", "shareBoard:b1", "updateBoard:b1", "updateBoard:b1", "updateBoard:b1",
				"updateBoard:b1", "updateBoard:b1", "removeBoard:b1"), bob.received);
		JoinedRoom.idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void participantsBoardEventsReachTheListener() {
		bob.createBoard("bb", "Bob's", 640, 480);
		bob.shareBoard("bb", true);
		bob.updateBoard("bb", "Bob's 2");
		JoinedRoom.idle();
		assertEquals(List.of("create:bb", "share:bb:Bob's", "update:bb:Bob's 2"), events);
		assertTrue(board.isWhiteboardShared("bb"));
		assertEquals("bb", board.getLocalWhiteboardId());
		assertEquals("Bob", view.getWhiteboard().get_ownName());
		bob.shareBoard("bb", false);
		bob.removeBoard("bb");
		JoinedRoom.idle();
		assertEquals(List.of("close:bb", "remove:bb"), events.subList(3, 5));
		assertFalse(board.hasWhiteboardShared());
		assertEquals(View.GONE, view.getVisibility());
		assertTrue(board.getWhiteBoards().isEmpty());
	}
}
