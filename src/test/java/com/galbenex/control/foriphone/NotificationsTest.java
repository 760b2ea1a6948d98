/*
 * Checks that the notification listener service and the lock screen's notification list agree,
 * under Robolectric with native graphics. Each test builds a fresh listener after
 * Host.newProcess() and keeps every local broadcast the listener sends on
 * BROADCAST_FROM_NOTIFICATION_SERVICE. notification() builds a StatusBarNotification and also
 * registers it as active on the service's shadow, so posting, fetching on connect and cancelling
 * all act on one set. Tests call the listener's callbacks or send broadcasts, then run Host.idle()
 * before they read the RecyclerView rows or the last list the listener sent.
 */
package com.galbenex.control.foriphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbenex.control.foriphone.lockitem.MiddleLockScreenView;
import com.galbenex.control.foriphone.lockview.LockView;
import com.galbenex.control.foriphone.model.LockNotifyModel;
import com.galbenex.control.foriphone.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The notification listener feeds the lock screen's notification list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /**
     * Every test notification's content intent opens this URI, so a tap on a row is checked
     * through the data of the next started activity.
     */
    private static final Uri CHAT = Uri.parse("https://chat.example.com/1");
    private NotificationService listener;
    /**
     * Grows with each broadcast, as the size check after a second removal shows, so the newest
     * list is its last entry.
     */
    private List<Intent> fromListener;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        listener = Robolectric.buildService(NotificationService.class).create().get();
        fromListener = Host.localBroadcasts(NotificationService.BROADCAST_FROM_NOTIFICATION_SERVICE);
    }

    /** A notification as the system hands it to the listener; the shadow keeps it active. */
    private StatusBarNotification notification(int id, String title, String text, boolean ongoing) {
        // The id also serves as the PendingIntent request code, so notifications with different
        // ids get separate content intents. An ongoing notification built here is expected to be
        // left out of the sent list.
        Notification notification = new Notification.Builder(Host.app(), "chat").setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(Host.app(), id, new Intent(Intent.ACTION_VIEW, CHAT), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Package, user and tag are the same for every notification, so the key differs only by
        // id. Reposting id 1 therefore yields the same key, which the update-in-place check
        // depends on.
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // Being active lets getActiveNotifications() and the cancel calls find the notification
        // even when onNotificationPosted is never called, as in the connect and screen-on test.
        shadowOf(listener).addActiveNotification(sbn);
        return sbn;
    }

    /** The titles in the newest list that the listener sent to MainService. */
    @SuppressWarnings("unchecked")
    private List<String> sentTitles() {
        // LocalBroadcastManager delivers on the main looper, so queued broadcasts reach
        // fromListener only once the looper has run.
        Host.idle();
        List<String> titles = new ArrayList<>();
        // Fails with an index error if nothing has been sent yet. The extra is cast unchecked to a
        // list of LockNotifyModel, in the order the listener sent it.
        for (LockNotifyModel model : (List<LockNotifyModel>) fromListener.get(fromListener.size() - 1).getSerializableExtra(NotificationService.NOTIFICATION_MODEL_KEY)) {
            titles.add(model.getTitle());
        }
        return titles;
    }

    private static RecyclerView list(LockView lockView) {
        // The list sits inside the adapter's middle page, so it is reached through
        // lockAdapter.middleLockScreenView and not found directly on the lock view.
        return (RecyclerView) lockView.lockAdapter.middleLockScreenView.findViewById(R.id.rv_notification);
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // row is an index among the laid-out children, which matches the adapter position only
        // while every row is on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void aPostedNotificationIsListedAndATapUnlocksThenSendsIt() throws Exception {
        // The current background drawable is kept so that its replacement after the post can be
        // checked by identity.
        LockView lockView = Host.lockedScreen();
        Drawable wallpaper = ((ImageView) lockView.findViewById(R.id.imv_background)).getDrawable();
        // With no notifications yet the list is hidden entirely, not shown empty.
        assertEquals(View.GONE, list(lockView).getVisibility());

        // Built as not ongoing, so it counts as clearable.
        listener.onNotificationPosted(notification(7, "Anna", "See you at 8", false));
        Host.idle();
        RecyclerView list = list(lockView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Anna", rowText(list, 0, R.id.Itemname));
        assertEquals("See you at 8", rowText(list, 0, R.id.text_content));
        // A post time of the current moment is shown as "now".
        assertEquals("now", rowText(list, 0, R.id.text_time));
        // The background swap is awaited by polling a condition, not by a single idle, before the
        // identity check.
        Host.waitFor(() -> ((ImageView) lockView.findViewById(R.id.imv_background)).getDrawable() != wallpaper);
        assertNotSame(wallpaper, ((ImageView) lockView.findViewById(R.id.imv_background)).getDrawable());

        // A click on the row's swipe layout should remove the lock view first and then fire the
        // content intent, so the chat URI turns up as the started activity's data.
        list.getChildAt(0).findViewById(R.id.swipe_layout).performClick();
        Host.idle();
        assertNull(Host.lockView());
        assertEquals(CHAT, shadowOf(Host.app()).getNextStartedActivity().getData());
    }

    @Test
    public void clearOnARowCancelsThatNotificationAndClearAllCancelsAll() {
        // Row order is newest first, so after posting 1 and then 2, child 0 is "Two" and child 1
        // is "One".
        LockView lockView = Host.lockedScreen();
        listener.onNotificationPosted(notification(1, "One", "1", false));
        StatusBarNotification two = notification(2, "Two", "2", false);
        listener.onNotificationPosted(two);
        Host.idle();

        // Clearing child 1 (id 1) must cancel only that one; the single active notification left
        // must have id 2's key.
        list(lockView).getChildAt(1).findViewById(R.id.tv_clear).performClick();
        Host.idle();
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals(two.getKey(), listener.getActiveNotifications()[0].getKey());

        // Clear-all arrives on the opposite channel from fromListener, with the action carried in
        // the NOTIFICATION_ACTION extra.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent(NotificationService.BROADCAST_FROM_MAIN_SERVICE)
                .putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.ACTION_NOTIFICATION_CLEAR_ALL_NOTI));
        Host.idle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void theActiveNotificationsAreFetchedOnConnectAndOnScreenOn() {
        LockView lockView = Host.lockedScreen();
        // Only registered as active and never posted, so the row can only come from the fetch that
        // onListenerConnected triggers.
        notification(1, "Old", "posted before", false);
        listener.onListenerConnected();
        Host.idle();
        assertEquals("Old", rowText(list(lockView), 0, R.id.Itemname));

        notification(2, "New", "posted while away", false);
        // Screen-on is a system broadcast sent through the application context, not the local
        // manager.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        // Both are listed, and "New" takes row 0 because the list is newest first.
        assertEquals(2, list(lockView).getAdapter().getItemCount());
        assertEquals("New", rowText(list(lockView), 0, R.id.Itemname));
    }

    @Test
    public void aRowWithoutAnIconShowsNoneFromTheRowItsViewsServedBefore() {
        LockView lockView = Host.lockedScreen();
        MiddleLockScreenView middle = lockView.lockAdapter.middleLockScreenView;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is enough to give the first row a real icon.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        LockNotifyModel withIcon = new LockNotifyModel();
        withIcon.setImageByteArray(png.toByteArray());
        // The first row has image bytes; the two updates that follow use models with none.
        middle.updateNotifyData(new ArrayList<>(List.of(withIcon)));
        Host.idle();
        // Each change binds the row anew; the second takes back the first row's recycled views.
        for (int i = 0; i < 2; i++) {
            middle.updateNotifyData(new ArrayList<>(List.of(new LockNotifyModel())));
            Host.idle();
        }
        // The icon must be empty, so binding a model without bytes has to clear the recycled
        // ImageView rather than leave the earlier bitmap in place.
        assertNull(((ImageView) list(lockView).getChildAt(0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void theListKeepsClearableOnesNewestFirstUpdatesInPlaceAndDropsRemovedOnes() {
        StatusBarNotification first = notification(1, "First", "a", false);
        listener.onNotificationPosted(first);
        listener.onNotificationPosted(notification(2, "Second", "b", false));
        // Ongoing id 3 is dropped, and of ids 1 and 2 the later one comes first: "Second",
        // "First".
        listener.onNotificationPosted(notification(3, "Ongoing", "c", true));
        assertEquals(List.of("Second", "First"), sentTitles());

        // Same id, so same key: the entry is replaced where it stands (still second), not moved to
        // the front.
        listener.onNotificationPosted(notification(1, "First, edited", "a", false));
        assertEquals(List.of("Second", "First, edited"), sentTitles());

        // Removal sends a new list without it.
        listener.onNotificationRemoved(first);
        assertEquals(List.of("Second"), sentTitles());
        // Removing the same notification a second time must send nothing, so the broadcast count
        // stays the same.
        int sent = fromListener.size();
        listener.onNotificationRemoved(first);
        Host.idle();
        assertEquals(sent, fromListener.size());
        // Re-reads the newest list, which still holds no "First".
        assertFalse(sentTitles().contains("First"));
    }
}
