/*
 * Sets up OneSignal push notifications at startup and keeps a cached list of the device's
 * OneSignal tag keys. initialize checks the device and Google Play services, then starts OneSignal
 * with PushOpenedHandler for taps. The single shared instance holds the tag cache. loadTags fills
 * it asynchronously from the server and isNotificationsEnabled reads it. setNotificationsEnabled
 * changes the server tag and the cache together, so until loadTags completes, reads see only local
 * changes.
 */
package com.pelnenia.pelnenia.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quavonix.helpers.UiHandler;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.raptorsrapture.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PushManager {

    private static PushManager instance;
    private ArrayList<String> tags;

    private PushManager() {
        this.tags = new ArrayList<>();
    }

    /* Public */

    public static void initialize() {

        // Amazon devices and Espresso test runs skip push setup entirely.
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
            return;

        if (AppSettings.isTestRun())
            return;

        Context context = AppDelegate.getAppContext();

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(context);

        // Zero is ConnectionResult.SUCCESS. A fixable problem shows Google's error dialog one
        // second later on whichever activity is current then, with request code 9000; setup
        // continues either way.
        if (resultCode != 0) {
            if (availability.isUserResolvableError(resultCode)) {
                UiHandler.postDelayed(1000, new UiHandler.UiTask() {
                    @Override
                    public void run() {
                        if (availability != null && AppDelegate.getCurrentActivity() != null) {
                            availability.getErrorDialog(AppDelegate.getCurrentActivity(), resultCode, 9000).show();
                        }
                    }
                });
            }
        }

        String oneSignalId = context.getString(R.string.onesignal_app_id);
        String oneSignalNumber = context.getString(R.string.onesignal_google_project_number);

        // Both resource strings are needed; if either is empty, OneSignal is never started and
        // only an error is logged.
        if (oneSignalId.isEmpty() || oneSignalNumber.isEmpty()) {
            Log.e("Missing Key", "Missing OneSignal Keys");
        } else {
            OneSignal.startInit(context)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .init();

            OneSignal.init(context, oneSignalNumber, oneSignalId, new PushOpenedHandler());
            // Resets the launcher icon badge count to zero, except on Sony devices.
            if (!Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                ShortcutBadger.applyCount(context, 0);
            }
        }
    }

    public static String getPlayerId() {
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();

        return instance;
    }

    public void loadTags() {

        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject result) {

                if (result != null) {
                    // A fresh list replaces the old one, so the cache holds exactly the server's
                    // keys; a null result leaves the cache as it was.
                    PushManager.this.tags = new ArrayList<>();
                    Iterator<String> i = result.keys();
                    while (i.hasNext()) {
                        PushManager.this.tags.add(i.next());
                    }
                }
            }
        });

    }

    /**
     * The notifications channel name resource doubles as the tag key, and the answer comes only
     * from the cache.
     */
    public boolean isNotificationsEnabled() {

        String tag = AppDelegate.getAppContext().getString(R.string.notifications_channel_name);

        if (this.tags.contains(tag))
            return true;
        else
            return false;
    }

    public void setNotificationsEnabled(boolean enabled) {

        AppSettings.setPushEnabled(enabled);

        String tag = AppDelegate.getAppContext().getString(R.string.notifications_channel_name);

        // The tag value is "1", but only its key is checked; the contains check keeps the cache
        // free of duplicates.
        if (enabled) {
            OneSignal.sendTag(tag, "1");

            if (!this.tags.contains(tag))
                this.tags.add(tag);

        } else {
            OneSignal.deleteTag(tag);

            this.tags.remove(tag);
        }
    }
}
