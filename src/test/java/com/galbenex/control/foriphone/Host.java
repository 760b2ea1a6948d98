package com.galbenex.control.foriphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import com.galbenex.control.foriphone.activity.MainActivity;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.instance.SessionData;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.service.MainService;
import com.galbenex.control.foriphone.service.NotificationService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, for the tests and the start: what the phone and its user do around the app,
 * done through Robolectric.
 */
public class Host {
    /** The settings screen and the service of the last lockedScreen(). */
    public static MainActivity settings;
    public static ServiceController<MainService> service;

    public static final String[] RUNTIME_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next; a phone starts a new
     * process. This clears the app's singletons and the default EventBus.
     */
    public static void newProcess() throws Exception {
        setStatic(ContextSessionData.class, "instance", null);
        setStatic(SessionData.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        MainService.isMainServiceRunning = false;
        NotificationService.isNotificationServiceRunning = false;
        settings = null;
        service = null;
        // The media info of the one sound the app plays, R.raw.screen_sound: 10 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The phone's calendar, empty until a test adds events.
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarStandInProvider.AUTHORITY);
    }

    /**
     * As the start does: grants, opens the settings, starts the service, turns the lock on through
     * its row and turns the screen off.
     */
    public static LockView lockedScreen() {
        grantAll();
        settings = launch().get();
        service = startSentService();
        tap(settings, R.id.rlt_Enable_Screen);
        screenOff();
        shadowOf(app()).clearNextStartedActivities();
        return lockView();
    }

    public static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    public static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    /** A quick vertical drag from fromY to toY, as a finger does. */
    public static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        float x = Math.max(1, view.getWidth() / 2f);
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    /** Taps the digits on a keypad. */
    public static void keys(View keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            keypad.findViewById(KEYS[digit - '0']).performClick();
        }
        idle();
    }

    private static final int[] KEYS = {R.id.btn_layout_passcode_number0, R.id.btn_layout_passcode_number1,
            R.id.btn_layout_passcode_number2, R.id.btn_layout_passcode_number3, R.id.btn_layout_passcode_number4,
            R.id.btn_layout_passcode_number5, R.id.btn_layout_passcode_number6, R.id.btn_layout_passcode_number7,
            R.id.btn_layout_passcode_number8, R.id.btn_layout_passcode_number9};

    /** What the app sends from now on with the given action on its in-app broadcast channel. */
    public static List<Intent> localBroadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper and waits for background work until the check holds, for 5 s at most. */
    public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 50 && !check.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the settings screen from the launcher's intent. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Builds and starts the service from the intent that the app sent, as the system does. */
    public static ServiceController<MainService> startSentService() {
        Intent sent = shadowOf(app()).getNextStartedService();
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, sent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    /** What a user grants in the system's permission, overlay and write-settings screens. */
    public static void grantAll() {
        shadowOf(app()).grantPermissions(RUNTIME_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    public static void screenOff() {
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    /** The views in windows that the app added through the WindowManager. */
    public static List<View> windows() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The lock screen, when its window is up. */
    public static LockView lockView() {
        for (View view : windows()) {
            if (view instanceof LockView) {
                return (LockView) view;
            }
        }
        return null;
    }

    /** An app that the launcher lists, with a plain icon. */
    public static void installApp(String label, String packageName) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = packageName + ".Main";
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.icon = 1;
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = activityInfo;
        resolveInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.activities = new ActivityInfo[]{activityInfo};
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(packageName), resolveInfo);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GREEN);
        shadowOf(app().getPackageManager()).addDrawableResolution(packageName, 1, new BitmapDrawable(app().getResources(), icon));
    }

    /** Adds events to the phone's calendar, each given as title, start and end. */
    public static void calendar(Object[]... events) {
        for (Object[] event : events) {
            ContentValues values = new ContentValues();
            values.put("title", (String) event[0]);
            values.put("dtstart", (Long) event[1]);
            values.put("dtend", (Long) event[2]);
            app().getContentResolver().insert(CalendarStandInProvider.EVENTS, values);
        }
    }

    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
