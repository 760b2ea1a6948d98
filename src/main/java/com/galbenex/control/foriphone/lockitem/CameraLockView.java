package com.galbenex.control.foriphone.lockitem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The lock screen's third page: a plain camera page. LockView opens CameraActivity when the pager
 * reaches it.
 */
public class CameraLockView extends LinearLayout {

    public CameraLockView(Context context) {
        super(context);
        initView();
    }

    public CameraLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        TextView label = new TextView(getContext());
        label.setText("Camera");
        label.setTextColor(Color.WHITE);
        addView(label);
    }
}
