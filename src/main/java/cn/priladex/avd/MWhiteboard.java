/*
 * Wraps a native whiteboard module of a room. It creates, shares, closes and removes boards
 * through native calls, and drives one WhiteboardView that shows either the local user's board or
 * a single remote shared board. Native board events reach an inner listener, which reposts them as
 * messages to a main-thread Handler. There they update the displayed board and are then passed on
 * to the app's Listener. The shared state is the local board and its id, the displayed remote
 * board, the isWhiteboardWork flag and the view's visibility. getWhiteboard must run before the
 * local share path and onAttachView before any display change; dispose frees the native side and
 * release resets the Java-side state.
 */
package cn.priladex.avd;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.UUID;

/**
 * One module instance per room; the native handle comes from the room in the constructor, and the
 * board view is attached later through onAttachView.
 */
public class MWhiteboard extends Module {

    private static final String TAG = "MWhiteboard";

    /**
     * Static reference set by getWhiteboard and cleared by release; the local create, share and
     * rebuild paths call through it, so they need getWhiteboard to have run first.
     */
    private static MWhiteboard mWhiteboard;
    /**
     * Null until onAttachView gets a non-null view; most display methods return early while it is
     * null.
     */
    private WhiteboardView mBoardView;

    /**
     * The local user's board. It is built once, after the view's first layout, and kept across
     * closeLocalBoard so rebuildLocalWhiteboard can share it again.
     */
    private Whiteboard whiteboard;
    /**
     * The remote board currently set on the view, or null. closeRemoteBoard clears it only when
     * the closed id matches its id.
     */
    private Whiteboard remoteWhiteboard;
    /**
     * Static, so every instance shares one annotation wrapper; getAnnotation replaces it, and both
     * dispose and release set it to null.
     */
    private static MAnnotationInternal annotationInternal;

    /**
     * Handle returned by nativeCreateListener; 0 means no native listener, which
     * initNativeListener uses as its guard against creating a second one.
     */
    private long nativeListener = 0;

    /**
     * App callback that receives board events after they have been handled on the main thread; it
     * may be null, and each use checks for that.
     */
    private Listener listener4cb = null;
    /**
     * Handler on the main looper that receives the messages posted by SDKListener; native events
     * are dropped while it is null.
     */
    private Handler listenerHandler = null;
    /**
     * Bridge object handed to native code; it turns each callback into a message for
     * listenerHandler.
     */
    private SDKListener listener4native = null;

    private Context context;
    /**
     * True while some board, local or remote, is taken to be shown; set by the create, rebuild and
     * remote paths and cleared when nothing is left to display.
     */
    private boolean isWhiteboardWork;
    /**
     * Remembered toolbar choice, applied each time the view goes from hidden to visible.
     */
    private boolean isShowToolbar = true;
    /**
     * Empty until the first createLocalWhiteboard, which fills it with a random UUID; later calls
     * reuse the id, so a user keeps one local board id until release.
     */
    private String mWhiteboardId = "";


    /**
     * The native listener is registered right away, so board events are queued even before the app
     * calls setListener.
     */
    protected MWhiteboard(Room room) {
        super(room, Module.Type.MWhiteboard, room.nativegetMWhiteboard());
        //jni handle
        Tlog.d(TAG, "MWhiteboard, nativegetMWhiteboard:" + nativeobj);
        initNativeListener();
        isWhiteboardWork = false;
    }

    /**
     * Fetches the room's whiteboard module, keeps it in the static field and refreshes the shared
     * annotation wrapper; it casts whatever the room returns for this module type.
     */
    public static MWhiteboard getWhiteboard(Room room) {
        mWhiteboard = (MWhiteboard) room.getModule(Module.Type.MWhiteboard);
        annotationInternal = mWhiteboard.getAnnotation();
        return mWhiteboard;
    }

    //返回本地画板参数
    public Whiteboard getWhiteboardParams() {
        // Returns the local board, which stays null until the view has had its first layout after
        // createLocalWhiteboard.
        return whiteboard;
    }

    //分享本地初始画板
    private void shareBoard() {

        if (mBoardView == null)
            return;

        // All boards known to the native side, shared or not.
        List<Whiteboard> whiteboardList = getWhiteBoards();
        if (whiteboardList == null || !whiteboardList.contains(whiteboard)) {
            mWhiteboard.createBoard(whiteboard);
            mWhiteboard.shareBoard(mWhiteboardId);
            if (listener4cb != null)
                listener4cb.onShareBoardNotify(whiteboard);
        }

        // The third argument true marks the board as owned by the local user, unlike the false
        // passed for remote boards.
        mBoardView.setParams(whiteboard, annotationInternal, true);
        showOrHideWhiteboardView(true);

    }

    //是否有画板正在投屏
    public boolean hasWhiteboardShared() {
        return isWhiteboardWork;
    }

    /**
     * 创建、更新本地画板（不带背景图片）并分享
     *
     * @param title 画板标题
     * @param desc  画板介绍
     * @param color 画板颜色
     * @return 本地画板id
     */
    public String createLocalWhiteboard(String title, String desc, int color) {

        Tlog.d(TAG, "MWhiteboard.createLocalWhiteboard()");

        isWhiteboardWork = true;

        // An empty id (null or "") is replaced, so repeat calls return the same id.
        if (TextUtils.isEmpty(mWhiteboardId))
            mWhiteboardId = UUID.randomUUID().toString();

        if (mBoardView == null)
            return mWhiteboardId;

        if (whiteboard == null) {
            // The one-shot listener removes itself on its first callback, so the board is built
            // and shared exactly once per registration even though layout passes repeat.
            mBoardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A zero size is only logged, not rejected; the board is still built with
                    // width or height 0.
                    if (mBoardView.getWidth() != 0 && mBoardView.getHeight() != 0) {
                        Tlog.i(TAG, "Create whiteboard success, width=" + mBoardView.getWidth()
                                + ", height=" + mBoardView.getHeight());
                    } else {
                        Tlog.w(TAG, "Create whiteboard params error, width=" + mBoardView.getWidth()
                                + ", height=" + mBoardView.getHeight());
                    }

                    mBoardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Each colour channel is cast to byte and then widened back to int, so values
                    // above 127 become negative: for an opaque colour, alpha 255 becomes -1, while
                    // a red of 51 stays 51.
                    whiteboard = new Whiteboard(mWhiteboardId, getUserManager().getSelfUserId(),
                            title, desc, "", mBoardView.getWidth(),
                            mBoardView.getHeight(), 0, (byte) Color.alpha(color), (byte) Color.red(color),
                            (byte) Color.green(color), (byte) Color.blue(color));

                    shareBoard();
                }
            });

        } else {
            whiteboard.set_title(title);
            whiteboard.set_description(desc);
            whiteboard.set_a((byte) Color.alpha(color));
            whiteboard.set_r((byte) Color.red(color));
            whiteboard.set_g((byte) Color.green(color));
            whiteboard.set_b((byte) Color.blue(color));

            shareBoard();
        }

        mBoardView.requestLayout();
        // When this runs before the layout callback, the board does not exist yet.
        // hasLocalWhiteboardShared then returns false, so the laser pen stays hidden and the
        // view's board is never read.
        showOrHideWhiteboardView(true);

        return mWhiteboardId;
    }

    /**
     * 创建、更新带图片的本地画板
     * 一个本地用户同时只能分享一块本地画板
     *
     * @param title        画板标题
     * @param desc         画板介绍
     * @param remoteBgUrl  背景图片地址
     * @param color        画板颜色
     */
    public String createLocalWhiteboard(String title, String desc, String remoteBgUrl, int color) {

        Tlog.d(TAG, "MWhiteboard.createLocalWhiteboard()");

        isWhiteboardWork = true;

        if (TextUtils.isEmpty(mWhiteboardId))
            mWhiteboardId = UUID.randomUUID().toString();

        if (mBoardView == null)
            return mWhiteboardId;

        if (whiteboard == null) {
            mBoardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mBoardView.getWidth() != 0 && mBoardView.getHeight() != 0) {
                        Tlog.i(TAG, "Create whiteboard success, width=" + mBoardView.getWidth()
                                + ", height=" + mBoardView.getHeight());
                    } else {
                        Tlog.w(TAG, "Create whiteboard params error, width=" + mBoardView.getWidth()
                                + ", height=" + mBoardView.getHeight());
                    }

                    mBoardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // This constructor also sets the owner name, taken from the local user record.
                    whiteboard = new Whiteboard(mWhiteboardId, getUserManager().getSelfUserId(), getUserManager().getSelfUser().getUserName(),
                            title, desc, remoteBgUrl, mBoardView.getWidth(),
                            mBoardView.getHeight(), 0, (byte) Color.alpha(color), (byte) Color.red(color),
                            (byte) Color.green(color), (byte) Color.blue(color));

                    shareBoard();
                }
            });
        } else {
            whiteboard.set_title(title);
            whiteboard.set_description(desc);
            // On an update, the background address is replaced before the board is shared again.
            whiteboard.set_remoteBgUrl(remoteBgUrl);
            whiteboard.set_a((byte) Color.alpha(color));
            whiteboard.set_r((byte) Color.red(color));
            whiteboard.set_g((byte) Color.green(color));
            whiteboard.set_b((byte) Color.blue(color));

            shareBoard();
        }

        mBoardView.requestLayout();
        showOrHideWhiteboardView(true);

        return mWhiteboardId;
    }

    /**
     * 本地是否有画板正在投屏
     *
     * @return 是否存在正在进行的画板
     */
    public boolean hasLocalWhiteboardShared() {
        if (whiteboard != null) {
            List<Whiteboard> boards = getSharedWhiteBoards();
            if (boards == null || boards.size() == 0)
                return false;

            for (Whiteboard whiteboard : boards) {
                if (whiteboard._boardId.equals(mWhiteboardId))
                    return true;
            }
        }
        return false;
    }

    /**
     * 画板是否正在投屏
     *
     * @param boardId 画板id
     * @return 是否存在正在进行的画板
     */
    public boolean isWhiteboardShared(String boardId) {
        // Null or empty ids are rejected before any native call.
        if (TextUtils.isEmpty(boardId))
            return false;

        List<Whiteboard> boards = getSharedWhiteBoards();
        if (boards == null || boards.size() == 0)
            return false;

        for (Whiteboard whiteboard : boards) {
            if (whiteboard._boardId.equals(boardId))
                return true;
        }
        return false;

    }

    /**
     * 重新创建本地画板，并开始投屏
     */
    public void rebuildLocalWhiteboard() {

        isWhiteboardWork = true;

        mWhiteboard.createBoard(whiteboard);
        mWhiteboard.shareBoard(mWhiteboardId);
    }

    /**
     * 处理远端用户分享，创建远端画板
     */
    private void createRemoteWhiteboard(String boardId) {
        List<Whiteboard> whiteboards = nativegetWhiteBoards();
        if (whiteboards == null) {
            isWhiteboardWork = false;
            Tlog.e(TAG, "createRemoteWhiteboard -> whiteboard not exist_01");
            return;
        }

        for (Whiteboard whiteboard : whiteboards) {
            if (whiteboard._boardId.equals(boardId)) {
                isWhiteboardWork = true;
                // The owner is looked up by the board's owner id, and the result is used directly
                // for the name.
                String userName = getUserManager().getUser(whiteboard.get_ownId()).getUserName();
                whiteboard.set_ownName(userName);
                remoteWhiteboard = whiteboard;

                if (mBoardView != null) {
                    mBoardView.setParams(remoteWhiteboard, annotationInternal, false);
                    showOrHideWhiteboardView(true);
                }
                return;
            }
        }
        Tlog.e(TAG, "createRemoteWhiteboard -> whiteboard not exist_02");
        isWhiteboardWork = false;
    }

    /**
     * 初始化创建远端画板,如果有非本地初始画板，则显示
     */
    private void createRemoteWhiteboard() {

        if (mBoardView == null)
            return;

        List<Whiteboard> boards = getSharedWhiteBoards();
        if (boards.size() > 0) {//有画板正在进行

            // Compared against the local id, so a local board shared in an earlier session, before
            // the view was attached, is shown as local again.
            if (!boards.get(0).getBoardId().equals(mWhiteboardId)) {
                remoteWhiteboard = boards.get(0);
                // Unlike the id-based overload, the name comes from the user manager's name
                // lookup.
                remoteWhiteboard.set_ownName(getUserManager().getUserName(remoteWhiteboard.get_ownId()));
                mBoardView.setParams(remoteWhiteboard, annotationInternal, false);

                if (listener4cb != null) {
                    Tlog.d(TAG, "MWhiteboard.createRemoteWhiteboard()");
                    listener4cb.onShareBoardNotify(remoteWhiteboard);
                }
            } else {
                mBoardView.setParams(whiteboard, annotationInternal, true);
            }

            isWhiteboardWork = true;
            showOrHideWhiteboardView(true);
        } else {
            isWhiteboardWork = false;
        }

    }

    /**
     * 用户离开时，关闭并删除该用户的画板
     *
     * @param user 用户
     */

    public void onUserLeave(User user) {
        List<Whiteboard> whiteBoards = getWhiteBoards();

        if (whiteBoards == null || whiteBoards.size() == 0)
            return;

        for (Whiteboard whiteboard : whiteBoards) {
            if (whiteboard._ownId.equals(user.getUserId())) {
                closeRemoteBoard(whiteboard._boardId);
                nativeremoveBoard(whiteboard._boardId);
            }
        }
    }

    //画板是否显示
    public boolean isVisible() {
        if (mBoardView == null)
            return false;

        return mBoardView.getVisibility() == View.VISIBLE;
    }

    //画笔是否显示
    public boolean isDrawToolVisible() {
        if (mBoardView == null)
            return false;

        // Reads the draw-tool row of the toolbar directly, so the toolbar view must exist once a
        // view is attached.
        return mBoardView.toolView.ll_draw_tool.getVisibility() == View.VISIBLE;
    }

    /**
     * Stores the view and its context, passes it the local user id and the annotation wrapper, and
     * then shows any board already being shared. A null view is logged and ignored, and the same
     * module is returned so calls can be chained.
     */
    public MWhiteboard onAttachView(WhiteboardView view) {
        if (view == null) {
            Tlog.e(TAG, "MWhiteboard.onAttachView() , WhiteboardView is null !");
            return this;
        }

        Tlog.d(TAG, "MWhiteboard.onAttachView()");
        context = view.getViewContext();
        mBoardView = view;
        mBoardView.setUserId(getUserManager().getSelfUserId())
                .setAnnotationInternal(annotationInternal);
        createRemoteWhiteboard();
        return this;
    }

    public WhiteboardView getWhiteboardView() {
        return mBoardView;
    }

    @Override
    public void dispose() {
        Tlog.d(TAG, "MWhiteboard.dispose()");

        // The local board is only closed natively when it is still in the shared list, so a board
        // already closed by closeLocalBoard is not closed twice.
        if (whiteboard != null && hasLocalWhiteboardShared()) {
            nativecloseBoard(mWhiteboardId);
            nativeremoveBoard(mWhiteboardId);
        }

        if (0 != nativeListener)
            nativeFreeListener(nativeListener);

        nativeListener = 0;
        nativeobj = 0;

        if (annotationInternal != null) {
            annotationInternal.freeListener();
            annotationInternal = null;
        }

        release();

    }

    /**
     * Resets the Java-side fields to their starting values and frees the native listener if one is
     * still held. It also clears the static module reference and the shared annotation wrapper,
     * which affects every instance.
     */
    public void release() {
        Tlog.d(TAG, "MWhiteboard.release()");

        mBoardView = null;
        mWhiteboard = null;
        whiteboard = null;
        remoteWhiteboard = null;
        annotationInternal = null;

        mWhiteboardId = "";
        if (0 != nativeListener)
            nativeFreeListener(nativeListener);
        nativeListener = 0;
        listener4cb = null;
        listenerHandler = null;
        listener4native = null;
        context = null;
        isWhiteboardWork = false;
        isShowToolbar = true;
    }

    public MAnnotationInternal getAnnotation() {
        // Uses the overload with no board id. A 0 handle leaves the previous wrapper, possibly
        // null, in place; a non-zero one replaces the wrapper on every call.
        long nativeannobj = nativegetAnnotation();

        if (0 != nativeannobj)
            annotationInternal = new MAnnotationInternal(nativeannobj);

        return annotationInternal;
    }

    public int createBoard(Whiteboard whiteboard) {
        Tlog.d(TAG, "createBoard ");
        // Returns the native result code unchanged.
        return nativecreateBoard(whiteboard);
    }

    /**
     * 分享画板
     */
    public int shareBoard(String boardId) {
        Tlog.d(TAG, "shareBoard ");
        return nativeshareBoard(boardId);
    }

    /**
     * Acts only when the id is the remote board currently shown. It clears that board and the
     * drawing, then falls back to the local board if it is still shared, or hides the view and
     * clears isWhiteboardWork.
     */
    public void closeRemoteBoard(String boardId) {
        Tlog.d(TAG, "closeRemoteBoard, boardId=" + boardId);

        if (mBoardView == null || remoteWhiteboard == null || !remoteWhiteboard._boardId.equals(boardId))
            return;

        remoteWhiteboard = null;
        mBoardView.clearPaint();
        if (hasLocalWhiteboardShared()) {
            mBoardView.setParams(whiteboard, annotationInternal, true);
            showOrHideWhiteboardView(true);
        } else {
            isWhiteboardWork = false;
            showOrHideWhiteboardView(false);
        }
    }

    //关闭本地画板,本地画板关闭，画板停止投屏，保留画板Instance以便重新开启本地画板投屏
    //如果存在远端画板，则继续显示远端画板
    public void closeLocalBoard() {
        Tlog.d(TAG, "closeLocalBoard ");
        if (!hasLocalWhiteboardShared() || mBoardView == null)
            return;

        nativecloseBoard(mWhiteboardId);
        if (listener4cb != null)
            listener4cb.onCloseBoardNotify(whiteboard._boardId);
        mBoardView.clearPaint();
        if (remoteWhiteboard != null) {
            mBoardView.setParams(remoteWhiteboard, annotationInternal, false);
            showOrHideWhiteboardView(true);
        } else {
            isWhiteboardWork = false;
            showOrHideWhiteboardView(false);
        }
    }

    /**
     * Changes visibility only between VISIBLE and INVISIBLE/GONE, so repeated calls with the same
     * flag leave clicks, focus and the toolbar alone. Each time the view is shown, the toolbar is
     * reset to the draw-tool row with the colour row hidden, unless isShowToolbar is false.
     */
    private void showOrHideWhiteboardView(boolean isShow) {

        if (mBoardView == null)
            return;

        if (mBoardView.getVisibility() == View.VISIBLE && !isShow) {
            mBoardView.setVisibility(View.GONE);
            mBoardView.setClickable(false);
            mBoardView.setFocusable(false);
        } else if ((mBoardView.getVisibility() == View.INVISIBLE || mBoardView.getVisibility() == View.GONE) && isShow) {
            mBoardView.setVisibility(View.VISIBLE);
            mBoardView.setClickable(true);
            mBoardView.setFocusable(true);

            if (mBoardView.toolView != null && mBoardView.drawView != null) {
                if (isShowToolbar) {
                    mBoardView.toolView.setVisibility(View.VISIBLE);
                    mBoardView.toolView.setDrawToolState(true);
                    mBoardView.toolView.ll_draw_tool.setVisibility(View.VISIBLE);
                    mBoardView.toolView.ll_set_color.setVisibility(View.GONE);
                    mBoardView.drawView.setDrawToolViewVisible(true);

                } else
                    mBoardView.toolView.setVisibility(View.GONE);
            }

        }

        //有本地画板分享,且显示的是本地画板，激光笔才可见
        if (mBoardView.toolView != null) {
            // The view's board is read only after hasLocalWhiteboardShared returns true, which
            // needs a local board; the laser pen appears only when that shared local board is the
            // one displayed.
            if (hasLocalWhiteboardShared() && mBoardView.getWhiteboard()._boardId.equals(mWhiteboardId))
                mBoardView.toolView.ll_laser_pen.setVisibility(View.VISIBLE);
            else
                mBoardView.toolView.ll_laser_pen.setVisibility(View.GONE);
        }
    }


    /**
     * 获取当前显示的画板id
     */
    public String getLocalWhiteboardId() {
        // Despite the name, this returns the id of whichever board the view shows, local or
        // remote, and "" when there is no view or no board.
        if (mBoardView != null && mBoardView.getWhiteboard() != null)
            return mBoardView.getWhiteboard().getBoardId();

        return "";
    }

    /**
     * Returns 0 when the id is in the shared list and ErrorCode values otherwise. The local id is
     * shown in owner mode, and any other id goes through the remote lookup.
     */
    public int showWhiteboard(String boardId) {
        if (TextUtils.isEmpty(boardId))
            return ErrorCode.Err_Invalid_Arg;

        if (mBoardView == null)
            return ErrorCode.Err_Not_Initialized;

        // isWhiteboardShared and the loop below each make their own native call for the shared
        // list.
        if (isWhiteboardShared(boardId)) {
            List<Whiteboard> boards = getSharedWhiteBoards();
            for (Whiteboard whiteboard : boards) {
                if (whiteboard._boardId.equals(boardId)) {
                    // Another user's board is set up as the remote board, with its owner's name.
                    if (boardId.equals(mWhiteboardId))
                        mBoardView.setParams(whiteboard, annotationInternal, true);
                    else
                        createRemoteWhiteboard(boardId);
                    // Called for every shared entry with a matching id, so a list that repeats an
                    // id shows that board again.
                    showOrHideWhiteboardView(true);
                }
            }
            return 0;
        } else
            return ErrorCode.Err_Not_Initialized;

    }

    /**
     * The flag is stored even without a view, so it still applies when a view is attached and
     * later shown; returns this for chaining.
     */
    public MWhiteboard showToolbar(boolean isShow) {
        isShowToolbar = isShow;
        if (mBoardView != null)
            mBoardView.showToolbar(isShow);

        return this;
    }

    public void removeBoard(String id) {
        Tlog.d(TAG, "MWhiteboard, removeBoard ");
        nativeremoveBoard(id);
    }

    public int updateBoard(String id, Whiteboard wb) {
        Tlog.d(TAG, "MWhiteboard, updateBoard ");
        return nativeupdateBoard(id, wb);
    }

    /**
     * These setters and attach/detach pass straight through to native code and return its result
     * codes; none of them touches the view or local state.
     */
    public int setBackground(String id, String filePath) {
        Tlog.d(TAG, "MWhiteboard, setImageResource ");
        return nativesetBackgroundPath(id, filePath);

    }

    /**
     * The colour channels go to native code as Java chars in the order r, g, b, a.
     */
    public int setBackground(String id, char r, char g, char b, char a) {
        Tlog.d(TAG, "MWhiteboard, setImageResource ");
        return nativesetBackground(id, r, g, b, a);

    }

    public int setWidth(String id, final int w) {
        Tlog.d(TAG, "MWhiteboard, setWidth ");
        return nativesetWidth(id, w);
    }

    public int setHeight(String id, int h) {
        Tlog.d(TAG, "MWhiteboard, setHeight ");
        return nativesetHeight(id, h);
    }

    public int attachBoard(String bid, long winId) {
        Tlog.d(TAG, "MWhiteboard, attachBoard ");
        return nativeattachBoard(bid, winId);
    }

    public int detachBoard(String bid) {
        Tlog.d(TAG, "MWhiteboard, detachBoard ");
        return nativedetachBoard(bid);
    }

    public List<Whiteboard> getWhiteBoards() {
        return nativegetWhiteBoards();
    }

    public List<Whiteboard> getSharedWhiteBoards() {
        return nativegetSharedWhiteBoards();
    }

    //callback
    private native long nativeCreateListener(Listener wbl);

    private native void nativeFreeListener(long nativeListener);

    private native long nativegetAnnotation(String boardId);

    private native int nativecreateBoard(Whiteboard whiteboard);

    private native int nativeshareBoard(String boardId);

    private native void nativecloseBoard(String id);

    private native void nativeremoveBoard(String id);

    private native int nativeupdateBoard(String id, Whiteboard wbd);

    private native int nativesetBackgroundPath(String id, String filePath);

    private native int nativesetBackground(String id, char r, char g, char b, char a);

    private native int nativesetWidth(String id, int w);

    private native int nativesetHeight(String id, int h);

    private native int nativeattachBoard(String bid, long winId);

    private native int nativedetachBoard(String bid);

    private native long nativegetAnnotation();

    private native List<Whiteboard> nativegetWhiteBoards();

    private native List<Whiteboard> nativegetSharedWhiteBoards();


    //将底层回调转发到主线程Handler
    private class SDKListener implements Listener {

        public SDKListener() {
        }

        @Override
        public void onCreateBoardNotify(Whiteboard wb) {
            Tlog.d(TAG, "SDKListener -> onCreateBoardNotify()");
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onCreateBoardNotify, wb);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onRemoveBoardNotify(String bid) {
            Tlog.d(TAG, "SDKListener -> onRemoveBoardNotify()");
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onRemoveBoardNotify, bid);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onUpdateBoardNotify(Whiteboard wb) {
            Tlog.d(TAG, "SDKListener -> onUpdateBoardNotify()");
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onUpdateBoardNotify, wb);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onShareBoardNotify(Whiteboard wb) {
            Tlog.d(TAG, "SDKListener -> onShareBoardNotify()");
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onShareBoardNotify, wb);
            listenerHandler.sendMessage(msg);
        }

        @Override
        public void onCloseBoardNotify(String bid) {
            Tlog.d(TAG, "MWhiteboard -> SDKListener -> onCloseBoardNotify()");
            if (null == listenerHandler)
                return;
            Message msg = Message.obtain(listenerHandler, msg_onCloseBoardNotify, bid);

            listenerHandler.sendMessage(msg);
        }

    }

    /**
     * App-facing callbacks. The module calls them on the main thread after it has updated its own
     * state for the event.
     */
    public interface Listener {
        void onCreateBoardNotify(Whiteboard wb);

        void onRemoveBoardNotify(String bid);

        void onUpdateBoardNotify(Whiteboard wb);

        void onShareBoardNotify(Whiteboard wb);

        void onCloseBoardNotify(String bid);

    }

    /**
     * Ignored when the listener or the view is null, so it must be called after onAttachView.
     */
    public void setOnTouchEventListener(WhiteboardView.IOnTouchEventListener listener) {
        if (listener == null || mBoardView == null)
            return;
        mBoardView.setOnTouchEventListener(listener);
    }

    public void setOnDrawToolVisibleListener(WhiteboardView.IDrawToolbarListener listener) {
        if (listener == null || mBoardView == null)
            return;
        mBoardView.setDrawToolViewVisibleListener(listener);
    }

    /**
     * The native bridge is created first, because initNativeListener passes it to native code
     * next. The handler is built only once, through a synchronous run on the engine's loop thread,
     * so it exists when this returns.
     */
    private boolean initHandler() {

        if (null == listener4native) {
            listener4native = new SDKListener();
        }

        if (null != listenerHandler)
            return true;

        AVDEngine.runOnLoopThreadSync(new Runnable() {

            @Override
            public void run() {
                initHandler_main();
            }
        });

        return true;
    }

    private boolean initHandler_main() {
        // Bound to the main looper explicitly, so messages are handled on the main thread
        // whichever thread builds the handler.
        listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());

                switch (msg.what) {
                    case msg_onCreateBoardNotify:
                        Whiteboard whiteboardCreate = (Whiteboard) msg.obj;
                        Tlog.d(TAG, "MWhiteboard.createWhiteboard:" + (whiteboardCreate == null ? "remoteWhiteboard == null" : whiteboardCreate.toString()));
                        if (listener4cb != null)
                            listener4cb.onCreateBoardNotify(whiteboardCreate);

                        break;
                    case msg_onRemoveBoardNotify:
                        // The view is updated first, so the app's callback sees the state after
                        // the board was closed.
                        Tlog.d(TAG, "MWhiteboard.removeWhiteboard:" + (remoteWhiteboard == null ? "" : remoteWhiteboard.getBoardId()));
                        closeRemoteBoard((String) msg.obj);
                        if (listener4cb != null)
                            listener4cb.onRemoveBoardNotify((String) msg.obj);
                        break;
                    case msg_onUpdateBoardNotify:
                        Tlog.d(TAG, "MWhiteboard.updateWhiteboard:" + (remoteWhiteboard == null ? "" : remoteWhiteboard.getBoardId()));
                        if (listener4cb != null)
                            listener4cb.onUpdateBoardNotify((Whiteboard) msg.obj);

                        break;
                    case msg_onShareBoardNotify:

                        Whiteboard whiteboardShare = (Whiteboard) msg.obj;

                        // Sharing of any board, including one that matches the local id, goes
                        // through the id-based lookup, which sets it as the remote board when it
                        // is found.
                        createRemoteWhiteboard(whiteboardShare.getBoardId());

                        Tlog.d(TAG, "MWhiteboard.shareWhiteboard:" + (remoteWhiteboard == null ? "" : remoteWhiteboard.getBoardId()));
                        if (listener4cb != null)
                            listener4cb.onShareBoardNotify(whiteboardShare);

                        break;
                    case msg_onCloseBoardNotify:
                        // With no remote board shown, the message is dropped without telling the
                        // app, since closeRemoteBoard would have nothing to close.
                        if (remoteWhiteboard == null)
                            return;

                        Tlog.d(TAG, "MWhiteboard.closeWhiteboard:" + (remoteWhiteboard == null ? "" : remoteWhiteboard.getBoardId()));
                        closeRemoteBoard((String) msg.obj);
                        if (listener4cb != null)
                            listener4cb.onCloseBoardNotify((String) msg.obj);
                        break;

                }
            }

        };

        return true;
    }

    /**
     * Always returns true. A non-null listener also makes sure a native listener exists, which
     * matters after release has freed it; passing null only stops app callbacks.
     */
    public boolean setListener(Listener listener) {

        Tlog.d(TAG, "setListener, listener:" + listener + ",listener4native=" + listener4native + ",listenerHandler=" + listenerHandler);
        listener4cb = listener;

        if (null != listener) {
            initNativeListener();
            Tlog.d(TAG, "setListener, Create nativelistener:" + nativeListener);
        }

        return true;
    }

    /**
     * Idempotent while a native handle is held. initHandler must run before nativeCreateListener
     * so a non-null bridge is passed in.
     */
    public void initNativeListener() {
        if (0 != nativeListener) {
            return;
        }

        initHandler();

        nativeListener = nativeCreateListener(listener4native);
        Tlog.d(TAG, "initNativeListener, Create nativelistener:" + nativeListener);
    }

    /**
     * Message codes run in sequence from 1: create 1, remove 2, update 3, share 4, close 5, and
     * the three annotation codes 6 to 8.
     */
    private static final int msg_onCreateBoardNotify = 1;
    private static final int msg_onRemoveBoardNotify = msg_onCreateBoardNotify + 1;
    private static final int msg_onUpdateBoardNotify = msg_onRemoveBoardNotify + 1;
    private static final int msg_onShareBoardNotify = msg_onUpdateBoardNotify + 1;
    private static final int msg_onCloseBoardNotify = msg_onShareBoardNotify + 1;
    private static final int msg_onAnnotationDelNotifiy = msg_onCloseBoardNotify + 1;
    private static final int msg_onAnnotationAddNotifiy = msg_onAnnotationDelNotifiy + 1;
    private static final int msg_onAnnotationUpdateNotifiy = msg_onAnnotationAddNotifiy + 1;


    /**
     * Plain board record passed to and returned from native code. The colour is stored as four int
     * channels, and the size and window id are kept as given.
     */
    public static class Whiteboard {
        /**
         * Leaves the owner name null; the remote paths fill it in later with set_ownName.
         */
        public Whiteboard(String _boardId, String _ownId, String _title, String _description, String _remoteBgUrl,
                          int _width, int _height, long _wndid, int _a,
                          int _r, int _g, int _b) {
            this._boardId = _boardId;
            this._ownId = _ownId;
            this._title = _title;
            this._description = _description;
            this._remoteBgUrl = _remoteBgUrl;
            this._width = _width;
            this._height = _height;
            this._wndid = _wndid;
            this._a = _a;
            this._r = _r;
            this._g = _g;
            this._b = _b;
        }

        public Whiteboard(String _boardId, String _ownId, String _ownName, String _title, String _description, String _remoteBgUrl,
                          int _width, int _height, long _wndid, int _a,
                          int _r, int _g, int _b) {
            this._boardId = _boardId;
            this._ownId = _ownId;
            this._ownName = _ownName;
            this._title = _title;
            this._description = _description;
            this._remoteBgUrl = _remoteBgUrl;
            this._width = _width;
            this._height = _height;
            this._wndid = _wndid;
            this._a = _a;
            this._r = _r;
            this._g = _g;
            this._b = _b;
        }

        public String get_ownId() {
            return _ownId;
        }

        public void set_ownId(String _ownId) {
            this._ownId = _ownId;
        }

        public String get_ownName() {
            return _ownName;
        }

        public void set_ownName(String _ownName) {
            this._ownName = _ownName;
        }

        public String getBoardId() {
            return _boardId;
        }

        public String get_remoteBgUrl() {
            return _remoteBgUrl;
        }

        public void set_remoteBgUrl(String _remoteBgUrl) {
            this._remoteBgUrl = _remoteBgUrl;
        }

        public String get_description() {
            return _description;
        }

        public void set_description(String _description) {
            this._description = _description;
        }

        /**
         * Returns the same field as getBoardId.
         */
        public String get_boardId() {
            return _boardId;
        }

        public void set_boardId(String _boardId) {
            this._boardId = _boardId;
        }

        public String get_title() {
            return _title;
        }

        public void set_title(String _title) {
            this._title = _title;
        }

        public int get_width() {
            return _width;
        }

        public void set_width(int _width) {
            this._width = _width;
        }

        public int get_height() {
            return _height;
        }

        public void set_height(int _height) {
            this._height = _height;
        }

        public long get_wndid() {
            return _wndid;
        }

        public void set_wndid(long _wndid) {
            this._wndid = _wndid;
        }

        public int get_a() {
            return _a;
        }

        public void set_a(int _a) {
            this._a = _a;
        }

        public int get_r() {
            return _r;
        }

        public void set_r(int _r) {
            this._r = _r;
        }

        public int get_g() {
            return _g;
        }

        public void set_g(int _g) {
            this._g = _g;
        }

        public int get_b() {
            return _b;
        }

        public void set_b(int _b) {
            this._b = _b;
        }

        public String _boardId;    // 画板id
        public String _ownId;
        public String _ownName;
        public String _title;
        public String _description;
        public String _remoteBgUrl;
        public int _width;
        public int _height;
        public long _wndid;
        public int _a;
        public int _r;
        public int _g;
        public int _b;

        @Override
        public String toString() {
            return "Whiteboard{" +
                    "_boardId='" + _boardId + '\'' +
                    ", _ownId='" + _ownId + '\'' +
                    ", _ownName='" + _ownName + '\'' +
                    ", _title='" + _title + '\'' +
                    ", _description='" + _description + '\'' +
                    ", _remoteBgUrl='" + _remoteBgUrl + '\'' +
                    ", _width=" + _width +
                    ", _height=" + _height +
                    ", _wndid=" + _wndid +
                    ", _a=" + _a +
                    ", _r=" + _r +
                    ", _g=" + _g +
                    ", _b=" + _b +
                    '}';
        }
    }


    /**
     * Packs four 8-bit channels into one long, with red in the lowest byte and alpha in the
     * highest. For r=0x11, g=0x22, b=0x33, a=0x44, color is 0x44332211.
     */
    public class tagColor {

        public tagColor() {
            this.color = 0;
        }

        public tagColor(long val) {
            this.color = val;
        }

        public tagColor(char r, char g, char b, char a) {
            // Each char is used at full width, so a channel value above 255 spills into the next
            // channel.
            this.color = r | ((long) g << 8) | ((long) b << 16) | ((long) a << 24);
        }

        public long r() {
            return color & 0xff;
        }

        public long g() {
            return (color >> 8) & 0xff;
        }

        public long b() {
            return (color >> 16) & 0xff;
        }

        public long a() {
            return (color >> 24) & 0xff;
        }

        public long rgb() {
            return color & 0xffffff;
        }

        public long argb() {
            // Reorders the channels so alpha is highest, then red, green, blue: 0x44332211 gives
            // 0x44112233.
            return b() | g() << 8 | r() << 16 | a() << 24;
        }

        public void setR(char r) {
            // ~0xff is an int that widens to a long with all higher bits set, so only the red byte
            // is cleared.
            this.color = (this.color & ~0xff) | (r & 0xff);
        }

        public void setG(char g) {
            this.color = (this.color & ~(0xff << 8)) | ((g & 0xff) << 8);
        }

        public void setB(char b) {
            this.color = (this.color & ~(0xff << 16)) | ((b & 0xff) << 16);
        }

        public void setA(char a) {
            // Masking with 0xffffff also clears any bits above the alpha byte before the new alpha
            // is placed.
            this.color = (this.color & 0xffffff) | ((a & 0xffL) << 24);
        }

        /**
         * Each setter masks its char to 8 bits, so the order of calls does not change the result.
         */
        public void set(char r, char g, char b, char a) {
            this.setA(a);
            this.setR(r);
            this.setG(g);
            this.setB(b);
        }


        public long color;
    }

    public static class DisplayDimension {
        /**
         * The result is truncated, not rounded: 10 dp at density 1.5 gives 15 px, and 3 dp at
         * density 1.5 gives 4 px from 4.5.
         */
        public static int dp2px(Context context, int dp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dp, context.getResources().getDisplayMetrics());
        }

        public static int sp2px(Context context, int sp) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    sp, context.getResources().getDisplayMetrics());
        }

        public static int px2dp(Context context, int px) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest value: 45 px at density 2.0 gives
            // 22.5 + 0.5, which is 23 dp.
            return (int) (px / scale + 0.5f);
        }

        public static int px2sp(Context context, int px) {
            // Uses the scaled density, which includes the user's font size setting, and rounds the
            // same way as px2dp.
            final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
            return (int) (px / fontScale + 0.5f);
        }
    }


}
