/*
 * Drives MWhiteboard, its WhiteboardView and the annotation API under Robolectric in a joined
 * room, with a second member, bob, whose calls play his board and stroke actions and whose
 * received list logs every message the local side sends him. setUp joins bob, puts a
 * WhiteboardView into a bare activity and lets layout run, then attaches the view to the room's
 * board after installing a listener that logs each board event into events as a string. Most
 * checks compare these string logs, or stroke ids read by reflection from the draw view's map,
 * against lists in the expected order, so order is part of each assertion. Work posted to the main
 * looper only lands after JoinedRoom.idle, which is why many steps check state both before and
 * after it.
 */
package cn.priladex.avd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import cn.priladex.R;

import cn.priladex.avd.AvdServer.Participant;
import cn.priladex.avd.MWhiteboard.Whiteboard;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardTest {
	/**
	 * Supplies the joined room and its ROOM_ID, SELF_ID and idle helper; JUnit needs a rule field
	 * to be public.
	 */
	@Rule
	public JoinedRoom joined = new JoinedRoom();

	private Activity activity;
	private WhiteboardView view;
	private MWhiteboard board;
	/**
	 * Another member of the same room; tests clear his received list where earlier traffic would
	 * spoil an exact comparison.
	 */
	private Participant bob;
	/** what the board Listener heard, one line an event */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		// Bob joins first, so the messages the board sends later, like createBoard and shareBoard,
		// reach him.
		bob = Participant.join(JoinedRoom.ROOM_ID, "bob", "Bob");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new WhiteboardView(activity);
		// Full-size layout params give the view a real width and height once layout runs; a local
		// board takes that size, as the first test checks.
		activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Lets the layout pass run before the board is created and attached.
		JoinedRoom.idle();
		board = MWhiteboard.getWhiteboard(joined.room);
		// Each callback logs its kind and board id, plus the title for update and share, so a test
		// can compare the whole sequence as one list.
		board.setListener(new MWhiteboard.Listener() {
			public void onCreateBoardNotify(Whiteboard wb) { events.add("create:" + wb.getBoardId()); }
			public void onRemoveBoardNotify(String bid) { events.add("remove:" + bid); }
			public void onUpdateBoardNotify(Whiteboard wb) { events.add("update:" + wb.getBoardId() + ":" + wb.get_title()); }
			public void onShareBoardNotify(Whiteboard wb) { events.add("share:" + wb.getBoardId() + ":" + wb.get_title()); }
			public void onCloseBoardNotify(String bid) { events.add("close:" + bid); }
		});
		// Attaching last means no board event can happen before the listener is in place.
		board.onAttachView(view);
	}

	@Test
	public void localBoardIsSharedAfterTheLayoutPassThenClosedAndRebuilt() {
		// The board counts as shared at once, but the local-share flag, the listener call and the
		// messages to bob all wait for the layout pass that idle runs.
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
		// The stored board takes the local user as owner and the view's measured width and height
		// as its size.
		assertEquals(List.of(id, JoinedRoom.SELF_ID, "Plan", view.getWidth(), view.getHeight()),
				List.of(shared.getBoardId(), shared.get_ownId(), shared.get_title(), shared.get_width(), shared.get_height()));

		// A second create while a local board exists returns the same id and retitles that board
		// rather than adding another.
		assertEquals(id, board.createLocalWhiteboard("Plan 2", "later", Color.BLACK));
		assertEquals("Plan 2", board.getWhiteBoards().get(0).get_title());

		// Cleared so only the close traffic is compared.
		bob.received.clear();
		board.closeLocalBoard();
		// The events before it came from the share and the second create; the close must come
		// next, as index 2.
		assertEquals(List.of("close:" + id), events.subList(2, 3));
		assertEquals(List.of("closeBoard:" + id), bob.received);
		assertFalse(board.hasLocalWhiteboardShared());
		assertFalse(board.hasWhiteboardShared());
		assertEquals(View.GONE, view.getVisibility());
		// An empty id is refused as an invalid argument; the closed board's own id gives 1002,
		// unlike the 0 it gives after rebuilding.
		assertEquals(ErrorCode.Err_Invalid_Arg, board.showWhiteboard(""));
		assertEquals(1002, board.showWhiteboard(id));

		// Rebuilding shares the closed local board again under the same id, without a second board
		// and keeping the latest title.
		board.rebuildLocalWhiteboard();
		assertTrue(board.isWhiteboardShared(id));
		assertEquals(1, board.getWhiteBoards().size());
		assertEquals(0, board.showWhiteboard(id));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("Plan 2", view.getWhiteboard().get_title());
	}

	@Test
	public void backgroundUrlBoardCarriesTheOwnersName() {
		// This overload takes a background image URL before the colour; the URL is stored
		// unchanged and the local user's name, Me, shows as owner.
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
		// Unlike createLocalWhiteboard, createBoard and the setters below only change the server's
		// boards: every accepted change reaches bob, but no listener event follows.
		Whiteboard wb = new Whiteboard("b1", JoinedRoom.SELF_ID, "One", "", "", 640, 480, 0, 255, 255, 255, 255);
		assertEquals(0, board.createBoard(wb));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.createBoard(new Whiteboard("", "me", "", "", "", 1, 1, 0, 0, 0, 0, 0)));
		// An empty board id is refused, and a created board is not in the shared list until
		// shareBoard.
		assertTrue(board.getSharedWhiteBoards().isEmpty());
		assertEquals(0, board.shareBoard("b1"));
		wb.set_title("Uno");
		assertEquals(0, board.updateBoard("b1", wb));
		// The path overload needs an existing file: the real temp file is accepted, the same path
		// with a suffix is refused.
		java.io.File image = java.io.File.createTempFile("board", ".png");
		image.deleteOnExit();
		assertEquals(0, board.setBackground("b1", image.getPath()));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setBackground("b1", image.getPath() + ".missing"));
		// The colour overload takes chars; 256 is beyond a channel's range and refused, while 10,
		// 20, 30, 255 are stored as r, g, b, a.
		assertEquals(0, board.setBackground("b1", (char) 10, (char) 20, (char) 30, (char) 255));
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setBackground("b1", (char) 256, (char) 0, (char) 0, (char) 0));
		assertEquals(0, board.setWidth("b1", 800));
		assertEquals(0, board.setHeight("b1", 600));
		// A zero height is refused.
		assertEquals(ErrorCode.Err_Invalid_Arg, board.setHeight("b1", 0));
		// The window id is stored as a long, hence 7L in the expected list.
		assertEquals(0, board.attachBoard("b1", 7));
		Whiteboard got = board.getSharedWhiteBoards().get(0);
		assertEquals(List.of("Uno", image.getPath(), 10, 20, 30, 255, 800, 600, 7L), List.of(got.get_title(),
				got.get_remoteBgUrl(), got.get_r(), got.get_g(), got.get_b(), got.get_a(), got.get_width(), got.get_height(),
				got.get_wndid()));
		assertEquals(0, board.detachBoard("b1"));
		// The second detach finds nothing attached and fails with Err_Wrong_Status.
		assertEquals(ErrorCode.Err_Wrong_Status, board.detachBoard("b1"));
		// The array runs all six calls on an unknown id before the loop checks that each returned
		// Err_Not_Found.
		for (int code : new int[] {board.shareBoard("nope"), board.updateBoard("nope", wb), board.setWidth("nope", 1),
				board.setBackground("nope", (char) 0, (char) 0, (char) 0, (char) 0), board.attachBoard("nope", 1),
				board.detachBoard("nope")}) {
			assertEquals(ErrorCode.Err_Not_Found, code);
		}
		board.removeBoard("b1");
		assertTrue(board.getWhiteBoards().isEmpty());
		// Five updateBoard messages, one each for updateBoard, the file background, the colour
		// background, setWidth and setHeight; attach, detach and refused calls send nothing.
		assertEquals(List.of("createBoard:b1", "shareBoard:b1", "updateBoard:b1", "updateBoard:b1", "updateBoard:b1",
				"updateBoard:b1", "updateBoard:b1", "removeBoard:b1"), bob.received);
		// Even after idle, none of these calls produced a listener event.
		JoinedRoom.idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void participantsBoardEventsReachTheListener() {
		// After idle the listener hears bob's calls in the order he made them; a board he shares
		// with true goes on screen with his name as owner.
		bob.createBoard("gone", "Gone", 640, 480);
		bob.removeBoard("gone");
		bob.createBoard("bb", "Bob's", 640, 480);
		bob.shareBoard("bb", true);
		bob.updateBoard("bb", "Bob's 2");
		JoinedRoom.idle();
		assertEquals(List.of("create:gone", "remove:gone", "create:bb", "share:bb:Bob's", "update:bb:Bob's 2"), events);
		assertTrue(board.isWhiteboardShared("bb"));
		// getLocalWhiteboardId returns the board on screen even when bob owns it.
		assertEquals("bb", board.getLocalWhiteboardId());
		assertEquals("Bob", view.getWhiteboard().get_ownName());
		// closing or removing a board that is not on screen leaves the one on screen
		bob.createBoard("off", "Off", 640, 480);
		bob.shareBoard("off", false);
		bob.removeBoard("off");
		JoinedRoom.idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("bb", view.getWhiteboard().getBoardId());
		// a participant's board shown again through showWhiteboard is his, and goes when he closes it
		bob.createBoard("b2", "Two", 640, 480);
		bob.shareBoard("b2", true);
		JoinedRoom.idle();
		// Showing bb again keeps bob as its owner, so his later close of bb hides the view.
		assertEquals(0, board.showWhiteboard("bb"));
		assertEquals("Bob", view.getWhiteboard().get_ownName());
		bob.removeBoard("b2");
		bob.shareBoard("bb", false);
		bob.removeBoard("bb");
		JoinedRoom.idle();
		// Indexes 11 and 12 follow five events from the first part, create, close and remove for
		// off, and create, share and remove for b2.
		assertEquals(List.of("close:bb", "remove:bb"), events.subList(11, 13));
		assertFalse(board.hasWhiteboardShared());
		assertEquals(View.GONE, view.getVisibility());
		assertTrue(board.getWhiteBoards().isEmpty());
	}

	@Test
	public void participantsBoardShowsWithItsStrokesWhichComeAndGo() {
		int w = view.getWidth(), h = view.getHeight();
		// Bob's board is twice the view's size each way, and strokes drawn before the share appear
		// once it is shown.
		bob.createBoard("bb", "Bob's", 2 * w, 2 * h);
		bob.draw("bb", "s1", 0x10, 0, 0, 200, 100);
		bob.draw("bb", "t1", 0x80, 100, 100, 300, 100);
		bob.shareBoard("bb", true);
		JoinedRoom.idle();
		assertEquals(List.of("s1", "t1"), strokesOnScreen());
		assertEquals("Bob", view.getWhiteboard().get_ownName());
		// Points are halved to fit the screen: s1's second point, (200, 100), shows at (100, 50).
		MAnnotationInternal.AnnotationStr.MPoint p = screenStroke("s1").getAnnotation().getPoints()[1];
		assertEquals(List.of(100, 50), List.of(p.getX(), p.getY()));

		// Strokes go by board and stroke id together: o1 and another board's s1 never show, and
		// erasing that other s1 leaves the shown one.
		bob.createBoard("other", "Other", w, h);
		bob.draw("other", "o1", 0x10, 5, 5, 9, 9);
		bob.draw("other", "s1", 0x10, 5, 5, 9, 9);
		bob.draw("bb", "s2", 0x10, 10, 10, 20, 20);
		JoinedRoom.idle();
		assertEquals(List.of("s1", "t1", "s2"), strokesOnScreen());
		bob.erase("other", "s1");
		bob.erase("bb", "t1");
		JoinedRoom.idle();
		assertEquals(List.of("s1", "s2"), strokesOnScreen());
		// Clearing the board takes every remaining stroke off the view.
		bob.clearAnnotations("bb");
		JoinedRoom.idle();
		assertEquals(List.of(), strokesOnScreen());

		// The user is looked up before bob leaves; onUserLeave then drops his boards, hides the
		// view and leaves nothing shared.
		User user = board.getUserManager().getUser("bob");
		bob.leave();
		board.onUserLeave(user);
		assertTrue(board.getWhiteBoards().isEmpty());
		assertFalse(board.hasWhiteboardShared());
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void toolbarPenHighlighterArrowAndLaserStrokesReachTheParticipants() {
		// Each stroke reaches bob as one message; the loop below turns them into summaries, e.g.
		// the first pen stroke is tool 16, line_arrow_ 1, colour fff44336, width 3 and its three
		// points.
		String id = shareLocal();
		WhiteboardDrawView dv = view.drawView;
		stroke(dv, 10, 10, 30, 20, 50, 30);
		// The highlighter keeps the colour but its expected alpha drops from ff to 7f.
		click(R.id.ll_fluorescent_pen);
		stroke(dv, 10, 100, 60, 100);
		click(R.id.ll_arrow);
		// The arrow is driven step by step so its path can be measured before the finger lifts: a
		// level line from (10,200) to (100,200) has no height, so a height above 10 means the head
		// is drawn.
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200));
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
		android.graphics.RectF bounds = new android.graphics.RectF();
		dv.drawViewBean.getmPath().computeBounds(bounds, true);
		assertTrue("a level arrow has its head", bounds.height() > 10);
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		// The laser stroke is sent and then deleted again; the loop reports that delete as "del
		// laser".
		click(R.id.ll_laser_pen);
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 120));
		// Blue and width 6 take effect from the next stroke, the fountain pen one, as the last
		// summary shows.
		click(R.id.ll_color);
		click(R.id.iv_line_color_blue);
		((SeekBar) view.toolView.findViewById(R.id.sb_line_size)).setProgress(6);
		click(R.id.ll_fountain_pen);
		stroke(dv, 0, 0, 5, 5);

		List<String> got = new ArrayList<>();
		String laser = null;
		for (String e : bob.received) {
			// Keeps what follows the board id and its separator: an annotation's JSON for adds, an
			// annotation id for deletes.
			String ann = e.substring(e.indexOf(id) + id.length() + 1);
			if (e.startsWith("annotationDel:")) got.add("del " + (ann.equals(laser) ? "laser" : ann));
			else got.add(summary(ann));
			// A laser add, found by tool_type_ 64, has its id remembered so the delete naming that
			// id is reported as "del laser".
			if (e.contains("\"tool_type_\":64")) laser = AvdServer.annotationField(ann, "annotation_id_");
		}
		assertEquals(List.of("16 1 fff44336 w3 10,10 30,20 50,30", "16 1 7ff44336 w3 10,100 60,100",
				"2 4 fff44336 w3 10,200 100,200", "64 1 fff44336 w3 120,120 320,320", "del laser",
				"16 1 ff1565c0 w6 0,0 5,5"), got);
		// Four strokes stay on screen, pen, highlighter, arrow and fountain pen; the laser is not
		// kept.
		assertEquals(4, screenStrokes().size());
		bob.received.clear();
		// reConnect resends the kept strokes in screen order, so bob gets those four summaries
		// again and no laser.
		dv.reConnect();
		List<String> resent = new ArrayList<>();
		for (String e : bob.received) resent.add(summary(e.substring(e.indexOf(id) + id.length() + 1)));
		assertEquals(List.of(got.get(0), got.get(1), got.get(2), got.get(5)), resent);
	}

	@Test
	public void standaloneToolbarGivesItsSevenColoursAndWidthToAStyledDrawView() {
		// Toolbar and draw view are built on their own, joined only by this listener, which passes
		// each choice to setToolType and logs its colour and width.
		WhiteboardToolView tools = new WhiteboardToolView(activity, null, 0);
		final WhiteboardDrawView drawView = new WhiteboardDrawView(activity, null, 0);
		final List<String> chosen = new ArrayList<>();
		tools.setDrawToolViewVisibleListener(new WhiteboardToolView.DrawToolbarListener() {
			public void onToolbarListener(WhiteboardToolView.DrawToolbarObj obj) {
				drawView.setToolType(obj);
				chosen.add(Integer.toHexString(obj.getLineColor()) + " w" + obj.getLineWidth());
			}
			public void isDrawToolbarVisible(boolean visible) { chosen.add("visible " + visible); }
		});
		int[] swatches = {R.id.iv_line_color_red, R.id.iv_line_color_pink, R.id.iv_line_color_yellow,
				R.id.iv_line_color_green, R.id.iv_line_color_light_blue, R.id.iv_line_color_blue, R.id.iv_line_color_purple};
		tools.findViewById(R.id.ll_color).performClick();
		assertEquals(View.VISIBLE, tools.ll_set_color.getVisibility());
		// Each of the seven swatches reports at width 3; the last, purple, stays chosen for the
		// steps after.
		for (int swatch : swatches) tools.findViewById(swatch).performClick();
		((SeekBar) tools.findViewById(R.id.sb_line_size)).setProgress(0);
		tools.findViewById(R.id.ll_fluorescent_pen).performClick();
		// The rubber reports full alpha again and leaves the draw view in RUBBER_LINE.
		tools.findViewById(R.id.ll_rubber).performClick();
		assertEquals(WhiteboardDrawView.ToolType.RUBBER_LINE, drawView.getToolType());
		// Unchecking the draw-tool button reports "visible false" and hides the tool row.
		tools.rb_draw_tool.setChecked(false);
		assertEquals(List.of("fff44336 w3", "ffe91e63 w3", "ffffeb3b w3", "ff4caf50 w3", "ff03a9f4 w3", "ff1565c0 w3",
				"ff9c27b0 w3", "ff9c27b0 w1", "7f9c27b0 w1", "ff9c27b0 w1", "visible false"), chosen);
		assertEquals(View.GONE, tools.ll_draw_tool.getVisibility());
	}

	@Test
	public void eraserUndoClearAndTheAnnotationApiReachTheParticipants() {
		String id = shareLocal();
		WhiteboardDrawView dv = view.drawView;
		// Three pen strokes; the eraser touching at (205,205) hits only the second, which runs
		// from (200,200) to (210,210).
		stroke(dv, 10, 10, 20, 20);
		stroke(dv, 200, 200, 210, 210);
		stroke(dv, 100, 300, 110, 300);
		List<String> ids = strokesOnScreen();
		click(R.id.ll_rubber);
		stroke(dv, 205, 205);
		assertEquals(List.of(ids.get(0), ids.get(2)), strokesOnScreen());
		// Undo takes back the newest stroke, ids.get(2), not the erase; redo through the API
		// restores it once, and a second redo has nothing left.
		dv.undo();
		assertEquals(List.of(ids.get(0)), strokesOnScreen());
		MAnnotationInternal annotations = board.getAnnotation();
		assertEquals(0, annotations.redo(id));
		JoinedRoom.idle();
		assertEquals(List.of(ids.get(0), ids.get(2)), strokesOnScreen());
		assertEquals(ErrorCode.Err_Wrong_Status, annotations.redo(id));
		LinkedList<String> list = annotations.getAnnotationList(id);
		// Index 1 holds ids.get(2) because ids.get(1) was erased.
		assertEquals(ids.get(2), AvdServer.annotationField(list.get(1), "annotation_id_"));
		// Moving a point is a text edit of the JSON: update replaces the stored string with the
		// same id, and an unknown id is refused.
		String moved = list.get(1).replace("\"x\":110", "\"x\":150");
		assertEquals(0, annotations.updateAnnotationObj(id, moved));
		assertEquals(moved, annotations.getAnnotationList(id).get(1));
		assertEquals(ErrorCode.Err_Not_Found, annotations.updateAnnotationObj(id, moved.replace(ids.get(2), "unknown")));
		// An empty JSON object is refused as an invalid argument.
		assertEquals(ErrorCode.Err_Invalid_Arg, annotations.addAnnotationObj(id, "{}"));
		assertEquals(ErrorCode.Err_Not_Found, annotations.removeAnnotationObj(id, "unknown"));
		assertEquals(ErrorCode.Err_Not_Found, annotations.undo("unknown"));
		bob.draw(id, "b1", 0x10, 1, 1, 2, 2);
		// The clear is sent as annotationClear; the undo straight after sends nothing, and an API
		// undo then reports Err_Wrong_Status.
		dv.clear();
		dv.undo();
		assertEquals(1, annotations.getAnnotationList(id).size());
		assertEquals(ErrorCode.Err_Wrong_Status, annotations.undo(id));

		List<String> got = new ArrayList<>();
		// Only each message's kind, the text before its first colon, is compared.
		for (String e : bob.received) got.add(e.substring(0, e.indexOf(':')));
		assertEquals(List.of("annotationAdd", "annotationAdd", "annotationAdd", "annotationDel", "annotationDel",
				"annotationAdd", "annotationUpdate", "annotationClear"), got);
		// The two deletes name the erased stroke and then the undone one.
		assertTrue(bob.received.get(3).endsWith(ids.get(1)));
		assertTrue(bob.received.get(4).endsWith(ids.get(2)));

		// a stroke kept without points (no upload callback) is erased, and the eraser goes on
		JoinedRoom.idle();
		List<String> before = strokesOnScreen();
		click(R.id.ll_fountain_pen);
		// The callback is removed for one stroke only; set back to the view, it uploads the second
		// stroke as usual.
		dv.setUpLoadAnnotationCallback(null);
		stroke(dv, 10, 10, 20, 20);
		dv.setUpLoadAnnotationCallback(view);
		stroke(dv, 200, 200, 210, 210);
		click(R.id.ll_rubber);
		stroke(dv, 205, 205);
		// Both new strokes are gone after the erase, so the screen matches the list taken before
		// them.
		assertEquals(before, strokesOnScreen());

		// a listener freed and set again hears the participants' strokes
		final List<String> heard = new ArrayList<>();
		MAnnotationInternal.Listener listener = new MAnnotationInternal.Listener() {
			public void onAnnotationDelNotify(String boardId, String annotationId) {}
			public void onAnnotationAddNotifyStr(String boardId, String annotation) { heard.add(boardId); }
			public void onAnnotationUpdateNotifyStr(String boardId, String annotation) {}
			public void onAnnotationClearNotify(String boardId, String userId) {}
		};
		// Setting, freeing and setting the same listener again must leave it registered for bob's
		// next add.
		annotations.setListener(listener);
		annotations.freeListener();
		annotations.setListener(listener);
		bob.draw(id, "b2", 0x10, 1, 1, 2, 2);
		JoinedRoom.idle();
		assertEquals(List.of(id), heard);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void pxToSpDividesByTheScaledDensity() {
		// At xhdpi the scaled density is 2, so 30 px gives 15 sp.
		assertEquals(15, MWhiteboard.DisplayDimension.px2sp(activity, 30));
	}

	@Test
	public void withoutTheDrawToolsFingersZoomPanAndTapAndStrokesLandUnderTheFinger() {
		shareLocal();
		final List<String> touches = new ArrayList<>();
		board.setOnTouchEventListener(new WhiteboardView.IOnTouchEventListener() {
			public void onStartZoomOperation() { touches.add("start"); }
			public void onStopZoomOperation() { touches.add("stop"); }
			public void onSingleClick() { touches.add("click"); }
		});
		board.setOnDrawToolVisibleListener(visible -> touches.add("tools " + visible));
		// Hiding the toolbar leaves isDrawToolVisible true; only unchecking rb_draw_tool turns it
		// off, and then touches zoom, pan and tap instead of drawing.
		board.showToolbar(false);
		assertEquals(View.GONE, view.toolView.getVisibility());
		assertTrue(board.isDrawToolVisible());
		view.toolView.rb_draw_tool.setChecked(false);
		assertFalse(board.isDrawToolVisible());

		WhiteboardDrawView dv = view.drawView;
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger is pointer index 1, shifted into the action; the fingers start 100
		// apart and end 400 apart, and the scale must end at 1.5.
		dv.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		dv.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 100, 200));
		dv.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 50, 450));
		dv.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 450));
		dv.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		assertEquals(1.5f, WhiteboardDrawView.getScale(), 0.001f);
		// A one-finger drag pans and a single touch taps; the click is only reported once the main
		// looper runs on by 500 ms.
		stroke(dv, 100, 100, 200, 100);
		stroke(dv, 300, 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(List.of("stop", "tools false", "stop", "start", "click"), touches);

		// With drawing back on, stored points are in board coordinates, so mapping one back
		// through zoom and pan must land within 2 px of the touch at (150,150).
		view.toolView.rb_draw_tool.setChecked(true);
		drawnAt(dv, 0, 0);
		stroke(dv, 150, 150, 150, 150);
		MAnnotationInternal.AnnotationStr.MPoint p = screenStrokes().get(0).getAnnotation().getPoints()[0];
		assertEquals(150, drawnAt(dv, p.getX(), 0), 2);
		assertEquals(150, drawnAt(dv, p.getY(), 1), 2);
	}

	/**
	 * Where the view's onDraw puts a stroke's x (axis 0) or y (axis 1) on screen: its zoom about
	 * the pinch centre and its pan.
	 */
	private static float drawnAt(WhiteboardDrawView v, int local, final int axis) {
		// A Canvas subclass records each translate on the chosen axis instead of drawing, giving
		// the view's pan.
		final float[] pan = {0};
		v.draw(new Canvas() {
			@Override
			public void translate(float dx, float dy) {
				pan[0] += 0 == axis ? dx : dy;
			}
		});
		// The private pinch centre; the result is centre plus scale times the panned point's
		// distance from it, e.g. centre 100, scale 1.5, pan 0 and local 150 give 175.
		MAnnotationInternal.AnnotationStr.MPoint pivot = ReflectionHelpers.getField(v, "scalePoint");
		float c = 0 == axis ? pivot.getX() : pivot.getY();
		return c + WhiteboardDrawView.getScale() * (local + pan[0] - c);
	}

	/**
	 * Creates and shares a local board, lets layout run and clears bob's log so only later traffic
	 * is compared.
	 */
	private String shareLocal() {
		String id = board.createLocalWhiteboard("Mine", "", Color.WHITE);
		JoinedRoom.idle();
		bob.received.clear();
		return id;
	}

	private void click(int id) {
		view.toolView.findViewById(id).performClick();
	}

	/**
	 * Single-pointer event at time 0 with meta state 0.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** Two fingers at (x0, 100) and (x1, 100). */
	private static MotionEvent pinch(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 0 == i ? x0 : x1;
			coords[i].y = 100;
		}
		// Pointer ids are 0 and 1; the pointer index carried in the action picks which finger goes
		// down or up.
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A finger down at the first point, moved through the others and lifted at the last. */
	private static void stroke(View v, int... xy) {
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
		for (int i = 2; i < xy.length; i += 2) v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
	}

	private LinkedHashMap<String, WhiteboardDrawView.DrawViewBean> screenMap() {
		// Reads the draw view's private stroke map by reflection; as a LinkedHashMap it keeps
		// insertion order, which the order-sensitive asserts rely on.
		return ReflectionHelpers.getField(view.drawView, "drawViewBeanMap");
	}

	private List<String> strokesOnScreen() {
		return new ArrayList<>(screenMap().keySet());
	}

	private List<WhiteboardDrawView.DrawViewBean> screenStrokes() {
		return new ArrayList<>(screenMap().values());
	}

	private WhiteboardDrawView.DrawViewBean screenStroke(String id) {
		return screenMap().get(id);
	}

	/** "tool arrow colour width points" of an annotation's JSON. */
	private static String summary(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		JsonObject base = o.getAsJsonObject("annotationbase");
		JsonObject c = base.getAsJsonObject("line_color_");
		// The colour is rebuilt as one ARGB int so it prints as a single hex word.
		int argb = Color.argb(c.get("a").getAsInt(), c.get("r").getAsInt(), c.get("g").getAsInt(), c.get("b").getAsInt());
		StringBuilder sb = new StringBuilder(base.get("tool_type_") + " " + base.get("line_arrow_") + " "
				+ Integer.toHexString(argb) + " w" + base.get("line_width_"));
		// Fields print through Gson's toString, so numbers appear bare and points follow as x,y
		// pairs.
		for (JsonElement e : o.getAsJsonArray("points")) {
			sb.append(' ').append(e.getAsJsonObject().get("x")).append(',').append(e.getAsJsonObject().get("y"));
		}
		return sb.toString();
	}
}
