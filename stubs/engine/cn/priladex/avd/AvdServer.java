package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tee3.webrtc.SurfaceViewRenderer;
import tee3.webrtc.VideoFrame;

/**
 * Stand-in for the SDK's native engine and its servers (conference, recording, live, outgoing,
 * streams), which can't be had here. One in-process state holder that the Shadow* classes beside
 * it read and change: the engine state, the native handles, the rooms with their members and what
 * they published, and the other participants, which tests and the example play through
 * {@link Participant}. Callbacks are posted to the main looper, as the engine's thread would
 * call them. Reset between tests by {@link ShadowAVDEngine#reset()}.
 */
public final class AvdServer {
	private AvdServer() {
	}

	// ---- handles: non-zero longs from one counter, mapped to what they stand for ----
	private static long nextHandle = 1;
	private static final Map<Long, Object> handles = new HashMap<>();

	public static synchronized long handle(Object obj) {
		long h = nextHandle++;
		handles.put(h, obj);
		return h;
	}

	@SuppressWarnings("unchecked")
	public static synchronized <T> T object(long handle) {
		return (T) handles.get(handle);
	}

	public static synchronized void free(long handle) {
		handles.remove(handle);
	}

	/** Runs r on the main looper after the current native call has returned. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// ---- media: renders and video feeds, shared by every module ----

	/** What a VideoRenderer's native handle stands for: it shows the frames bound to it. */
	public static class Render {
		public final SurfaceViewRenderer view;
		/** frames received, and the size of the last one */
		public int frames;
		public int width;
		public int height;

		Render(SurfaceViewRenderer view) {
			this.view = view;
		}

		void onFrame(VideoFrame frame) {
			frames++;
			width = frame.getWidth();
			height = frame.getHeight();
			if (null != view) view.onFrame(frame);
		}
	}

	/**
	 * One video stream: frames from its source (a capturer's video source, a FakeVideoCapturer,
	 * a participant's camera) go to the renders and sinks bound to it, unless it is muted.
	 */
	public static class VideoFeed {
		public final boolean screencast;
		public final List<Render> renders = new ArrayList<>();
		public final List<Callback<VideoFrame>> sinks = new ArrayList<>();
		public boolean started;
		public boolean muted;
		/** frames pushed while not muted, and the size of the last one */
		public int frames;
		public int width;
		public int height;

		VideoFeed(boolean screencast) {
			this.screencast = screencast;
		}

		public void push(VideoFrame frame) {
			if (muted) return;
			frames++;
			width = frame.getWidth();
			height = frame.getHeight();
			for (Render r : new ArrayList<>(renders)) r.onFrame(frame);
			for (Callback<VideoFrame> sink : new ArrayList<>(sinks)) sink.call(frame);
		}

		/** Binds r to this feed alone: a render shows one feed at a time. */
		public void attach(Render r) {
			for (Object o : handles.values()) {
				if (o instanceof VideoFeed) ((VideoFeed) o).renders.remove(r);
			}
			if (!renders.contains(r)) renders.add(r);
		}
	}

	/** A plain I420 frame of that size, every byte the given value: a participant's picture. */
	public static VideoFrame frame(int width, int height, int value) {
		byte[] data = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
		java.util.Arrays.fill(data, (byte) value);
		return new VideoFrame(new VideoFrame.Buffer(width, height, data), 0, 0);
	}

	// ---- the engine ----
	static boolean working = false;
	static String serverUrl = "";
	static final Map<Integer, String> engineOptions = new HashMap<>();
	static String logFile = null;

	// ---- rooms ----
	static final Map<String, RoomState> rooms = new LinkedHashMap<>();

	/** The server's room of that id, created on first use. */
	public static RoomState room(String roomId) {
		RoomState rs = rooms.get(roomId);
		if (null == rs) {
			rs = new RoomState(roomId);
			rooms.put(roomId, rs);
		}
		return rs;
	}

	// ---- server state: rooms, users and chat ----

	// ---- server state: audio ----

	// ---- server state: video ----

	// ---- server state: screen and local recording ----

	// ---- server state: live ----

	// ---- server state: records, outgoing users, importer, rtsp ----

	// ---- server state: whiteboard ----
	private static final com.google.gson.Gson gson = new com.google.gson.Gson();

	/**
	 * A board on the server: its description (a Whiteboard as JSON), whether it is shared, and
	 * its annotations (JSON strings by annotation id) with what undo took, for redo.
	 */
	public static class Board {
		String json;
		boolean shared;
		final Map<String, String> annotations = new LinkedHashMap<>();
		final List<String> undone = new ArrayList<>();

		Board(MWhiteboard.Whiteboard wb) {
			json = gson.toJson(wb);
		}

		/** A fresh copy, as the engine hands one to Java on every call. */
		public MWhiteboard.Whiteboard board() {
			return gson.fromJson(json, MWhiteboard.Whiteboard.class);
		}

		void set(MWhiteboard.Whiteboard wb) {
			json = gson.toJson(wb);
		}

		String ownId() {
			return board()._ownId;
		}

		/** The annotations of one user, in drawing order. */
		List<String> idsOf(String userId) {
			List<String> ids = new ArrayList<>();
			for (Map.Entry<String, String> e : annotations.entrySet()) {
				if (userId.equals(annotationField(e.getValue(), "user_id_"))) ids.add(e.getKey());
			}
			return ids;
		}
	}

	/** A field of an annotation's base ("annotation_id_", "user_id_"), or null if it has none. */
	static String annotationField(String annotation, String field) {
		try {
			com.google.gson.JsonObject base = com.google.gson.JsonParser.parseString(annotation).getAsJsonObject()
					.getAsJsonObject("annotationbase");
			com.google.gson.JsonElement e = null == base ? null : base.get(field);
			return null == e || e.isJsonNull() ? null : e.getAsString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static void reset() {
		handles.clear();
		nextHandle = 1;
		working = false;
		serverUrl = "";
		engineOptions.clear();
		logFile = null;
		rooms.clear();
		// ---- reset: rooms, users and chat ----

		// ---- reset: audio ----

		// ---- reset: video ----

		// ---- reset: screen and local recording ----

		// ---- reset: live ----

		// ---- reset: records, outgoing users, importer, rtsp ----

		// ---- reset: whiteboard ----
	}

	/** What the server knows of one user in a room. */
	public static class UserState {
		public final String userId;
		public String userName;
		public String userData;
		public String userAgent = "";
		public int status;

		UserState(String userId, String userName, String userData) {
			this.userId = userId;
			this.userName = null == userName ? "" : userName;
			this.userData = null == userData ? "" : userData;
		}

		User toUser() {
			return new User(userId, userName, status, userData, userAgent);
		}
	}

	/** A room on the server: its members, the local user of this process and its listeners. */
	public static class RoomState {
		public final String roomId;
		String roomName;
		String roomTopic = "";
		String hostId = "";
		RoomInfo.RoomStatus status = RoomInfo.RoomStatus.opening;
		/** every user in the room, the local one included, in joining order */
		final Map<String, UserState> users = new LinkedHashMap<>();
		/** the local user, while joined */
		UserState self;
		/** the user of the last join, for reJoin */
		User lastJoinUser;
		/** the other participants, played by tests or the example */
		final Map<String, Participant> participants = new LinkedHashMap<>();
		final Map<String, String> appData = new LinkedHashMap<>();
		/** device id to owner user id */
		final Map<String, String> devices = new HashMap<>();
		final Map<Integer, String> options = new HashMap<>();

		Room.Listener roomListener;
		MUserManager.Listener userListener;

		// ---- room state: rooms, users and chat ----

		// ---- room state: audio ----

		// ---- room state: video ----

		// ---- room state: screen and local recording ----

		// ---- room state: live ----

		// ---- room state: records, outgoing users, importer, rtsp ----

		// ---- room state: whiteboard ----
		/** the boards, in creation order */
		final Map<String, Board> boards = new LinkedHashMap<>();
		MWhiteboard.Listener boardListener;
		MAnnotationInternal.Listener annotationListener;

		/** A board of this room, or null if unknown or the local user is out: see noBoard(). */
		Board board(String boardId) {
			return joined() && null != boardId ? boards.get(boardId) : null;
		}

		/** Why board(id) gave null. */
		int noBoard() {
			return joined() ? ErrorCode.Err_Not_Found : ErrorCode.Err_Wrong_Status;
		}

		/** The local user's board listener, called on the main looper, while joined. */
		void toBoards(final Callback<MWhiteboard.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != boardListener && joined()) cb.call(boardListener);
				}
			});
		}

		/** The local user's annotation listener, called on the main looper, while joined. */
		void toAnnotations(final Callback<MAnnotationInternal.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != annotationListener && joined()) cb.call(annotationListener);
				}
			});
		}

		RoomState(String roomId) {
			this.roomId = roomId;
			this.roomName = roomId;
		}

		public boolean joined() {
			return null != self;
		}

		String selfId() {
			return null == self ? "" : self.userId;
		}

		/** The local user's room listener, called on the main looper. */
		void toRoom(final Callback<Room.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != roomListener) cb.call(roomListener);
				}
			});
		}

		/** The local user's user-manager listener, called on the main looper, while joined. */
		void toUsers(final Callback<MUserManager.Listener> cb) {
			post(new Runnable() {
				public void run() {
					if (null != userListener && joined()) cb.call(userListener);
				}
			});
		}

		/** Tells each participant but `except` what happened. */
		void tellParticipants(String except, String event) {
			for (Participant p : participants.values()) {
				if (!p.userId.equals(except)) p.received.add(event);
			}
		}

		void leaveSelf(int reason) {
			if (null == self) return;
			String id = self.userId;
			users.remove(id);
			self = null;
			// ---- local user left: rooms, users and chat ----

			// ---- local user left: audio ----

			// ---- local user left: video ----

			// ---- local user left: screen and local recording ----

			// ---- local user left: live ----

			// ---- local user left: records, outgoing users, importer, rtsp ----

			// ---- local user left: whiteboard ----

			tellParticipants(null, "leave:" + id + ":" + reason);
		}
	}

	public interface Callback<T> {
		void call(T listener);
	}

	/**
	 * Another participant of a room, played by a test or the example: what it does reaches the
	 * local user's listeners; what the local user does to it is kept in {@link #received}.
	 */
	public static class Participant {
		public final String roomId;
		public final String userId;
		/** what this participant received, one line an event ("publicData:from:text", ...) */
		public final List<String> received = new ArrayList<>();

		Participant(String roomId, String userId) {
			this.roomId = roomId;
			this.userId = userId;
		}

		/** Joins the room as userId; the local user's Listener gets onUserJoinNotify. */
		public static Participant join(String roomId, String userId, String userName) {
			RoomState rs = AvdServer.room(roomId);
			final UserState us = new UserState(userId, userName, "");
			rs.users.put(userId, us);
			Participant p = new Participant(roomId, userId);
			rs.participants.put(userId, p);
			rs.tellParticipants(userId, "join:" + userId);
			rs.toUsers(new Callback<MUserManager.Listener>() {
				public void call(MUserManager.Listener l) { l.onUserJoinNotify(us.toUser()); }
			});
			return p;
		}

		public RoomState room() {
			return AvdServer.room(roomId);
		}

		UserState user() {
			return room().users.get(userId);
		}

		/** Leaves the room; the local user's Listener gets onUserLeaveNotify. */
		public void leave() {
			leave(0);
		}

		/** Leaves for a reason (a kick-out): onUserLeaveNotify(reason, user) unless it is 0. */
		void leave(final int reason) {
			RoomState rs = room();
			final UserState us = rs.users.remove(userId);
			rs.participants.remove(userId);
			if (null == us) return;
			// ---- participant left: rooms, users and chat ----

			// ---- participant left: audio ----

			// ---- participant left: video ----

			// ---- participant left: screen and local recording ----

			// ---- participant left: live ----

			// ---- participant left: records, outgoing users, importer, rtsp ----

			// ---- participant left: whiteboard ----

			rs.tellParticipants(userId, "leave:" + userId + ":" + reason);
			rs.toUsers(new Callback<MUserManager.Listener>() {
				public void call(MUserManager.Listener l) {
					if (0 == reason) l.onUserLeaveNotify(us.toUser());
					else l.onUserLeaveNotify(reason, us.toUser());
				}
			});
		}

		// ---- participant actions: rooms, users and chat ----

		// ---- participant actions: audio ----

		// ---- participant actions: video ----

		// ---- participant actions: screen and local recording ----

		// ---- participant actions: live ----

		// ---- participant actions: records, outgoing users, importer, rtsp ----

		// ---- participant actions: whiteboard ----
		/** Creates a board of its own; the local user's board Listener gets onCreateBoardNotify. */
		public void createBoard(String boardId, String title, int width, int height) {
			RoomState rs = room();
			Board b = new Board(new MWhiteboard.Whiteboard(boardId, userId, title, "", "", width, height, 0, 255, 255, 255,
					255));
			rs.boards.put(boardId, b);
			boardEvent("createBoard:" + boardId, b.board(), null);
		}

		/** Shares (true) or closes (false) one of its boards: onShareBoardNotify / onCloseBoardNotify. */
		public void shareBoard(String boardId, boolean share) {
			Board b = ownBoard(boardId);
			b.shared = share;
			boardEvent((share ? "shareBoard:" : "closeBoard:") + boardId, share ? b.board() : null, share ? null : boardId);
		}

		/** Retitles one of its boards: onUpdateBoardNotify. */
		public void updateBoard(String boardId, String title) {
			Board b = ownBoard(boardId);
			MWhiteboard.Whiteboard wb = b.board();
			wb._title = title;
			b.set(wb);
			boardEvent("updateBoard:" + boardId, wb, null);
		}

		/** Removes one of its boards: onRemoveBoardNotify. */
		public void removeBoard(String boardId) {
			ownBoard(boardId);
			room().boards.remove(boardId);
			boardEvent("removeBoard:" + boardId, null, boardId);
		}

		/**
		 * Draws on a board: an annotation of that tool code (WhiteboardDrawView.ToolType) through the
		 * points x0, y0, x1, y1, ... in board pixels, sent as JSON; the local annotation Listener gets
		 * onAnnotationAddNotifyStr. Returns the JSON.
		 */
		public String draw(final String boardId, String annotationId, int toolType, int... xy) {
			MAnnotationInternal.AnnotationStr.MPoint[] points = new MAnnotationInternal.AnnotationStr.MPoint[xy.length / 2];
			for (int i = 0; i < points.length; i++) points[i] = new MAnnotationInternal.AnnotationStr.MPoint(xy[2 * i], xy[2 * i + 1]);
			MAnnotationInternal.AnnotationStr.Annotationbase.Rect rect = new MAnnotationInternal.AnnotationStr.Annotationbase.Rect(0, 0, 0, 0);
			final String json = gson.toJson(new MAnnotationInternal.AnnotationStr(new MAnnotationInternal.AnnotationStr.Annotationbase(
					annotationId, userId, 3, 1, "", toolType, rect, rect, rect,
					new MAnnotationInternal.AnnotationStr.Annotationbase.MColor(0, 255, 255, 255),
					new MAnnotationInternal.AnnotationStr.Annotationbase.MColor(255, 0, 0, 255)), points));
			board(boardId).annotations.put(annotationId, json);
			annotationEvent("annotationAdd:" + boardId + ":" + json, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationAddNotifyStr(boardId, json); }
			});
			return json;
		}

		/** Erases one of its annotations: onAnnotationDelNotify. */
		public void erase(final String boardId, final String annotationId) {
			if (!userId.equals(annotationField(board(boardId).annotations.get(annotationId), "user_id_"))) {
				throw new IllegalArgumentException("not an annotation of " + userId + ": " + annotationId);
			}
			board(boardId).annotations.remove(annotationId);
			annotationEvent("annotationDel:" + boardId + ":" + annotationId, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationDelNotify(boardId, annotationId); }
			});
		}

		/** Clears its annotations from a board: onAnnotationClearNotify. */
		public void clearAnnotations(final String boardId) {
			Board b = board(boardId);
			for (String id : b.idsOf(userId)) b.annotations.remove(id);
			annotationEvent("annotationClear:" + boardId + ":" + userId, new Callback<MAnnotationInternal.Listener>() {
				public void call(MAnnotationInternal.Listener l) { l.onAnnotationClearNotify(boardId, userId); }
			});
		}

		private Board board(String boardId) {
			Board b = room().boards.get(boardId);
			if (null == b) throw new IllegalArgumentException("no board " + boardId);
			return b;
		}

		private Board ownBoard(String boardId) {
			Board b = board(boardId);
			if (!userId.equals(b.ownId())) throw new IllegalArgumentException("not a board of " + userId + ": " + boardId);
			return b;
		}

		/** Tells the others; the local board Listener gets the board (create, share, update) or its id. */
		private void boardEvent(final String event, final MWhiteboard.Whiteboard wb, final String id) {
			room().tellParticipants(userId, event);
			room().toBoards(new Callback<MWhiteboard.Listener>() {
				public void call(MWhiteboard.Listener l) {
					if (event.startsWith("createBoard:")) l.onCreateBoardNotify(wb);
					else if (event.startsWith("shareBoard:")) l.onShareBoardNotify(wb);
					else if (event.startsWith("updateBoard:")) l.onUpdateBoardNotify(wb);
					else if (event.startsWith("closeBoard:")) l.onCloseBoardNotify(id);
					else l.onRemoveBoardNotify(id);
				}
			});
		}

		private void annotationEvent(String event, Callback<MAnnotationInternal.Listener> cb) {
			room().tellParticipants(userId, event);
			room().toAnnotations(cb);
		}
	}
}
