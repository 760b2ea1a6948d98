/*
 * Robolectric tests that drive the lock screen from end to end. Each test resets the Host process
 * in setUp and usually gets a locked LockView from Host.lockedScreen. It then acts on that view
 * through broadcasts, taps, drags, keypad entry or telephony shadow changes, and checks views,
 * started intents, windows and system services. Small helpers wrap the shared steps: sending a
 * broadcast and idling, swiping the middle page, taking the next started activity, formatting the
 * current time, counting lit signal dots and opening the search page. Activities the lock screen
 * starts are built by hand from the recorded intent, so the tests can follow how those activities
 * hide the lock view and bring it back.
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
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galbenex.control.foriphone.activity.CameraActivity;
import com.galbenex.control.foriphone.activity.EmergencyActivity;
import com.galbenex.control.foriphone.custom.PassCodeView;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.lockitem.LeftLockScreenView;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.service.NotificationService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The lock screen's jobs; NotificationsTest has its notification list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {
    /**
     * Collects every MediaPlayer created during a test so unlock tests can count the sounds
     * played. JUnit makes a new test instance for each method, so the list starts empty in every
     * test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before any other Host call in every test, as the launcher's start method also does.
        Host.newProcess();
        // The listener is installed after the reset, so it sees every player the lock screen
        // creates from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Tests write fields of this per-app session object directly (passCode, textSlide,
     * date_format) instead of going through the settings screen.
     */
    private static ContextSessionData session() {
        return ContextSessionData.getInstance(Host.app());
    }

    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /**
     * The drag runs from 400 to 100 on the middle page's touch area, which is upward. The reverse
     * drag, 100 to 400, is the swipe down in cancelOrSwipeDownHidesTheKeypad.
     */
    private static void swipeUp(LockView lockView) {
        Host.drag(lockView.lockAdapter.middleLockScreenView.findViewById(R.id.fl_touchable_view), 400, 100);
    }

    /**
     * Robolectric hands back the oldest recorded start intent and removes it from the queue. A
     * second call returns the next one, or null if none is left.
     */
    private static Intent startedActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /**
     * Idling after the send lets the registered receivers run on the main looper before the caller
     * asserts anything.
     */
    private static void send(Intent intent) {
        Host.app().sendBroadcast(intent);
        Host.idle();
    }

    /**
     * Uses the default locale, to match the text the clocks show. Patterns such as "HH:mm" and
     * "EEEE, MMM dd" are compared straight against view text.
     */
    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void screenOffPutsTheResetLockScreenInItsWindow() {
        // Host.lockedScreen is expected to hand back the lock view already shown. The checks below
        // read its reset state: pager on its middle page 1, keypad gone, control centre panel
        // collapsed.
        LockView lockView = Host.lockedScreen();
        assertNotNull(lockView);
        // The lock view must sit in its own overlay window rather than in an activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lockView.getLayoutParams()).type);
        assertEquals(1, lockView.lock_pager.getCurrentItem());
        assertEquals(View.GONE, lockView.passCodeView.getVisibility());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, lockView.sliding_layout.getPanelState());
    }

    @Test
    public void bootPutsTheLockScreenUpWhenTheLockIsEnabled() {
        // This test builds its own lock instead of using Host.lockedScreen, so the boot broadcast
        // is the only thing that can put the view up.
        Host.grantAll();
        // commit writes synchronously, so the enable flag is stored before the settings activity
        // and the service start read it.
        Host.app().getSharedPreferences("lock_screen_settings", Context.MODE_PRIVATE).edit().putBoolean("isEnable", true).commit();
        Host.launch();
        Host.startSentService();
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(Host.lockView());
    }

    @Test
    public void aSecondStartOfTheRunningServiceKeepsTheLockScreenUp() {
        LockView lockView = Host.lockedScreen();
        // The service is already running with the view up. A second start command must reuse that
        // view, which assertSame checks by identity.
        Host.service.startCommand(0, 2);
        Host.idle();
        assertSame(lockView, Host.lockView());
    }

    @Test
    public void screenOffWithTheLockDisabledShowsNothing() {
        Host.grantAll();
        Host.launch();
        Host.startSentService();
        // The lock was never enabled in this test, so turning the screen off must add no view.
        Host.screenOff();
        assertNull(Host.lockView());
    }

    @Test
    public void screenOnRefreshesTheSlideTextAndAsksForTheNotifications() {
        LockView lockView = Host.lockedScreen();
        // The slide text is changed in the session after the view was built. Only the screen-on
        // refresh can carry it into tv_slide_up_to_unlock.
        session().textSlide = "Hi there";
        // The list is taken before the screen-on broadcast. Its first entry must then be the fetch
        // request sent to NotificationService.
        List<Intent> toListener = Host.localBroadcasts(NotificationService.BROADCAST_FROM_MAIN_SERVICE);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("Hi there", text(lockView, R.id.tv_slide_up_to_unlock).getText().toString());
        assertEquals(NotificationService.ACTION_NOTIFICATION_FETCH, toListener.get(0).getStringExtra(NotificationService.NOTIFICATION_ACTION));
    }

    @Test
    public void swipeUpWithoutAPasscodeUnlocksWithSoundAndVibrationAsSet() {
        LockView lockView = Host.lockedScreen();
        // Only vibration is tapped, yet a sound plays and the device vibrates. So sound is on by
        // default, and the tap turns vibration on.
        Host.tap(Host.settings, R.id.rlt_Vibration);
        swipeUp(lockView);
        assertNull(Host.lockView());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The Vibrator shadow records the length of the last vibration, expected to be 500
        // milliseconds for an unlock.
        assertEquals(500, shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void anUnlockWithSoundAndVibrationOffIsSilent() {
        LockView lockView = Host.lockedScreen();
        // Tapping the sound row turns sound off, and vibration is still off by default. So no
        // player is created and the recorded vibration stays 0.
        Host.tap(Host.settings, R.id.rlt_LockSound);
        swipeUp(lockView);
        assertNull(Host.lockView());
        assertTrue(players.isEmpty());
        assertEquals(0, shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void withAPasscodeSwipeUpShowsTheKeypadAndTheRightCodeUnlocks() {
        // The passcode goes in through the same preferences file and key the settings use, before
        // the screen locks. The next test sets it through the session instead.
        Host.app().getSharedPreferences("lock_screen_settings", Context.MODE_PRIVATE).edit().putString("passCode", "2580").commit();
        LockView lockView = Host.lockedScreen();
        // With a passcode set, the swipe only brings up the keypad; the lock view must stay in its
        // window.
        swipeUp(lockView);
        assertEquals(View.VISIBLE, lockView.passCodeView.getVisibility());
        assertNotNull(Host.lockView());

        // Typing the four correct digits is enough to unlock, with no confirm key.
        Host.keys(lockView.passCodeView, "2580");
        assertNull(Host.lockView());
    }

    @Test
    public void aWrongCodeShakesClearsAndStaysLocked() {
        session().passCode = "2580";
        LockView lockView = Host.lockedScreen();
        swipeUp(lockView);
        // A wrong four-digit code leaves the screen locked. The clear button reads "Cancel" again,
        // which is how the test sees the entry emptied. The right code typed next still unlocks.
        Host.keys(lockView.passCodeView, "1111");
        assertNotNull(Host.lockView());
        assertEquals("Cancel", text(lockView.passCodeView, R.id.tv_passcode_clear).getText().toString());
        Host.keys(lockView.passCodeView, "2580");
        assertNull(Host.lockView());
    }

    @Test
    public void cancelOrSwipeDownHidesTheKeypad() {
        session().passCode = "2580";
        LockView lockView = Host.lockedScreen();
        swipeUp(lockView);
        // Tapping the clear button with nothing typed hides the keypad. The swipe that follows
        // proves it can be shown again.
        Host.tap(lockView.passCodeView, R.id.tv_passcode_clear);
        assertEquals(View.GONE, lockView.passCodeView.getVisibility());

        swipeUp(lockView);
        assertEquals(View.VISIBLE, lockView.passCodeView.getVisibility());
        // A downward drag on the same area also hides the keypad without unlocking.
        Host.drag(lockView.lockAdapter.middleLockScreenView.findViewById(R.id.fl_touchable_view), 100, 400);
        assertEquals(View.GONE, lockView.passCodeView.getVisibility());
        assertNotNull(Host.lockView());
    }

    @Test
    public void showingTheKeypadDuringItsHideFadeKeepsItUpAndThePagerHeld() {
        session().passCode = "2580";
        LockView lockView = Host.lockedScreen();
        swipeUp(lockView);
        // The hide is started and then cut off by a show before the looper runs. Idling afterwards
        // checks that the finished hide does not leave the keypad gone.
        lockView.passCodeView.hidePassCode(200);
        lockView.passCodeView.showPasscode();
        Host.idle();
        assertEquals(View.VISIBLE, lockView.passCodeView.getVisibility());
        // The event is an ACTION_DOWN at (1, 1). The pager returning false means it refuses
        // touches, so the middle page cannot be paged while the keypad is up.
        assertFalse(lockView.lock_pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
    }

    @Test
    public void emergencyHidesTheLockScreenUntilItComesBack() {
        session().passCode = "2580";
        LockView lockView = Host.lockedScreen();
        swipeUp(lockView);
        Host.tap(lockView.passCodeView, R.id.tv_passcode_emergency);
        Intent intent = startedActivity();
        // The emergency button must start EmergencyActivity by class name. The intent is then
        // reused to build that activity.
        assertEquals(EmergencyActivity.class.getName(), intent.getComponent().getClassName());

        // setup runs create, start and resume. While the activity is up, the lock view is expected
        // to be hidden but still present.
        ActivityController<EmergencyActivity> emergency = Robolectric.buildActivity(EmergencyActivity.class, intent).setup();
        Host.idle();
        assertEquals(View.GONE, lockView.getVisibility());
        // EmergencyActivity starts the dialer for a result. A cancelled result is enough to show
        // the lock view again and finish the activity.
        Intent dialer = shadowOf(emergency.get()).getNextStartedActivityForResult().intent;
        shadowOf(emergency.get()).receiveResult(dialer, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(View.VISIBLE, lockView.getVisibility());
        assertTrue(emergency.get().isFinishing());
    }

    @Test
    public void emergencyWithNoDialerToOpenBringsTheLockScreenBack() {
        LockView lockView = Host.lockedScreen();
        // With activity checking on, Robolectric throws when no activity resolves an intent. The
        // dialer cannot open, and the lock view must still end up visible.
        shadowOf(Host.app()).checkActivities(true);
        EmergencyActivity emergency = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
        Host.idle();
        assertEquals(View.VISIBLE, lockView.getVisibility());
        assertTrue(emergency.isFinishing());
    }

    @Test
    public void theStatusBarShowsBatteryWifiAirplaneBluetoothAndSignal() {
        LockView lockView = Host.lockedScreen();
        View bar = lockView.subStatusBar;
        assertEquals(now("HH:mm"), text(bar, R.id.tv_status_time).getText().toString());

        // Level 45 of scale 100 gives "45%". AC power counts as charging, so the charging mark
        // shows.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("45%", text(bar, R.id.tv_battery).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_charging).getVisibility());

        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wifi was switched off through the manager. The state broadcast is what makes the bar
        // hide its wifi mark.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(View.GONE, bar.findViewById(R.id.tv_wifi).getVisibility());

        // Airplane mode is read from the global setting, so the setting is written before the
        // broadcast that announces it.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_airplane).getVisibility());

        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_bluetooth).getVisibility());

        // An RSSI of -91 on a ready SIM is expected to light three dots. The next test covers
        // every bucket edge.
        assertEquals(3, signalLevelShown(lockView, TelephonyManager.SIM_STATE_READY, -91));
    }

    /** Sends a GSM signal of the given strength and counts the lit dots. */
    private static int signalLevelShown(LockView lockView, int simState, int rssi) {
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM state is set before the signal, because the shown level depends on both. Idling
        // lets the phone state listener update the dots.
        shadowOf(telephony).setSimState(simState);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build());
        Host.idle();
        android.view.ViewGroup dots = (android.view.ViewGroup) lockView.subStatusBar.findViewById(R.id.ll_signal);
        int lit = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Lit dots are the ones at full opacity; any other alpha counts as dim.
            lit += dots.getChildAt(i).getAlpha() == 1f ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void signalStrengthFallsIntoFiveLevelsAndNoSimShowsNone() {
        LockView lockView = Host.lockedScreen();
        // The values come in pairs 2 apart, one on each side of a level boundary. For example,
        // -113 shows 0 and -111 shows 1, while -103 still shows 1 and -101 shows 2. The last pair,
        // -75 and -73, splits level 4 from 5.
        int[] rssiAtBucketEdges = {-113, -111, -103, -101, -93, -91, -83, -81, -75, -73};
        int[] levels = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5};
        for (int i = 0; i < levels.length; i++) {
            assertEquals("rssi " + rssiAtBucketEdges[i], levels[i], signalLevelShown(lockView, TelephonyManager.SIM_STATE_READY, rssiAtBucketEdges[i]));
        }
        // With no SIM, even the strongest value from the table shows no dots.
        assertEquals(0, signalLevelShown(lockView, TelephonyManager.SIM_STATE_ABSENT, -73));
    }

    @Test
    public void batteryPercentComesFromLevelAndScaleAndOnlyAcOrUsbCharge() {
        View bar = Host.lockedScreen().subStatusBar;
        // Level 3 of scale 4 is 3 × 100 / 4 = 75, so "75%". USB power counts as charging.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 4).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("75%", text(bar, R.id.tv_battery).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.tv_charging).getVisibility());
        // This intent carries no level or scale, and the bar is expected to show "50%" for it.
        // Wireless power is not counted as charging, so the mark hides.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertEquals("50%", text(bar, R.id.tv_battery).getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.tv_charging).getVisibility());
    }

    @Test
    public void aRingingCallHidesTheLockScreenUntilTheCallIsIdle() {
        LockView lockView = Host.lockedScreen();
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The call state goes through the telephony shadow. Idling lets the app's call listener
        // hide the view while ringing and show it again at idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idle();
        assertEquals(View.GONE, lockView.getVisibility());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.idle();
        assertEquals(View.VISIBLE, lockView.getVisibility());
    }

    @Test
    public void theClocksAndDatesTickEverySecond() {
        LockView lockView = Host.lockedScreen();
        View middle = lockView.lockAdapter.middleLockScreenView;
        View left = lockView.lockAdapter.leftLockScreenView;
        // The middle and left pages each show their own time and date, and both must agree with
        // the current time.
        assertEquals(now("HH:mm"), text(middle, R.id.tv_time).getText().toString());
        assertEquals(now("HH:mm"), text(left, R.id.tv_time).getText().toString());
        assertEquals(now("EEEE, MMM dd"), text(middle, R.id.tv_date).getText().toString());
        assertEquals(now("EEEE, MMM dd"), text(left, R.id.tv_date).getText().toString());

        // Both clocks are blanked and the looper is idled. The text comes back only if a scheduled
        // tick rewrote it.
        text(middle, R.id.tv_time).setText("");
        text(left, R.id.tv_time).setText("");
        Host.idle();
        assertEquals(now("HH:mm"), text(middle, R.id.tv_time).getText().toString());
        assertEquals(now("HH:mm"), text(left, R.id.tv_time).getText().toString());
    }

    @Test
    public void inTwelveHourFormatEveryClockShowsTheTwelveHourTime() {
        LockView lockView = Host.lockedScreen();
        // In twelve-hour mode the two page clocks get a leading space before the time, but the
        // status bar time does not.
        session().date_format = ContextSessionData.DATE_FORMAT.DATE_12H;
        Host.idle();
        assertEquals(" " + now("hh:mm"), text(lockView.lockAdapter.middleLockScreenView, R.id.tv_time).getText().toString());
        assertEquals(" " + now("hh:mm"), text(lockView.lockAdapter.leftLockScreenView, R.id.tv_time).getText().toString());
        assertEquals(now("hh:mm"), text(lockView.subStatusBar, R.id.tv_status_time).getText().toString());
    }

    @Test
    public void aTapOnACalendarEventUnlocksThenOpensIt() throws Exception {
        long minute = 60 * 1000L;
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 12);
        long now = System.currentTimeMillis();
        // Standup starts a minute from now, so it falls under today. Lunch is tomorrow at noon for
        // an hour, so it falls under tomorrow.
        Host.calendar(new Object[]{"Standup", now + minute, now + 2 * minute},
                new Object[]{"Lunch", tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 60 * minute});
        LockView lockView = Host.lockedScreen();
        LeftLockScreenView left = lockView.lockAdapter.leftLockScreenView;
        RecyclerView today = (RecyclerView) left.findViewById(R.id.rv_event_today);
        RecyclerView tomorrowList = (RecyclerView) left.findViewById(R.id.rv_event_tomorrow);
        // With an event today, the empty box ll_today stays hidden. In the next test, with no
        // events, it is visible.
        assertEquals(View.GONE, left.findViewById(R.id.ll_today).getVisibility());
        assertTrue(text(tomorrowList.getChildAt(0), R.id.row_tv_event).getText().toString().startsWith("Lunch at "));

        // The today list is checked only after the pager shows the left page 0 and the looper has
        // run.
        lockView.lock_pager.setCurrentItem(0);
        Host.idle();
        assertTrue(text(today.getChildAt(0), R.id.row_tv_event).getText().toString().startsWith("Standup at "));
        // Tapping an event must first remove the lock view and then open that event. The Standup
        // row is expected to have id 1.
        today.getChildAt(0).performClick();
        Host.idle();
        assertNull(Host.lockView());
        assertEquals("content://com.android.calendar/events/1", startedActivity().getDataString());
    }

    @Test
    public void aTapOnAnEmptyCalendarBoxUnlocksThenOpensANewEvent() {
        LockView lockView = Host.lockedScreen();
        lockView.lock_pager.setCurrentItem(0);
        Host.idle();
        assertEquals(View.VISIBLE, lockView.findViewById(R.id.ll_today).getVisibility());
        // Tapping the empty event box unlocks and opens an insert on the calendar's events URI.
        Host.tap(lockView.lockAdapter.leftLockScreenView, R.id.ll_container_event);
        assertNull(Host.lockView());
        Intent insert = startedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
    }

    private static LeftLockScreenView searchPage(LockView lockView) throws Exception {
        LeftLockScreenView left = lockView.lockAdapter.leftLockScreenView;
        // The app list fills asynchronously. Waiting until the adapter has items keeps the filter
        // tests from running on an empty list.
        Host.waitFor(() -> left.searchAdapter.getItemCount() > 0);
        lockView.lock_pager.setCurrentItem(0);
        Host.idle();
        // Clicking the search field switches the left page into search mode before the helper
        // returns it.
        left.edt_search.performClick();
        Host.idle();
        return left;
    }

    @Test
    public void searchFiltersTheLauncherAppsAndATapLaunchesOne() throws Exception {
        Host.installApp("Clock", "com.example.clock");
        Host.installApp("Maps", "com.example.maps");
        LeftLockScreenView left = searchPage(Host.lockedScreen());
        // "CLO" matches Clock but not Maps, so the filter ignores case. Idling lets the list
        // rebuild its rows before the row text is read.
        left.edt_search.setText("CLO");
        Host.idle();
        assertEquals(1, left.searchAdapter.getItemCount());
        assertEquals("Clock", text(left.search_rv.getChildAt(0), R.id.tv_nameAppInstall).getText().toString());

        left.search_rv.getChildAt(0).performClick();
        Host.idle();
        assertNull(Host.lockView());
        assertEquals("com.example.clock", startedActivity().getPackage());
    }

    @Test
    public void searchIgnoresCaseAndSaysWhenNoAppMatches() throws Exception {
        Host.installApp("Clock", "com.example.clock");
        Host.installApp("Calendar Pro", "com.example.calendar");
        LeftLockScreenView left = searchPage(Host.lockedScreen());
        // The unfiltered count is kept so that clearing the text can be shown to restore the full
        // list.
        int all = left.searchAdapter.getItemCount();
        // "cAL" matches only "Calendar Pro", not "Clock", and the no-match text stays hidden while
        // anything matches.
        left.edt_search.setText("cAL");
        assertEquals(1, left.searchAdapter.getItemCount());
        assertEquals(View.GONE, left.tv_no_app_found.getVisibility());
        // With no match, the adapter is empty and tv_no_app_found shows.
        left.edt_search.setText("zzz");
        assertEquals(0, left.searchAdapter.getItemCount());
        assertEquals(View.VISIBLE, left.tv_no_app_found.getVisibility());
        left.edt_search.setText("");
        assertEquals(all, left.searchAdapter.getItemCount());
    }

    @Test
    public void appsWhoseIconIsNoBitmapAreFoundToo() throws Exception {
        Host.installApp("Clock", "com.example.clock");
        // Clock's package gets a plain ColorDrawable, so its icon is no bitmap, while Maps keeps
        // its default icon. Both must still turn up in search.
        shadowOf(Host.app().getPackageManager()).addDrawableResolution("com.example.clock", 1, new ColorDrawable(Color.BLUE));
        Host.installApp("Maps", "com.example.maps");
        LeftLockScreenView left = searchPage(Host.lockedScreen());
        left.edt_search.setText("clock");
        assertEquals(1, left.searchAdapter.getItemCount());
        left.edt_search.setText("maps");
        assertEquals(1, left.searchAdapter.getItemCount());
    }

    @Test
    public void cancelLeavesTheSearch() throws Exception {
        Host.installApp("Clock", "com.example.clock");
        LeftLockScreenView left = searchPage(Host.lockedScreen());
        assertEquals(View.VISIBLE, left.findViewById(R.id.ll_search_container).getVisibility());
        // The left page's tag holds its LockView. While search is open the pager refuses touches,
        // so the page cannot be swiped away.
        assertFalse(((LockView) left.getTag()).lock_pager.onTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));

        left.tv_cancel_search.performClick();
        Host.idle();
        assertEquals(View.GONE, left.findViewById(R.id.ll_search_container).getVisibility());
        assertEquals(View.VISIBLE, left.findViewById(R.id.ll_main_content_container).getVisibility());
    }

    @Test
    public void theCameraPageOpensTheCameraWhichHidesTheLockScreenUntilItComesBack() {
        LockView lockView = Host.lockedScreen();
        // Going to page 2 starts CameraActivity and moves the pager back to the middle page 1.
        lockView.lock_pager.setCurrentItem(2);
        Host.idle();
        Intent intent = startedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, lockView.lock_pager.getCurrentItem());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(View.GONE, lockView.getVisibility());
        // CameraActivity must ask for an image capture for a result. An OK result brings the lock
        // view back and finishes the activity.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals(View.VISIBLE, lockView.getVisibility());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aCameraThatCannotStartShowsItsDialog() {
        LockView lockView = Host.lockedScreen();
        // With activity checking on, the capture intent cannot start. The activity then shows its
        // permission dialog, and the positive button restores the lock view and finishes.
        shadowOf(Host.app()).checkActivities(true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Host.idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please allow camera permission in setting", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, lockView.getVisibility());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void theControlCenterSwitchesWifiBluetoothNightShiftAndSetsBrightnessAndVolume() {
        LockView lockView = Host.lockedScreen();
        View center = lockView.control_center_view;
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        // The starting wifi state is read rather than assumed. The tap must flip it and set the
        // tile's selected state to match.
        boolean wifiWasOn = wifi.isWifiEnabled();
        Host.tap(center, R.id.tv_control_wifi);
        assertEquals(!wifiWasOn, wifi.isWifiEnabled());
        assertEquals(!wifiWasOn, center.findViewById(R.id.tv_control_wifi).isSelected());

        boolean bluetoothWasOn = BluetoothAdapter.getDefaultAdapter().isEnabled();
        Host.tap(center, R.id.tv_control_bluetooth);
        assertEquals(!bluetoothWasOn, BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Night shift adds one overlay window on the first tap and removes it on the second. The
        // window list size shows both.
        int windows = Host.windows().size();
        Host.tap(center, R.id.tv_control_night_shift);
        assertEquals(windows + 1, Host.windows().size());
        View nightShift = Host.windows().get(windows);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) nightShift.getLayoutParams()).type);
        Host.tap(center, R.id.tv_control_night_shift);
        assertEquals(windows, Host.windows().size());

        int brightness = Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        // An upward drag on the brightness bar must raise the system brightness setting above its
        // earlier value.
        Host.drag(center.findViewById(R.id.seekbar_brightness).findViewById(R.id.touchable_view), 300, 100);
        assertTrue(Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) > brightness);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The music volume starts at 0, so any upward drag on the volume bar must raise it above
        // 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Host.drag(center.findViewById(R.id.seekbar_volume).findViewById(R.id.touchable_view), 300, 100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
    }

    @Test
    public void airplaneModeOpensItsSettingsAfterAnUnlock() {
        LockView lockView = Host.lockedScreen();
        // The control centre panel is expanded before its airplane tile is tapped.
        lockView.sliding_layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Host.idle();
        // Airplane mode is not switched here. The tap unlocks and then opens the airplane mode
        // settings.
        Host.tap(lockView.control_center_view, R.id.tv_control_airplane);
        assertNull(Host.lockView());
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, startedActivity().getAction());
    }

    @Test
    public void theControlCenterFollowsTheSystemsChanges() {
        LockView lockView = Host.lockedScreen();
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        // Wifi is flipped outside the control centre. Only the broadcast can bring the tile's
        // selected state in line with it.
        wifi.setWifiEnabled(!wifi.isWifiEnabled());
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(wifi.isWifiEnabled(), lockView.control_center_view.findViewById(R.id.tv_control_wifi).isSelected());
        // The global airplane setting is written first, so the receiver finds it on when the
        // change broadcast arrives.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertTrue(lockView.control_center_view.findViewById(R.id.tv_control_airplane).isSelected());
    }
}
