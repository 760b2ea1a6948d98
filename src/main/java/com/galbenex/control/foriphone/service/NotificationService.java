/*
 * Keeps an in-memory, newest-first list of the device's clearable notifications and broadcasts the
 * whole list inside the app whenever it changes. The list is rebuilt when the listener connects,
 * is updated in place or at the front on each post, and shrinks on each removal. Entries are
 * matched by package, tag and id before Lollipop and by key from Lollipop on. An inner receiver
 * takes requests from the rest of the app to refetch the list, dismiss one notification or dismiss
 * all of them.
 */
package com.galbenex.control.foriphone.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galbenex.control.foriphone.model.LockNotifyModel;
import com.galbenex.control.foriphone.ultil.Ultility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {

    /**
     * Extras keys for a clear-one request; before Lollipop NOTIFY_ID_TO_REMOVE carries an int id,
     * from Lollipop on it carries the String key.
     */
    public final static String NOTIFY_ID_TO_REMOVE   = "notification.service.NOTIFY_ID_TO_REMOVE";
    public final static String PACKAGE_ID_TO_REMOVE   = "notification.service.PACKAGE_ID_TO_REMOVE";

    public final static String ACTION_NOTIFICATION_POST = "notification.service.ACTION_NOTIFICATION_POST";
    public final static String ACTION_NOTIFICATION_FETCH = "notification.service.ACTION_ACTION_NOTIFICATION_FETCH";
    public final static String ACTION_NOTIFICATION_REMOVED = "notification.service.ACTION_NOTIFICATION_REMOVED";
    public final static String ACTION_NOTIFICATION_CLEAR_ALL_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_ALL_NOTI";
    public final static String ACTION_NOTIFICATION_CLEAR_A_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_A_NOTI";
    public static final String BROADCAST_FROM_MAIN_SERVICE = "lock.notification.service.BROADCAST_FROM_MAIN_SERVICE";
    public static final String BROADCAST_FROM_NOTIFICATION_SERVICE = "lock.notification.service.BROADCAST_FROM_NOTIFICATION_SERVICE";
    /**
     * Extras keys under which every outgoing broadcast carries the model list and which every
     * incoming request uses to name its action.
     */
    public static String NOTIFICATION_MODEL_KEY = "NOTIFIACTION_MODEL_KEY";
    public static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
    private NLServiceReceiver nlServiceReceiver;
    /**
     * Static, so other code in the same process can read it; it is set in onCreate and cleared in
     * onDestroy.
     */
    public static boolean isNotificationServiceRunning = false;

    /**
     * Shared by the listener callbacks and the receiver. Index 0 holds the most recently added
     * entry, and every broadcast sends the full list rather than only the changed entry.
     */
    private ArrayList<LockNotifyModel> lockNotifyModels;

    @Override
    public void onCreate() {
        super.onCreate();
        Ultility.log("NotificationService start running ...");
        isNotificationServiceRunning = true;
        // The list is created before the receiver is registered, so a fetch request always finds a
        // list to fill.
        lockNotifyModels = new ArrayList<>();
        nlServiceReceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_FROM_MAIN_SERVICE);
        // In-app only: no other app can send to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(nlServiceReceiver,filter);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Ultility.log("NotificationService connected ...");
        // The list is rebuilt before the first broadcast so that broadcast reflects what is in the
        // tray right now.
        fetchNotification();
        Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
        i.setPackage(getPackageName());
        i.putExtra(NOTIFICATION_ACTION,ACTION_NOTIFICATION_FETCH);
        Bundle bundle = new Bundle();
        bundle.putSerializable(NOTIFICATION_MODEL_KEY,lockNotifyModels);
        i.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nlServiceReceiver);
        isNotificationServiceRunning = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Ultility.log("notification post");
        LockNotifyModel lockNotifyModel = parseNotification(sbn);
        // Example: with list [A,B,C], an update to B (index 1) removes and reinserts it at 1, so
        // the order is kept; a new clearable D gives [D,A,B,C]. A new notification that is not
        // clearable is dropped, but the broadcast below is still sent.
        int updateIndex = isDuplicated(sbn);
        if (updateIndex < 0) {
            if(lockNotifyModel.isClearable())
                lockNotifyModels.add(0,lockNotifyModel);
        }
        else {
            // A replacement keeps its position and is not checked for clearability.
            lockNotifyModels.remove(updateIndex);
            lockNotifyModels.add(updateIndex,lockNotifyModel);
        }
        Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
        i.setPackage(getPackageName());
        i.putExtra(NOTIFICATION_ACTION,ACTION_NOTIFICATION_POST);
        Bundle bundle = new Bundle();
        bundle.putSerializable(NOTIFICATION_MODEL_KEY,lockNotifyModels);
        i.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Ultility.log( "notification remove " );
        // Notifications that were never tracked, such as ones that are not clearable, produce no
        // broadcast when removed.
        int updateIndex = isDuplicated(sbn);
        if (updateIndex >= 0) {
            lockNotifyModels.remove(updateIndex);
            Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
            i.setPackage(getPackageName());
            i.putExtra(NOTIFICATION_ACTION,ACTION_NOTIFICATION_REMOVED);
            Bundle bundle = new Bundle();
            bundle.putSerializable(NOTIFICATION_MODEL_KEY,lockNotifyModels);
            i.putExtras(bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    /**
     * Returns the index of the first matching model, or -1 when nothing matches. If the list is
     * null it is created here and -1 is returned.
     */
    private int isDuplicated(StatusBarNotification sbn) {
        if(lockNotifyModels != null) {
            for (int i = 0 ; i < lockNotifyModels.size() ; i++) {
                if (Build.VERSION.SDK_INT < Build
                        .VERSION_CODES.LOLLIPOP) {
                    // Before keys, a notification is its package, tag and id together.
                    if (lockNotifyModels.get(i).getIdNoty() == sbn.getId()
                            && sbn.getPackageName().equals(lockNotifyModels.get(i).getPkg())
                            && TextUtils.equals(sbn.getTag(), lockNotifyModels.get(i).getTagNoty()))
                        return i;
                } else {
                    // On this path parseNotification filled each model's key from sbn.getKey(), so
                    // the same notification matches across updates.
                    if (lockNotifyModels.get(i).getKeyNoty().equals(sbn.getKey()))
                        return i;
                }
            }
        }else lockNotifyModels = new ArrayList<>();
        return -1;
    }

    private LockNotifyModel parseNotification(StatusBarNotification sbn) {
        LockNotifyModel lockNotifyModel = new LockNotifyModel();
        lockNotifyModel.setPendingIntent(sbn.getNotification().contentIntent);
        lockNotifyModel.setTime(sbn.getPostTime());
        lockNotifyModel.setTagNoty(sbn.getTag());
        lockNotifyModel.setPkg(sbn.getPackageName());
        // Stores the id or the key according to the same API check that isDuplicated uses, so each
        // branch compares the field that was filled in.
        if(Build.VERSION.SDK_INT < Build
                .VERSION_CODES.LOLLIPOP) {
            lockNotifyModel.setIdNoty(sbn.getId());
        }else {
            lockNotifyModel.setKeyNoty(sbn.getKey());
        }
        lockNotifyModel.setClearable(sbn.isClearable());
        // Any failure, such as an unknown package or a missing icon resource, is only printed.
        // Fields set before the failure are kept, later ones stay unset, and the partly filled
        // model is still returned and tracked.
        try {
            if(sbn.getNotification() != null) {
                if(sbn.getNotification().extras != null) {
                    lockNotifyModel.setMessage(sbn.getNotification().extras.getString(Notification.EXTRA_TEXT));
                    if(sbn.getNotification().contentView != null) {
                        lockNotifyModel.setRemoteView(sbn.getNotification().contentView);
                    }
                    lockNotifyModel.setTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));

                    // load the small icon from the posting app's resources and store it as PNG bytes
                    int icon = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
                    final String pkgName = sbn.getPackageName();
                    // The icon id belongs to the posting app, so it has to be resolved against
                    // that app's own resources, not this app's.
                    Context packageContext = getBaseContext().createPackageContext(pkgName, 0);
                    Drawable iconDrawable = ContextCompat.getDrawable(packageContext, icon);
                    Bitmap iconBitmap = Ultility.drawableToBitmap(iconDrawable);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The icon is stored as PNG bytes, which can travel inside the serialized list
                    // that is broadcast; for PNG the quality value has no effect.
                    iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    lockNotifyModel.setImageByteArray(byteArray);

                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return lockNotifyModel;
    }

    private void fetchNotification() {
        if(lockNotifyModels == null) lockNotifyModels = new ArrayList<>();
        // The list is cleared before it is rebuilt, so entries for notifications that are no
        // longer active disappear.
        lockNotifyModels.clear();
        StatusBarNotification[] sbns = getActiveNotifications();
        if (sbns!=null) {
            // Each model is inserted at index 0, which reverses the system's order: active
            // notifications [X,Y,Z] become [Z,Y,X].
            for(StatusBarNotification sbn : sbns) {
                // fetch all notification model
                LockNotifyModel model = parseNotification(sbn);
                if(model.isClearable())
                    lockNotifyModels.add(0,model);
            }
        }
    }

    /**
     * Inner class, so it works directly on the outer service's list and calls its listener
     * methods.
     */
    class NLServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Ultility.log("nl receiver ...");
            // Dispatches on the NOTIFICATION_ACTION extra; only clear-all, fetch and clear-one
            // requests are acted on.
            if(intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_CLEAR_ALL_NOTI)) {
                // The list is not changed here; it shrinks through onNotificationRemoved as the
                // system dismisses each notification.
                cancelAllNotifications();
            }
            else if(intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_FETCH)) {
                // Sends the same reply as onListenerConnected: a full rebuild followed by a fetch
                // broadcast.
                fetchNotification();
                Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
                i.setPackage(getPackageName());
                i.putExtra(NOTIFICATION_ACTION,ACTION_NOTIFICATION_FETCH);
                Bundle bundle = new Bundle();
                bundle.putSerializable(NOTIFICATION_MODEL_KEY,lockNotifyModels);
                i.putExtras(bundle);
                LocalBroadcastManager.getInstance(NotificationService.this).sendBroadcast(i);
            }else if(intent.getStringExtra(NOTIFICATION_ACTION).equals(ACTION_NOTIFICATION_CLEAR_A_NOTI)) {
                if(Build.VERSION.SDK_INT < Build
                        .VERSION_CODES.LOLLIPOP) {
                    String packNoty = intent.getStringExtra(PACKAGE_ID_TO_REMOVE);
                    // The id defaults to -1 when the extra is missing.
                    int id = intent.getIntExtra(NOTIFY_ID_TO_REMOVE,-1);
                    Ultility.log("remove packNoty = " + packNoty + " id = " + id);
                    // The tag is passed as null, so only an untagged notification with this
                    // package and id is cancelled.
                    cancelNotification(packNoty, null, id);
                }else{
                    String strKey = intent.getStringExtra(NOTIFY_ID_TO_REMOVE);
                    cancelNotification(strKey);
                }

            }
        }
    }
}
