/*
 * Hands the user to the system emergency dialer and reports through the default EventBus that the
 * detour began (event false) and ended (event true). A close-dialogs receiver is registered in
 * onCreate and removed in onDestroy. When the dialer returns any result, the activity posts true
 * and finishes.
 */
package com.galbenex.control.foriphone.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galbenex.control.foriphone.custom.PassCodeView;
import com.galbenex.control.foriphone.ultil.Ultility;

import org.greenrobot.eventbus.EventBus;

public class EmergencyActivity extends AppCompatActivity {

    /**
     * Posts true if the system closes its dialogs while the dialer is shown, without finishing;
     * the activity stays until a result arrives.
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
        // Posted before launching, so listeners get false first and true when the user comes back.
        EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(false));

        // A device without this dialer action brings the lock screen back and closes, as a
        // result does.
        Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivityForResult(intent, 12);
        } catch (ActivityNotFoundException e) {
            EventBus.getDefault().post(new PassCodeView.PasscodeWantToOpenEmergencyMessageEvent(true));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither requestCode 12 nor resultCode is checked; any return from the dialer ends the
        // activity.
        super.onActivityResult(requestCode, resultCode, data);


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
