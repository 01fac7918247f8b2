/*
 * Posts a notification and, when it carries a tap Intent, keeps a callback to run once that Intent
 * comes back into the app. push tags the Intent with a request code, stores the delegate under
 * that code in a process-wide static map, and wraps the Intent in a PendingIntent for the
 * notification's content. Whoever receives the Intent must pass it to onResult, which looks up the
 * code, removes the entry and runs the delegate at most once.
 */
package net.pelrolor.apklauncher.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.analytics.AnalyticsEvent;
import net.pelrolor.apklauncher.utils.AndroidUtility;

public class NotificationRequester {
    private static final String TAG = NotificationRequester.class.getName();
    private static final String EXTRA_CALLBACK_ID = "callback_id";

    /**
     * Counts up from 0 for the life of the process, so the first notification gets id 1 and the
     * next gets 2, and no push replaces an earlier one.
     */
    private static int _notificationId;

    private final Intent _intent;
    private final Notification _notification;
    private final int _requestCode;

    /**
     * Shared by all instances; an entry lives from push until the matching onResult, and it stays
     * in the map if the notification is never tapped.
     */
    private static final HashMap<Integer, OnPushNotificationDelegate> _callbacks = new HashMap<>();

    public interface OnPushNotificationDelegate {
        void run(Context context, Intent data);
    }

    public NotificationRequester(Notification notification, Intent intent) {
        _intent = intent;
        _notification = notification;
        // Taken once per instance, it serves as both the PendingIntent request code and the
        // callback key. Repeated pushes from one instance therefore share a key, and the later
        // delegate replaces the earlier one.
        _requestCode = AndroidUtility.getNextRequestCode();
    }

    public void push(Context context, OnPushNotificationDelegate delegate) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "push: notification manager not found");
            Analytics.event(AnalyticsEvent.nullReference(context, this, "push", "notificationManager"));
            return;
        }

        // Without POST_NOTIFICATIONS granted, the push is dropped after logging and the delegate
        // is never stored.
        if (!hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            Log.e(TAG, "push: application should have " + Manifest.permission.POST_NOTIFICATIONS + " permission");
            return;
        }

        // With no Intent the notification gets no tap action and the delegate is discarded.
        if (_intent != null) {
            _intent.putExtra(EXTRA_CALLBACK_ID, _requestCode);

            _callbacks.put(_requestCode, delegate);

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
            // the new extras instead of keeping the old ones.
            PendingIntent onClickPendingIntent = PendingIntent.getActivity(context, _requestCode, _intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            _notification.contentIntent = onClickPendingIntent;
        }

        int notificationId = getNextNotificationId();
        notificationManager.notify(notificationId, _notification);

        Analytics.event(new AnalyticsEvent("sendPushNotification")
                .add("notificationId", notificationId)
                .add("category", _notification.category));
    }

    public static void onResult(Context context, Intent data) {
        // -1 is the default when the extra is absent, so Intents not tagged by push are ignored.
        int callbackId = data.getIntExtra(EXTRA_CALLBACK_ID, -1);
        if (callbackId < 0) {
            return;
        }
        onResult(context, callbackId, data);
    }

    private static void onResult(Context context, int callbackId, Intent intent) {
        OnPushNotificationDelegate delegate = null;

        if (_callbacks.containsKey(callbackId)) {
            delegate = _callbacks.get(callbackId);
            _callbacks.remove(callbackId);
        }

        if (delegate == null) {
            return;
        }

        delegate.run(context, intent);
    }

    private static int getNextNotificationId() {
        return ++_notificationId;
    }

    private static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
