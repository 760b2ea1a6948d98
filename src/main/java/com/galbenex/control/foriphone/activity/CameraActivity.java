/*
 * Opens the device camera app over this screen and reports through the default EventBus when that
 * detour starts and ends. On create it registers a receiver for the system close-dialogs
 * broadcast, posts a PasscodeWantToOpenEmergencyMessageEvent with false, then launches the
 * image-capture intent. A camera result, a close-dialogs broadcast, or the Ok button of the
 * failure dialog each post the same event with true; the result and Ok paths also finish the
 * activity.
 */
package com.galbenex.control.foriphone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galbenex.control.foriphone.custom.PassCodeView;
import com.galbenex.control.foriphone.ultil.Ultility;

import org.greenrobot.eventbus.EventBus;

public class CameraActivity extends AppCompatActivity{

    /**
     * Runs when the system closes its dialogs, as it does when Home or recent apps is pressed; it
     * posts true but leaves this activity open.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Ultility.log("receiver ACTION_CLOSE_SYSTEM_DIALOGS");
            EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(true));
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver();
        EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(false));

        // Launching can throw, for example a SecurityException when the app declares the camera
        // permission without it being granted, or when no camera app exists.
        try{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 12);
        }catch (Exception e){
            new MaterialDialog.Builder(this)
                    .content("Please allow camera permission in setting")
                    .positiveText("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Only Ok posts true and closes; dismissing the dialog another way
                            // does neither.
                            EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(true));
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are not checked, so a taken photo and a cancel end here the
        // same way.
        EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(true));
        finish();
    }

    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver()
    {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver()
    {
        unregisterReceiver(mBroadcastReceiver);
    }
}
