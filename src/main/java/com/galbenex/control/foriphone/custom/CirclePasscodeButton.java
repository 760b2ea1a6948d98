/*
 * Round keypad key that inflates its own layout and shows a digit with an optional line of letters
 * under it, both read from XML attributes and shown in upper case. Only the constructors that
 * receive an AttributeSet build this content; the context-only constructor leaves the frame empty.
 */
package com.galbenex.control.foriphone.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galbenex.control.foriphone.R;

public class CirclePasscodeButton extends FrameLayout {
    private TextView tv_custom_shape_number;
    private TextView tv_custom_shape_text;
    private FrameLayout ll_parent_view;


    public CirclePasscodeButton(Context context) {
        super(context);

    }

    public CirclePasscodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);

    }

    public CirclePasscodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);

    }

    /**
     * Reads passcodeLetters, passcodeDigit and passcodeShowLetters from the CirclePasscodeButton
     * styleable. The letters stay visible unless passcodeShowLetters is false, and the
     * pressed-state background goes on the inner frame rather than on this view.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // When no inflater is returned, the key stays empty and no attributes are read.
        if (inflater != null) {
            // Inflated without a parent, so addView gives the root this frame's default layout
            // params instead of any set in the layout file.
            View rootView = inflater.inflate(R.layout.custom_shape_number_styleos9, null);

            addView(rootView);

            tv_custom_shape_number = (TextView) rootView.findViewById(R.id.tv_custom_shape_number);
            tv_custom_shape_text = (TextView) rootView.findViewById(R.id.tv_custom_shape_text);
            ll_parent_view = (FrameLayout) rootView.findViewById(R.id.ll_parent_view);

            // Set up a default TypedArray the custom attributes will be applied to.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePasscodeButton, defStyleAttr, 0);

            // Both strings must be set in XML, because toUpperCase is called on them.
            String strText = a.getString(R.styleable.CirclePasscodeButton_passcodeLetters);
            String strNum = a.getString(R.styleable.CirclePasscodeButton_passcodeDigit);
            boolean isShowCharNumber = a.getBoolean(R.styleable.CirclePasscodeButton_passcodeShowLetters, true);
            // The TypedArray is recycled as soon as its three values have been copied out, before
            // they are applied to the views.
            a.recycle();

            tv_custom_shape_text.setText(strText.toUpperCase());
            tv_custom_shape_number.setText(strNum.toUpperCase());
            tv_custom_shape_text.setVisibility(isShowCharNumber ? VISIBLE : GONE);

            ll_parent_view.setBackgroundResource(R.drawable.number_pressed);
        }
    }
}
