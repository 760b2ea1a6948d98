package com.galbenex.control.foriphone;

import android.view.View;

import com.galbenex.control.foriphone.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command and not by a plain test run: it opens the app in
 * its host, Robolectric, turns the lock on through the settings screen, turns the screen off and
 * saves screenshots of the settings screen and of the lock screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LockScreenLauncher {

    @Test
    public void start() throws Exception {
        Host.newProcess();
        long hour = 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        Host.calendar(new Object[]{"Team meeting", now + 24 * hour, now + 25 * hour});
        Host.installApp("Clock", "com.example.clock");

        ActivityController<MainActivity> settings = Host.launch();
        Host.startSentService();
        Host.grantAll();
        settings.get().findViewById(R.id.rlt_Enable_Screen).performClick();
        Host.idle();
        View settingsWindow = settings.get().getWindow().getDecorView();
        System.out.println("Settings screen: " + Host.screenshot(settingsWindow, "settings-screen.png"));

        Host.screenOff();
        System.out.println("Lock screen: " + Host.screenshot(Host.lockView(), "lock-screen.png"));
    }
}
