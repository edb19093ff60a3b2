// Stand-in for OneSignal's OneSignal: the real SDK registers the device with OneSignal's servers
// through Google's push service, neither of which can be had here. This one does the device-side part
// locally: init gives this install a player id (a random UUID kept in the app's SharedPreferences, so
// it stays the same), keeps the opened-notification handler, and keeps the player's tags in
// SharedPreferences. A notification opened by the user is delivered with handleNotificationOpened.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String PREFS = "OneSignal";
    private static final String KEY_PLAYER_ID = "player_id";
    private static final String KEY_TAGS_PREFIX = "tags.";

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static Context appContext;
    private static String playerId;
    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private boolean unsubscribeWhenDisabled;
        private OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.InAppAlert;

        Builder(Context context) {
            this.context = context;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            this.inFocusDisplaying = option;
            return this;
        }

        /**
         * unsubscribeWhenNotificationsAreDisabled and inFocusDisplaying are only logged here. The
         * real SDK acts on them.
         */
        public void init() {
            register(context);
            Log.i(TAG, "init: unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenDisabled
                    + ", inFocusDisplaying=" + inFocusDisplaying);
        }
    }

    /**
     * googleProjectNumber and appId are only logged here. The real SDK registers the device with
     * them.
     */
    public static void init(Context context, String googleProjectNumber, String appId,
                            NotificationOpenedHandler handler) {
        synchronized (OneSignal.class) {
            openedHandler = handler;
        }
        register(context);
        Log.i(TAG, "init: app " + appId + ", project " + googleProjectNumber + ", player " + playerId);
    }

    private static synchronized void register(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        playerId = prefs.getString(KEY_PLAYER_ID, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PLAYER_ID, playerId).apply();
        }
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(playerId));
    }

    /** Hands the handler this player's tags, or null before init. */
    public static void getTags(GetTagsHandler handler) {
        // The handler is called on the caller's thread before this returns. The real SDK calls it
        // from a background thread.
        handler.tagsAvailable(readTags());
    }

    public static synchronized void sendTag(String key, String value) {
        JSONObject tags = readTags();
        if (tags == null) {
            Log.w(TAG, "sendTag before init, dropped: " + key);
            return;
        }
        try {
            tags.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "sendTag " + key, e);
            return;
        }
        writeTags(tags);
    }

    public static synchronized void deleteTag(String key) {
        JSONObject tags = readTags();
        if (tags == null) {
            Log.w(TAG, "deleteTag before init, dropped: " + key);
            return;
        }
        tags.remove(key);
        writeTags(tags);
    }

    /**
     * Delivers a notification the user opened, with its additional data, to the handler given to
     * init. Returns false when there is no handler to deliver it to.
     */
    public static boolean handleNotificationOpened(JSONObject additionalData) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = openedHandler;
        }
        if (handler == null)
            return false;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = additionalData;
        handler.notificationOpened(result);
        return true;
    }

    private static synchronized JSONObject readTags() {
        if (playerId == null)
            return null;
        try {
            return new JSONObject(prefs().getString(KEY_TAGS_PREFIX + playerId, "{}"));
        } catch (JSONException e) {
            Log.e(TAG, "stored tags unreadable, starting over", e);
            return new JSONObject();
        }
    }

    private static void writeTags(JSONObject tags) {
        prefs().edit().putString(KEY_TAGS_PREFIX + playerId, tags.toString()).apply();
        Log.d(TAG, "tags of " + playerId + ": " + tags);
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
