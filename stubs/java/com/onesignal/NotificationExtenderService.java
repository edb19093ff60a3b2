// Stand-in for OneSignal's NotificationExtenderService: pushes can't arrive from OneSignal's servers
// (through Google's push service) here, so a push is handed to this service as an Intent whose string
// extra "json_payload" holds {"title": ..., "alert": body, "custom": {"a": {additional data}}}.
// onStartCommand reads it, asks the app's onNotificationProcessing, and posts it through the
// NotificationManager when the app calls displayNotification, or when it returns false.
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each posted notification takes the next id from a counter that starts at 1 and is shared by all
 * instances, and displayNotification returns nothing, unlike OneSignal's, which returns an
 * OSNotificationDisplayedResult holding the Android notification id.
 */
public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_JSON_PAYLOAD = "json_payload";
    private static final String TAG = "NotificationExtender";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    private OSNotificationReceivedResult processing;
    private boolean displayed;

    /**
     * This OverrideSettings carries only an extender, while OneSignal's also has an
     * androidNotificationId field that lets the app choose the id the notification is posted
     * under.
     */
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON_PAYLOAD);
        if (json != null)
            process(json);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void process(String json) {
        JSONObject push;
        try {
            push = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "unreadable push payload: " + json, e);
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = push.optString("title", null);
        payload.body = push.optString("alert", null);
        JSONObject custom = push.optJSONObject("custom");
        payload.additionalData = custom == null ? null : custom.optJSONObject("a");

        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = payload;
        processing = received;
        displayed = false;
        try {
            if (!onNotificationProcessing(received) && !displayed)
                displayNotification(null);
        } finally {
            processing = null;
        }
    }

    /** Posts the notification being processed, extended by overrideSettings.extender if given. */
    protected void displayNotification(OverrideSettings overrideSettings) {
        if (processing == null)
            throw new IllegalStateException("displayNotification is only for the notification being processed");
        OSNotificationPayload payload = processing.payload;

        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        CharSequence title = payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(payload.body)
                .setAutoCancel(true);
        if (overrideSettings != null && overrideSettings.extender != null)
            builder = builder.extend(overrideSettings.extender);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= 26) {
            // This support library predates channels, which newer systems require.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(CHANNEL_ID).build();
        }
        manager.notify(nextNotificationId.getAndIncrement(), notification);
        displayed = true;
        Log.i(TAG, "posted: " + title + " / " + payload.body);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
