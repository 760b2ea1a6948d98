/*
 * Vertical slider that moves a 0 to 100 progress bar in steps of 4 while a finger drags over a
 * touch area, and shows a volume or brightness icon. initView inflates the layout, reads
 * controlType and calls bindView, which picks the icon and attaches the touch handler. onTouch
 * then moves the bar and reports each new value to the registered OnProgressChangedListener.
 * setProgress moves the bar from code without notifying the listener.
 */
package com.galbenex.control.foriphone.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galbenex.control.foriphone.R;

public class ControlSeekbarIos11 extends FrameLayout implements View.OnTouchListener {
    private ProgressBar progress_bar;
    private ImageView imv_icon;
    private boolean isVolume;
    private View touchable_view;
    /**
     * Y position that the next move is measured from; it is set on touch down and moved forward
     * after each step.
     */
    private float previousTouchDownPosY;
    /**
     * Last value given to the bar, either by dragging or through setProgress.
     */
    private int toProgress = 0;
    private OnProgressChangedListener onProgressChangedListener;

    public ControlSeekbarIos11(Context context) {
        super(context);
    }

    public ControlSeekbarIos11(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);

    }

    public ControlSeekbarIos11(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    /**
     * Removes any existing children first, then inflates with attachToRoot so the layout's views
     * become children of this frame and the findViewById calls in bindView can find them.
     */
    private void initView(AttributeSet attrs, int defStyleAttr) {
        this.toProgress = 0;

        removeAllViews();

        LayoutInflater.from(getContext()).inflate(R.layout.control_seekbar_ios11_layout, this, true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ControlCenterView, defStyleAttr, 0);

        // controlType 0 shows the brightness icon, and any other value shows the volume icon.
        isVolume = a.getInt(R.styleable.ControlCenterView_controlType, 0) != 0;
        a.recycle();

        bindView();
    }

    private void bindView() {
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        imv_icon = (ImageView) findViewById(R.id.imv_progress_ic);

        touchable_view = findViewById(R.id.touchable_view);
        touchable_view.setOnTouchListener(this);

        if (isVolume) {
            imv_icon.setImageResource(R.drawable.icon_volume);
        } else {
            imv_icon.setImageResource(R.drawable.icon_brightness);
        }
    }

    /**
     * Returns true for every event so the touch area keeps receiving the moves that follow a touch
     * down.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                previousTouchDownPosY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float movePosY = event.getY();
                // Moves of 5 px or less from the reference point are ignored. Each larger move
                // changes progress by exactly 4, however far the finger went, so one 40 px move
                // counts the same as a 6 px one.
                if (Math.abs(movePosY - previousTouchDownPosY) > 5) {
                    int newProgress = progress_bar.getProgress();
                    // A smaller Y means the finger moved up, which raises progress.
                    if (movePosY < previousTouchDownPosY) {
                        if (newProgress < 100) {
                            newProgress += 4;
                        }
                    } else {
                        if (newProgress > 0) {
                            newProgress -= 4;
                        }
                    }

                    // Clamps to 0..100: 98 moving up becomes 102 and is cut to 100, and 2 moving
                    // down becomes -2 and is raised to 0. At either end the unchanged value is
                    // still sent to the listener.
                    if (newProgress > 100) {
                        newProgress = 100;
                    }

                    if (newProgress < 0) {
                        newProgress = 0;
                    }

                    this.toProgress = newProgress;
                    progress_bar.setProgress(this.toProgress);
                    previousTouchDownPosY = movePosY;
                    if (onProgressChangedListener != null) {
                        onProgressChangedListener.onProgressChanged(this.toProgress);
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Sets the bar directly, with no clamping and no listener call.
     */
    public void setProgress(int progress) {
        this.toProgress = progress;
        this.progress_bar.setProgress(this.toProgress);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        this.onProgressChangedListener = onProgressChangedListener;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }
}
