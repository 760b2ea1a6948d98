/*
 * Activity that collects a four-digit passcode from a ten-key pad, either to set a new passcode or
 * to remove the saved one, depending on the "requestcode" intent extra. onCreate decides how many
 * rounds of entry are needed and, when removing, loads the saved passcode to compare against.
 * bindView wires the keys and draws the first state through updateUI. Each key press goes through
 * onClick, which grows strPasscode and redraws the dots; at four digits it either stores the first
 * entry for confirmation or compares the entry with corePassCode. A match writes the result to
 * ContextSessionData and closes the activity, and a mismatch shakes the dots and clears the entry.
 */
package com.galbenex.control.foriphone.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.custom.CirclePasscodeButton;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class PinActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout rlt_layout_show_passcode_pass;
    private ImageView[] imv_passcode_dot;
    private CirclePasscodeButton[] btn_passcode_number;
    private TextView tv_passcode_clear;
    private TextView tv_passcode_emergency;
    public ImageView imv_blur;

    /**
     * Value a finished entry is compared against: the saved passcode when removing, or the first
     * entry when setting. It starts empty.
     */
    private String corePassCode = "";
    private String strPasscode = "";
    /**
     * Current round of entry, starting at 1. Only the first round of a two-round flow raises it,
     * to 2, and nothing lowers it again.
     */
    private int validateTime = 1;
    /**
     * Rounds of entry needed; onCreate replaces this value from the request code before any key
     * can be pressed.
     */
    private int numberOfValidateTime = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        // With REQUEST_OFF_PIN_CODE a single entry is checked against the saved passcode; any other
        // code needs an entry plus a matching confirmation.
        numberOfValidateTime = getIntent().getIntExtra("requestcode", 0) == MainActivity.REQUEST_OFF_PIN_CODE ? 1 : 2;

        if (getIntent().getIntExtra("requestcode", 0) == MainActivity.REQUEST_OFF_PIN_CODE) {
            this.corePassCode = ContextSessionData.getInstance(getBaseContext()).passCode;
        }

        bindView();
    }

    private void bindView() {
        rlt_layout_show_passcode_pass = (RelativeLayout) findViewById(R.id.rlt_layout_show_passcode_pass);

        imv_blur = (ImageView) findViewById(R.id.imv_blur);

        // Loads the wallpaper drawable into the backdrop image behind the pad.
        Glide.with(getBaseContext()).load(R.drawable.wallpager_01).into(imv_blur);

        imv_passcode_dot = new ImageView[4];
        imv_passcode_dot[0] = (ImageView) findViewById(R.id.imv_passcode_dot1);
        imv_passcode_dot[1] = (ImageView) findViewById(R.id.imv_passcode_dot2);
        imv_passcode_dot[2] = (ImageView) findViewById(R.id.imv_passcode_dot3);
        imv_passcode_dot[3] = (ImageView) findViewById(R.id.imv_passcode_dot4);

        btn_passcode_number = new CirclePasscodeButton[10];
        btn_passcode_number[0] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number0);
        btn_passcode_number[1] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number1);
        btn_passcode_number[2] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number2);
        btn_passcode_number[3] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number3);
        btn_passcode_number[4] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number4);
        btn_passcode_number[5] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number5);
        btn_passcode_number[6] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number6);
        btn_passcode_number[7] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number7);
        btn_passcode_number[8] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number8);
        btn_passcode_number[9] = (CirclePasscodeButton) findViewById(R.id.btn_layout_passcode_number9);

        // Every key reports to onClick, which finds the digit by its array index, so slot i must
        // hold the key for digit i.
        for (int i = 0; i < btn_passcode_number.length; i++) {
            btn_passcode_number[i].setOnClickListener(this);
        }

        tv_passcode_clear = (TextView) findViewById(R.id.tv_passcode_clear);
        tv_passcode_emergency = (TextView) findViewById(R.id.tv_passcode_emergency);
        tv_passcode_clear.setOnClickListener(this);
        tv_passcode_emergency.setOnClickListener(this);

        updateUI();
    }

    /**
     * Fills one dot per digit entered and leaves the rest empty: with two digits, dots 0 and 1 are
     * filled and dots 2 and 3 are not. The clear key reads Cancel on an empty entry, where onClick
     * closes the activity, and Delete otherwise.
     */
    private void updateUI() {
        for (int i = 0; i < imv_passcode_dot.length; i++) {
            if (i < strPasscode.length()) {
                Glide.with(getBaseContext()).load(R.drawable.password_input_background).crossFade().into(imv_passcode_dot[i]);
            } else {
                Glide.with(getBaseContext()).load(R.drawable.password_not_input_background).crossFade().into(imv_passcode_dot[i]);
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
                    // The digit is the key's array index, so pressing key 7 after 1 and 2 gives
                    // "127".
                    strPasscode = strPasscode + i;
                    updateUI();

                    if (strPasscode.length() == 4) { // all four digits entered
                        // Example when setting: entry 1234 in round 1 of 2 is stored as
                        // corePassCode and the pad clears, and entering 1234 again in round 2
                        // reaches the equality check and matches. Removing needs one round, so the
                        // first entry goes straight to the comparison with the saved passcode.
                        if(validateTime < numberOfValidateTime) {
                            validateTime ++;
                            corePassCode = strPasscode;
                            resetState();
                            Toast.makeText(this, "Confirm your passcode", Toast.LENGTH_LONG).show();
                        } else if (corePassCode.equals(strPasscode)) {
                            // Only REQUEST_ON_PIN_CODE saves the entry. Every other code, including
                            // a missing extra, ends by clearing the saved passcode.
                            if(getIntent().getIntExtra("requestcode", 0) == MainActivity.REQUEST_ON_PIN_CODE) {
                                ContextSessionData.getInstance(getBaseContext()).passCode = corePassCode;
                                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                                Toast.makeText(this, "Set passcode successful", Toast.LENGTH_LONG).show();
                            } else {
                                ContextSessionData.getInstance(getBaseContext()).passCode = "";
                                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                                Toast.makeText(this, "Remove passcode successful", Toast.LENGTH_LONG).show();
                            }

                            finish();
                        } else {
                            // The entry stays at four digits until the shake ends, so key presses
                            // during the 400 ms animation fail the length check and are ignored.
                            // validateTime is not lowered, so a wrong confirmation is retried
                            // against the same first entry.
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

        // Removes the last digit, or closes the activity when nothing has been entered.
        if (tv_passcode_clear == view) {
            if (strPasscode.length() != 0) {
                strPasscode = strPasscode.substring(0, strPasscode.length() - 1);
                updateUI();
            } else {
                finish();
            }
        }

        if (tv_passcode_emergency == view) {
        }
    }

    /**
     * Clears the entry and redraws the dots; onClick calls it after storing the first entry so the
     * confirmation starts from an empty pad.
     */
    public void resetState() {
        this.strPasscode = "";
        updateUI();
    }
}
