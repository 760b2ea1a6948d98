/*
 * Settings screen for a lock-screen feature. It ties clickable rows to one click handler and shows
 * flags from the shared ContextSessionData instance as on/off switch images, saving each change
 * with overwriteDataToPreferences. Enabling the lock runs a permission chain covering runtime
 * permissions, drawing over other apps and writing system settings. Three flags let each of these
 * be requested at most once per click, while onActivityResult and onRequestPermissionsResult
 * re-check all three and ask for the next one still missing. Once all are granted, the
 * notification listener component is switched off and on, and its access page opens if the service
 * is not running.
 */
package com.galbenex.control.foriphone.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.instance.ContextSessionData.DATE_FORMAT;
import com.galbenex.control.foriphone.service.NotificationService;
import com.galbenex.control.foriphone.ultil.Ultility;
import com.madrid.lona.abc.AFC;
import com.madrid.lona.abc.RateDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings activity that is its own click listener for every row, so all row taps go through the
 * single onClick switch below.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Images that only display state; updateUI picks switch_on or switch_off for each from the
     * shared session data.
     */
    private ImageView swt_LockSound, swt_Vibration, swt_Enable_Screen, swt_Pin;
    /**
     * Tappable rows; bindView registers this activity as the listener of each one, and their ids
     * select the branch in onClick.
     */
    private RelativeLayout rlt_Enable_Screen,
            rlt_Pin, rlt_ChangePin, rlt_LockWallpaper, rlt_DateFormat, rlt_SetTextSlide, rlt_ShareApp,
            rlt_RateApp, rlt_preview, rlt_LockSound, rlt_Vibration;

    /**
     * Message text carried by SettingChangeMessageEvent when a preview is asked for from the
     * preview row.
     */
    public static final String PREVIEW_LOCK = "Setting.PREVIEW_LOCK";
    public static final String WALLPAPER_CHANGE = "Setting.WALLPAPER_CHANGE";

    /**
     * Passed to PinActivity both as the "requestcode" extra and as the result code, so PinActivity
     * can tell turning a PIN on from turning it off.
     */
    public static final int REQUEST_ON_PIN_CODE = 12345;
    public static final int REQUEST_OFF_PIN_CODE = 14321;
    /**
     * Request code for the runtime permission dialog; onRequestPermissionsResult acts only when
     * this code comes back.
     */
    public final static int REQUEST_CODE = 10002;
    /**
     * Set once the runtime permission request has been started (or was not needed) during the
     * current enable attempt, so result callbacks don't ask again.
     */
    private boolean openNormalPerm = false;

    /**
     * Runtime permissions that must all be granted, together with the overlay and write-settings
     * grants, before the lock can be enabled or previewed.
     */
    final String[] PERMISSION = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,

            Manifest.permission.WRITE_EXTERNAL_STORAGE,

    };
    /**
     * Result codes for the overlay and write-settings pages; onActivityResult continues the
     * permission chain only for these two.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 10003;
    public static final int REQUEST_WRITE_SETTING_CODE = 10004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Obtains the shared session instance before bindView, whose closing updateUI call reads
        // its flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AFC.add(this);
        ContextSessionData.getInstance(this);

        Ultility.startService(this);
        bindView();
    }

    /**
     * Looks up the views, registers this activity on the rlt_ rows only, then calls updateUI so
     * the switch images match the stored state from the first frame.
     */
    private void bindView() {

        swt_LockSound = (ImageView) findViewById(R.id.swt_LockSound);
        swt_Vibration = (ImageView) findViewById(R.id.swt_Vibration);
        swt_Enable_Screen = (ImageView) findViewById(R.id.swt_Enable_Screen);
        swt_Pin = (ImageView) findViewById(R.id.swt_Pin);
        rlt_preview = (RelativeLayout) findViewById(R.id.rlt_preview);
        rlt_Enable_Screen = (RelativeLayout) findViewById(R.id.rlt_Enable_Screen);
        rlt_Pin = (RelativeLayout) findViewById(R.id.rlt_Pin);
        rlt_ChangePin = (RelativeLayout) findViewById(R.id.rlt_ChangePin);
        rlt_LockWallpaper = (RelativeLayout) findViewById(R.id.rlt_LockWallpaper);
        rlt_DateFormat = (RelativeLayout) findViewById(R.id.rlt_DateFormat);
        rlt_SetTextSlide = (RelativeLayout) findViewById(R.id.rlt_SetTextSlide);
        rlt_LockSound = (RelativeLayout) findViewById(R.id.rlt_LockSound);
        rlt_Vibration = (RelativeLayout) findViewById(R.id.rlt_Vibration);
        rlt_ShareApp = (RelativeLayout) findViewById(R.id.rlt_ShareApp);
        rlt_RateApp = (RelativeLayout) findViewById(R.id.rlt_RateApp);

        rlt_preview.setOnClickListener(this);
        rlt_Enable_Screen.setOnClickListener(this);
        rlt_Pin.setOnClickListener(this);
        rlt_ChangePin.setOnClickListener(this);
        rlt_LockWallpaper.setOnClickListener(this);
        rlt_DateFormat.setOnClickListener(this);
        rlt_SetTextSlide.setOnClickListener(this);
        rlt_LockSound.setOnClickListener(this);
        rlt_Vibration.setOnClickListener(this);
        rlt_ShareApp.setOnClickListener(this);
        rlt_RateApp.setOnClickListener(this);
        updateUI();

    }

    private void updateUI() {
        // The enable and pin images show stored state only; no permission is checked here.
        if (ContextSessionData.getInstance(getBaseContext()).isEnable) {
            swt_Enable_Screen.setImageResource(R.drawable.switch_on);
        } else {
            swt_Enable_Screen.setImageResource(R.drawable.switch_off);
        }
        // A non-empty passCode counts as PIN on, so an empty string means no PIN; passCode must
        // not be null, since equals is called on it.
        if (ContextSessionData.getInstance(getBaseContext()).passCode.equals("")) {
            swt_Pin.setImageResource(R.drawable.switch_off);

        } else {
            swt_Pin.setImageResource(R.drawable.switch_on);
        }

        if (ContextSessionData.getInstance(getBaseContext()).lockSound) {
            swt_LockSound.setImageResource(R.drawable.switch_on);
        } else {
            swt_LockSound.setImageResource(R.drawable.switch_off);
        }
        if (ContextSessionData.getInstance(getBaseContext()).vibration) {
            swt_Vibration.setImageResource(R.drawable.switch_on);
        } else {
            swt_Vibration.setImageResource(R.drawable.switch_off);
        }
    }

    /**
     * Handles every row tap. All branches fall through to updateUI, so a synchronous toggle such
     * as lock sound shows its new image right away. Changes made later from dialog callbacks
     * refresh themselves, or show up on the next updateUI.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlt_preview:
                // Preview needs the same three grants as enabling; without them only a toast is
                // shown and nothing is requested.
                if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {
                    EventBus.getDefault().post(new SettingChangeMessageEvent(PREVIEW_LOCK));
                } else {
                    Toast.makeText(MainActivity.this, "Please enable lock screen and give permission to use this feature", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rlt_Enable_Screen:
                // Flags are cleared, then set for grants already present, so the result callbacks
                // only ever request the grants still missing in this attempt.
                openDrawOverlaySettingPerm = false;
                openWriteSettingPerm = false;
                openNormalPerm = false;
                if (checkDrawOverLaysPermission(false)) {
                    openDrawOverlaySettingPerm = true;
                }
                if (checkForWriteSettingPermission(false)) {
                    openWriteSettingPerm = true;
                }
                if (checkForPermission(PERMISSION, false)) {
                    openNormalPerm = true;
                }

                if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {
                    // The advice dialog appears only when the device has a secure keyguard and
                    // this lock is currently off. Its positive button opens the system page for
                    // setting a new password via checkUserUsedLockDefault(true).
                    if (checkUserUsedLockDefault(false) && !ContextSessionData.getInstance(getBaseContext()).isEnable) {
                        new MaterialDialog.Builder(this)
                                .title("Disable default lock")
                                .content("We detected default lock screen was enable, for highest experience, we recommended disable the default lock screen before enable our lock")
                                .positiveText("Disable")
                                .negativeText("Later")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        checkUserUsedLockDefault(true);
                                        // The lock was enabled when this dialog was shown, so
                                        // isEnable is true by now and is not asked here.
                                        if (!NotificationService.isNotificationServiceRunning) {
                                            // Switching the listener component disabled and then
                                            // enabled with DONT_KILL_APP changes its enabled state
                                            // without stopping the app process. The user is then
                                            // sent to the notification access settings.
                                            PackageManager pm = getPackageManager();
                                            pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                            pm.setComponentEnabledSetting(new ComponentName(MainActivity.this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                            startActivity(i);
                                        }
                                    }
                                }).show();
                    } else {
                        if(!NotificationService.isNotificationServiceRunning){
                            PackageManager pm = getPackageManager();
                            pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivity(i);

                        }
                    }

                    // Runs right after the dialog is shown rather than after it is answered, since
                    // show() does not block. The enable toggle therefore happens whatever the user
                    // picks in that dialog.
                    fullpermissionToEnableOrDisable();
                } else {
                    // Only the first missing grant is requested here, in the order runtime,
                    // overlay, write settings. The others are asked for from onActivityResult or
                    // onRequestPermissionsResult once this one returns.
                    if (!checkForPermission(PERMISSION, false)) {
                        openNormalPerm = true;
                        checkForPermission(PERMISSION, true);

                    } else if (!checkDrawOverLaysPermission(false)) {
                        openDrawOverlaySettingPerm = true;
                        checkDrawOverLaysPermission(true);
                    } else if (!checkForWriteSettingPermission(false)) {
                        openWriteSettingPerm = true;
                        checkForWriteSettingPermission(true);
                    }
                }
                break;
            case R.id.rlt_Pin:
                // With no PIN stored, the tap starts PIN setup; otherwise it starts PinActivity in
                // off mode. onActivityResult ignores both result codes apart from refreshing the
                // switches.
                if (ContextSessionData.getInstance(getBaseContext()).passCode.equals(""))  //on pincode
                {
                    Intent intent = new Intent(this, PinActivity.class);
                    intent.putExtra("requestcode", REQUEST_ON_PIN_CODE);
                    startActivityForResult(intent, REQUEST_ON_PIN_CODE);
                } else  //off pincode
                {
                    Intent intent = new Intent(this, PinActivity.class);
                    intent.putExtra("requestcode", REQUEST_OFF_PIN_CODE);
                    startActivityForResult(intent, REQUEST_OFF_PIN_CODE);
                }
                break;
            case R.id.rlt_ChangePin:
                if (ContextSessionData.getInstance(getBaseContext()).passCode.equals("")) {
                    Toast.makeText(this, "You must enable passcode to change pin", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, PinActivity.class);
                    // Changing the PIN reuses the turn-on request code, so PinActivity treats it
                    // like setting a fresh PIN.
                    intent.putExtra("requestcode", REQUEST_ON_PIN_CODE);
                    startActivityForResult(intent, REQUEST_ON_PIN_CODE);
                }
                break;
            case R.id.rlt_LockWallpaper:
                startActivity(new Intent(getBaseContext(), SetWallpaperActivity.class));
                break;
            case R.id.rlt_DateFormat:
                showTimeFormatPopup();
                break;

            case R.id.rlt_SetTextSlide:
                showTextSlidePopup();
                break;

            case R.id.rlt_LockSound:
                // The flag is flipped in memory and saved at once; the trailing updateUI shows the
                // new image.
                ContextSessionData.getInstance(getBaseContext()).lockSound = !ContextSessionData.getInstance(getBaseContext()).lockSound;
                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                break;
            case R.id.rlt_Vibration:
                ContextSessionData.getInstance(getBaseContext()).vibration = !ContextSessionData.getInstance(getBaseContext()).vibration;
                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                break;

            case R.id.rlt_ShareApp:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The package name is appended to a store web link so the shared text points at
                // this app's listing.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Try this application, and you will love it \n http://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.rlt_RateApp:
                // Tries the market: scheme first, and on ActivityNotFoundException (no app handles
                // it) opens the same listing as a web link.
                Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
                }
                break;
            default:
                break;
        }
        updateUI();
    }

    /**
     * Called only after all grants are present. If the lock is on, a confirmation dialog flips
     * isEnable only on Yes and refreshes the switches itself. If it is off, the flip to on happens
     * immediately and onClick's trailing updateUI shows it.
     */
    private void fullpermissionToEnableOrDisable() {
        if (ContextSessionData.getInstance(getBaseContext()).isEnable) {
            new MaterialDialog.Builder(this)
                    .title("Disable " + getString(R.string.app_name))
                    .content("Do you really want to disable ??")
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Inside the Yes callback isEnable was true when the dialog opened, so
                            // the negation turns it off unless it changed in between.
                            ContextSessionData.getInstance(getBaseContext()).isEnable = !ContextSessionData.getInstance(getBaseContext()).isEnable;
                            ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                            updateUI();
                            Toast.makeText(MainActivity.this, getString(R.string.app_name) + " was disabled", Toast.LENGTH_LONG).show();
                        }
                    }).show();
        } else {
            ContextSessionData.getInstance(getBaseContext()).isEnable = !ContextSessionData.getInstance(getBaseContext()).isEnable;
            ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
            Toast.makeText(MainActivity.this, getString(R.string.app_name) + " is running", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens a one-line text input prefilled with the current slide text and saves the entered text
     * when confirmed. Concatenating with "" turns a null textSlide into the text "null" in the
     * field.
     */
    private void showTextSlidePopup() {
        new MaterialDialog.Builder(MainActivity.this)
                .title("Set text slide")
                .content("Input your customize text slide")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("Your customize text slide", ContextSessionData.getInstance(getBaseContext()).textSlide + "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        ContextSessionData.getInstance(getBaseContext()).textSlide = input.toString();
                        ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                        dialog.dismiss();
                    }
                }).show();

    }


    /**
     * Value holder for a single message string. It is posted on the default EventBus when the
     * preview row is tapped with all grants present.
     */
    public static class SettingChangeMessageEvent {
        private String message;

        public SettingChangeMessageEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }


    /**
     * Offers the two clock formats as live samples built from the current time. Example: at 00:05
     * hour24h is 0 and hourAM becomes 12, giving "00:05" and a 12-hour label starting "12:05". At
     * 15:07 the labels start "15:07" and "03:07".
     */
    private void showTimeFormatPopup() {

        Calendar c = Calendar.getInstance();
        int hour24h = c.get(Calendar.HOUR_OF_DAY);          // 24 hour clock
        int hourAM = hour24h;                       // 12 hour clock
        // Maps 0 to 12 and 13–23 to 1–11; 1–12 stay as they are, which is why the hour-12 branch
        // is empty.
        if (hourAM == 0) {
            hourAM = 12;
        } else if (hourAM == 12) {
        } else if (hourAM > 12) {
            hourAM -= 12;
        }
        int minute = c.get(Calendar.MINUTE);
        String minuteStr;
        // Pads single-digit minutes, so 7 becomes "07"; both labels share this string.
        if (minute < 10) {
            minuteStr = "0" + minute;
        } else {
            minuteStr = minute + "";
        }

        String[] displayValues = new String[2];

        // The checked row comes from date_format.getId(), while a tap maps its position i back
        // through this array. This array order is therefore what ties list positions to formats.
        DATE_FORMAT[] timeFormats = new DATE_FORMAT[]{DATE_FORMAT.DATE_24H, DATE_FORMAT.DATE_12H};
        for (int i = 0; i < timeFormats.length; i++) {
            switch (timeFormats[i]) {
                case DATE_24H:
                    displayValues[i] = (hour24h < 10 ? "0" + hour24h : "" + hour24h) + ":" + minuteStr;
                    break;
                case DATE_12H:
                    String hourStr;
                    if (hourAM < 10) {
                        hourStr = "0" + hourAM;
                    } else {
                        hourStr = hourAM + "";
                    }
                    displayValues[i] = hourStr + ":" + minuteStr + " " + (hour24h < 12 ? "" : "");
                    break;
            }
        }

        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Date Format")
                .setSingleChoiceItems(displayValues, ContextSessionData.getInstance(getBaseContext()).date_format.getId(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Choosing an item saves at once and closes the dialog; the OK button only
                        // closes it without saving anything.
                        ContextSessionData.getInstance(getBaseContext()).date_format = timeFormats[i];
                        ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns true only when every permission in the array is granted, and always true below
     * Marshmallow, where runtime checks are skipped. An empty array also gives true. With
     * withAskPermission set, only the missing permissions are requested, under REQUEST_CODE.
     */
    public boolean checkForPermission(String[] permissions, boolean withAskPermission) {
        boolean allowAllPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                //If permission doesnt allowed, add to need permission list
                if (ContextCompat.checkSelfPermission(getBaseContext(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            if (permissionsNeeded.size() > 0) {
                allowAllPermission = false;
                //Request need permission if withAskPermission is TRUE
                if (withAskPermission)
                    ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            REQUEST_CODE);
            }
        }
        return allowAllPermission;
    }

    //flag for Request
    private boolean openDrawOverlaySettingPerm = false;
    /**
     * Like openNormalPerm, this flag and openDrawOverlaySettingPerm mark grants already requested
     * or present during one enable attempt. onActivityResult and onRequestPermissionsResult read
     * them so they don't reopen the same settings page.
     */
    private boolean openWriteSettingPerm = false;

    //Xin quyen DrawOverlay
    public boolean checkDrawOverLaysPermission(boolean withAskPermission) {
        //Chi can xin trong trường hợp Android >= Marshmallow
        boolean allow = true;
        // Reports whether this app may draw over other apps, always true below Marshmallow. When
        // asked, it opens this package's overlay settings page, whose return comes to
        // onActivityResult with OVERLAY_PERMISSION_REQ_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                allow = false;
                if (withAskPermission) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                }
            }
        }
        return allow;
    }

    /**
     * Reports whether this app may change system settings, always true below Marshmallow. When
     * asked, it opens the write-settings page for this package, returning under
     * REQUEST_WRITE_SETTING_CODE.
     */
    public boolean checkForWriteSettingPermission(boolean withAskPermission) {
        boolean isGranted = true;
        //Check if Android >= Marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If not granted yet
            if (!Settings.System.canWrite(this)) {
                isGranted = false;
                if (withAskPermission) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTING_CODE);
                }
            }
        }
        return isGranted;
    }

    /**
     * Continues the enable chain after returning from a settings page. If all grants are present,
     * the lock is switched on. Otherwise the first missing grant whose flag is still false is
     * requested, in the order runtime, write settings, overlay. If the only missing grants were
     * already requested, nothing more is asked and the attempt ends. Any other request code, such
     * as the PIN codes, only refreshes the switches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE || requestCode == REQUEST_WRITE_SETTING_CODE) {
            if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {

                if (!NotificationService.isNotificationServiceRunning) {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(i);
                }
                // Sets isEnable to true rather than toggling, so finishing the chain always leaves
                // the lock on.
                ContextSessionData.getInstance(getBaseContext()).isEnable = true;
                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                updateUI();
            } else if (!checkForPermission(PERMISSION, false) && !openNormalPerm) {
                openNormalPerm = true;
                checkForPermission(PERMISSION, true);
            } else if (!checkForWriteSettingPermission(false) && !openWriteSettingPerm) {
                openWriteSettingPerm = true;
                checkForWriteSettingPermission(true);
                Ultility.log("open write setting permission onActivityResult");
            } else if (!checkDrawOverLaysPermission(false) && !openDrawOverlaySettingPerm) {
                openDrawOverlaySettingPerm = true;
                checkDrawOverLaysPermission(true);
                Ultility.log("open overlay permission onActivityResult");
            }

        }
        updateUI();

    }

    /**
     * Re-checks all three grants instead of reading grantResults, so a partly granted runtime
     * request still leads to the next missing grant. The branch order matches onActivityResult,
     * and each later request reports back to onActivityResult, keeping the chain going.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION, false)) {

                if (!NotificationService.isNotificationServiceRunning) {
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(i);
                }

                // As in onActivityResult, completing the chain switches the lock on directly.
                ContextSessionData.getInstance(getBaseContext()).isEnable = true;
                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();

                updateUI();
            } else if (!checkForPermission(PERMISSION, false) && !openNormalPerm) {
                openNormalPerm = true;
                checkForPermission(PERMISSION, true);
            } else if (!checkForWriteSettingPermission(false) && !openWriteSettingPerm) {
                openWriteSettingPerm = true;
                checkForWriteSettingPermission(true);
                Ultility.log("open write setting permission onRequestPermissionsResult");
            } else if (!checkDrawOverLaysPermission(false) && !openDrawOverlaySettingPerm) {
                openDrawOverlaySettingPerm = true;
                checkDrawOverLaysPermission(true);
                Ultility.log("open overlay permission onRequestPermissionsResult");
            }

        }
    }

    /**
     * Returns true when the keyguard is secure, which per KeyguardManager means a PIN, pattern or
     * password is set or the SIM is locked. When shouldShowPopup is true in that case, it also
     * opens the system page for setting a new password. With no secure keyguard it returns false
     * and opens nothing.
     */
    private boolean checkUserUsedLockDefault(boolean shouldShowPopup) {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.isKeyguardSecure()) {
            if (shouldShowPopup) {
                Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(i);
            }
            return true;
        } else {

            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the screen when RateDialog.build(this).showRate() returns false;
        // otherwise the back press is consumed.
        if (!RateDialog.build(this).showRate()) {
            super.onBackPressed();
        }
    }
}
