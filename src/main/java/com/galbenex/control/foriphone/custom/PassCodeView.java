/*
 * Lock-screen keypad overlay that unlocks when a four-digit entry matches the passcode saved in
 * ContextSessionData. Key presses go through onClick, which builds strPasscode and redraws the
 * dots with updateUI. Results leave the view as EventBus messages: an unlock event after a correct
 * entry, and a hide event from Cancel or a downward swipe. showPasscode and hidePassCode fade the
 * keypad in and out; they use isShow to skip repeat calls and currentAnimation to stop a running
 * fade before starting the next. LockPagerMessageEvent is posted with false when the keypad starts
 * to show and with true once it has finished hiding.
 */
package com.galbenex.control.foriphone.custom;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.activity.EmergencyActivity;
import com.galbenex.control.foriphone.gesture.OnSwipeListener;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.lockitem.MiddleLockScreenView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import org.greenrobot.eventbus.EventBus;

public class PassCodeView extends FrameLayout implements View.OnClickListener {
    private RelativeLayout rlt_layout_show_passcode_pass;
    private ImageView[] imv_passcode_dot;
    private CirclePasscodeButton[] btn_passcode_number;
    private TextView tv_passcode_clear;
    private TextView tv_passcode_emergency;
    private RelativeLayout rl_mainview_container;
    public ImageView imv_blur;
    /**
     * Fade started by showPasscode or hidePassCode, kept so the next call can stop it; a fade that
     * completes clears it.
     */
    YoYo.YoYoString currentAnimation;
    private View rootView;

    /**
     * Only a downward swipe is acted on, by posting the hide event. Every direction returns
     * whatever the superclass onSwipe returns.
     */
    private OnSwipeListener onSwipeListener = new OnSwipeListener() {
        @Override
        public boolean onSwipe(Direction direction) {
            switch (direction) {
                case down:
                    EventBus.getDefault().post(new PasscodeWantToHideItselfMessageEvent());
                    break;
                default:
                    break;
            }

            return super.onSwipe(direction);
        }
    };

    /**
     * Whether the keypad is meant to be on screen. It starts true and is flipped when a fade
     * starts, not when it ends, so a repeat call made during a fade is ignored.
     */
    private boolean isShow = true;

    /**
     * Digits entered so far, from zero to four.
     */
    private String strPasscode = "";

    public PassCodeView(@NonNull Context context) {
        super(context);

        initView();
    }

    public PassCodeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public PassCodeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Inflated without a parent and then added with explicit MATCH_PARENT params so it fills
        // this frame.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.passcode_layout, null);
        LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(rootView, params);

        bindView();
    }

    private void bindView() {
        imv_blur = (ImageView) rootView.findViewById(R.id.imv_blur);

        rl_mainview_container = (RelativeLayout) rootView.findViewById(R.id.rl_mainview_container);

        // The container consumes every touch and passes each one to the detector built on
        // onSwipeListener, so the detector sees the whole gesture.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), onSwipeListener);
        rl_mainview_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);

                return true;
            }
        });

        rlt_layout_show_passcode_pass = (RelativeLayout) rootView.findViewById(R.id.rlt_layout_show_passcode_pass);

        imv_passcode_dot = new ImageView[4];
        imv_passcode_dot[0] = (ImageView) rootView.findViewById(R.id.imv_passcode_dot1);
        imv_passcode_dot[1] = (ImageView) rootView.findViewById(R.id.imv_passcode_dot2);
        imv_passcode_dot[2] = (ImageView) rootView.findViewById(R.id.imv_passcode_dot3);
        imv_passcode_dot[3] = (ImageView) rootView.findViewById(R.id.imv_passcode_dot4);

        btn_passcode_number = new CirclePasscodeButton[10];
        btn_passcode_number[0] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number0);
        btn_passcode_number[1] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number1);
        btn_passcode_number[2] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number2);
        btn_passcode_number[3] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number3);
        btn_passcode_number[4] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number4);
        btn_passcode_number[5] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number5);
        btn_passcode_number[6] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number6);
        btn_passcode_number[7] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number7);
        btn_passcode_number[8] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number8);
        btn_passcode_number[9] = (CirclePasscodeButton) rootView.findViewById(R.id.btn_layout_passcode_number9);

        // Key i sits in slot i, and onClick appends that index as the digit.
        for (int i = 0; i < btn_passcode_number.length; i++) {
            btn_passcode_number[i].setOnClickListener(this);
        }

        tv_passcode_clear = (TextView) rootView.findViewById(R.id.tv_passcode_clear);
        tv_passcode_emergency = (TextView) rootView.findViewById(R.id.tv_passcode_emergency);
        tv_passcode_clear.setOnClickListener(this);
        tv_passcode_emergency.setOnClickListener(this);

        updateUI();
    }

    /**
     * Fills one dot per digit entered; for example, three digits fill dots 0 to 2 and leave dot 3
     * empty. The clear key reads Cancel when nothing is entered and Delete otherwise.
     */
    private void updateUI() {
        for (int i = 0; i < imv_passcode_dot.length; i++) {
            if (i < strPasscode.length()) {
                Glide.with(getContext()).load(R.drawable.password_input_background).crossFade().into(imv_passcode_dot[i]);
            } else {
                Glide.with(getContext()).load(R.drawable.password_not_input_background).crossFade().into(imv_passcode_dot[i]);
            }
        }

        if (strPasscode.length() == 0) {
            tv_passcode_clear.setText("Cancel");
        } else {
            tv_passcode_clear.setText("Delete");
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < btn_passcode_number.length; i++) {
            if (view == btn_passcode_number[i]) {
                if (strPasscode.length() < 4) {
                    strPasscode = strPasscode + i;
                    updateUI();

                    if (strPasscode.length() == 4) { // if ready to unlock
                        // The saved passcode is read again on every attempt, so with a saved
                        // "1234" the presses 1, 2, 3, 4 match here.
                        if (ContextSessionData.getInstance(getContext()).passCode.equals(strPasscode)) {
                            // isShow is cleared before the fade, so hidePassCode skips this view
                            // and a later showPasscode call will run. This 200 ms fade is not
                            // stored in currentAnimation.
                            isShow = false;
                            YoYo.with(Techniques.FadeOutDown)
                                    .duration(200)
                                    .onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            // Once the fade ends, the view is hidden before the
                                            // unlock event is posted.
                                            setVisibility(GONE);
                                            EventBus.getDefault().post(new PasscodeWantToUnlockMessageEvent());
                                        }
                                    }).playOn(rootView);
                        } else {
                            // On a mismatch the four digits stay until the 400 ms shake ends, so
                            // keys pressed meanwhile are ignored; then the entry and the dots
                            // clear.
                            YoYo.with(Techniques.Shake)
                                    .duration(400)
                                    .onEnd(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            strPasscode = "";
                                            updateUI();
                                        }
                                    }).playOn(rlt_layout_show_passcode_pass);
                        }
                    }
                }
                return;
            }
        }

        // Deletes the last digit, or asks the host to hide the keypad when the entry is empty.
        if (tv_passcode_clear == view) {
            if (strPasscode.length() != 0) {
                strPasscode = strPasscode.substring(0, strPasscode.length() - 1);
                updateUI();
            } else {
                EventBus.getDefault().post(new PasscodeWantToHideItselfMessageEvent());
            }
        }

        if (tv_passcode_emergency == view) {
            // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a context that is
            // not an activity.
            Intent intent = new Intent(getContext(), EmergencyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    /**
     * Clears the entry and redraws the dots without touching visibility or isShow.
     */
    public void resetState() {
        this.strPasscode = "";
        updateUI();
    }

    /**
     * Posted after a correct entry, once the fade-out has ended and the view is GONE.
     */
    public static class PasscodeWantToUnlockMessageEvent {
    }

    /**
     * Posted by Cancel on an empty entry and by a downward swipe; this view does not hide itself
     * in response.
     */
    public static class PasscodeWantToHideItselfMessageEvent {
    }

    public static class PasscodeWantToOpenEmergencyMessageEvent {
        private boolean show;

        public PasscodeWantToOpenEmergencyMessageEvent(boolean show) {
            this.show = show;
        }

        public boolean isShow() {
            return show;
        }
    }

    /**
     * Does nothing if the keypad is already shown. Otherwise it posts LockPagerMessageEvent(false)
     * at once, stops any running fade, and fades the keypad in over 200 ms.
     */
    public void showPasscode() {
        if(!isShow) {
            isShow = true;
            EventBus.getDefault().post(new MiddleLockScreenView.LockPagerMessageEvent(false));

            if(currentAnimation != null) {
                currentAnimation.stop();
                currentAnimation = null;
            }

            currentAnimation = YoYo.with(Techniques.FadeInUp)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // Visibility is restored when the fade starts rather than before
                            // playOn, so the view appears together with the start of the fade.
                            setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            currentAnimation = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(rootView);
        }
    }

    /**
     * If the keypad is shown, fades it out over duration ms. Visibility drops to GONE and
     * LockPagerMessageEvent(true) is posted only when the fade ends uncancelled.
     */
    public void hidePassCode(int duration) {
        if (isShow) {
            isShow = false;
            if (currentAnimation != null) {
                currentAnimation.stop();
                currentAnimation = null;
            }

            currentAnimation = YoYo.with(Techniques.FadeOutDown)
                    .duration(duration)
                    .withListener(new Animator.AnimatorListener() {
                        // Each hide fade gets its own listener, so this flag records only that
                        // fade's cancellation.
                        private boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // A cancelled fade ends here too: showPasscode stopped it, and the
                            // keypad it shows stays up with the pager held.
                            if (cancelled) {
                                return;
                            }
                            EventBus.getDefault().post(new MiddleLockScreenView.LockPagerMessageEvent(true));
                            currentAnimation = null;
                            setVisibility(GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(rootView);
        }
    }
}
