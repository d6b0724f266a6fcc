package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.List;

import cn.priladex.avd.AvdServer.Board;
import cn.priladex.avd.AvdServer.RoomState;

/**
 * Stand-in for MAnnotationInternal's native half: the annotations (JSON strings) of the room's
 * boards, kept in {@link AvdServer}. What the local user does reaches the participants, and its
 * own listener only on redo, which the SDK has no local path for.
 */
@Implements(MAnnotationInternal.class)
public class ShadowMAnnotationInternal {
	@RealObject
	private MAnnotationInternal realAnnotation;

	private RoomState rs() {
		return AvdServer.object((Long) ReflectionHelpers.getField(realAnnotation, "nativeobj"));
	}

	@Implementation
	protected long nativeCreateListener(MAnnotationInternal.Listener listener) {
		rs().annotationListener = listener;
		return AvdServer.handle(listener);
	}

	@Implementation
	protected void nativeFreeListener(long listener) {
		RoomState rs = rs();
		if (null != rs && rs.annotationListener == AvdServer.object(listener)) rs.annotationListener = null;
		AvdServer.free(listener);
	}

	@Implementation
	protected int nativeaddAnnotationStr(String boardId, String annotation) {
		return put(boardId, annotation, false);
	}

	@Implementation
	protected int nativeupdateAnnotationStr(String boardId, String annotation) {
		return put(boardId, annotation, true);
	}

	/** Adds (or, drawn again under its id, replaces) an annotation; an update needs its id known. */
	private int put(String boardId, String annotation, boolean update) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		String id = null == annotation ? null : AvdServer.annotationField(annotation, "annotation_id_");
		if (null == id || id.isEmpty()) return ErrorCode.Err_Invalid_Arg;
		if (update && !b.annotations.containsKey(id)) return ErrorCode.Err_Not_Found;
		b.annotations.put(id, annotation);
		if (!update) b.undone.clear();
		rs.tellParticipants(rs.selfId(), (update ? "annotationUpdate:" : "annotationAdd:") + boardId + ":" + annotation);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeremoveAnnotationObj(String boardId, String annotationId) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		if (null == b.annotations.remove(annotationId)) return ErrorCode.Err_Not_Found;
		rs.tellParticipants(rs.selfId(), "annotationDel:" + boardId + ":" + annotationId);
		return ErrorCode.AVD_OK;
	}

	/** Takes back the local user's last annotation on the board, kept for redo. */
	@Implementation
	protected int nativeundo(String boardId) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		List<String> own = b.idsOf(rs.selfId());
		if (own.isEmpty()) return ErrorCode.Err_Wrong_Status;
		String id = own.get(own.size() - 1);
		b.undone.add(b.annotations.remove(id));
		rs.tellParticipants(rs.selfId(), "annotationDel:" + boardId + ":" + id);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativeredo(String boardId) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		if (b.undone.isEmpty()) return ErrorCode.Err_Wrong_Status;
		String annotation = b.undone.remove(b.undone.size() - 1);
		b.annotations.put(AvdServer.annotationField(annotation, "annotation_id_"), annotation);
		rs.tellParticipants(rs.selfId(), "annotationAdd:" + boardId + ":" + annotation);
		rs.toAnnotations(l -> l.onAnnotationAddNotifyStr(boardId, annotation));
		return ErrorCode.AVD_OK;
	}

	/** Clears the local user's annotations from the board. */
	@Implementation
	protected int nativeclear(String boardId) {
		RoomState rs = rs();
		Board b = rs.board(boardId);
		if (null == b) return rs.noBoard();
		for (String id : b.idsOf(rs.selfId())) b.annotations.remove(id);
		b.undone.clear();
		rs.tellParticipants(rs.selfId(), "annotationClear:" + boardId + ":" + rs.selfId());
		return ErrorCode.AVD_OK;
	}

	/** A fresh list of the board's annotations (the views consume it); empty for an unknown board. */
	@Implementation
	protected LinkedList<String> nativegetAnnotationList(String boardId) {
		Board b = rs().boards.get(boardId);
		return null == b ? new LinkedList<String>() : new LinkedList<>(b.annotations.values());
	}
}
