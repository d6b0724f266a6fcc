/*
 * Implements a whiteboard drawing toolbar. It inflates a panel of tool buttons, a colour palette
 * and a line-width slider, and tracks the current tool type, line colour and line width. Tool
 * clicks go through setTool, palette clicks through updateColorView and slider moves through
 * onProgressChanged. Each of these bundles the three current values into a DrawToolbarObj and
 * hands it to the registered DrawToolbarListener. A check box shows or hides the whole panel. The
 * palette hides itself once three seconds pass with no palette or slider activity, using a Handler
 * and two flags shared by the click code and a delayed runnable.
 */
package cn.priladex.avd;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.priladex.R;

/**
 * The view is its own click listener and seek bar listener, so onClick tells the buttons apart by
 * view id.
 */
public class WhiteboardToolView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public Context context;
    private View view;

    public LinearLayout ll_draw_tool;
    private ImageView iv_fountain_pen;
    private LinearLayout ll_fountain_pen;
    private ImageView iv_fluorescent_pen;
    private LinearLayout ll_fluorescent_pen;
    private ImageView iv_color;
    private LinearLayout ll_color;
    public LinearLayout ll_set_color;
    private SeekBar sb_line_size;
    private TextView tv_line_size;
    private ImageView iv_rubber;
    private LinearLayout ll_rubber;
    private LinearLayout ll_arrow;
    private ImageView iv_arrow;
    public LinearLayout ll_laser_pen;
    private ImageView iv_laser_pen;
    private TextView tv_fountain_pen;
    private TextView tv_fluorescent_pen;
    private TextView tv_color;
    private TextView tv_arrow;
    private TextView tv_laser_pen;
    private TextView tv_rubber;
    private ImageView iv_line_color_red;
    private ImageView iv_line_color_pink;
    private ImageView iv_line_color_yellow;
    private ImageView iv_line_color_green;
    private ImageView iv_line_color_light_blue;
    private ImageView iv_line_color_blue;
    private ImageView iv_line_color_purple;
    public CheckBox rb_draw_tool;

    /**
     * Palette picks and slider moves set this to false. Each three-second timer tick resets it to
     * true, and the palette hides if the flag is already true when a tick runs.
     */
    private boolean isColorToolbarLongTimeNoTouch = true;//判断三秒内没点击颜色Toolbar
    /**
     * Drives only the palette auto-hide timer. removeCallbacksAndMessages(null) drops every
     * runnable still pending on it.
     */
    private Handler colorToolbarHandler = new Handler();
    /**
     * Mirrors the check box state; it is written by the check listener and not read here.
     */
    public boolean isDrawToolViewVisible = true;
    /**
     * While true, a pending auto-hide runnable does nothing. Only opening the palette in
     * colorToolbarTouchEvent sets it to false.
     */
    public boolean isClose_ColorToolbarHandler = true;

    /**
     * Kept between 1 and 10 by the slider maximum and the clamp in onProgressChanged.
     */
    private int lineWidth;
    /**
     * ARGB value whose alpha is 127 for the fluorescent pen and 255 for every other tool.
     */
    private int lineColor;
    private WhiteboardDrawView.ToolType toolType = WhiteboardDrawView.ToolType.POLY_LINE;

    /**
     * May be null; every notification checks it first.
     */
    public DrawToolbarListener drawToolbarListener;

    /**
     * Every constructor runs viewInit before dataInit, because dataInit uses the child views that
     * viewInit looks up.
     */
    public WhiteboardToolView(Context context) {
        super(context);
        this.context = context;
        viewInit(context);
        dataInit();
    }

    public WhiteboardToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        viewInit(context);
        dataInit();
    }

    public WhiteboardToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        viewInit(context);
        dataInit();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void viewInit(Context context) {
        // Inflating with attachToRoot true adds the layout as children of this view and returns
        // this view, so the lookups below search the inflated children.
        view = LayoutInflater.from(context).inflate(R.layout.cn_priladex_draw_tool_view, WhiteboardToolView.this, true);

        ll_draw_tool = (LinearLayout) view.findViewById(R.id.ll_draw_tool);
        iv_fountain_pen = (ImageView) view.findViewById(R.id.iv_fountain_pen);
        iv_fluorescent_pen = (ImageView) view.findViewById(R.id.iv_fluorescent_pen);
        ll_fountain_pen = (LinearLayout) view.findViewById(R.id.ll_fountain_pen);
        ll_fluorescent_pen = (LinearLayout) view.findViewById(R.id.ll_fluorescent_pen);
        iv_color = (ImageView) view.findViewById(R.id.iv_color);
        ll_color = (LinearLayout) view.findViewById(R.id.ll_color);
        iv_rubber = (ImageView) view.findViewById(R.id.iv_rubber);
        ll_rubber = (LinearLayout) view.findViewById(R.id.ll_rubber);
        ll_set_color = (LinearLayout) view.findViewById(R.id.ll_set_color);
        sb_line_size = (SeekBar) view.findViewById(R.id.sb_line_size);
        tv_line_size = (TextView) view.findViewById(R.id.tv_line_size);
        ll_arrow = (LinearLayout) view.findViewById(R.id.ll_arrow);
        iv_arrow = (ImageView) view.findViewById(R.id.iv_arrow);
        ll_laser_pen = (LinearLayout) view.findViewById(R.id.ll_laser_pen);
        iv_laser_pen = (ImageView) view.findViewById(R.id.iv_laser_pen);
        tv_fountain_pen = (TextView) view.findViewById(R.id.tv_fountain_pen);
        tv_fluorescent_pen = (TextView) view.findViewById(R.id.tv_fluorescent_pen);
        tv_color = (TextView) view.findViewById(R.id.tv_color);
        tv_arrow = (TextView) view.findViewById(R.id.tv_arrow);
        tv_rubber = (TextView) view.findViewById(R.id.tv_rubber);
        tv_laser_pen = (TextView) view.findViewById(R.id.tv_laser_pen);
        iv_line_color_red = (ImageView) view.findViewById(R.id.iv_line_color_red);
        iv_line_color_pink = (ImageView) view.findViewById(R.id.iv_line_color_pink);
        iv_line_color_yellow = (ImageView) view.findViewById(R.id.iv_line_color_yellow);
        iv_line_color_green = (ImageView) view.findViewById(R.id.iv_line_color_green);
        iv_line_color_light_blue = (ImageView) view.findViewById(R.id.iv_line_color_light_blue);
        iv_line_color_blue = (ImageView) view.findViewById(R.id.iv_line_color_blue);
        iv_line_color_purple = (ImageView) view.findViewById(R.id.iv_line_color_purple);
        rb_draw_tool = (CheckBox) view.findViewById(R.id.rb_draw_tool);
        // Checking the box shows the tool panel; unchecking hides both the panel and the colour
        // palette. Either way the closed flag is set to true, so any pending auto-hide tick
        // becomes a no-op without being removed from the Handler.
        rb_draw_tool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChicked) {//选中为true
                if (isChicked) {
                    ll_draw_tool.setVisibility(View.VISIBLE);
                    isDrawToolViewVisible = true;
                    isClose_ColorToolbarHandler = true;
                } else {
                    isClose_ColorToolbarHandler = true;
                    ll_set_color.setVisibility(View.GONE);
                    ll_draw_tool.setVisibility(View.GONE);
                    isDrawToolViewVisible = false;
                }
                // Reports the new checked state so the host can react to the panel being shown or
                // hidden.
                if (drawToolbarListener != null) {
                    drawToolbarListener.isDrawToolbarVisible(isChicked);
                }
            }
        });

        // All tool buttons and palette swatches share the one onClick dispatcher.
        ll_fountain_pen.setOnClickListener(this);
        ll_fluorescent_pen.setOnClickListener(this);
        ll_color.setOnClickListener(this);
        ll_arrow.setOnClickListener(this);
        ll_laser_pen.setOnClickListener(this);
        ll_rubber.setOnClickListener(this);
        iv_line_color_red.setOnClickListener(this);
        iv_line_color_pink.setOnClickListener(this);
        iv_line_color_yellow.setOnClickListener(this);
        iv_line_color_green.setOnClickListener(this);
        iv_line_color_light_blue.setOnClickListener(this);
        iv_line_color_blue.setOnClickListener(this);
        iv_line_color_purple.setOnClickListener(this);
    }

    private void dataInit() {
        // Starts with a 3 px red line on the fountain pen.
        lineWidth = 3;
        lineColor = getResources().getColor(R.color.cn_priladex_red);
        // Runs during construction, before any listener can be registered, so it only sets up the
        // button highlight and the colour alpha.
        setTool(WhiteboardDrawView.ToolType.POLY_LINE);
        iv_color.setBackgroundColor(getResources().getColor(R.color.cn_priladex_red));
        // Progress runs from 0 to 10, and onProgressChanged raises 0 to 1.
        sb_line_size.setMax(10);
        // The progress is set before the listener is attached, so this initial value does not
        // trigger onProgressChanged.
        sb_line_size.setProgress(lineWidth);
        sb_line_size.setOnSeekBarChangeListener(this);
        tv_line_size.setText(getContext().getResources().getString(R.string.line_width) + "(" + lineWidth + "px)");
    }

    @Override
    public void onClick(View view) {
        // The colour button toggles the palette. Tool buttons call setTool and swatches call
        // updateColorView; a click on any other id does nothing.
        int viewId = view.getId();
        if (viewId == R.id.ll_fountain_pen) {
            setTool(WhiteboardDrawView.ToolType.POLY_LINE);

        } else if (viewId == R.id.ll_fluorescent_pen) {
            setTool(WhiteboardDrawView.ToolType.FLUORESCENT_PEN);

        } else if (viewId == R.id.ll_color) {
            colorToolbarTouchEvent();

        } else if (viewId == R.id.ll_arrow) {
            setTool(WhiteboardDrawView.ToolType.LOCAL_ARROW);

        } else if (viewId == R.id.ll_laser_pen) {
            setTool(WhiteboardDrawView.ToolType.LASER_PEN);

        } else if (viewId == R.id.ll_rubber) {
            setTool(WhiteboardDrawView.ToolType.RUBBER_LINE);

        } else if (viewId == R.id.iv_line_color_red) {
            updateColorView(R.color.cn_priladex_red);

        } else if (viewId == R.id.iv_line_color_pink) {
            updateColorView(R.color.cn_priladex_pink);

        } else if (viewId == R.id.iv_line_color_yellow) {
            updateColorView(R.color.cn_priladex_yellow);

        } else if (viewId == R.id.iv_line_color_green) {
            updateColorView(R.color.cn_priladex_green);

        } else if (viewId == R.id.iv_line_color_light_blue) {
            updateColorView(R.color.cn_priladex_light_blue);

        } else if (viewId == R.id.iv_line_color_blue) {
            updateColorView(R.color.cn_priladex_blue);

        } else if (viewId == R.id.iv_line_color_purple) {
            updateColorView(R.color.cn_priladex_purple);
        }
    }

    /**
     * 颜色Toolbar的触摸事件
     */
    private void colorToolbarTouchEvent() {
        // A click while the palette is visible closes it and cancels the timer. A click while it
        // is hidden opens it, clears any old timer and starts a new three-second check.
        if (ll_set_color.getVisibility() == View.VISIBLE) {
            ll_set_color.setVisibility(View.GONE);
            isColorToolbarLongTimeNoTouch = true;
            colorToolbarHandler.removeCallbacksAndMessages(null);
            isClose_ColorToolbarHandler = true;
        } else {
            ll_set_color.setVisibility(View.VISIBLE);
            colorToolbarHandler.removeCallbacksAndMessages(null);
            isColorToolbarLongTimeNoTouch = true;
            isClose_ColorToolbarHandler = false;
            // Each tick either hides the palette or clears the activity flag and reposts itself.
            // For example, if the palette opens at 0 s and a colour is picked at 2 s, the 3 s tick
            // sees activity, resets the flag and reposts. The 6 s tick then sees none and hides
            // the palette, so it closes between three and six seconds after the last activity.
            colorToolbarHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isClose_ColorToolbarHandler){
                        if (isColorToolbarLongTimeNoTouch) {
                            ll_set_color.setVisibility(View.GONE);
                        } else {
                            isColorToolbarLongTimeNoTouch = true;
                            colorToolbarHandler.postDelayed(this, 3000);
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * 点击颜色后更新颜色布局
     *
     * @param resId 颜色id
     */
    private void updateColorView(int resId) {
        // Reads the swatch colour, adjusts its alpha for the current tool, marks palette activity
        // and notifies the listener with the unchanged tool and width. The palette stays open.
        int color = getResources().getColor(resId);
        if (toolType == WhiteboardDrawView.ToolType.FLUORESCENT_PEN) {
            // Integer division gives alpha 127, so fluorescent strokes are about half transparent
            // while keeping the picked RGB.
            lineColor = Color.argb(255 / 2, Color.red(color), Color.green(color), Color.blue(color));
        } else {
            lineColor = color;
        }
        // The colour button always shows the opaque swatch colour, even when lineColor carries
        // alpha 127.
        iv_color.setBackgroundColor(color);
        isColorToolbarLongTimeNoTouch = false;
        if (drawToolbarListener != null) {
            drawToolbarListener.onToolbarListener(new DrawToolbarObj(toolType, lineColor, lineWidth));
        }
    }

    /**
     * 根据type设置toolbar item
     *
     * @param type
     */
    private void setTool(WhiteboardDrawView.ToolType type) {
        // Resets every tool icon and label to the unselected look, then the switch highlights only
        // the chosen tool.
        iv_fountain_pen.setBackgroundResource(R.drawable.cn_priladex_iv_fountain_pen_no_select);
        iv_fluorescent_pen.setBackgroundResource(R.drawable.cn_priladex_iv_fluorescent_pen_no_select);
        iv_arrow.setBackgroundResource(R.drawable.cn_priladex_iv_arrow_no_select);
        iv_rubber.setBackgroundResource(R.drawable.cn_priladex_iv_rubber_no_select);
        iv_laser_pen.setBackgroundResource(R.drawable.cn_priladex_iv_laser_pen_no_select);
        tv_fountain_pen.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        tv_fluorescent_pen.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        tv_color.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        tv_arrow.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        tv_rubber.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        tv_laser_pen.setTextColor(getResources().getColor(R.color.cn_priladex_White));
        // Restores full alpha when leaving the fluorescent pen. For example, a line colour with
        // alpha 127 becomes alpha 255 with the same RGB when the arrow is picked.
        if (type != WhiteboardDrawView.ToolType.FLUORESCENT_PEN) {
            lineColor = Color.argb(255, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
        }
        switch (type) {
            case POLY_LINE:
                iv_fountain_pen.setBackgroundResource(R.drawable.cn_priladex_iv_fountain_pen);
                tv_fountain_pen.setTextColor(getResources().getColor(R.color.cn_priladex_tool_text_blue));
                break;
            case FLUORESCENT_PEN:
                iv_fluorescent_pen.setBackgroundResource(R.drawable.cn_priladex_iv_fluorescent_pen);
                tv_fluorescent_pen.setTextColor(getResources().getColor(R.color.cn_priladex_tool_text_blue));
                // Choosing the fluorescent pen halves the alpha of the current colour to 127, so
                // switching back and forth never stacks the reduction.
                lineColor = Color.argb(255 / 2, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
                break;
            case LOCAL_ARROW:
                iv_arrow.setBackgroundResource(R.drawable.cn_priladex_iv_arrow);
                tv_arrow.setTextColor(getResources().getColor(R.color.cn_priladex_tool_text_blue));
                break;
            case RUBBER_LINE:
                iv_rubber.setBackgroundResource(R.drawable.cn_priladex_iv_rubber);
                tv_rubber.setTextColor(getResources().getColor(R.color.cn_priladex_tool_text_blue));
                break;
            case LASER_PEN:
                iv_laser_pen.setBackgroundResource(R.drawable.cn_priladex_iv_laser_pen);
                tv_laser_pen.setTextColor(getResources().getColor(R.color.cn_priladex_tool_text_blue));
                break;
        }
        // Stored after the colour adjustment, so later colour picks in updateColorView apply the
        // alpha rule for this tool.
        toolType = type;
        if (drawToolbarListener != null) {
            drawToolbarListener.onToolbarListener(new DrawToolbarObj(toolType, lineColor, lineWidth));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moving the slider counts as palette activity and pushes back the auto-hide.
        isColorToolbarLongTimeNoTouch = false;
        lineWidth = progress;
        // Progress 0 becomes width 1, so the listener never receives width 0.
        if (lineWidth == 0) {
            lineWidth = 1;
        }
        // The label is built from the raw progress value rather than from lineWidth.
        tv_line_size.setText(getContext().getResources().getString(R.string.line_width) + "(" + progress + "px)");
        if (drawToolbarListener != null) {
            drawToolbarListener.onToolbarListener(new DrawToolbarObj(toolType, lineColor, lineWidth));
        }
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; no action is needed when a drag starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Required by the interface; each change is already handled in onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * CompoundButton fires its check listener only when the state actually changes, so this runs
     * the show or hide logic and notifies the listener only on a real change.
     */
    public void setDrawToolState(boolean isChecked) {
        rb_draw_tool.setChecked(isChecked);
    }

    /**
     * Non-static inner class holding a snapshot of tool, colour and width; each change creates a
     * new instance. The one-argument constructor leaves colour and width at 0.
     */
    public class DrawToolbarObj {
        private WhiteboardDrawView.ToolType toolType;
        private int lineColor;
        private int lineWidth;

        public DrawToolbarObj(WhiteboardDrawView.ToolType toolType) {
            this.toolType = toolType;
        }

        public DrawToolbarObj(WhiteboardDrawView.ToolType toolType, int lineColor, int lineWidth) {
            this.toolType = toolType;
            this.lineColor = lineColor;
            this.lineWidth = lineWidth;
        }

        public WhiteboardDrawView.ToolType getToolType() {
            return toolType;
        }

        public void setToolType(WhiteboardDrawView.ToolType toolType) {
            this.toolType = toolType;
        }

        public int getLineColor() {
            return lineColor;
        }

        public void setLineColor(int lineColor) {
            this.lineColor = lineColor;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        public void setLineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
        }

        @Override
        public String toString() {
            // Produces a readable dump of the three fields, with colour and width printed as
            // decimal ints.
            return "DrawToolbarObj{" +
                    "toolType=" + toolType +
                    ", lineColor=" + lineColor +
                    ", lineWidth=" + lineWidth +
                    '}';
        }
    }

    /**
     * Registers the single listener used for both tool and visibility events, replacing any
     * listener set before.
     */
    public void setDrawToolViewVisibleListener(DrawToolbarListener drawToolbarListener) {
        this.drawToolbarListener = drawToolbarListener;
    }

    /**
     * onToolbarListener receives every tool, colour or width change; isDrawToolbarVisible receives
     * the check box state whenever it changes.
     */
    public interface DrawToolbarListener {
        public void onToolbarListener(DrawToolbarObj drawToolbarObj);

        public void isDrawToolbarVisible(boolean isDrawToolbarVisible);
    }

}
