/*
 * A horizontal bar inflated from its layout, whose indicators public methods show, hide or set.
 * initView seeds the time, Wi-Fi, airplane and Bluetooth indicators from the current state. It
 * also starts with signal level 0 and the charging mark hidden. Nothing here refreshes itself, so
 * each indicator changes only when its update method is called again.
 */
package com.galbenex.control.foriphone.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.instance.ContextSessionData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The lock screen's own status bar: signal, airplane mode, Wi-Fi, time, Bluetooth and battery.
 * MainService feeds it from the system's broadcasts.
 */
public class StatusBar extends LinearLayout {
    private LinearLayout ll_signal;
    private TextView tv_airplane, tv_wifi, tv_status_time, tv_bluetooth, tv_battery, tv_charging;

    public StatusBar(Context context) {
        super(context);
        initView();
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.status_bar_layout, this, true);
        ll_signal = (LinearLayout) findViewById(R.id.ll_signal);
        tv_airplane = (TextView) findViewById(R.id.tv_airplane);
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);
        tv_status_time = (TextView) findViewById(R.id.tv_status_time);
        tv_bluetooth = (TextView) findViewById(R.id.tv_bluetooth);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        tv_charging = (TextView) findViewById(R.id.tv_charging);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateTime();
        // updateNetworkState also accepts null, in which case the Wi-Fi icon is hidden.
        updateNetworkState((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        updateAirPlaneStatus();
        // With no adapter there is no Bluetooth, so the icon stays hidden.
        updateBlueToothStatus(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        // Level 0 dims every dot.
        setSignalLevel(0);
        tv_charging.setVisibility(GONE);
    }

    public void updateTime() {
        // The pattern is chosen on each call from the saved setting, so a format change shows at
        // the next updateTime. The 12-hour pattern has no AM/PM marker, so 14:05 shows as 02:05.
        String pattern = ContextSessionData.getInstance(getContext()).date_format == ContextSessionData.DATE_FORMAT.DATE_12H ? "hh:mm" : "HH:mm";
        tv_status_time.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(Calendar.getInstance().getTime()));
    }

    public void setBatteryLevel(int percent, boolean charging) {
        // percent is shown exactly as given. charging only shows or hides the separate charging
        // mark and does not change the battery text.
        tv_battery.setText(percent + "%");
        tv_charging.setVisibility(charging ? VISIBLE : GONE);
    }

    public void updateNetworkState(WifiManager wifiManager) {
        tv_wifi.setVisibility(wifiManager != null && wifiManager.isWifiEnabled() ? VISIBLE : GONE);
    }

    public void updateAirPlaneStatus() {
        // A missing setting reads as 0, which means airplane mode is off.
        boolean airplaneOn = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        tv_airplane.setVisibility(airplaneOn ? VISIBLE : GONE);
    }

    public void updateBlueToothStatus(boolean isOn) {
        tv_bluetooth.setVisibility(isOn ? VISIBLE : GONE);
    }

    /**
     * Level 0 to 5: that many of the five dots are lit.
     */
    public void setSignalLevel(int level) {
        for (int i = 0; i < ll_signal.getChildCount(); i++) {
            View dot = ll_signal.getChildAt(i);
            // Dot i is lit when i < level, so level 3 lights dots 0 to 2 and dims the rest to 30
            // %. Any level of 0 or below lights none, and any level at or above the child count
            // lights all.
            dot.setAlpha(i < level ? 1f : 0.3f);
        }
    }
}
