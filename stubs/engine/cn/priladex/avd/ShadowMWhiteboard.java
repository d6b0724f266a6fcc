/*
 * Boards live in the in-process AvdServer room map, so no network is involved, and every change
 * goes as a string event into the other simulated participants' received lists through
 * tellParticipants.
 */
package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import cn.priladex.avd.AvdServer.Board;
import cn.priladex.avd.AvdServer.RoomState;
import cn.priladex.avd.MWhiteboard.Whiteboard;

/**
 * Stand-in for MWhiteboard's native half: the room's boards on the conference server, kept in
 * {@link AvdServer}. What the local user does reaches the participants, never its own listener.
 */
@Implements(MWhiteboard.class)
public class ShadowMWhiteboard extends ShadowModule {
	@Implementation
	protected long nativeCreateListener(MWhiteboard.Listener listener) {
		rs().boardListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		RoomState rs = rs();
		if (null != rs && rs.boardListener == AvdServer.object(listener)) rs.boardListener = null;
		AvdServer.free(listener);
	}

	@Implementation
	protected long nativegetAnnotation() {
		return AvdServer.handle(rs());
	}

	/** Creates a board of the local user's, or replaces one of its own with the same id. */
	@Implementation
	protected int nativecreateBoard(Whiteboard wb) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		if (null == wb || null == wb._boardId || wb._boardId.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		Board old = rs.boards.get(wb._boardId);
		if (null != old && !rs.selfId().equals(old.ownId())) return ErrorCode.Err_Wrong_Status;
		Whiteboard copy = new Board(wb).board();
		copy._ownId = rs.selfId();
		if (null == old) rs.boards.put(wb._boardId, new Board(copy));
		else old.set(copy);
		rs.tellParticipants(rs.selfId(), "createBoard:" + wb._boardId);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeshareBoard(String boardId) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		b.shared = true;
		rs.tellParticipants(rs.selfId(), "shareBoard:" + boardId);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected void nativecloseBoard(String id) {
		RoomState rs = rs();
		Board b = rs.board(id);
		if (null == b || !b.shared) return;
		b.shared = false;
		rs.tellParticipants(rs.selfId(), "closeBoard:" + id);
	}

	@Implementation
	protected void nativeremoveBoard(String id) {
		RoomState rs = rs();
		if (null == rs.board(id)) return;
		rs.boards.remove(id);
		rs.tellParticipants(rs.selfId(), "removeBoard:" + id);
	}

	@Implementation
	protected int nativeupdateBoard(String id, final Whiteboard wbd) {
		if (null == wbd) return ErrorCode.Err_Invalid_Arg;
		return change(id, "updateBoard:", old -> {
			Whiteboard wb = new Board(wbd).board();
			wb._boardId = old._boardId;
			wb._ownId = old._ownId;
			return wb;
		});
	}

	/** The background image: a file that the engine reads and sends. */
	@Implementation
	protected int nativesetBackgroundPath(String id, final String filePath) {
		// Only a path to an existing local file is accepted, and the path itself is stored as the
		// remote background URL, with nothing uploaded.
		if (null == filePath || !new java.io.File(filePath).isFile()) return ErrorCode.Err_Invalid_Arg;
		return change(id, "updateBoard:", wb -> {
			wb._remoteBgUrl = filePath;
			return wb;
		});
	}

	@Implementation
	protected int nativesetBackground(String id, final char r, final char g, final char b, final char a) {
		if (r > 255 || g > 255 || b > 255 || a > 255) return ErrorCode.Err_Invalid_Arg;
		return change(id, "updateBoard:", wb -> {
			wb._r = r;
			wb._g = g;
			wb._b = b;
			wb._a = a;
			return wb;
		});
	}

	@Implementation
	protected int nativesetWidth(String id, final int w) {
		if (w <= 0) return ErrorCode.Err_Invalid_Arg;
		return change(id, "updateBoard:", wb -> {
			wb._width = w;
			return wb;
		});
	}

	@Implementation
	protected int nativesetHeight(String id, final int h) {
		if (h <= 0) return ErrorCode.Err_Invalid_Arg;
		return change(id, "updateBoard:", wb -> {
			wb._height = h;
			return wb;
		});
	}

	/** Binds the board to a local window: nothing reaches the participants. */
	@Implementation
	protected int nativeattachBoard(String bid, final long winId) {
		if (0 == winId) return ErrorCode.Err_Invalid_Arg;
		return change(bid, null, wb -> {
			wb._wndid = winId;
			return wb;
		});
	}

	@Implementation
	protected int nativedetachBoard(String bid) {
		Board b = rs().board(bid);
		if (null != b && 0 == b.board()._wndid) return ErrorCode.Err_Wrong_Status;
		return change(bid, null, wb -> {
			wb._wndid = 0;
			return wb;
		});
	}

	@Implementation
	protected List<Whiteboard> nativegetWhiteBoards() {
		return boards(false);
	}

	@Implementation
	protected List<Whiteboard> nativegetSharedWhiteBoards() {
		return boards(true);
	}

	private List<Whiteboard> boards(boolean sharedOnly) {
		List<Whiteboard> list = new ArrayList<>();
		for (Board b : rs().boards.values()) {
			if (b.shared || !sharedOnly) list.add(b.board());
		}
		return list;
	}

	/** Edits a board; `event` + id goes to the participants unless it is null. */
	private int change(String id, String event, UnaryOperator<Whiteboard> edit) {
		RoomState rs = rs();
		Board b = rs.board(id);
		if (null == b) return rs.noBoard();
		b.set(edit.apply(b.board()));
		if (null != event) rs.tellParticipants(rs.selfId(), event + id);
		return ErrorCode.AVD_OK;
	}
}
