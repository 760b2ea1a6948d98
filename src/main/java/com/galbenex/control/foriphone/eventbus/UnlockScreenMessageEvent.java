package com.galbenex.control.foriphone.eventbus;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Asks LockView to unlock from the page pageIndex, then to send pendingIntent or start intent,
 * if either is set.
 */
public class UnlockScreenMessageEvent {
    private int pageIndex;
    private Intent intent;
    private PendingIntent pendingIntent;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
}
