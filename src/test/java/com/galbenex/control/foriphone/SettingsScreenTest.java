/*
 * Runs the settings screen (MainActivity) and the activities it opens, PinActivity and
 * SetWallpaperActivity, under Robolectric, and judges each tap by the saved "lock_screen_settings"
 * preferences, the ContextSessionData singleton, switch drawables, started intents, dialogs and
 * toasts. Every test begins with Host.newProcess(). It then either launches the settings screen
 * itself or takes Host.lockedScreen() and uses Host.settings. System grants are faked through
 * shadows: the AppOps mode for writing settings, ShadowSettings for overlays and granted runtime
 * permissions. Passcode flows run in a PinActivity built from the for-result intent the settings
 * screen recorded, with digits typed through Host.keys.
 */
package com.galbenex.control.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galbenex.control.foriphone.activity.MainActivity;
import com.galbenex.control.foriphone.activity.PinActivity;
import com.galbenex.control.foriphone.activity.SetWallpaperActivity;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The settings screen's jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    private static SharedPreferences saved() {
        // Tests write these keys before launch and read them after taps, so the file name and the
        // keys ("isEnable", "passCode", "lockSound", "vibration", "wallpaper_path", "date_format")
        // must match the ones the app uses.
        return Host.app().getSharedPreferences("lock_screen_settings", Context.MODE_PRIVATE);
    }

    private static ContextSessionData session() {
        // The in-memory state, checked next to the file; several tests assert that it stays
        // unchanged until a flow completes.
        return ContextSessionData.getInstance(Host.app());
    }

    private static int switchImage(Activity activity, int id) {
        // Compares the resource id that the shadow records for the drawable, so the check is
        // switch_on against switch_off, not pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The write-settings grant, which a user gives in the system's screen. */
    private static void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for not granted and MODE_ALLOWED for granted, set for this app's uid
        // and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), Host.app().getPackageName(), mode);
    }

    private static MaterialDialog materialDialog() {
        // The cast fails if the newest dialog is a plain AlertDialog, so this is only used after
        // taps that open a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the PinActivity that the settings screen asked for. */
    private static PinActivity startedPin(MainActivity settings) {
        // Takes the recorded start off the queue; a test that needs the intent again for
        // receiveResult peeks at it first.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    @Test
    public void openShowsTheSavedSwitchesAndStartsTheService() {
        // commit() writes synchronously, so the values are in place when the activity reads them
        // on create.
        saved().edit().putBoolean("isEnable", true).putString("passCode", "1234")
                .putBoolean("lockSound", false).putBoolean("vibration", true).commit();
        MainActivity settings = Host.launch().get();

        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Enable_Screen));
        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Pin));
        assertEquals(R.drawable.switch_off, switchImage(settings, R.id.swt_LockSound));
        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Vibration));
        // Opening the settings screen sends a start for MainService.
        assertEquals(MainService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSecondOpenDoesNotMakeTheRunningServiceRegisterAgain() {
        // The first launch's service intent is consumed by startSentService, so the queue only
        // holds what the second launch sends.
        Host.launch();
        ServiceController<MainService> service = Host.startSentService();
        Host.launch();
        Intent again = shadowOf(Host.app()).getNextStartedService();
        // A start sent by the second launch is still delivered as the system would (flags 0, start
        // id 2) before the null check fails, so any double registration it causes actually
        // happens.
        if (again != null) {
            // What the system does with a start of a running service.
            service.withIntent(again).startCommand(0, 2);
        }
        assertNull(again);
    }

    @Test
    public void enableAsksForEachMissingGrantInTurnThenEnablesAndOffersNotificationAccess() {
        // Write-settings starts refused; the runtime permissions and overlay grant are not given
        // at this point either.
        writeSettings(AppOpsManager.MODE_ERRORED);
        MainActivity settings = Host.launch().get();
        Host.startSentService();
        Host.tap(settings, R.id.rlt_Enable_Screen);

        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // The request must carry the activity's own REQUEST_CODE so its result comes back to the
        // same handler.
        assertEquals(MainActivity.REQUEST_CODE, request.requestCode);
        shadowOf(Host.app()).grantPermissions(Host.RUNTIME_PERMISSIONS);
        // Both this test and the refusal test pass an empty results array, so the outcome has to
        // depend on what the shadow granted, not on the array.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);

        // The result moves to the next missing grant, and that one's result to the last.
        Intent writeSettings = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The grant is set before the result returns, since the screen checks it when the result
        // arrives.
        shadowOf(settings).receiveResult(writeSettings, Activity.RESULT_OK, null);

        Intent overlay = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Still off while the overlay grant is missing; enabling waits for the last grant in the
        // chain.
        assertFalse(session().isEnable);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(overlay, Activity.RESULT_OK, null);

        assertTrue(session().isEnable);
        assertTrue(saved().getBoolean("isEnable", false));
        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Enable_Screen));
        // Notification access is offered as a plain start, not a for-result one, once enabling is
        // saved.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedGrantIsNotAskedForAgainInTheSameTap() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Enable_Screen);
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();

        // Refused: the next step, the overlay screen, opens instead of the same request.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        // The same request object means no second permission request was made after the refusal.
        assertSame(request, shadowOf(settings).getLastRequestedPermission());
        Intent overlay = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // A cancelled overlay screen ends the chain without enabling.
        shadowOf(settings).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        // Only the first tap's permission request is left: nothing was opened again.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        // Nothing further was queued for a result after the cancellation.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        assertFalse(session().isEnable);
    }

    @Test
    public void anEnabledLockAsksBeforeItIsDisabled() {
        Host.grantAll();
        // All grants are given and the lock is saved as on, so the tap takes the disable path.
        saved().edit().putBoolean("isEnable", true).commit();
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Enable_Screen);

        assertEquals("Do you really want to disable ??", materialDialog().getContentView().getText().toString());
        assertTrue(session().isEnable);
        // Neither the session nor the switch changes until the positive button is pressed; the
        // idle afterwards lets the change settle.
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertFalse(session().isEnable);
        assertEquals(R.drawable.switch_off, switchImage(settings, R.id.swt_Enable_Screen));
    }

    @Test
    public void aSecureSystemKeyguardGetsTheDisableDefaultLockDialog() {
        Host.grantAll();
        // With a secure system keyguard, enabling first asks that the default lock be disabled.
        shadowOf((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Enable_Screen);
        // Starts left over from enabling are dropped, so the two checks below see only what the
        // dialog's button opens.
        shadowOf(Host.app()).clearNextStartedActivities();

        assertEquals("Disable default lock", materialDialog().getTitleView().getText().toString());
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The newest first: notification access is offered over the system's password screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // The system's new-password screen comes second in the queue.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void previewShowsTheLockScreenWindowWithAllGrants() {
        // Same as the next test except for the grants, so only they decide whether the preview
        // opens.
        Host.grantAll();
        MainActivity settings = Host.launch().get();
        Host.startSentService();
        Host.tap(settings, R.id.rlt_preview);
        assertNotNull(Host.lockView());
    }

    @Test
    public void previewWithoutGrantsOnlySaysSo() {
        MainActivity settings = Host.launch().get();
        Host.startSentService();
        Host.tap(settings, R.id.rlt_preview);
        assertNull(Host.lockView());
        // Without grants the preview only shows this toast and opens no lock view.
        assertEquals("Please enable lock screen and give permission to use this feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passcodeOnTakesFourDigitsAndSavesThemOnAMatchingConfirmation() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Pin);
        // Peeked, not taken, so startedPin can still take it and receiveResult can use it later.
        Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        PinActivity pin = startedPin(settings);
        View key = pin.findViewById(R.id.btn_layout_passcode_number8);
        // The keypad key for 8 shows the digit and the letters "TUV".
        assertEquals("8", ((TextView) key.findViewById(R.id.tv_custom_shape_number)).getText().toString());
        assertEquals("TUV", ((TextView) key.findViewById(R.id.tv_custom_shape_text)).getText().toString());

        // Four digits are enough to move to confirmation; no OK key is pressed.
        Host.keys(pin.getWindow().getDecorView(), "1234");
        assertEquals("Confirm your passcode", ShadowToast.getTextOfLatestToast());
        // Nothing is stored in the session until the confirmation matches.
        assertEquals("", session().passCode);
        Host.keys(pin.getWindow().getDecorView(), "1234");

        assertEquals("1234", saved().getString("passCode", ""));
        assertTrue(pin.isFinishing());
        // The result comes back CANCELED and the switch still turns on, so the switch must follow
        // the saved passcode rather than the result code.
        shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Pin));
    }

    @Test
    public void aMismatchedConfirmationShakesClearsAndIsCheckedAgainstTheFirstEntry() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Pin);
        PinActivity pin = startedPin(settings);
        TextView clear = (TextView) pin.findViewById(R.id.tv_passcode_clear);

        Host.keys(pin.getWindow().getDecorView(), "1234");
        Host.keys(pin.getWindow().getDecorView(), "5678");
        // The clear key reads "Cancel" only on an empty entry, so the mismatch has cleared it.
        assertEquals("Cancel", clear.getText().toString());
        assertEquals("", session().passCode);
        // A mismatch keeps the pin screen open for another try.
        assertFalse(pin.isFinishing());

        // The third entry is compared with the first one, not taken as a new first entry, so
        // "1234" is saved.
        Host.keys(pin.getWindow().getDecorView(), "1234");
        assertEquals("1234", session().passCode);
    }

    @Test
    public void deleteTakesBackADigitAndCancelOnAnEmptyEntryLeaves() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Pin);
        PinActivity pin = startedPin(settings);
        TextView clear = (TextView) pin.findViewById(R.id.tv_passcode_clear);

        // With digits entered the clear key deletes: "12" gives Delete, one press leaves "1"
        // (still Delete), a second press empties the entry (Cancel).
        Host.keys(pin.getWindow().getDecorView(), "12");
        assertEquals("Delete", clear.getText().toString());
        clear.performClick();
        assertEquals("Delete", clear.getText().toString());
        clear.performClick();
        assertEquals("Cancel", clear.getText().toString());
        assertFalse(pin.isFinishing());
        // Cancel on an empty entry closes the pin screen without saving.
        clear.performClick();
        assertTrue(pin.isFinishing());
        assertEquals("", session().passCode);
    }

    @Test
    public void passcodeOffAsksForTheSavedOneOnceAndClearsIt() {
        saved().edit().putString("passCode", "1234").commit();
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Pin);
        PinActivity pin = startedPin(settings);

        // A wrong code leaves the saved passcode as it was.
        Host.keys(pin.getWindow().getDecorView(), "4321");
        assertEquals("1234", session().passCode);
        Host.keys(pin.getWindow().getDecorView(), "1234");
        // Turning the passcode off stores an empty string rather than removing the key: with a
        // null default, "" comes back.
        assertEquals("", saved().getString("passCode", null));
        assertTrue(pin.isFinishing());
    }

    @Test
    public void changePinSetsANewOne() {
        saved().edit().putString("passCode", "1234").commit();
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_ChangePin);
        PinActivity pin = startedPin(settings);

        // Only the new code is typed, twice; the old code is not asked for first.
        Host.keys(pin.getWindow().getDecorView(), "5678");
        Host.keys(pin.getWindow().getDecorView(), "5678");
        assertEquals("5678", saved().getString("passCode", ""));
    }

    @Test
    public void changePinWithoutAPasscodeOnlySaysWhyNot() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_ChangePin);
        // Without a saved passcode the row only shows this toast and starts nothing for a result.
        assertEquals("You must enable passcode to change pin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void aPickedWallpaperIsSavedAndTheLockScreenReloadsIt() {
        LockView lockView = Host.lockedScreen();
        // Host.settings is the settings activity behind the screen Host.lockedScreen() returned.
        Host.tap(Host.settings, R.id.rlt_LockWallpaper);
        Intent intent = shadowOf(Host.settings).getNextStartedActivity();
        SetWallpaperActivity chooser = Robolectric.buildActivity(SetWallpaperActivity.class, intent).setup().get();
        LinearLayout wallpapers = (LinearLayout) chooser.findViewById(R.id.ll_wallpapers);
        // The chooser offers two wallpapers.
        assertEquals(2, wallpapers.getChildCount());

        // Child 1 is the second entry, saved as the "_02" asset path; the idle lets the lock
        // screen reload it.
        wallpapers.getChildAt(1).performClick();
        Host.idle();
        assertEquals("wallpaper/wallpaper_02.png", saved().getString("wallpaper_path", ""));
        assertTrue(chooser.isFinishing());
        Bitmap background = ((BitmapDrawable) ((ImageView) lockView.findViewById(R.id.imv_background)).getDrawable()).getBitmap();
        // The first pixel of the lock screen background must match the colour of the chosen asset.
        assertEquals(Color.rgb(27, 94, 32), background.getPixel(0, 0));
    }

    @Test
    public void timeFormatPreselectsTheCurrentOneAndTheLockScreenClockFollowsThePick() {
        LockView lockView = Host.lockedScreen();
        Host.tap(Host.settings, R.id.rlt_DateFormat);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no saved format, item 0 is preselected.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        // Item 1 saves "DATE_12H" and the clock switches to a 12-hour "hh:mm" pattern shown after
        // a leading space.
        shadowOf(dialog).clickOnItem(1);
        Host.idle();
        assertEquals("DATE_12H", saved().getString("date_format", ""));
        TextView clock = (TextView) lockView.lockAdapter.middleLockScreenView.findViewById(R.id.tv_time);
        assertEquals(" " + new SimpleDateFormat("hh:mm").format(new Date()), clock.getText().toString());

        Host.tap(Host.settings, R.id.rlt_DateFormat);
        // Reopening preselects the saved pick, item 1.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void slideTextIsSetAndEmptyBringsTheDefaultBack() {
        LockView lockView = Host.lockedScreen();
        TextView slide = (TextView) lockView.findViewById(R.id.tv_slide_up_to_unlock);

        Host.tap(Host.settings, R.id.rlt_SetTextSlide);
        materialDialog().getInputEditText().setText("Swipe me");
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The lock screen only shows new text after a screen-on broadcast, so one is sent before
        // each check.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertEquals("Swipe me", slide.getText().toString());

        Host.tap(Host.settings, R.id.rlt_SetTextSlide);
        materialDialog().getInputEditText().setText("");
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        // Saving an empty text brings back the default text.
        assertEquals("Slide up to unlock", slide.getText().toString());
    }

    @Test
    public void lockSoundRowFlipsAndSavesItsSwitch() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_LockSound);
        // One tap from a fresh start saves false, so the sound starts as on; a second tap saves
        // true again.
        assertFalse(saved().getBoolean("lockSound", true));
        assertEquals(R.drawable.switch_off, switchImage(settings, R.id.swt_LockSound));
        Host.tap(settings, R.id.rlt_LockSound);
        assertTrue(saved().getBoolean("lockSound", false));
    }

    @Test
    public void vibrationRowFlipsAndSavesItsSwitch() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_Vibration);
        // One tap from a fresh start saves true, so vibration starts as off.
        assertTrue(saved().getBoolean("vibration", false));
        assertEquals(R.drawable.switch_on, switchImage(settings, R.id.swt_Vibration));
    }

    @Test
    public void shareSendsTheStoreLinkAsPlainText() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_ShareApp);
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the text is checked, so any lead-in before the store path is allowed.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=com.galbenex.control.foriphone"));
    }

    @Test
    public void rateOpensTheMarketLink() {
        MainActivity settings = Host.launch().get();
        Host.tap(settings, R.id.rlt_RateApp);
        assertEquals(Uri.parse("market://details?id=com.galbenex.control.foriphone"), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void rateOpensTheWebLinkWhereNothingTakesTheMarketOne() {
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.galbenex.control.foriphone");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent resolves; nothing is registered for the market URI.
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With activity checks on, starting the market intent throws because nothing resolves it,
        // which makes the screen fall back to the web link.
        shadowOf(Host.app()).checkActivities(true);
        MainActivity settings = Host.launch().get();

        Host.tap(settings, R.id.rlt_RateApp);
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesTheSettings() {
        MainActivity settings = Host.launch().get();
        settings.onBackPressed();
        // A single back press finishes the screen, with no prompt in between.
        assertTrue(settings.isFinishing());
    }
}
