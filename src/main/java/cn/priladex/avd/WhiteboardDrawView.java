/*
 * Shows one whiteboard's annotations and lets the local user draw, erase, point with a laser pen,
 * pan and pinch-zoom. Incoming JSON strings are parsed with Gson into DrawViewBean objects, their
 * points divided by factorZoomX/Y from board units into view pixels, kept in the insertion-ordered
 * drawViewBeanMap and repainted in that order by refreshView into mBufferBitmap, which onDraw
 * copies out under the current zoom and pan. Touch input builds new strokes, records the local
 * user's ids in localDrawViewBeanList and sends each change through
 * IUploadAnnotationInternalListener with points multiplied back into board units. onMeasure
 * derives the size and zoom factors and allocates the buffer; before that, refreshView does
 * nothing.
 */
package cn.priladex.avd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.priladex.R;
import cn.priladex.avd.MAnnotationInternal.AnnotationStr;
import cn.priladex.avd.MAnnotationInternal.AnnotationStr.Annotationbase.MColor;
import cn.priladex.avd.MWhiteboard.DisplayDimension;
import cn.priladex.avd.MWhiteboard.Whiteboard;
import cn.priladex.avd.WhiteboardToolView.DrawToolbarObj;
import cn.priladex.avd.WhiteboardView.DrawType;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class WhiteboardDrawView extends View {
    private static final String TAG = "WhiteboardDrawView";

    /**
     * Compared with each parsed stroke's user_id_ to decide which strokes count as the local
     * user's, and stamped on new annotations; createAnnotation returns null while it is null or
     * empty.
     */
    private String userId = "";
    /**
     * Id of the board on screen; setParams and the four-argument constructor reset state only when
     * a different id arrives, and annotationAdd and annotationDel ignore other boards' ids.
     */
    private String boardId = "";

    private Context context;

    private WhiteboardView whiteboardView;
    private Whiteboard whiteboard;

    /**
     * Recycled in onDetachedFromWindow and in initBuffer before a new one is made; a null value
     * here makes refreshView, clearPaint, clear and undo do nothing.
     */
    private Bitmap mBufferBitmap;// 保存画板的画面
    private Canvas mBufferCanvas;// 缓存画输入笔迹的画板

    private Paint mPaint;

    /**
     * Keyed by annotation id; a LinkedHashMap keeps insertion order, which refreshView uses as
     * paint order so later strokes cover earlier ones, and putting an id that is already present
     * keeps that stroke's original position.
     */
    private LinkedHashMap<String, DrawViewBean> drawViewBeanMap = new LinkedHashMap<>();
    /**
     * Ids of the local user's strokes in the order drawn: undo drops the last, the eraser scans
     * them, clear removes them and reConnect re-uploads them. An id can stay here after
     * annotationDel removes its stroke from the map, so readers check the map lookup.
     */
    private List<String> localDrawViewBeanList = new ArrayList<>();

    /**
     * Length in pixels of each arrowhead wing, passed to rotateVec.
     */
    private int arrowSize = 30;

    /**
     * calWidth and calHeight are the size onMeasure computes for this pass; curWidth and curHeight
     * are the size the buffer was last made for, and a difference between them makes onMeasure
     * reallocate it.
     */
    private int calWidth;
    private int calHeight;
    private int curWidth;
    private int curHeight;
    /**
     * Holds -1 until the first reallocating measure pass, so that pass always counts as an
     * orientation change and resets zoom and pan.
     */
    private int orientation = -1;
    /**
     * While set, drawPolyLine, drawArrow, drawRhomb and drawStraightLine rebuild cached paths from
     * the stored points; refreshView clears it only after painting a non-empty map.
     */
    private boolean isOrientationChange = false;

    private ToolType toolType;
    private int lineWidth;
    private int lineColor;

    /**
     * Used by clearPaint to erase the buffer and by onDraw as the fill when no buffer exists.
     */
    private int boardBackgroundColor = 0;

    private boolean isLocalWhiteboard = true;

    /**
     * JSON strings waiting to be parsed on the next onMeasure, which then empties the list; the
     * field holds the caller's own list object, so that emptying is visible to the caller too.
     */
    private LinkedList<String> annotationList = new LinkedList<String>();

    /**
     * Chooses how onMeasure fits the board into the parent's size.
     */
    private DrawType drawType = DrawType.FOLLOW_SETTING_SIZE;
    
    /**
     * Set by refreshView whenever it paints a laser-pen stroke, and removed from the map on each
     * laser move so a drawn laser stroke is replaced by the local pointer image.
     */
    private String laserPenId;//激光笔ID

    private IUploadAnnotationInternalListener upLoadAnnotationCallback;
    private IWhiteboardTouchEventNotify touchEventNotify;

    private GestureDetector gestureDetector;

    private MyGestureDetectorListener myGestureDetectorListener;

    // 当前触点（本地坐标）
    int x;
    int y;
    // 正在绘制的笔迹
    DrawViewBean drawViewBean;

    /**
     * Board width divided by board height, set only in the KEEP_WIDTH_HEIGHT_RATIO case of
     * onMeasure.
     */
    private float factor;

    /**
     * Fed only while the draw tool view is hidden, so a confirmed single tap is reported only in
     * pan and zoom mode; returning false leaves the event unconsumed by the listener.
     */
    public class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(touchEventNotify != null){
	            touchEventNotify.onSingleClick();
	        }
	        return false;
		}

    }

    public WhiteboardDrawView(Context context) {
        super(context);
        this.context = context;

        init();
    }

    public WhiteboardDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init();
    }

    public WhiteboardDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        init();
    }

    /**
     * Binds the board the same way setParams does but without requesting a layout; the closing
     * refreshView does nothing yet, since the buffer is allocated only in onMeasure.
     */
    public WhiteboardDrawView(Context context, WhiteboardView whiteboardView, Whiteboard whiteboard, LinkedList<String> annotationList,
                              boolean bIsLocalWhiteboard) {
        super(context);
        this.context = context;

        init();

        if(!boardId.equals(whiteboard._boardId)){
            this.whiteboardView = whiteboardView;
            this.whiteboard = whiteboard;

            this.boardId = whiteboard._boardId;

            isLocalWhiteboard = bIsLocalWhiteboard;

            drawViewBeanMap.clear();
            localDrawViewBeanList.clear();
            this.annotationList = annotationList;
        }

        refreshView();
    }
    
    /**
     * True routes touches to the current drawing tool; false routes them to pan, pinch-zoom and
     * tap detection.
     */
    public boolean isDrawToolViewVisible = true;
    /**
     * Showing the tool view always reports a zoom start; hiding it reports a zoom stop only when
     * scale is exactly 1, and a zoom start otherwise.
     */
    public void setDrawToolViewVisible(boolean isDrawToolViewVisible) {
		this.isDrawToolViewVisible = isDrawToolViewVisible;
		
		if (touchEventNotify != null) {
			if (this.isDrawToolViewVisible) {
	            touchEventNotify.onStartZoomOperation();
	        }else {
				if (scale == 1.0) {
					touchEventNotify.onStopZoomOperation();
				}else {
					touchEventNotify.onStartZoomOperation();
				}
			}
		}
	}

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Runs in every constructor before any JSON is parsed, because DrawViewBean and refreshView
     * resolve tool codes through the table built by initAnnotation2ToolType. The default pen is
     * POLY_LINE, width 3 passed through sp2px, in the resource red.
     */
    private void init() {
        setDrawingCacheEnabled(true);

        lineColor = getResources().getColor(R.color.cn_priladex_red);
        mPaint = getPaint(DisplayDimension.sp2px(context, 3), lineColor);
        toolType = ToolType.POLY_LINE;
        lineWidth = 3;

        initAnnotation2ToolType();

        myGestureDetectorListener = new MyGestureDetectorListener();
        gestureDetector = new GestureDetector(context, myGestureDetectorListener);
    }

    /**
     * Turns board units into view pixels by dividing by the current zoom factors and truncating
     * toward zero, into a new array; for example board x 1920 with factorZoomX 1.5 gives 1280. The
     * factors must already match the current size, which is why onMeasure sets them before
     * converting.
     */
    private AnnotationStr.MPoint[] pointsRemote2Local(AnnotationStr.MPoint[] points){
        AnnotationStr.MPoint[] local_points = new AnnotationStr.MPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            local_points[i] = new AnnotationStr.MPoint();
            local_points[i].setX((int) (points[i].getX()/factorZoomX));
            local_points[i].setY((int) (points[i].getY()/factorZoomY));
        }

        return local_points;
    }

    /**
     * Inverse of pointsRemote2Local, multiplying and truncating. Truncation can lose a pixel on a
     * round trip: local 1281 times 1.5 is 1921.5, sent as 1921, and 1921 divided by 1.5 is
     * 1280.67, read back as 1280.
     */
    private AnnotationStr.MPoint[] pointsLocal2Remote(AnnotationStr.MPoint[] points){
        AnnotationStr.MPoint[] remote_points = new AnnotationStr.MPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            remote_points[i] = new AnnotationStr.MPoint();
            remote_points[i].setX((int) (points[i].getX()*factorZoomX));
            remote_points[i].setY((int) (points[i].getY()*factorZoomY));
        }

        return remote_points;
    }

    /**
     * A new board id clears both stroke collections, takes the new pending list and requests a
     * layout so onMeasure recomputes the size and parses that list. With the same id only the
     * current map is repainted.
     */
    public void setParams(WhiteboardView whiteboardView, Whiteboard whiteboard, LinkedList<String> annotationList, boolean bIsLocalWhiteboard) {
        if(!boardId.equals(whiteboard._boardId)){
            this.whiteboardView = whiteboardView;
            this.whiteboard = whiteboard;

            this.boardId = whiteboard._boardId;

            isLocalWhiteboard = bIsLocalWhiteboard;

            drawViewBeanMap.clear();
            localDrawViewBeanList.clear();
            this.annotationList = annotationList;

            requestLayout();
        }
        refreshView();
    }

    protected void setDrawType(DrawType drawType) {
        this.drawType = drawType;
    }

    /**
     * Rebuilds both collections from the given list using the zoom factors of the last measure
     * pass; strokes with null or empty points are dropped, and only strokes whose user_id_ equals
     * userId go into the local list. Reads the colour fields of whiteboard, so setParams or the
     * constructor must have bound a board first.
     */
    public void updateAnnotation(LinkedList<String> annotationList) {
        drawViewBeanMap.clear();
        localDrawViewBeanList.clear();

        for (String annotationStr : annotationList) {// 单纯绘制所有笔迹
            DrawViewBean bean = new DrawViewBean(annotationStr);
            if (bean.annotation.points != null && bean.annotation.points.length != 0) {
                AnnotationStr.MPoint[] points = pointsRemote2Local(bean.annotation.points);
                bean.annotation.setPoints(points);
                drawViewBeanMap.put(bean.getId(), bean);

                if (userId.equals(bean.getAnnotation().getAnnotationbase().user_id_)) {
                    localDrawViewBeanList.add(bean.getId());
                }
            }
        }

        bgColor = Color.argb(whiteboard._a, whiteboard._r, whiteboard._g, whiteboard._b);

        refreshView();
    }

    /**
     * Re-sends every local stroke in drawing order; strokes already uploaded keep their points, so
     * uploadAnnotation only serializes them again.
     */
    public void reConnect() {
        if(upLoadAnnotationCallback != null){
            for (String id : localDrawViewBeanList) {
                // An id whose stroke a delete notice took off the map is skipped, as the eraser does.
                DrawViewBean bean = drawViewBeanMap.get(id);
                if (bean != null) uploadAnnotation(bean);
            }
        }
    }

    /**
     * After the buffer is recycled and nulled, drawing falls back to the background colour and the
     * next onMeasure allocates a new buffer because mBufferBitmap is null.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ((mBufferBitmap != null) && !mBufferBitmap.isRecycled()) {
            mBufferBitmap.recycle();
            mBufferBitmap = null;
            Tlog.i(TAG, "drawView -> onRecycle() -> mBufferBitmap.recycle()");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Board units per view pixel on each axis, set by onMeasure; both start at 1 so conversions
     * before the first measure leave points as they are.
     */
    private float factorZoomX = 1.0f;
    private float factorZoomY = 1.0f;
    private int pointsNum;

    // boardBitmap初始化
    private void initBuffer(int width, int height) {
        Tlog.i(TAG, "initBuffer, width=" + width + ", height=" + height);
        if ((mBufferBitmap != null) && !mBufferBitmap.isRecycled()) {
            mBufferBitmap.recycle();
            mBufferBitmap = null;
        }

        mBufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBufferCanvas = new Canvas(mBufferBitmap);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mBufferBitmap != null)
                    requestLayout();
            }
        }, 100);
    }

    /**
     * Sizes the view from the parent WhiteboardView and the board, reallocates the buffer on a
     * size change, then parses pending strokes or re-converts all strokes when the zoom factors
     * changed. Example, board 1920x1080 in a 1000x700 parent: FOLLOW_SETTING_SIZE gives 1000x700
     * with factors 1.92 and 1.543; KEEP_WIDTH_HEIGHT_RATIO compares 1920*700=1344000 with
     * 1080*1000=1080000, uses the full width, and gives 1000x562 with factors 1.92 and
     * 1080/562=1.922.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a parent whiteboard view there is nothing to size against, so the view takes no
        // space and keeps no buffer.
        if (whiteboardView == null) {
            setMeasuredDimension(0, 0);
            return;
        }

        int w2 = whiteboardView.getWidth();
        int h2 = whiteboardView.getHeight();

        float factorX = 1.0f;
        float factorY = 1.0f;

        // With no board bound the view fills the parent and board units equal view pixels.
        if (whiteboard == null) {
            factorX = 1.0f;
            factorY = 1.0f;
            calWidth = w2;
            calHeight = h2;
        } else {
            int w1 = whiteboard._width;
            int h1 = whiteboard._height;
            switch (drawType) {
                case FOLLOW_SETTING_SIZE:// 每次都是按照手动设置的尺寸绘制白板
                    calWidth = w2;
                    calHeight = h2;
                    factorX = (float) w1 / w2;
                    factorY = (float) h1 / h2;

                    break;
                case KEEP_WIDTH_HEIGHT_RATIO:
                    factor = (float) w1 / h1;
                    if ((w1 * h2) > (h1 * w2)) {// 使用全部宽度
                        calWidth = w2;
                        calHeight = (int) (w2 / factor);

                    } else if ((w1 * h2) < (h1 * w2)) {// 使用全部高度
                        calHeight = h2;
                        calWidth = (int) (h2 * factor);

                    } else if ((w1 * h2) == (h1 * w2)) {// 使用全部宽度和高度
                        calWidth = w2;
                        calHeight = h2;
                    }
                    factorX = (float) w1 / calWidth;
                    factorY = (float) h1 / calHeight;
                    break;

                // Any other draw type keeps the previous calWidth and calHeight with factors of 1.
                default:
                    break;
            }
        }

        // Only here is the measured size set to calWidth by calHeight; otherwise the size
        // super.onMeasure took from the parent's specs stands.
        if ((calWidth != curWidth) || (calHeight != curHeight) || (mBufferBitmap == null)) {
            curWidth = calWidth;
            curHeight = calHeight;

            setMeasuredDimension(calWidth, calHeight);
            isOrientationChange = (orientation == context.getResources().getConfiguration().orientation) ? false : true;

            // A rotation resets zoom to 1 and the pan offset to 0, since both were relative to the
            // old size.
            if (isOrientationChange) {
                orientation = context.getResources().getConfiguration().orientation;
                scale = 1.0f;
                sumX = 0;
                sumY = 0;
            }

            // A zero dimension leaves the buffer unallocated, so refreshView keeps doing nothing
            // until a later pass has a real size.
            if ((calWidth != 0) && (calHeight != 0))
                initBuffer(calWidth, calHeight);
        }

        // The new factors are committed before converting so the strokes land at the new size;
        // emptying the list afterwards keeps a later measure pass from adding the same strokes
        // again.
        if (annotationList.size() > 0) {
            factorZoomX = factorX;
            factorZoomY = factorY;
            for (String annotationStr : annotationList) {// 单纯绘制所有笔迹
                DrawViewBean bean = new DrawViewBean(annotationStr);
                if (bean.annotation.points != null && bean.annotation.points.length != 0) {
                    AnnotationStr.MPoint[] points = pointsRemote2Local(bean.annotation.points);
                    bean.annotation.setPoints(points);
                    drawViewBeanMap.put(bean.getId(), bean);

                    if (userId.equals(bean.getAnnotation().getAnnotationbase().user_id_)) {
                        localDrawViewBeanList.add(bean.getId());
                    }
                }
            }

            annotationList.clear();

            bgColor = Color.argb(whiteboard._a, whiteboard._r, whiteboard._g, whiteboard._b);
            refreshView();
        } else {
            // Stored points are in the old view units, so on a factor change every stroke is
            // parsed again from the parent's full stroke list and converted with the new factors.
            if (((factorZoomX != factorX) || (factorZoomY != factorY)) && (whiteboardView != null)) {// 缩放比例变化后按新比例重建笔迹
                LinkedList<String> lines = whiteboardView.getLines();
                factorZoomX = factorX;
                factorZoomY = factorY;

                drawViewBeanMap.clear();
                localDrawViewBeanList.clear();
                for (String annotationStr : lines) {// 单纯绘制所有笔迹
                    DrawViewBean bean = new DrawViewBean(annotationStr);
                    if (bean.annotation.points != null && bean.annotation.points.length != 0) {
                        AnnotationStr.MPoint[] points = pointsRemote2Local(bean.annotation.points);
                        bean.annotation.setPoints(points);
                        drawViewBeanMap.put(bean.getId(), bean);

                        if (userId.equals(bean.getAnnotation().getAnnotationbase().user_id_)) {
                            localDrawViewBeanList.add(bean.getId());
                        }
                    }
                }

                refreshView();
            }
        }
    }

    /**
     * Copies the buffer to the screen after scaling about the pinch pivot and then translating by
     * the pan offset; onTouchEvent undoes the same two steps to map touches back. The in-progress
     * stroke is drawn before the bitmap, and shows through because clearPaint leaves the buffer
     * transparent where nothing is painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBufferBitmap != null) {
            // p1 and p2 are never set to null in this class, so with a buffer this block runs on
            // every draw: the pivot becomes the midpoint of the first and second finger's down
            // points, and the layout size is set to the measured size times scale.
            if (p1 != null && p2 != null) {
                scalePoint.setX((p1.getX() + p2.getX()) / 2);
                scalePoint.setY((p1.getY() + p2.getY()) / 2);
                ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
                layoutParams.width = (int) (calWidth * scale);
                layoutParams.height = (int) (calHeight * scale);
                this.setLayoutParams(layoutParams);

                canvas.scale(scale, scale, scalePoint.getX(), scalePoint.getY());
            }

            // The pan offset is applied whenever sumX or sumY is nonzero, as onTouchEvent always
            // subtracts both.
            if (sumX != 0 || sumY != 0) {
                canvas.translate(sumX, sumY);
            }

            // An in-progress stroke is painted straight from its path until ACTION_UP puts it in
            // the map and paints it into the buffer.
            if (drawViewBean != null && !drawViewBeanMap.containsKey(drawViewBean.getId())) {
                canvas.drawPath(drawViewBean.getmPath(), drawViewBean.getmPaint());
            }

            canvas.drawBitmap(mBufferBitmap, 0, 0, null);
        } else {
            canvas.drawColor(boardBackgroundColor);
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setTouchEventNotify(IWhiteboardTouchEventNotify touchEventNotify) {
        this.touchEventNotify = touchEventNotify;
    }

    /**
     * Every event is consumed. In drawing mode the screen point is mapped back through onDraw's
     * scale and translate; example: scale 2, pivot (400,300), pan (-50,0) and a touch at (500,300)
     * give x=(500+400)/2+50=500 and y=(300+300)/2=300.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (isDrawToolViewVisible) {
            x = (int) (((event.getX() + scalePoint.getX() * (scale - 1)) / scale) - sumX);
            y = (int) (((event.getY() + scalePoint.getY() * (scale - 1)) / scale) - sumY);

            switch (toolType) {
                case RUBBER_LINE:
                    onTouchEventRubber(action);
                    break;
                case LASER_PEN:
                    onTouchEventLaserPen(action);
                    break;
                default:
                    onTouchEventLine(action);
                    break;
            }
            invalidate();
        } else {
            onTouchScaleAndTranslate(event);
            gestureDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Euclidean distance truncated to int, squared in double so large coordinates do not overflow;
     * (0,0) to (3,4) gives 5.
     */
    private int getPointsDistance(AnnotationStr.MPoint p1, AnnotationStr.MPoint p2) {
        int disX = Math.abs(p1.getX() - p2.getX());
        int disY = Math.abs(p1.getY() - p2.getY());
        return (int) Math.sqrt((double) disX * disX + (double) disY * disY);
    }

    /**
     * distanceOrg is -1 when no baseline distance exists for the current pinch; the first
     * two-finger move then takes the current distance as baseline and changes scale by 0.
     */
    private int distanceOrg = -1, curDistance;
    private boolean isScaleAndTranslate;
    private int points = 10000;
    private AnnotationStr.MPoint p1 = new AnnotationStr.MPoint(), p2 = new AnnotationStr.MPoint();
    /**
     * Static, so every instance of this view shares one zoom level; the pinch code keeps it
     * between 1 and 3.
     */
    private static float scale = 1.0f;
    private int cx, cy;
    private int lastX, lastY;
    /**
     * Pan offset in drawing pixels, applied by onDraw after scaling and subtracted in
     * onTouchEvent.
     */
    private int sumX, sumY;
    /**
     * Pivot of the canvas scale, recomputed in onDraw from p1 and p2.
     */
    private AnnotationStr.MPoint scalePoint = new AnnotationStr.MPoint();

    private enum ScaleOrTranslate {
        IDLE, TRANSLATE, SCALE
    }

    private ScaleOrTranslate scaleOrTranslate = ScaleOrTranslate.IDLE;

    /**
     * Ensures onStartZoomOperation is sent once each time scale leaves 1; reaching 1 again clears
     * it.
     */
    private boolean hasSendStartZoomNotify;
    /**
     * Set during a two-finger move and cleared only on ACTION_UP, so when one finger lifts after a
     * pinch the remaining finger does not pan until all fingers are up.
     */
    private boolean isScaleOperation;

    public static float getScale() {
        return scale;
    }

    // 调节白板比例API
    private void onTouchScaleAndTranslate(MotionEvent event) {
        int index = event.getActionIndex();
        cx = (int) event.getX();
        cy = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                points = 1;
                p1 = new AnnotationStr.MPoint((int) event.getX(), (int) event.getY());
                scaleOrTranslate = ScaleOrTranslate.TRANSLATE;
                lastX = cx;
                lastY = cy;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 双指
                int pointerId = event.getPointerId(index);
                switch (pointerId) {
                    case 1:
                        p2 = new AnnotationStr.MPoint((int) event.getX(index), (int) event.getY(index));
                        points = 2;
                        distanceOrg = -1;
                        scaleOrTranslate = ScaleOrTranslate.SCALE;
                        break;
                    default:
                        points = 10000;
                        scaleOrTranslate = ScaleOrTranslate.IDLE;
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isScaleOperation) {
                    isScaleOperation = false;
                }
                isScaleAndTranslate = false;
                scaleOrTranslate = ScaleOrTranslate.IDLE;
                points = 10000;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (event.getPointerCount()) {
                    case 1:// 拖动
                        if (scale != 1.0f && !isScaleOperation) {
                            // 已经放大了的
                            sumX += (int) ((cx - lastX) * 0.6f);
                            sumY += (int) ((cy - lastY) * 0.6f);
                            lastX = cx;
                            lastY = cy;
                            invalidate();
                        }
                        break;
                    case 2:// 缩放
                        if (event.getPointerCount() == 2) {
                            isScaleOperation = true;
                            isScaleAndTranslate = true;
                            // Pointer ids 0 and 1 are looked up by id, so the pinch tracks the
                            // first two fingers down.
                            int indexP1 = event.findPointerIndex(0);
                            int indexP2 = event.findPointerIndex(1);
                            AnnotationStr.MPoint p_1 = new AnnotationStr.MPoint((int) event.getX(indexP1), (int) event.getY(indexP1));
                            AnnotationStr.MPoint p_2 = new AnnotationStr.MPoint((int) event.getX(indexP2), (int) event.getY(indexP2));
                            curDistance = getPointsDistance(p_1, p_2);
                            if (distanceOrg == -1) {
                                distanceOrg = curDistance;
                            }
                            float lastScale = scale;
                            // Scale changes by the change in finger distance divided by 600:
                            // spreading the fingers 60 px further apart adds 0.1.
                            scale += ((float) curDistance - distanceOrg) / (640f - 40f);
                            distanceOrg = curDistance;
                            // Falling to 1 or below snaps scale to 1 and drops the pan offset;
                            // above 3 it is capped at 3.
                            if (scale <= 1.0f) {
                                sumX = 0;
                                sumY = 0;
                                scale = 1.0f;
                            } else if (scale > 3f) {
                                scale = 3f;
                            }
                            if (lastScale != scale) {
                                invalidate();
                            }

                            if (touchEventNotify != null) {
                                if (scale == 1.0f) {
                                    hasSendStartZoomNotify = false;
                                    touchEventNotify.onStopZoomOperation();
                                } else {
                                    if (!hasSendStartZoomNotify) {
                                        hasSendStartZoomNotify = true;
                                        touchEventNotify.onStartZoomOperation();
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }

    }

    /**
     * Re-entry guard for the eraser; every exit path of onTouchEventRubber clears it again.
     */
    private boolean rubberIsBeasy = false;

    /**
     * On down, move and up, tests the touch point against the local user's strokes in drawing
     * order and deletes at most one stroke per event: the first one hit, or the first id whose
     * stroke is no longer in the map. A deletion removes it from both collections, repaints and
     * reports the removal. Only strokes of the local user can be erased.
     */
    public void onTouchEventRubber(int action) {
        if (rubberIsBeasy) {
            return;
        }
        rubberIsBeasy = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                boolean isNeedDelSomething = false;

                Iterator<String> iterator = localDrawViewBeanList.iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    DrawViewBean bean = drawViewBeanMap.get(id);

                    if (bean != null) {
                        AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
                        // A local stroke whose points were never prepared is removed at once,
                        // wherever the touch is.
                        if (points == null) {
                            drawViewBeanMap.remove(bean.id);
                            localDrawViewBeanList.remove(bean.id);

                            if (upLoadAnnotationCallback != null) {
                                upLoadAnnotationCallback.onUploadRemoveAnnotation(boardId, bean.getId());
                            }

                            rubberIsBeasy = false;
                            return;
                        }

                        int tool_type_ = bean.getAnnotation().getAnnotationbase().getTool_type_();

                        // Codes resolve through the table, so local-arrow strokes, sharing LINE's
                        // code, are tested as straight lines, and fluorescent strokes as
                        // polylines.
                        switch (getToolTypeByCode(tool_type_)) {
                            case LINE: {
                                AnnotationStr.MPoint p0 = points[0];
                                AnnotationStr.MPoint p1 = points[1];

                                // distancePoint2Line returns a squared distance, so 1400 accepts
                                // touches within about 37.4 px of the segment; points[1] requires
                                // at least two points.
                                float distance = distancePoint2Line(new AnnotationStr.MPoint(x, y), p0, p1);
                                if (distance < 1400) {
                                    isNeedDelSomething = true;
                                }
                            }
                            break;
                            case POLY_LINE:

                            case FLUORESCENT_PEN: {
                                // Only stored points are tested, not the segments between them, so
                                // a long straight run is hit only near its ends.
                                for (AnnotationStr.MPoint p : points) {// 判断任意一点与触点的距离是否小于60
                                    double distance = Math.sqrt(Math.pow(Math.abs((p.getX() - x)), 2) + Math.pow(Math.abs((p.getY() - y)), 2));

                                    if (distance < 60) {
                                        isNeedDelSomething = true;
                                        break;
                                    }
                                }
                            }
                            break;
                            // Arrows, rectangles, ellipses and text are never hit by the eraser.
                            case ARROW:

                            case RECTANGLE:

                            case ELLIPSE:
                                break;
                            case TEXT:
                                break;
                        }


                    } else {
                        isNeedDelSomething = true;
                    }

                    if (isNeedDelSomething) {
                        drawViewBeanMap.remove(id);
                        localDrawViewBeanList.remove(id);
                        refreshView();

                        if (upLoadAnnotationCallback != null) {
                            upLoadAnnotationCallback.onUploadRemoveAnnotation(boardId, id);
                        }
                        break;
                    }
                }
        }

        rubberIsBeasy = false;
    }

    private DrawViewBean laserPen;// 激光笔
    /**
     * Each move reuses one bean, so every laser update is sent under the same annotation id:
     * points are reset, the touch point and a second point offset by 200 on both axes are recorded
     * and uploaded, any laser stroke painted from the map is removed, the buffer is repainted, and
     * the laser image is drawn centred on the touch point. The local bean itself is never put in
     * the map.
     */
    public void onTouchEventLaserPen(int action) {
        switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (laserPen == null) {
					laserPen = new DrawViewBean(mPaint, createAnnotation());
				}else{
					laserPen.getPointList().clear();
					laserPen.getAnnotation().setPoints(null);
				}
				laserPen.addPoint(x, y);//开始点
				laserPen.addPoint(x+200, y+200);//结束点
				uploadAnnotation(laserPen);

	            drawViewBeanMap.remove(laserPenId);
	            refreshView();
	            drawLaserPen(laserPen);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_DOWN:
			
			case MotionEvent.ACTION_POINTER_UP:
				break;

			default:
		
				break;
		}
    }

    /**
     * Builds a stroke from down to up with a copy of the current paint. Moves extend it through
     * localDrawView; on up it goes into the map and the local list, is painted into the buffer and
     * uploaded, and the in-progress reference is cleared so onDraw stops drawing it separately.
     */
    public void onTouchEventLine(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                drawViewBean = null;
                drawViewBean = new DrawViewBean(mPaint, createAnnotation());
                drawViewBean.pathMoveTo(x, y);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                localDrawView(drawViewBean);
            }
            break;
            case MotionEvent.ACTION_UP: {
                drawViewBeanMap.put(drawViewBean.getId(), drawViewBean);
                localDrawViewBeanList.add(drawViewBean.getId());

                if (drawViewBean != null) {
                    mBufferCanvas.drawPath(drawViewBean.getmPath(), drawViewBean.getmPaint());
                }

                uploadAnnotation(drawViewBean);

                drawViewBean = null;
            }
            break;
        }
    }

    /**
     * Builds the annotation record for a new local stroke with a fresh UUID id, the raw tool line
     * width, a fully transparent fill and the current line colour split into ARGB. line_arrow_ is
     * 4 only for LOCAL_ARROW, which is how receivers tell it from a plain LINE, since both carry
     * code 0x2. Points stay null until preparePoints fills them.
     */
    private AnnotationStr createAnnotation() {
        if(userId != null && !userId.equals("")){
            AnnotationStr.Annotationbase annotationbase;
            String annotation_id_ = UUID.randomUUID().toString();
            String user_id_ = userId;
            int line_width_ = lineWidth;
            int line_arrow_ = 1;
            switch (toolType) {
                case POLY_LINE:
                case FLUORESCENT_PEN:
                    line_arrow_ = 1;
                    break;
                case LOCAL_ARROW:
                    line_arrow_ = 4;
                    break;
            }
            String object_id_ = "";
            int tool_type_ = getCodeByToolType(toolType);
            AnnotationStr.Annotationbase.Rect rect_ = new AnnotationStr.Annotationbase.Rect(0, 0, 0, 0);
            AnnotationStr.Annotationbase.Rect rect_bk = new AnnotationStr.Annotationbase.Rect(0, 0, 0, 0);
            AnnotationStr.Annotationbase.Rect org_rect_ = new AnnotationStr.Annotationbase.Rect(0, 0, 0, 0);
            MColor fill_color_ = new MColor(0, 255, 255, 255);
            MColor line_color_ = new MColor(Color.alpha(lineColor), Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));

            annotationbase =
                    new AnnotationStr.Annotationbase(annotation_id_, user_id_, line_width_, line_arrow_, object_id_, tool_type_, rect_, rect_bk, org_rect_,
                            fill_color_, line_color_);

            AnnotationStr.MPoint[] points = null;

            return new AnnotationStr(annotationbase, points);
        }

        return null;
    }

    /**
     * Without a callback nothing is sent and the stroke's points are left unset. Otherwise the
     * points are prepared once, and a stroke that yields none is dropped from both local
     * collections instead of being sent.
     */
    private void uploadAnnotation(DrawViewBean drawViewBean) {
        if(upLoadAnnotationCallback != null){
            boolean isValid = drawViewBean.preparePoints();
            if(isValid){
                AnnotationStr.MPoint[] localPoints = drawViewBean.annotation.points;
                // Points are converted to board coordinates in place for serialization, and then
                // the local points are put back as they were drawn.
                drawViewBean.annotation.points = pointsLocal2Remote(localPoints);
                upLoadAnnotationCallback.onUploadAddAnnotation(boardId, new Gson().toJson(drawViewBean.annotation));
                drawViewBean.annotation.points = localPoints;
            }else{
                drawViewBeanMap.remove(drawViewBean.id);
                localDrawViewBeanList.remove(drawViewBean.id);
            }
        }
    }

    /**
     * Pens extend the path by quadratic smoothing. The local arrow rebuilds its whole path from
     * the first point to the current one, so only the latest shape shows. Any other tool adds
     * nothing while moving, leaving only the down point.
     */
    private void localDrawView(DrawViewBean drawViewBean) {
        switch (toolType) {
            case POLY_LINE:
            case FLUORESCENT_PEN:
                drawViewBean.pathQuadTo(x, y);
                break;
            case LOCAL_ARROW:
                drawViewBean.setmPath(getPath4SingleArrow(drawViewBean.getmPath(), drawViewBean.pointList.get(0).getX(),
                        drawViewBean.pointList.get(0).getY(), x, y));
                drawViewBean.addPoint(x, y);// 之前ACTION_DOWN已经添加了首点
                break;
        }
    }

    /**
     * Leaving the laser pen repaints the buffer and asks the remote side to remove the last laser
     * annotation. The new width is passed through sp2px for the shared paint, while lineWidth
     * keeps the raw value that createAnnotation sends.
     */
    public void setToolType(DrawToolbarObj bean) {
        if((toolType == ToolType.LASER_PEN) && (bean.getToolType() != ToolType.LASER_PEN) && (upLoadAnnotationCallback != null) && (laserPen != null)){//若当前为激光笔则清除激光笔笔迹。
            refreshView();
            upLoadAnnotationCallback.onUploadRemoveAnnotation(boardId, laserPen.getId());
        }

        toolType = bean.getToolType();

        lineWidth = bean.getLineWidth();
        lineColor = bean.getLineColor();

        mPaint.setStrokeWidth(DisplayDimension.sp2px(context, lineWidth));
        mPaint.setColor(lineColor);
    }

    public ToolType getToolType() {
        return toolType;
    }

    /**
     * A fill colour with non-zero alpha paints the shape filled and stroked in the fill colour; a
     * transparent fill strokes the outline in the line colour.
     */
    private Paint getPaint(int strokeWidth, int lineColor, int fillColor) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (Color.alpha(fillColor) != 0) {
            mPaint.setStyle(Style.FILL_AND_STROKE);
            mPaint.setColor(fillColor);
        } else {
            mPaint.setStyle(Style.STROKE);
            mPaint.setColor(lineColor);
        }
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        return mPaint;
    }

    private Paint getPaint(int strokeWidth, int lineColor) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setStyle(Style.STROKE);
        mPaint.setColor(lineColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        return mPaint;
    }

    /**
     * One annotation with the path and paint used to paint it. Locally drawn beans own a path
     * built from touches; beans parsed from JSON start without a path, which the draw methods
     * build from the annotation's points on first repaint.
     */
    public class DrawViewBean {
        private String id;
        private Path mPath;
        private Paint mPaint;// 保存该笔迹的画笔
        float mLastX;
        float mLastY;
        private AnnotationStr annotation;
        public List<AnnotationStr.MPoint> pointList = new ArrayList<>();

        public DrawViewBean(Paint mPaint, AnnotationStr annotation) {
            mPath = new Path();
            // The paint is copied so later tool changes to the shared paint do not restyle strokes
            // already drawn.
            this.mPaint = new Paint(mPaint);
            this.annotation = annotation;
            id = annotation.getAnnotationbase().getAnnotation_id_();
        }

        /**
         * Builds a remote stroke's paint from its colours and sp-converted width; mPath stays null
         * here so drawPolyLine and the other draw methods build it from the points.
         */
        public DrawViewBean(String annotationStr) {
            annotation = parseJsonWithGson(annotationStr, AnnotationStr.class);
            id = annotation.getAnnotationbase().getAnnotation_id_();

            MColor lineColorObj = annotation.getAnnotationbase().getLine_color_();
            int lineColor = Color.argb(lineColorObj.getA(), lineColorObj.getR(), lineColorObj.getG(), lineColorObj.getB());

            MColor fillColorObj = annotation.getAnnotationbase().getFill_color_();
            int fillColor;
            // Straight lines always get a transparent fill, so getPaint strokes them in the line
            // colour.
            if (annotation.getAnnotationbase().getTool_type_() == ToolType.LINE.getCode()) {
                fillColor = Color.argb(0, fillColorObj.getR(), fillColorObj.getG(), fillColorObj.getB());
            } else {
                fillColor = Color.argb(fillColorObj.getA(), fillColorObj.getR(), fillColorObj.getG(), fillColorObj.getB());
            }

            int lineWidth = DisplayDimension.sp2px(context, annotation.getAnnotationbase().getLine_width_());

            mPaint = getPaint(lineWidth, lineColor, fillColor);
        }

        public void pathMoveTo(int x, int y) {
            if (mPath != null) {
                mPath.moveTo(x, y);
                this.pointList.add(new AnnotationStr.MPoint(x, y));

                mLastX = x;
                mLastY = y;
            }
        }

        public void pathLineTo(int x, int y) {
            if (mPath != null) {
                mPath.lineTo(x, y);
                this.pointList.add(new AnnotationStr.MPoint(x, y));
            }
        }

        /**
         * Adds a quadratic segment with the previous point as control and the midpoint to the new
         * point as end; from (10,10) a new point (20,30) ends the curve at (15,20). Does nothing
         * before pathMoveTo has recorded a first point.
         */
        public void pathQuadTo(int x, int y) {
            if ((mPath == null) || (pointList.size() == 0))
                return;
            this.pointList.add(new AnnotationStr.MPoint(x, y));
            mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
            mLastX = x;
            mLastY = y;
        }

        public void addPoint(int x, int y) {
            this.pointList.add(new AnnotationStr.MPoint(x, y));
        }

        // 准备注解的点
        public boolean preparePoints() {
            if (annotation.getPoints() == null) {
                if ((annotation.getAnnotationbase().getTool_type_() == ToolType.LOCAL_ARROW.getCode())
                        && (annotation.getAnnotationbase().getLine_arrow_() == 4)) {// do not send pointList for local arrow
                    AnnotationStr.MPoint[] points = new AnnotationStr.MPoint[2];

                    points[0] = new AnnotationStr.MPoint(pointList.get(0).getX(), pointList.get(0).getY());
                    points[1] = new AnnotationStr.MPoint(pointList.get(pointList.size() - 1).getX(), pointList.get(pointList.size() - 1).getY());

                    annotation.setPoints(points);
                } else {
                    annotation.setPoints(pointList.toArray(new AnnotationStr.MPoint[0]));
                }

                if (annotation.getPoints() == null) {
                    return false;
                }
            }

            return true;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Path getmPath() {
            return mPath;
        }

        public void setmPath(Path mPath) {
            this.mPath = mPath;
        }

        public Paint getmPaint() {
            return mPaint;
        }

        public void setmPaint(Paint mPaint) {
            this.mPaint = mPaint;
        }

        public float getmLastX() {
            return mLastX;
        }

        public void setmLastX(float mLastX) {
            this.mLastX = mLastX;
        }

        public float getmLastY() {
            return mLastY;
        }

        public void setmLastY(float mLastY) {
            this.mLastY = mLastY;
        }

        public AnnotationStr getAnnotation() {
            return annotation;
        }

        public List<AnnotationStr.MPoint> getPointList() {
            return pointList;
        }

        public void setPointList(List<AnnotationStr.MPoint> pointList) {
            this.pointList = pointList;
        }


    }

    /**
     * Draws the text with its left edge at the smaller x and its baseline at the vertical middle
     * of the two points. Size 60 and width 5 are set on the bean's own paint, and the width is
     * then set to this view's raw lineWidth, not the value it had.
     */
    private void drawText(String str, int x1, int y1, int x2, int y2, DrawViewBean bean) {

        int xMin = x1 > x2 ? x2 : x1;
        int xMax = x1 > x2 ? x1 : x2;
        int yMin = y1 > y2 ? y2 : y1;
        int yMax = y1 > y2 ? y1 : y2;

        bean.getmPaint().setTextSize(60);
        bean.getmPaint().setStrokeWidth(5);
        mBufferCanvas.drawText(str, Math.min(x1, x2), yMin + ((yMax - yMin) / 2), bean.getmPaint());
        bean.getmPaint().setStrokeWidth(lineWidth);
        invalidate();
    }

    // 多点连笔
    private void drawPolyLine(DrawViewBean bean) {

        if (bean.getmPath() == null || isOrientationChange) {
            bean.mPath = new Path();
            AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
            for (int i = 0; i < points.length; i++) {
                int x = points[i].getX();
                int y = points[i].getY();
                if (i == 0) {
                    bean.getmPath().moveTo(x, y);
                } else {
                    int x2 = points[i - 1].getX();
                    int y2 = points[i - 1].getY();
                    bean.getmPath().quadTo(x2, y2, (x + x2) / 2, (y + y2) / 2);
                }
            }
        }

        mBufferCanvas.drawPath(bean.getmPath(), bean.getmPaint());
    }

    // 菱形
    private void drawRhomb(DrawViewBean bean) {
        if (bean.getmPath() == null || isOrientationChange) {
            bean.mPath = new Path();
            AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
            if (points.length != 2) {
                return;
            }

            int xMin = points[0].getX() >= points[1].getX() ? points[1].getX() : points[0].getX();
            int xMax = points[0].getX() >= points[1].getX() ? points[0].getX() : points[1].getX();
            int yMin = points[0].getY() >= points[1].getY() ? points[1].getY() : points[0].getY();
            int yMax = points[0].getY() >= points[1].getY() ? points[0].getY() : points[1].getY();
            int dx = xMax - xMin;
            int dy = yMax - yMin;

            AnnotationStr.MPoint a = new AnnotationStr.MPoint(xMin, yMin + dy / 2);
            AnnotationStr.MPoint b = new AnnotationStr.MPoint(xMin + dx / 2, yMin);
            AnnotationStr.MPoint c = new AnnotationStr.MPoint(xMax, yMin + (dy / 2));
            AnnotationStr.MPoint d = new AnnotationStr.MPoint(xMin + dx / 2, yMax);
            bean.pathMoveTo(a.getX(), a.getY());
            bean.pathLineTo(b.getX(), b.getY());
            bean.pathLineTo(c.getX(), c.getY());
            bean.pathLineTo(d.getX(), d.getY());
            bean.pathLineTo(a.getX(), a.getY());
            bean.getmPaint().setStyle(Paint.Style.STROKE);
        }
        mBufferCanvas.drawPath(bean.getmPath(), bean.getmPaint());
    }
    
    // 激光笔
    private void drawLaserPen(DrawViewBean bean) {
    	AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cn_priladex_img_laser_pen);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = points[0].getX();
        int top = points[0].getY();
        // RectF类似Rect,只是进度不是int,而是float
        // 以触点为中心绘制图片
        RectF dst = new RectF(left - (float)width/2, top - (float)height/2, left+(float)width/2, top+(float)height/2);
        mBufferCanvas.drawBitmap(bitmap, null, dst, bean.getmPaint());
    }

    // 椭圆
    private void drawEllipse(DrawViewBean bean) {
        AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
        if (points.length != 2) {
            return;
        }

        int xMin = points[0].getX() >= points[1].getX() ? points[1].getX() : points[0].getX();
        int xMax = points[0].getX() >= points[1].getX() ? points[0].getX() : points[1].getX();
        int yMin = points[0].getY() >= points[1].getY() ? points[1].getY() : points[0].getY();
        int yMax = points[0].getY() >= points[1].getY() ? points[0].getY() : points[1].getY();
        RectF rectF = new RectF(xMin, yMin, xMax, yMax);
        mBufferCanvas.drawOval(rectF, bean.getmPaint());
    }

    // 矩形
    private void drawRect(DrawViewBean bean) {
        AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
        if (points.length != 2) {
            return;
        }

        int xMin = points[0].getX() >= points[1].getX() ? points[1].getX() : points[0].getX();
        int xMax = points[0].getX() >= points[1].getX() ? points[0].getX() : points[1].getX();
        int yMin = points[0].getY() >= points[1].getY() ? points[1].getY() : points[0].getY();
        int yMax = points[0].getY() >= points[1].getY() ? points[0].getY() : points[1].getY();
        mBufferCanvas.drawRect(xMin, yMin, xMax, yMax, bean.getmPaint());
    }


    /**
     * Draws a closed block arrow pointing right inside the bounding box: shaft from one to two
     * thirds of the height, head from three fifths of the width. (0,0) and (100,90) give a(0,60),
     * b(0,30), c(60,30), d(60,0), e(100,45), f(60,90), g(60,60).
     */
    private void drawArrow(DrawViewBean bean) {

        if (bean.getmPath() == null || isOrientationChange) {
            bean.mPath = new Path();
            AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
            if (points.length != 2) {
                return;
            }

            int xMin = points[0].getX() >= points[1].getX() ? points[1].getX() : points[0].getX();
            int xMax = points[0].getX() >= points[1].getX() ? points[0].getX() : points[1].getX();
            int yMin = points[0].getY() >= points[1].getY() ? points[1].getY() : points[0].getY();
            int yMax = points[0].getY() >= points[1].getY() ? points[0].getY() : points[1].getY();
            int dx = xMax - xMin;
            int dy = yMax - yMin;

            AnnotationStr.MPoint a = new AnnotationStr.MPoint(xMin, yMin + 2 * dy / 3);
            AnnotationStr.MPoint b = new AnnotationStr.MPoint(xMin, yMin + dy / 3);
            AnnotationStr.MPoint c = new AnnotationStr.MPoint(xMin + 3 * dx / 5, b.getY());
            AnnotationStr.MPoint d = new AnnotationStr.MPoint(c.getX(), yMin);
            AnnotationStr.MPoint e = new AnnotationStr.MPoint(xMax, yMin + dy / 2);
            AnnotationStr.MPoint f = new AnnotationStr.MPoint(c.getX(), yMax);
            AnnotationStr.MPoint g = new AnnotationStr.MPoint(c.getX(), a.getY());
            bean.pathMoveTo(a.getX(), a.getY());
            bean.pathLineTo(b.getX(), b.getY());
            bean.pathLineTo(c.getX(), c.getY());
            bean.pathLineTo(d.getX(), d.getY());
            bean.pathLineTo(e.getX(), e.getY());
            bean.pathLineTo(f.getX(), f.getY());
            bean.pathLineTo(g.getX(), g.getY());
            bean.pathLineTo(a.getX(), a.getY());
            bean.getmPath().close();
        }
        mBufferCanvas.drawPath(bean.getmPath(), bean.getmPaint());
    }

    /**
     * Draws a filled red label shape centred on the two points' bounding box, sized from the board
     * owner's name, with the name in dark grey. The path is rebuilt on every repaint, and the
     * bean's paint is left with this view's line colour and raw width. Example: text bounds 60x18
     * give width 80 and height 28; centred at (200,100) the tip is at (275,100) and the text
     * starts at (170,106).
     */
    private void drawTextInArrow(DrawViewBean bean) {

        bean.mPath = new Path();
        AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
        if (points.length != 2) {
            return;
        }


        int xMin = Math.min(points[1].getX(), points[0].getX());
        int xMax = Math.max(points[1].getX(), points[0].getX());
        int yMin = Math.min(points[1].getY(), points[0].getY());
        int yMax = Math.max(points[1].getY(), points[0].getY());

        // Concatenating with an empty string turns a null name into the text null; names over 6
        // characters are cut to 6 plus three dots.
        String ownName = whiteboard.get_ownName() + "";

        if (ownName.length() > 6) {
            ownName = ownName.substring(0, 6);
            ownName += "...";
        }

        Rect rect = new Rect();

        bean.getmPaint().setTextSize(25);
        bean.getmPaint().getTextBounds(ownName, 0, ownName.length(), rect);
        int width = rect.width() + 20;
        int height = rect.height() + 10;

        int x = xMin + (Math.abs(xMax - xMin) / 2);
        int y = yMin + (Math.abs(yMax - yMin) / 2);
        xMin = x - width / 2;
        xMax = x + width / 2 + 35;
        yMin = y - height / 2 - 20;
        yMax = y + height / 2 + 20;

        AnnotationStr.MPoint a = new AnnotationStr.MPoint(xMin, y + height / 2);
        AnnotationStr.MPoint b = new AnnotationStr.MPoint(xMin, y - height / 2);
        AnnotationStr.MPoint c = new AnnotationStr.MPoint(xMin + width, b.getY());
        AnnotationStr.MPoint d = new AnnotationStr.MPoint(c.getX(), yMin);
        AnnotationStr.MPoint e = new AnnotationStr.MPoint(xMax, y);
        AnnotationStr.MPoint f = new AnnotationStr.MPoint(c.getX(), yMax);
        AnnotationStr.MPoint g = new AnnotationStr.MPoint(c.getX(), a.getY());


        bean.pathMoveTo(a.getX(), a.getY());
        bean.pathLineTo(b.getX(), b.getY());
        bean.pathLineTo(c.getX(), c.getY());
        bean.pathLineTo(d.getX(), d.getY());
        bean.pathLineTo(e.getX(), e.getY());
        bean.pathLineTo(f.getX(), f.getY());
        bean.pathLineTo(g.getX(), g.getY());
        bean.pathLineTo(a.getX(), a.getY());
        bean.getmPath().close();
        bean.getmPaint().setStrokeWidth(3.0f);
        bean.getmPaint().setColor(Color.RED);
        bean.getmPaint().setStyle(Style.FILL);
        mBufferCanvas.drawPath(bean.getmPath(), bean.getmPaint());


        bean.getmPaint().setStrokeWidth(1.0f);
        bean.getmPaint().setColor(Color.DKGRAY);
        mBufferCanvas.drawText(ownName, xMin + 10, yMax - 28, bean.getmPaint());

        bean.getmPaint().setColor(lineColor);
        bean.getmPaint().setStrokeWidth(lineWidth);
    }

    // 单纯直线
    private void drawStraightLine(DrawViewBean bean) {
        if (bean.getmPath() == null || isOrientationChange) {
            bean.mPath = new Path();
            AnnotationStr.MPoint[] points = bean.getAnnotation().getPoints();
            int x1 = points[0].getX();
            int y1 = points[0].getY();
            int x2 = points[1].getX();
            int y2 = points[1].getY();

            switch (bean.getAnnotation().getAnnotationbase().getLine_arrow_()) {
                case 1:// 1-直线（无箭头）
                    bean.pathMoveTo(x1, y1);
                    bean.pathLineTo(x2, y2);
                    break;
                case 4:
                    bean.setmPath(getPath4SingleArrow(bean.getmPath(), x1, y1, x2, y2));
                    break;
                case 6:// 6-双箭头
                    bean.setmPath(getPath4DoubleArrow(bean.getmPath(), x1, y1, x2, y2));
                    break;
            }
        }
        mBufferCanvas.drawPath(bean.getmPath(), bean.getmPaint());
    }

    /**
     * Iterates over a copy of the keys so the removal cannot disturb the iteration. The local list
     * is not updated, which leaves a stale id that the eraser and reConnect handle.
     */
    private void delAnnotationAndRefresh(String annotionId) {
        List<String> keyList = getKeyList(drawViewBeanMap);
        for (String key : keyList) {
            DrawViewBean bean = drawViewBeanMap.get(key);
            if (bean.getId().equals(annotionId)) {
                drawViewBeanMap.remove(key);
                break;
            }
        }
        refreshView();
    }

    /**
     * 清屏
     */
    public void clear() {
        if (mBufferBitmap != null) {
            if(upLoadAnnotationCallback != null){
                upLoadAnnotationCallback.onClearAnnotations(boardId);
            }

            for (String key : localDrawViewBeanList) {
                drawViewBeanMap.remove(key);
            }
            localDrawViewBeanList.clear();

            refreshView();
            invalidate();
        }
    }

    /**
     * 撤销上一笔
     */
    public void undo() {
        if (mBufferBitmap != null) {
            // The remote side is told first. Locally the last stroke in localDrawViewBeanList, if
            // any, is dropped, removed by index.
            if(upLoadAnnotationCallback != null){
                upLoadAnnotationCallback.onUndo(boardId);
            }

            if (!localDrawViewBeanList.isEmpty()) {
                drawViewBeanMap.remove(localDrawViewBeanList.get(localDrawViewBeanList.size() - 1));
                localDrawViewBeanList.remove(localDrawViewBeanList.size() - 1);
            }

            refreshView();
            invalidate();
        }
    }

    /**
     * 清屏画板层
     */
    public void clearPaint() {
        if (mBufferBitmap == null || mBufferCanvas == null)
            return;

        mBufferBitmap.eraseColor(boardBackgroundColor);// 清屏
        mBufferCanvas.drawColor(boardBackgroundColor, PorterDuff.Mode.CLEAR);
        mBufferCanvas.save();
        invalidate();
    }

    /**
     * Wipes the buffer and repaints every stroke in map order, resolving each tool code through
     * the table: 0x10 paints as POLY_LINE and 0x2 as LINE. A repaint of an empty map leaves
     * isOrientationChange set.
     */
    public void refreshView() {
    	if (mBufferBitmap == null) {
			return;
		}
        clearPaint();
       
        if (drawViewBeanMap != null && drawViewBeanMap.size() > 0) {
            List<String> keyList = getKeyList(drawViewBeanMap);
            for (String key : keyList) {
                DrawViewBean bean = drawViewBeanMap.get(key);
                AnnotationStr annotation = bean.getAnnotation();

                int tool_type_ = annotation.getAnnotationbase().getTool_type_();
                
                switch (getToolTypeByCode(tool_type_)) {
                    case LINE:
                    	drawStraightLine(bean);
                    	break;
                    case POLY_LINE:
                    case FLUORESCENT_PEN:
                    	drawPolyLine(bean);
                    	break;
                    case ARROW:
                    	drawArrow(bean);
                    	break;
                    case RECTANGLE:
                    	drawRect(bean);
                    	break;
                    case ELLIPSE:
                    	drawEllipse(bean);
                        break;
                    case TEXT:
                    	drawTextInArrow(bean);
                    	break;
                    case RHOMB:
                    	drawRhomb(bean);
                    	break;
                    case LASER_PEN:
                    	laserPenId = bean.getId();
                    	drawLaserPen(bean);
                    	break;
                    case SUCCESS:
                        AnnotationStr.MPoint[] points = annotation.getPoints();
                        if (points.length == 2)
                            drawText("√", points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), bean);
                        break;
                    case FAILURE:
                        AnnotationStr.MPoint[] p = annotation.getPoints();
                        if (p.length == 2)
                            drawText("×", p[0].getX(), p[0].getY(), p[1].getX(), p[1].getY(), bean);
                        break;
                }
            }
            isOrientationChange = false;

            invalidate();
        }
    }

    private int bgColor;

    /**
     * 設置屏幕背景色
     *
     * @param color
     */
    public void setWhiteboardColor(int color) {
        // Also used as the erase colour by clearPaint and as the fill when no buffer exists.
        boardBackgroundColor = color;
        setBackgroundColor(boardBackgroundColor);
    }

    /**
     * Returns the squared distance from pt to segment pq by projecting pt onto the line and
     * clamping the parameter to the segment. p(0,0), q(10,0), pt(5,3) gives t=0.5, closest (5,0),
     * result 9. A zero-length segment keeps t at 0, giving the squared distance to p.
     */
    private float distancePoint2Line(AnnotationStr.MPoint pt, AnnotationStr.MPoint p, AnnotationStr.MPoint q) {
        float pqx = q.getX() - p.getX();
        float pqy = q.getY() - p.getY();
        float dx = pt.getX() - p.getX();
        float dy = pt.getY() - p.getY();
        float d, t;
        d = pqx * pqx + pqy * pqy;
        t = pqx * dx + pqy * dy;
        if (d > 0)
            t /= d;

        if (t < 0)
            t = 0;
        else if (t > 1)
            t = 1;

        dx = p.getX() + t * pqx - pt.getX();
        dy = p.getY() + t * pqy - pt.getY();

        return dx * dx + dy * dy;
    }

    /**
     * Copies the keys in iteration order, insertion order for drawViewBeanMap, so callers may
     * remove entries while looping.
     */
    public <k, v> List<k> getKeyList(HashMap<k, v> map) {
        List<k> keys = new ArrayList<k>();
        keys.addAll(map.keySet());
        return keys;
    }

    public <T> T parseJsonWithGson(String jsonData, Class<T> type) {
        Gson gson = new Gson();
        return gson.fromJson(jsonData, type);
    }

    /**
     * Zoom and tap events this view reports to its owner.
     */
    public interface IWhiteboardTouchEventNotify {
        void onStartZoomOperation();
        void onStopZoomOperation();
        void onSingleClick();
    }

    /**
     * Outgoing changes, each tagged with the board id: added annotations as JSON in board units,
     * removals by annotation id, clear and undo of the whole board.
     */
    public interface IUploadAnnotationInternalListener {
        void onUploadAddAnnotation(String j_boardId, String j_annotationstr);

        void onUploadRemoveAnnotation(String j_boardId, String annotion_id);

        void onClearAnnotations(String j_boardId);
        
        void onUndo(String j_boardId);
        
        void onRedo(String j_boardId);
    }

    /**
     * Maps a wire tool code to its ToolType; filled by initAnnotation2ToolType.
     */
    SparseArray<ToolType> annotation2ToolType = new SparseArray<>();

    /**
     * Wire codes are single bits; FLUORESCENT_PEN shares 0x10 with POLY_LINE and LOCAL_ARROW
     * shares 0x2 with LINE, so those pairs cannot be told apart by code alone.
     */
    public enum ToolType {
        MOUSE(0x000000001), LINE(0x0000000002), RECTANGLE(0x0000000004), ELLIPSE(0x0000000008), POLY_LINE(0x0000000010), POLYGON(
                0x0000000020), LASER_PEN(0x0000000040), TEXT(0x0000000080), RUBBER_LINE(0x00000000100), RUBBER_RECTANGLE(
                0x00000000200), RHOMB(0x00000000400), ARROW(0x0000000800), SUCCESS(0x0000001000), FAILURE(0x0000002000), FLUORESCENT_PEN(
                0x0000000010), LOCAL_ARROW(0x00000000002);
        int code;

        ToolType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Registers only the first 14 constants, MOUSE through FAILURE, so the shared codes of
     * FLUORESCENT_PEN and LOCAL_ARROW resolve to POLY_LINE and LINE.
     */
    private void initAnnotation2ToolType() {
        ToolType[] values = ToolType.values();
        for (int i = 0; i < 14; ++i) {
            annotation2ToolType.put(values[i].code, values[i]);
        }
    }

    public int getCodeByToolType(ToolType tool) {
        return tool.getCode();
    }

    /**
     * get tool type by code
     */
    private ToolType getToolTypeByCode(int code) {
        return annotation2ToolType.get(code);
    }

    public void annotationDel(String j_boardId, String annotation_id) {// 删除笔迹
        // Only strokes of the board on screen are removed.
        if (!boardId.equals(j_boardId)) return;
        delAnnotationAndRefresh(annotation_id);
    }

    /**
     * Remote strokes enter only the map, never the local list, even when their user id is userId;
     * an id already present is replaced in its original paint position.
     */
    public void annotationAdd(String j_boardId, String j_annotationstr) {// 添加笔迹
        // Strokes of another board are not drawn on the one on screen.
        if (!boardId.equals(j_boardId)) return;
        DrawViewBean bean = new DrawViewBean(j_annotationstr);
        if (bean.annotation.points == null || bean.annotation.points.length == 0) {
            return;
        }

        bean.annotation.points = pointsRemote2Local(bean.annotation.points);
        drawViewBeanMap.put(bean.getId(), bean);
        refreshView();
    }

    public void annotationUpdate(String j_boardId, String j_annotationstr) {

    }

    public void setUpLoadAnnotationCallback(IUploadAnnotationInternalListener upLoadAnnotationCallback) {
        this.upLoadAnnotationCallback = upLoadAnnotationCallback;
    }

    /**
     * Redraws the path as shaft plus two wings at the end point; when the points are under 1 px
     * apart on both axes the path is returned unchanged.
     */
    Path getPath4SingleArrow(Path mPath, float x1, float y1, float x2, float y2){
        AnnotationStr.MPoint[] points = getArrowPointsByTwoPoints(x1, y1, x2, y2);
        if (points == null) {
            return mPath;
        }

        mPath.reset();
        mPath.moveTo(x1, y1);
        mPath.lineTo(x2, y2);
        mPath.lineTo(points[0].getX(), points[0].getY());
        mPath.lineTo(x2, y2);
        mPath.lineTo(points[1].getX(), points[1].getY());

        return mPath;
    }

    /**
     * Wings at both ends: the reversed call gives the wings at (x1,y1), and the path walks each
     * wing out and back to its tip.
     */
    Path getPath4DoubleArrow(Path mPath, float x1, float y1, float x2, float y2){
        AnnotationStr.MPoint[] points_01 = getArrowPointsByTwoPoints(x1, y1, x2, y2);
        AnnotationStr.MPoint[] points_02 = getArrowPointsByTwoPoints(x2, y2, x1, y1);
        if (points_01 == null || points_02 == null) {
            return mPath;
        }

        mPath.reset();

        mPath.moveTo(points_02[0].getX(), points_02[0].getY());
        mPath.lineTo(x1, y1);
        mPath.lineTo(points_02[1].getX(), points_02[1].getY());
        mPath.lineTo(x1, y1);
        mPath.lineTo(x2, y2);
        mPath.lineTo(points_01[0].getX(), points_01[0].getY());
        mPath.lineTo(x2, y2);
        mPath.lineTo(points_01[1].getX(), points_01[1].getY());
        return mPath;
    }

    /**
     * Angle between each wing and the shaft, about 23.6 degrees.
     */
    double awrad = Math.atan(0.4375);// 箭头角度

    /** 
     * 根据两点坐标，计算箭头的两个点坐标 
     */  
    private AnnotationStr.MPoint[] getArrowPointsByTwoPoints(float x1, float y1, float x2, float y2) {
        // Returns null only when the segment spans less than 1 px on both axes, so callers keep the
        // path unchanged. The check keeps the vector length in rotateVec from being zero.
        if ((Math.abs(x1 - x2) < 1) && (Math.abs(y1 - y2) < 1)) {
            return null;
        }

        int x3 = 0;
        int y3 = 0;
        int x4 = 0;
        int y4 = 0;

        // 箭头两翼与原直线角度
        double[] arrXY_1 = rotateVec(x2 - x1, y2 - y1, awrad, arrowSize);
        double[] arrXY_2 = rotateVec(x2 - x1, y2 - y1, -awrad, arrowSize);

        Double X3 = x2 - arrXY_1[0]; // (x3,y3)是第一端点
        x3 = X3.intValue();
        Double Y3 = y2 - arrXY_1[1];
        y3 = Y3.intValue();

        Double X4 = x2 - arrXY_2[0]; // (x4,y4)是第二端点
        x4 = X4.intValue();
        Double Y4 = y2 - arrXY_2[1];
        y4 = Y4.intValue();

        AnnotationStr.MPoint[] points = new AnnotationStr.MPoint[2];
        points[0] = new AnnotationStr.MPoint(x3, y3);
        points[1] = new AnnotationStr.MPoint(x4, y4);

        return points;
    }

    /** 
     * 计算箭头坐标 
     *  
     * @param arrowSize 
     *            箭头大小 
     */  
    private double[] rotateVec(float px, float py, double ang, double arrowSize) {  
        double[] mathstr = new double[2];  
        // 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、箭头大小  
        double vx = px * Math.cos(ang) - py * Math.sin(ang);
        double vy = px * Math.sin(ang) + py * Math.cos(ang);
        double d = Math.sqrt(vx * vx + vy * vy);
        vx = vx / d * arrowSize;
        vy = vy / d * arrowSize;
        mathstr[0] = vx;
        mathstr[1] = vy;

        return mathstr;  
    }  
}
