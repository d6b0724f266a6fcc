/*
 * Hosts a whiteboard as a RelativeLayout that stacks, in order, a background ImageView, a
 * WhiteboardDrawView and a WhiteboardToolView, all built on the first setParams call. It relays
 * annotation traffic in both directions. Add, update, delete and clear notifications from
 * MAnnotationInternal are passed down to drawView, and uploads, clears, undo and redo raised by
 * drawView are passed up to MAnnotationInternal. Toolbar choices go to drawView, and zoom or
 * single-tap events go out through touchEventListener. Colour and draw type must be set before
 * that first setParams, because they are read only while the views are built.
 */
package cn.priladex.avd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.LinkedList;

/**
 * 白板视图
 * 这里控制的是WhiteboardDrawView
 */
public class WhiteboardView extends RelativeLayout
        implements MAnnotationInternal.Listener, WhiteboardToolView.DrawToolbarListener, WhiteboardDrawView.IUploadAnnotationInternalListener, WhiteboardDrawView.IWhiteboardTouchEventNotify {

    private static final String TAG = "WhiteboardView";
    private Context context;
    public WhiteboardDrawView drawView;
    private ImageView ivBg;

    private int screenWidth;      //屏幕宽度
    private int screenHeight;     //屏幕高度
    private MWhiteboard.Whiteboard whiteboard;
    /**
     * Read only while drawView is being built in setParams, so changing it afterwards does not
     * reach an existing drawView.
     */
    private DrawType drawType = DrawType.FOLLOW_SETTING_SIZE; // 画板类型，默认为跟随设置宽高

    public enum DrawType {
        KEEP_WIDTH_HEIGHT_RATIO,    //保持宽高比例缩放
        FOLLOW_SETTING_SIZE         //窗口的宽、高跟随用户设置
    }

    private MAnnotationInternal annotationInternal;
    private boolean isEnableDraw;
    /**
     * Holds a show or hide request made before ivBg exists; once ivBg is built, showBgm() and
     * hideBgm() set its visibility directly instead.
     */
    private boolean showBgm;                       //是否显示背景框
    /**
     * Stays 0 unless setWhiteboardColor stores a negative value, and is handed to drawView only
     * when drawView is created.
     */
    private int drawViewCanvasColor;                    //view颜色，默认透明
    private String userId;
    public WhiteboardToolView toolView;            //view的工具箱

    public WhiteboardView(Context context) {
        super(context);
        this.context = context;
        initView();
    }


    public WhiteboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }


    private void initView() {
        setBackgroundColor(Color.TRANSPARENT);
    }


    /**
     * 设置白板的颜色
     * 大于-1的值会被忽略
     *
     * @param whiteboardColor 白板颜色
     */
    public void setWhiteboardColor(int whiteboardColor) {
        // Only negative ints are stored. Color.WHITE (0xFFFFFFFF, which is -1 as an int) is kept,
        // while Color.TRANSPARENT (0) returns early and leaves the previous value.
        if (whiteboardColor > -1)
            return;
        this.drawViewCanvasColor = whiteboardColor;
    }

    /**
     * 设置画板的大小类型
     * 默认：FOLLOW_SETTING_SIZE
     *
     * @param drawType 画板类型
     */
    public WhiteboardView setDrawType(DrawType drawType) {
        this.drawType = drawType;
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Registers this view as the store's listener. A store set here takes precedence over the one
     * later passed to setParams.
     */
    protected WhiteboardView setAnnotationInternal(MAnnotationInternal annotationInternal) {
        this.annotationInternal = annotationInternal;
        annotationInternal.setListener(this);
        return this;
    }

    protected WhiteboardView setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * A null whiteboard is ignored. The first call builds the child views; later calls only rebind
     * the existing drawView to the new board and its annotation list.
     */
    protected void setParams(MWhiteboard.Whiteboard whiteboard, MAnnotationInternal annotationInternal, boolean isLocalWhiteboard) {
        if (whiteboard == null) return;
        this.whiteboard = whiteboard;
        // Uses the argument only if no store was supplied earlier, so setAnnotationInternal wins
        // when both are given.
        if (this.annotationInternal == null) {
            this.annotationInternal = annotationInternal;
            annotationInternal.setListener(this);
        }

        // Rebind path: it returns before the build steps, so the views, listeners and
        // onViewCreatedListener are not created or fired a second time.
        if (drawView != null) {
            drawView.setParams(this, whiteboard, this.annotationInternal.getAnnotationList(whiteboard._boardId), isLocalWhiteboard);
            drawView.setUserId(userId);
            return;
        }

//        为了支持背景框图显示，将白板调整为wrap自适应，白板的大小，实际上是drawView控制。
        ivBg = new ImageView(context);
        ivBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(ivBg);
        // addView without explicit params gives the child RelativeLayout default LayoutParams
        // (WRAP_CONTENT), which is why this cast succeeds.
        RelativeLayout.LayoutParams ivBgLayoutParams = (LayoutParams) ivBg.getLayoutParams();
        ivBgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivBg.setLayoutParams(ivBgLayoutParams);
        ivBg.setBackgroundColor(Color.WHITE);   //背景框默认为白色

        ivBg.setVisibility(showBgm ? VISIBLE : GONE);

        drawView = new WhiteboardDrawView(context, this, whiteboard, this.annotationInternal.getAnnotationList(whiteboard._boardId), isLocalWhiteboard);
        drawView.setWhiteboardColor(drawViewCanvasColor);   //设置白板颜色
        drawView.setUserId(userId);
        drawView.setDrawType(drawType);                     //设置绘制的类型，强制同比例缩放，还是跟随用户设置的宽、高
        addView(drawView);

        //居中显示
        RelativeLayout.LayoutParams drawLayout = (LayoutParams) drawView.getLayoutParams();              //这里是drawView自适应
        drawLayout.addRule(RelativeLayout.CENTER_IN_PARENT);                       //让drawView在白板居中
        drawView.setLayoutParams(drawLayout);

        toolView = new WhiteboardToolView(context);
        addView(toolView);
        RelativeLayout.LayoutParams toolLayout = (LayoutParams)toolView.getLayoutParams();
        toolLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        toolLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        toolLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Pins the toolbar 10dp from the left edge and 10dp above the bottom edge.
        toolLayout.setMargins(MWhiteboard.DisplayDimension.dp2px(context, 10),0,0,MWhiteboard.DisplayDimension.dp2px(context, 10));
        toolView.setLayoutParams(toolLayout);

        // Visibility is sampled once at build time. A view that is hidden here stays non-clickable
        // even if it is shown later.
        if (getVisibility() == View.VISIBLE) {
            setClickable(true);
            setFocusable(true);
            toolView.setVisibility(View.VISIBLE);                //显示工具栏
            // The colour-picker part of the toolbar starts hidden even though the toolbar itself
            // is shown.
            toolView.ll_set_color.setVisibility(GONE);         //隐藏颜色选择
        } else {
            setClickable(false);
            setFocusable(false);
        }

        /* 设置上传白板数据监听 */
        drawView.setUpLoadAnnotationCallback(this);
        toolView.setDrawToolViewVisibleListener(this);
        drawView.setTouchEventNotify(this); //设置onTouch的接口，如需缩放，绘图使用

        // The detector exists only after the first build. Until then onTouchEvent skips gesture
        // detection.
        myGestureDetectorListener = new MyGestureDetectorListener();
        gestureDetector = new GestureDetector(context, myGestureDetectorListener);

        drawView.setVisibility(VISIBLE);
        // Keeps the background frame the same size as drawView after every layout pass, so the
        // frame follows whatever size drawView chooses.
        drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //背景框与drawView宽高一致
                RelativeLayout.LayoutParams ivBgLayoutParams = (LayoutParams) ivBg.getLayoutParams();
                // setLayoutParams requests another layout, and that fires this listener again.
                // Returning when the sizes already match stops the loop.
                if (ivBgLayoutParams.width == drawView.getWidth() && ivBgLayoutParams.height == drawView.getHeight()) return;
                ivBgLayoutParams.width = drawView.getWidth();
                ivBgLayoutParams.height = drawView.getHeight();
                ivBg.setLayoutParams(ivBgLayoutParams);
                ivBg.invalidate();
            }
        });
        // Fired once, at the end of the first build, after every child view and listener is in
        // place.
        if (null != onViewCreatedListener){
            onViewCreatedListener.onCreated();
        }
    }

    /**
     * Requires a prior setParams, since drawView is null until the first build.
     */
    protected void clearPaint() {
        drawView.clearPaint();
    }

    protected void clear() {
        drawView.clear();
    }



    /**
     * 开启或关闭工具栏
     */
    public void showToolbar(boolean isShow) {
        // Does nothing before the first setParams, because toolView does not exist yet.
        if ( null != toolView ) toolView.setVisibility(
                isShow ? VISIBLE : GONE
        );
    }


    /**
     * 隐藏白板的背景框
     */
    public void hideBgm() {
        // Before the build this only records the request, and ivBg picks it up when it is created.
        if (null == ivBg) {
            showBgm = false;
        } else {
            ivBg.setVisibility(GONE);
        }
    }

    public void showBgm() {
        if (null == ivBg) {
            showBgm = true;
        } else {
            ivBg.setVisibility(VISIBLE);
        }
    }

    public ImageView getBgmView (){
        return ivBg;
    }

    public MWhiteboard.Whiteboard getWhiteboard() {
        return whiteboard;
    }


    protected Context getViewContext() {
        return context;
    }

    /**
     * Requires both the whiteboard and the annotation store to have been set through setParams.
     */
    protected LinkedList<String> getLines() {
        return annotationInternal.getAnnotationList(whiteboard._boardId);
    }

    @Override
    public void onStartZoomOperation (){
        // Zoom and tap events from drawView are forwarded only when a listener is registered, and
        // are dropped otherwise.
        if (null != touchEventListener) touchEventListener.onStartZoomOperation();
    }
    @Override
    public void onStopZoomOperation (){
        if (null != touchEventListener) touchEventListener.onStopZoomOperation();
    }
    @Override
    public void onSingleClick (){
        if (null != touchEventListener) touchEventListener.onSingleClick();
    }
    /**
     * annotation监听函数 --------- start
     */

    @Override
    public void onAnnotationDelNotify(final String j_boardId, final String annotation_id) {
        // Notifications that arrive before drawView is built are dropped, not queued.
        if (null != drawView) {
            drawView.annotationDel(j_boardId, annotation_id);
        }
    }

    @Override
    public void onAnnotationAddNotifyStr(final String j_boardId, final String j_annotationstr) {
        if (null != drawView) {
            drawView.annotationAdd(j_boardId, j_annotationstr);
        }
    }

    @Override
    public void onAnnotationUpdateNotifyStr(final String j_boardId, final String j_annotationstr) {
        if (null != drawView) {
            drawView.annotationUpdate(j_boardId, j_annotationstr);
        }
    }

    @Override
    public void onAnnotationClearNotify(final String j_boardId, final String j_userId) {
        if (null != drawView) {
            // Ignores both arguments and reloads the full annotation list for the current board
            // into drawView.
            drawView.updateAnnotation(annotationInternal.getAnnotationList(whiteboard._boardId));
        }
    }





    /**
     * annotation监听函数 --------- end
     */



    @Override
    public void onToolbarListener(WhiteboardToolView.DrawToolbarObj bean) {
        if (null != drawView) drawView.setToolType(bean);
    }

    /**
     * 监听画笔栏开关
     */
    public IDrawToolbarListener drawToolbarListener;

    @Override
    public void isDrawToolbarVisible(boolean bl) {
        // drawView is told first, then the external listener, whose callback runs whether or not
        // drawView exists yet.
        if (null != drawView) drawView.setDrawToolViewVisible(bl);
        if (null != drawToolbarListener) drawToolbarListener.isDrawToolbarVisibleNotify(bl);
    }

    public void setDrawToolViewVisibleListener(IDrawToolbarListener drawToolbarListener) {
        this.drawToolbarListener = drawToolbarListener;
    }

    public interface IDrawToolbarListener {
        void isDrawToolbarVisibleNotify(boolean bl);
    }


    public interface OnViewCreatedListener {
        void onCreated();
    }
    public OnViewCreatedListener onViewCreatedListener;
    public WhiteboardView setOnViewCreatedListener(OnViewCreatedListener onViewCreatedListener) {
        this.onViewCreatedListener = onViewCreatedListener;
        return this;
    }

    public interface IOnTouchEventListener {
        void onStartZoomOperation ();
        void onStopZoomOperation ();
        void onSingleClick ();

    }


    /* 设置上传白板数据监听 */
    @Override
    public void onUploadAddAnnotation(String boardId, String annotationStr) {
        // Changes made in drawView reach the store only if one is set; without a store they are
        // silently dropped.
        if (annotationInternal != null) {
            annotationInternal.addAnnotationObj(boardId, annotationStr);
        }
    }

    @Override
    public void onUploadRemoveAnnotation(String boardId, String annotationId) {
        if (annotationInternal != null) {
            annotationInternal.removeAnnotationObj(boardId, annotationId);
        }
    }


    @Override
    public void onClearAnnotations(String boardId) {
        if (annotationInternal != null) {
            annotationInternal.clearAnnotations(boardId);
        }
    }

    @Override
    public void onUndo(String boardId) {
        if (annotationInternal != null) {
            annotationInternal.undo(boardId);
        }
    }

    @Override
    public void onRedo(String boardId) {
        if (annotationInternal != null) {
            annotationInternal.redo(boardId);
        }
    }


    /*-----------------单击手势检测-----------------*/
    public IOnTouchEventListener touchEventListener;
    private GestureDetector gestureDetector;
    private MyGestureDetectorListener myGestureDetectorListener;

    public void setOnTouchEventListener(IOnTouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    /**
     * Reports a confirmed single tap (one not followed by a second tap) to touchEventListener.
     */
    public class MyGestureDetectorListener extends  GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (null != WhiteboardView.this.touchEventListener) {
                // While the drawing toolbar is open, taps are left unreported so they do not count
                // as whiteboard clicks.
                if (toolView.isDrawToolViewVisible) return false;
                WhiteboardView.this.touchEventListener.onSingleClick();
                return true;
            }
            return false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != gestureDetector) gestureDetector.onTouchEvent(event);
        // The detector only observes the event. When the view is clickable, super consumes the
        // gesture, so the detector keeps receiving the event sequence it needs to confirm taps.
        return super.onTouchEvent(event);
    }
}
