/*
 * Builds the control-center panel from its layout and wires four toggle labels to this view's
 * click handler. Its two sliders are wired to system brightness and to the music stream's volume.
 * Each label's selected state mirrors the current system or session state, and updateUI recomputes
 * all of them and both slider positions. updateUI runs once at the end of initView and again after
 * every click. Wi-Fi and Bluetooth are switched here directly, while airplane mode and night shift
 * are passed on as EventBus events for their subscribers to act on.
 */
package com.galbenex.control.foriphone.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.instance.SessionData;

import org.greenrobot.eventbus.EventBus;

/**
 * The control center in the lock screen's slide-up panel: Wi-Fi, Bluetooth, airplane mode and
 * night shift toggles, and the brightness and volume sliders.
 */
public class ControlCenterView extends LinearLayout implements View.OnClickListener {
    private TextView tv_control_airplane, tv_control_wifi, tv_control_bluetooth, tv_control_night_shift;
    private ControlSeekbarIos11 seekbar_brightness, seekbar_volume;

    public ControlCenterView(Context context) {
        super(context);
        initView();
    }

    public ControlCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's children inside this LinearLayout, so the
        // findViewById calls below search them. The views must exist before listeners are set and
        // before updateUI reads them.
        LayoutInflater.from(getContext()).inflate(R.layout.control_center_layout, this, true);
        tv_control_airplane = (TextView) findViewById(R.id.tv_control_airplane);
        tv_control_wifi = (TextView) findViewById(R.id.tv_control_wifi);
        tv_control_bluetooth = (TextView) findViewById(R.id.tv_control_bluetooth);
        tv_control_night_shift = (TextView) findViewById(R.id.tv_control_night_shift);
        seekbar_brightness = (ControlSeekbarIos11) findViewById(R.id.seekbar_brightness);
        seekbar_volume = (ControlSeekbarIos11) findViewById(R.id.seekbar_volume);

        tv_control_airplane.setOnClickListener(this);
        tv_control_wifi.setOnClickListener(this);
        tv_control_bluetooth.setOnClickListener(this);
        tv_control_night_shift.setOnClickListener(this);

        seekbar_brightness.setOnProgressChangedListener(new ControlSeekbarIos11.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Writing system settings needs the grant that MainActivity asks for.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext())) {
                    // Progress 0–100 is scaled to the 0–255 brightness range with integer
                    // division: 50 becomes 127 and 100 becomes 255. From Android M on, without the
                    // grant the change is dropped silently.
                    Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress * 255 / 100);
                }
            }
        });
        seekbar_volume.setOnProgressChangedListener(new ControlSeekbarIos11.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress) {
                AudioManager audioManager = getAudioManager();
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The same linear scale maps onto the stream's maximum index, rounded down; with a
                // maximum of 15, progress 50 gives 7. Flags 0 means no system volume panel or
                // sound is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress * max / 100, 0);
            }
        });
        updateUI();
    }

    private WifiManager getWifiManager() {
        return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Shows the current states and slider values.
     */
    public void updateUI() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        tv_control_wifi.setSelected(getWifiManager().isWifiEnabled());
        // A device without Bluetooth has no default adapter, and its toggle then shows as off.
        tv_control_bluetooth.setSelected(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        // A missing airplane setting reads as 0, which means off.
        tv_control_airplane.setSelected(Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        tv_control_night_shift.setSelected(SessionData.getInstance().isNightShiftOn);

        // This is the reverse of the write scale. If the brightness setting cannot be read, it
        // falls back to 128, which shows as 50.
        seekbar_brightness.setProgress(Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) * 100 / 255);
        AudioManager audioManager = getAudioManager();
        // Math.max keeps the divisor at least 1 if a stream reports a maximum of 0. Volume 7 of 15
        // shows as 46.
        seekbar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }

    @Override
    public void onClick(View view) {
        if (view == tv_control_wifi) {
            WifiManager wifiManager = getWifiManager();
            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
        } else if (view == tv_control_bluetooth) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    // enable() and disable() only start the change, so the updateUI call below may
                    // still show the previous Bluetooth state.
                    bluetoothAdapter.disable();
                } else {
                    bluetoothAdapter.enable();
                }
            }
        } else if (view == tv_control_airplane) {
            // Apps cannot switch airplane mode: its settings open once the screen is unlocked.
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EventBus.getDefault().post(new ControlCenterWantToUnlockMessageEvent(intent));
        } else if (view == tv_control_night_shift) {
            // The flag is flipped before posting, and the event carries no value, so its receiver
            // reads the new state from SessionData.
            SessionData.getInstance().isNightShiftOn = !SessionData.getInstance().isNightShiftOn;
            EventBus.getDefault().post(new ControlCenterWantToOnOffNightShiftMode());
        }
        // This runs after every click, including clicks that only posted an event. The labels
        // therefore show the state as it stands at this moment.
        updateUI();
    }

    /**
     * Asks LockView to unlock, then to start the intent.
     */
    public static class ControlCenterWantToUnlockMessageEvent {
        private Intent intent;

        public ControlCenterWantToUnlockMessageEvent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Asks MainService to show or remove its night-shift window, as SessionData.isNightShiftOn
     * says.
     */
    public static class ControlCenterWantToOnOffNightShiftMode {
    }
}
