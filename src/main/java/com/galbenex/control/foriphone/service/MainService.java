/*
 * Runs as a long-lived service that keeps a lock screen window (LockView) and an optional night
 * shift overlay in step with device state. onCreate registers system broadcast receivers, a
 * telephony listener, an in-app notification receiver and an EventBus subscription; it also starts
 * a one-second clock tick and builds the LockView. onDestroy undoes each of these and removes both
 * windows. Screen-off, boot and preview events attach the lock view and reset it. Battery, Wi-Fi,
 * airplane, Bluetooth and signal changes are pushed into its status bar or control center, each
 * only when mLockView is non-null, while call state is posted as an EventBus event. The mLockView
 * and nightShiftView fields are the state shared by all these callbacks.
 */
package com.galbenex.control.foriphone.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.galbenex.control.foriphone.activity.MainActivity;
import com.galbenex.control.foriphone.custom.ControlCenterView;
import com.galbenex.control.foriphone.custom.PassCodeView;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.instance.SessionData;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.model.LockNotifyModel;
import com.galbenex.control.foriphone.ultil.Ultility;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service {

    /** True from onCreate to onDestroy; Ultility.startService reads it. */
    public static boolean isMainServiceRunning = false;

    /**
     * Set only through initLockView, first from onCreate. Receivers check it for null before
     * touching it.
     */
    private LockView mLockView;
    /**
     * Non-null exactly while the night shift overlay is attached to the window manager.
     * initNightShiftView and removeNightShiftView keep this in step.
     */
    private View nightShiftView;
    /**
     * Written only by the call-state listener: true after a ringing callback until the next idle
     * or off-hook callback.
     */
    boolean phoneRinging = false;
    private MyPhoneStateListener phoneStateListener;

    private BroadcastReceiver mMainBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every screen and boot event is ignored while the feature is disabled in
            // ContextSessionData, so the lock view is neither attached nor refreshed.
            if (ContextSessionData.getInstance(getBaseContext()).isEnable) {
                switch (intent.getAction()) {
                    case Intent.ACTION_BOOT_COMPLETED:
                        Ultility.log("Boot completed ...");
                        addLockView();
                        mLockView.resetState();
                        break;
                    // Screen off attaches the lock view and resets it, so it is already in place
                    // when the screen next turns on.
                    case Intent.ACTION_SCREEN_OFF:
                        Ultility.log("Screen off ...");
                        addLockView();
                        mLockView.resetState();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        Ultility.log("Screen on ...");
                        if (mLockView != null) {
                            mLockView.updateData();
                            hideNavigationBar();
                        }
                        // Asks NotificationService for its notifications via an in-app broadcast
                        // carrying ACTION_NOTIFICATION_FETCH. Notification lists from that service
                        // arrive in mNotificationReceiver.
                        Intent fetchIntent = new Intent(NotificationService.BROADCAST_FROM_MAIN_SERVICE);
                        fetchIntent.putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.ACTION_NOTIFICATION_FETCH);
                        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(fetchIntent);
                        break;
                }
            }
        }
    };

    private BroadcastReceiver mBatteryChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Falls back to 50 when either extra is missing. Example: level 37 with scale 100
            // gives 37, and level 150 with scale 200 gives 75. The float division keeps the
            // fraction until the cast truncates it.
            int batteryPercentage = 50;
            if (level != -1 && scale != -1) {
                batteryPercentage = (int) ((float) level / scale * 100.0f);
            }

            // Check wire is connected
            boolean isCharging = false;
            // AC and USB count as charging and 0 (unplugged) as not. Any other plugged value, or a
            // missing extra (-1), leaves isCharging false.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                isCharging = true;
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                isCharging = true;
            } else if (plugged == 0) {
                isCharging = false;
            }
            if (mLockView != null) {
                mLockView.subStatusBar.setBatteryLevel(batteryPercentage, isCharging);
            }
        }
    };

    private BroadcastReceiver mWifiSignalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both connectivity and Wi-Fi state actions land here. The status bar reads the
            // current state from WifiManager, not from the intent extras.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mLockView != null) {
                mLockView.subStatusBar.updateNetworkState(wifiManager);
            }

            if (mLockView != null && mLockView.control_center_view != null) {
                mLockView.control_center_view.updateUI();
            }

        }
    };

    private BroadcastReceiver mAirplaneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ultility.log("airplane change ...");
            // Same refresh pattern as the Wi-Fi receiver: the status bar first, then the control
            // center when it exists.
            if (mLockView != null) {
                mLockView.subStatusBar.updateAirPlaneStatus();
            }
            if (mLockView != null && mLockView.control_center_view != null) {
                mLockView.control_center_view.updateUI();
            }

        }
    };


    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Ultility.log("bluethooth change ...");
            // Only the ON and OFF states set the icon; transitional states and ERROR fall to
            // default and leave it unchanged. The control center below is still refreshed for
            // every action.
            if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (mLockView != null) {
                            mLockView.subStatusBar.updateBlueToothStatus(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (mLockView != null) {
                            mLockView.subStatusBar.updateBlueToothStatus(true);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (mLockView != null && mLockView.control_center_view != null) {
                mLockView.control_center_view.updateUI();
            }
        }
    };

    /**
     * Bound to the main looper, so the clock tick runs on the UI thread, where views may be
     * touched.
     */
    private Handler mhandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms, giving a one-second clock tick. onCreate starts it, and
     * removeCallbacks in onDestroy is what stops the loop.
     */
    private Runnable mTimeRunnale = new Runnable() {
        @Override
        public void run() {
            if (mLockView != null) {
                mLockView.updateTime();
            }
            mhandler.postDelayed(mTimeRunnale, 1000);
        }
    };

    BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null extra leaves the screen unchanged. An empty list is still passed on, with
            // false given to updatebackground.
            ArrayList<LockNotifyModel> lockNotifyModels = (ArrayList<LockNotifyModel>) intent.getSerializableExtra(NotificationService.NOTIFICATION_MODEL_KEY);
            if (lockNotifyModels != null) {
                // Any link in this chain may not exist yet, so all three are checked before the
                // update.
                if (mLockView != null && mLockView.lockAdapter != null && mLockView.lockAdapter.middleLockScreenView != null) {
                    mLockView.lockAdapter.middleLockScreenView.updateNotifyData(lockNotifyModels);
                    mLockView.updatebackground(lockNotifyModels.size() != 0);
                }
            }

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isMainServiceRunning = true;
        // Once per service, as onDestroy undoes it: a further start request registers nothing
        // again and keeps the lock view.
        registerBroadcast();
        mhandler.post(mTimeRunnale);
        initLockView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which does no harm because it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isMainServiceRunning = false;
        // Undoes each registration made in registerBroadcast, including the telephony listener and
        // the EventBus subscription.
        unRegisterBroadcast();
        mhandler.removeCallbacks(mTimeRunnale);
        // The windows go with the service.
        if (mLockView != null) {
            mLockView.removeSelfFromWindow();
        }
        removeNightShiftView();

    }


    private void registerBroadcast() {
        // Screen on and screen off broadcasts are delivered only to receivers registered in code,
        // as this one is.
        IntentFilter mainIntentFilter = new IntentFilter();
        mainIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mainIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mainIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(mMainBroadcastReceiver, mainIntentFilter);

        registerPhoneState();

        IntentFilter batteryLevelFilter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at once
        // and fills the status bar without waiting for a change.
        batteryLevelFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryChangeReceiver, batteryLevelFilter);

        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiSignalReceiver, connFilter);

        IntentFilter airplaneFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(mAirplaneReceiver, airplaneFilter);

        IntentFilter bluesToothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, bluesToothFilter);

        IntentFilter notyFilter = new IntentFilter(NotificationService.BROADCAST_FROM_NOTIFICATION_SERVICE);
        // In-app only, on every Android version: broadcasts from other apps never reach this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, notyFilter);

        // Subscribes this instance's three onMessageEvent methods, which EventBus then calls on
        // the main thread.
        EventBus.getDefault().register(this);

    }

    private void unRegisterBroadcast() {
        unregisterReceiver(mMainBroadcastReceiver);
        unregisterPhoneState();
        unregisterReceiver(mBatteryChangeReceiver);
        unregisterReceiver(mWifiSignalReceiver);
        unregisterReceiver(mAirplaneReceiver);
        unregisterReceiver(mBluetoothReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);

        EventBus.getDefault().unregister(this);

    }

    private void initLockView() {
        // Detaches the existing lock view from the window before replacing it, so the old one is
        // not left attached.
        if (mLockView != null) {
            removeLockView();
        }
        mLockView = null;
        mLockView = new LockView(getBaseContext());
    }

    private void addLockView() {
        // Builds a lock view on demand, so screen-off and boot can attach one even when none
        // exists.
        if (mLockView == null) {
            initLockView();
        }
        mLockView.addSelfToWindow();
    }

    private void removeLockView() {
        // With no view yet, one is built first so removeSelfFromWindow has a target. In that case
        // initLockView does not call back here, so there is no loop.
        if (mLockView == null) {
            initLockView();
        }
        mLockView.removeSelfFromWindow();
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Ultility.log("signal strength change ...");
            TelephonyManager m = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
            if (mLockView != null) {
                // Without a SIM the level is forced to 0, whatever strength is reported.
                if (m.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
                    // GSM strength buckets: 0 and 99 (unknown) give 0, 1 to 5 give 1, 6 to 10
                    // give 2, 11 to 15 give 3, 16 to 19 give 4, and everything else gives 5.
                    if (signalStrength.getGsmSignalStrength() == 0 || signalStrength.getGsmSignalStrength() == 99) {
                        mLockView.subStatusBar.setSignalLevel(0);
                    } else if (signalStrength.getGsmSignalStrength() > 0 && signalStrength.getGsmSignalStrength() <= 5) {
                        mLockView.subStatusBar.setSignalLevel(1);
                    } else if (signalStrength.getGsmSignalStrength() > 5 && signalStrength.getGsmSignalStrength() <= 10) {
                        mLockView.subStatusBar.setSignalLevel(2);
                    } else if (signalStrength.getGsmSignalStrength() > 10 && signalStrength.getGsmSignalStrength() <= 15) {
                        mLockView.subStatusBar.setSignalLevel(3);
                    } else if (signalStrength.getGsmSignalStrength() > 15 && signalStrength.getGsmSignalStrength() < 20) {
                        mLockView.subStatusBar.setSignalLevel(4);
                    } else {
                        mLockView.subStatusBar.setSignalLevel(5);
                    }
                } else {
                    mLockView.subStatusBar.setSignalLevel(0);
                }
            }

        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Idle and ringing post a PhoneCallMessageEvent to subscribers. Off-hook only clears
            // the flag, so answering a call sends no event.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneRinging = false;
                    EventBus.getDefault().post(new LockView.PhoneCallMessageEvent(phoneRinging));
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneRinging = true;
                    EventBus.getDefault().post(new LockView.PhoneCallMessageEvent(phoneRinging));
                    break;
            }

        }

    }

    private void registerPhoneState() {
        // Kept in a field because the same instance must be passed again with LISTEN_NONE to stop
        // its updates.
        phoneStateListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneState() {
        TelephonyManager telephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The registered listener has to be passed back to stop its updates
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PassCodeView.PasscodeWantToOpenEmergencyMessageEvent event) {
        // Depends on mLockView having been created in onCreate before this event is posted.
        mLockView.setVisibility(event.isShow() ? View.VISIBLE : View.GONE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ControlCenterView.ControlCenterWantToOnOffNightShiftMode event) {
        // The event carries no flag. The current choice is read from SessionData, so it must be
        // stored there before the event is posted.
        if (SessionData.getInstance().isNightShiftOn) {
            initNightShiftView();
        } else {
            removeNightShiftView();
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainActivity.SettingChangeMessageEvent event) {
        switch (event.getMessage()) {
            case MainActivity.WALLPAPER_CHANGE:
                if (mLockView != null) {
                    mLockView.blurbackground();
                }
                break;
            // Preview attaches and resets the lock view as a screen-off does, but only when one
            // already exists.
            case MainActivity.PREVIEW_LOCK:
                if (mLockView != null) {
                    addLockView();
                    mLockView.resetState();
                }
                break;
        }
    }


    public void initNightShiftView() {
        // Created only when absent, so repeated toggle events while the overlay exists add nothing
        // and overlays never stack.
        if (nightShiftView == null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            nightShiftView = new View(getBaseContext());
            nightShiftView.setBackgroundColor(Color.parseColor("#26e86d00"));
            WindowManager.LayoutParams rootViewParams = new WindowManager.LayoutParams();
            // The overlay covers the whole screen.
            rootViewParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            rootViewParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // From Android 8, TYPE_APPLICATION_OVERLAY is the one overlay type apps may add.
            rootViewParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            // NOT_TOUCHABLE and NOT_FOCUSABLE let every touch and key pass through to the windows
            // underneath. KEEP_SCREEN_ON holds the screen awake while the overlay is attached.
            rootViewParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            rootViewParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            rootViewParams.format = PixelFormat.TRANSLUCENT;
            windowManager.addView(nightShiftView, rootViewParams);
        }
    }

    public void removeNightShiftView() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (nightShiftView != null) {
            // Clearing the field after removal lets initNightShiftView add a fresh overlay next
            // time, and it makes a second removal do nothing.
            windowManager.removeView(nightShiftView);
            nightShiftView = null;
        }
    }

    public void hideNavigationBar() {
        try {
            // Immersive fullscreen: hides the status and navigation bars and lays the view out as
            // if they were absent.
            mLockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            );
        } catch (Exception e) {
            // Any exception, such as one from a null mLockView, is printed and ignored so the
            // caller carries on.
            e.printStackTrace();
        }
    }
}
