/*
 * Wraps a native annotation engine that adds, updates, removes, undoes, redoes, clears and lists
 * annotations per board id, each call passing straight to a native method and returning its
 * result. Notifications go the other way: the native listener created from an internal SDKListener
 * calls back, SDKListener packs the board id and one string into a Bundle Message, and a Handler
 * on the main looper hands them to the user's Listener. The order setListener → initNativeListener
 * → initHandler ensures the SDKListener and the handler exist before the native listener is
 * created. freeListener releases the native listener handle. Nested value types AnnotationStr,
 * Annotationbase, Rect, MColor and MPoint hold one annotation's properties and points.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;

public class MAnnotationInternal {
    private static final String TAG = "MAnnotationInternal";

    /**
     * Handle passed in at construction and kept for the life of this object.
     */
    private long nativeobj;
    public MAnnotationInternal( long obj )
    {
        Tlog.d(TAG,"new MAnnotationInternal, obj="+nativeobj);
        this.nativeobj = obj;
    }

    /**
     * Static, so it can be queried before any instance exists; returns what native code reports
     * for the given code.
     */
    public static boolean isSupported(long code){
        Tlog.d(TAG, "MAnnotationInternal, isSupported ");
        return nativeisSupported(code);
    }

    private static native boolean nativeisSupported(long code);

    /**
     * Each editing method below is scoped by board id and returns the native int result unchanged;
     * no check is done in Java.
     */
    public int removeAnnotationObj(String j_boardId, String annotation_id) {
        Tlog.d(TAG, "MAnnotationInternal, removeAnnotationObj ");
        return nativeremoveAnnotationObj(j_boardId, annotation_id);
    }

    private native int nativeremoveAnnotationObj(String j_boardId, String annotation_id);

    public int undo(String j_boardId){
        Tlog.d(TAG, "MAnnotationInternal, undo ");
        return nativeundo(j_boardId);
    }

    private native int nativeundo(String j_boardId);

    public int redo (String j_boardId){
        Tlog.d(TAG, "MAnnotationInternal, redo ");
        return nativeredo(j_boardId);
    }

    private native int nativeredo (String j_boardId);


    public int clearAnnotations(String j_boardId) {
        Tlog.d(TAG, "MAnnotationInternal, clearAnnotations ");
        return nativeclear(j_boardId);
    }

    private native int nativeclear(String j_boardId);


    /**
     * The annotation is passed as a string, not as an AnnotationStr; the notifications also return
     * annotations as strings.
     */
    public int addAnnotationObj (String j_boardId, String annotation_str){
        Tlog.d(TAG, "MAnnotationInternal, addAnnotationObj ");
        return nativeaddAnnotationStr(j_boardId, annotation_str);
    }

    private native int nativeaddAnnotationStr (String j_boardId, String annotation_str);


    public int updateAnnotationObj (String j_boardId, String annotation_str){
        Tlog.d(TAG, "MAnnotationInternal, updateAnnotationObj ");
        return nativeupdateAnnotationStr(j_boardId, annotation_str);
    }

    private native int nativeupdateAnnotationStr (String j_boardId, String annotation_str);

    /**
     * The list is built and returned by native code, one string per entry; the Java side adds
     * nothing to it.
     */
    public LinkedList<String> getAnnotationList (String j_boardId){
        Tlog.d(TAG, "MAnnotationInternal, updateAnnotationObj ");
        return nativegetAnnotationList(j_boardId);
    }

    private native LinkedList<String> nativegetAnnotationList(String j_boardId);



    /**
     * A value of 0 means no native listener exists; initNativeListener and freeListener test and
     * reset it.
     */
    private long nativeListener = 0;
    /**
     * The user callback; read on the main thread by the handler, so clearing it stops delivery of
     * messages still queued.
     */
    private Listener listener4cb =null;
    private Handler listenerHandler = null;
    /**
     * Bridge object given to native code; it is created once and then reused for every later
     * native listener.
     */
    private SDKListener listener4native = null;

    /**
     * Values of Message.what, used only within this class to tell the four notification kinds
     * apart; each must be distinct.
     */
    private static final int msg_onAnnotationDelNotifiy = 1;
    private static final int msg_onAnnotationAddNotifiy = 2;
    private static final int msg_onAnnotationUpdateNotifiy = 3;
    private static final int msg_onAnnotationClearNotfiy = 4;

    /**
     * Stores the listener and creates the native listener only on the first non-null call (or the
     * first after freeListener). Passing null does not free the native listener; notifications
     * still arrive and are dropped while listener4cb is null. Always returns true.
     */
    public boolean setListener(Listener listener)
    {
        Tlog.d(TAG, "setListener, listener:"+listener+",listener4native="+listener4native+",listenerHandler="+listenerHandler);
        listener4cb =listener;
        if ( null != listener ){
            initNativeListener();
            Tlog.d(TAG, "setListener, Create nativelistener:"+nativeListener);
        }
        return true;
    }

    /**
     * Frees the native listener if one was created, also after setListener(null), and forgets its
     * handle, so a later setListener creates a new one.
     */
    public void freeListener(){
        if (0 != nativeListener){
            nativeFreeListener(nativeListener);
            Tlog.d(TAG, "freeListener, Free nativelistener:"+nativeListener);
            nativeListener = 0;
        }

    }

    /**
     * Does nothing while a handle is held, so repeated setListener calls create at most one native
     * listener. The handler is prepared first so callbacks arriving right after creation can be
     * queued. When called directly with no user listener set, notifications are posted and then
     * dropped.
     */
    public void initNativeListener()
    {
        if (0!=nativeListener){
            return ;
        }
        initHandler();
        this.nativeListener=nativeCreateListener(listener4native);
        Tlog.d(TAG, "initNativeListener, Create nativelistener:"+this.nativeListener);
    }

    private native long nativeCreateListener(Listener listener );
    private native void nativeFreeListener(long listener);


    /**
     * The SDKListener is made once; the Handler is created synchronously on the engine loop thread
     * and only if none exists yet. Always returns true.
     */
    private boolean initHandler()
    {
        if ( null == listener4native ){
            this.listener4native = new SDKListener();
        }

        if ( null != listenerHandler ){
            return true;
        }
        AVDEngine.runOnLoopThreadSync( new Runnable() {
            public void run()
            {
                initHandler_main();
            }
        });
        return true;
    }


    private boolean initHandler_main()
    {
        // Bound to the main looper, so user callbacks run on the main thread whatever thread the
        // native side posts from.
        this.listenerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                Tlog.v(TAG, "handleMessage, msg:" + msg.toString());
                // With no user listener the message is dropped; super.handleMessage is still
                // called in both paths.
                if ( null == listener4cb ){
                    super.handleMessage(msg);
                    return ;
                }
                // An unknown what value matches no case and only reaches super.handleMessage.
                switch ( msg.what )
                {
                    case msg_onAnnotationDelNotifiy:
                        // For a delete, the "annotationStr" key holds the annotation id passed to
                        // onAnnotationDelNotify.
                        listener4cb.onAnnotationDelNotify(msg.getData().getString("j_boardId"),msg.getData().getString("annotationStr"));
                        break;
                    case msg_onAnnotationAddNotifiy:
                        // Add and update carry the full annotation string under the same key that
                        // obtainMessage writes.
                        listener4cb.onAnnotationAddNotifyStr(msg.getData().getString("j_boardId"),msg.getData().getString("annotationStr"));
                        break;
                    case msg_onAnnotationUpdateNotifiy:
                        listener4cb.onAnnotationUpdateNotifyStr(msg.getData().getString("j_boardId"),msg.getData().getString("annotationStr"));
                        break;
                    case msg_onAnnotationClearNotfiy:
                        // obtainMessage stores the user id under "annotationStr"
                        listener4cb.onAnnotationClearNotify(msg.getData().getString("j_boardId"),msg.getData().getString("annotationStr"));
                        break;
                }
                super.handleMessage(msg);
            }
        };
        return true;
    }

    /**
     * Implements the public Listener so it can be handed to nativeCreateListener. Each callback
     * returns at once if no handler exists; otherwise it posts a message rather than calling user
     * code, so the calling thread does not wait on the user listener.
     */
    private class SDKListener implements MAnnotationInternal.Listener {
        public SDKListener() {
        }

        @Override
        public void onAnnotationDelNotify(String j_boardId, String annotation_id) {
            if (null == MAnnotationInternal.this.listenerHandler) {
                return;
            }
            Message msg = MAnnotationInternal.this.obtainMessage(msg_onAnnotationDelNotifiy, j_boardId, annotation_id);
            MAnnotationInternal.this.listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAnnotationAddNotifyStr(String j_boardId, String j_annotationstr) {
            if (null == MAnnotationInternal.this.listenerHandler) {
                return;
            }
            Message msg = MAnnotationInternal.this.obtainMessage(msg_onAnnotationAddNotifiy, j_boardId   , j_annotationstr);
            MAnnotationInternal.this.listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAnnotationUpdateNotifyStr(String j_boardId, String j_annotationstr) {
            if (null == MAnnotationInternal.this.listenerHandler) {
                return;
            }
            Message msg = MAnnotationInternal.this.obtainMessage(msg_onAnnotationUpdateNotifiy, j_boardId, j_annotationstr);
            MAnnotationInternal.this.listenerHandler.sendMessage(msg);
        }

        @Override
        public void onAnnotationClearNotify(String j_boardId, String j_userId) {
            if (null == MAnnotationInternal.this.listenerHandler) {
                return;
            }
            Message msg = MAnnotationInternal.this.obtainMessage(msg_onAnnotationClearNotfiy, j_boardId, j_userId);
            MAnnotationInternal.this.listenerHandler.sendMessage(msg);
        }
    }

    /**
     * Message.obtain with the handler sets it as the target, so sendMessage delivers to
     * listenerHandler. Both strings go under fixed keys; a null argument is stored as null and
     * read back as null. Example: obtainMessage(2, "b1", "{...}") gives what 2 with j_boardId
     * "b1".
     */
    private Message obtainMessage(int what, String j_boardId, String  annotationStr) {
        Message msg = Message.obtain(this.listenerHandler);
        msg.what = what;
        Bundle data = new Bundle();
        data.putString("j_boardId", j_boardId);
        data.putString("annotationStr", annotationStr);
        msg.setData(data);
        return msg;
    }

    /**
     * Implemented both by callers and by the internal SDKListener, which relays each call to the
     * main thread.
     */
    public interface Listener {
        void onAnnotationDelNotify(String j_boardId, String annotation_id);
        void onAnnotationAddNotifyStr(String j_boardId,String j_annotationstr);
        void onAnnotationUpdateNotifyStr(String j_boardId,String j_annotationstr);
        void onAnnotationClearNotify(String j_boardId,String j_userId);
    }

    /**
     * Plain holder pairing base properties with a point array; the constructor and setters keep
     * the references given, without copying.
     */
    public static class AnnotationStr {

        public Annotationbase annotationbase;
        public MPoint[] points;

        public  AnnotationStr (Annotationbase annotationbase,MPoint[] points){
            this.annotationbase =  annotationbase;
            this.points = points;
        }

        public Annotationbase getAnnotationbase() {
            return annotationbase;
        }

        public void setAnnotationbase(Annotationbase annotationbase) {
            this.annotationbase = annotationbase;
        }

        public MPoint[] getPoints() {
            return points;
        }

        public void setPoints(MPoint[] points) {
            this.points = points;
        }



        /**
         * Fields are package-private and read only through the accessors outside this package. The
         * one-argument constructor sets only the tool type, leaving the ids and rects null and the
         * ints 0.
         */
        public static class Annotationbase {
        String annotation_id_;
        String user_id_;
        int line_width_;
        int line_arrow_;
        String object_id_;
        int tool_type_;
        Rect annotation_rect_;
        Rect display_rect_;
        Rect object_rect_;
        MColor fill_color_;
        MColor line_color_;

            public Annotationbase(int toolstype) {
                this.tool_type_ = toolstype;
            }
            /**
             * The rect parameter goes to annotation_rect_; the other parameters map to the fields
             * of the same name.
             */
            public Annotationbase(String annotation_id_,
        String user_id_ ,int line_width_,int line_arrow_,String  object_id_,
        int  tool_type_,Rect rect,Rect display_rect_,Rect object_rect_,
        MColor fill_color_,MColor line_color_){

                this.annotation_id_ = annotation_id_;
                this.user_id_ = user_id_;
                this.line_width_ = line_width_ ;
                this.line_arrow_ = line_arrow_;
                this.object_id_ = object_id_;
                this.tool_type_ = tool_type_;
                this.annotation_rect_ = rect;
                this.display_rect_ = display_rect_;
                this.object_rect_ = object_rect_;
                this.fill_color_ = fill_color_;
                this.line_color_ = line_color_;


        }
            public String getAnnotation_id_() {
                return annotation_id_;
            }

            public void setAnnotation_id_(String annotation_id_) {
                this.annotation_id_ = annotation_id_;
            }

            public String getUser_id_() {
                return user_id_;
            }

            public void setUser_id_(String user_id_) {
                this.user_id_ = user_id_;
            }

            public int getLine_width_() {
                return line_width_;
            }

            public void setLine_width_(int line_width_) {
                this.line_width_ = line_width_;
            }

            public int getLine_arrow_() {
                return line_arrow_;
            }

            public void setLine_arrow_(int line_arrow_) {
                this.line_arrow_ = line_arrow_;
            }

            public String getObject_id_() {
                return object_id_;
            }

            public void setObject_id_(String object_id_) {
                this.object_id_ = object_id_;
            }

            public int getTool_type_() {
                return tool_type_;
            }

            public void setTool_type_(int tool_type_) {
                this.tool_type_ = tool_type_;
            }

            public Rect getAnnotation_rect_() {
                return annotation_rect_;
            }

            public void setAnnotation_rect_(Rect annotation_rect_) {
                this.annotation_rect_ = annotation_rect_;
            }

            public Rect getDisplay_rect_() {
                return display_rect_;
            }

            public void setDisplay_rect_(Rect display_rect_) {
                this.display_rect_ = display_rect_;
            }

            public Rect getObject_rect_() {
                return object_rect_;
            }

            public void setObject_rect_(Rect object_rect_) {
                this.object_rect_ = object_rect_;
            }

            public MColor getFill_color_() {
                return fill_color_;
            }

            public void setFill_color_(MColor fill_color_) {
                this.fill_color_ = fill_color_;
            }

            public MColor getLine_color_() {
                return line_color_;
            }

            public void setLine_color_(MColor line_color_) {
                this.line_color_ = line_color_;
            }


            /**
             * The constructor order is bottom, left, right, top: new Rect(10, 0, 20, 5) gives
             * bottom 10, left 0, right 20, top 5. No check ties the values to each other.
             */
            public static class Rect {
                int bottom;
                int left;
                int right;
                int top;

                public Rect(int bottom, int left, int right, int top) {
                    this.bottom = bottom;
                    this.left = left;
                    this.right = right;
                    this.top = top;
                }

                public int getBottom() {
                    return bottom;
                }

                public void setBottom(int bottom) {
                    this.bottom = bottom;
                }

                public int getLeft() {
                    return left;
                }

                public void setLeft(int left) {
                    this.left = left;
                }

                public int getRight() {
                    return right;
                }

                public void setRight(int right) {
                    this.right = right;
                }

                public int getTop() {
                    return top;
                }

                public void setTop(int top) {
                    this.top = top;
                }

            }

                    /**
                     * The constructor takes alpha first, then red, green, blue; values are stored
                     * as given with no range check.
                     */
                    public static class MColor {
                    int a;
                    int r;
                    int g;
                    int b;

                            public MColor(int a, int r, int g, int b) {
                                this.a = a;
                                this.r = r;
                                this.g = g;
                                this.b = b;
                            }

                            public int getA() {
                                return a;
                            }

                            public void setA(int a) {
                                this.a = a;
                            }

                            public int getR() {
                                return r;
                            }

                            public void setR(int r) {
                                this.r = r;
                            }

                            public int getB() {
                                return b;
                            }

                            public void setB(int b) {
                                this.b = b;
                            }

                            public int getG() {
                                return g;
                            }

                            public void setG(int g) {
                                this.g = g;
                            }
                        }

            }


            /**
             * A point in ints; the no-argument constructor leaves x and y at 0.
             */
            public static class MPoint {
            int x;
            int y;

            public MPoint(){

            }

            public MPoint(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public int getX() {
                return x;
            }

            public void setX(int x) {
                this.x = x;
            }

            public int getY() {
                return y;
            }

            public void setY(int y) {
                this.y = y;
            }

            @Override
            public String toString() {
                // For new MPoint(3, 4) this returns "MPoint{x=3, y=4}".
                return "MPoint{" +
                        "x=" + x +
                        ", y=" + y +
                        '}';

            }

        }

}
}
