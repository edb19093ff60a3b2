package com.pelnenia.pelnenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.quavonix.database.DatabaseManager;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.TopicDatabaseHelper;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.push.PushManager;

/**
 * The application: opens the settings database, starts analytics, push and the settings load
 * once, and keeps track of the activity in front for dialogs.
 */
public class AppDelegate extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate, so getAppContext must not be called before the application is created.
     */
    private static AppDelegate instance;
    private static Activity currentActivity;
    /**
     * Guards initialize, so analytics, push and the settings load start once per process however
     * often the launcher activity starts.
     */
    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set up before any activity exists, so every model query finds DatabaseManager.instance
        // ready.
        DatabaseManager.initialize(new TopicDatabaseHelper(this));
        registerActivityLifecycleCallbacks(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The resumed activity, or null while none is in front.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Called by each start of the launcher activity; only the first call starts anything.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        // Set before anything starts, so a later call returns at once even if one of the steps
        // below throws.
        initialized = true;

        Analytics.init(this);
        PushManager.initialize();
        PushManager.getInstance().loadTags();
        WebServiceHelper.getInstance().loadSettings(null);
    }

    /**
     * A null context, as from a fragment that is no longer attached, shows nothing.
     */
    public static void showAlert(int titleRes, int messageRes, Context context) {
        if (context == null) {
            return;
        }

        // The context must be able to show a window, such as an activity; the dialog appears over
        // it.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only while the paused activity is still the recorded one, so another activity's
        // resume is not undone.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
