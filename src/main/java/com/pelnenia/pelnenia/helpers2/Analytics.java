/*
 * Sends Google Analytics hits through two trackers that init must create before any track call;
 * until then every send is skipped by the null checks. One tracker uses the ID from the
 * google_analytics string resource and the other a fixed ID. Screen views go to both trackers and
 * events only to the first. Article views go to the fixed tracker with per-post custom dimensions,
 * and then a plain screen view goes to the first.
 */
package com.pelnenia.pelnenia.helpers2;

import android.content.Context;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    /**
     * Null when the google_analytics resource is empty, so every send through it is skipped.
     */
    private static Tracker keyTracker;
    private static Tracker fixedTracker;

    /**
     * Must run before any tracking call; calling it again replaces both trackers with new ones
     * from the shared GoogleAnalytics instance.
     */
    public static void init(Context context) {

        String key = context.getString(R.string.google_analytics);

        if (key.isEmpty()) {
            keyTracker = null;
            Log.e("Missing Key", "Missing Google Analytics Tracker ID");
        } else {
            keyTracker = GoogleAnalytics.getInstance(context).newTracker(key);
            keyTracker.enableExceptionReporting(true);
        }

        fixedTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
        fixedTracker.enableExceptionReporting(true);
    }

    public static void trackScreen(String screen) {

        sendScreen(screen, true);
    }

    /**
     * The screen name is set on the tracker itself, so it also applies to later hits on that
     * tracker. Hits to the fixed tracker carry the app name in dimension 11 and the package name
     * in dimension 12.
     */
    private static void sendScreen(String page, Boolean sendFixed) {

        Log.d("Analytics", "Screen - " + page);

        if (keyTracker != null) {
            keyTracker.setScreenName(page);
            keyTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (sendFixed && fixedTracker != null) {
            HitBuilders.ScreenViewBuilder dimensions = new HitBuilders.ScreenViewBuilder();
            dimensions.setCustomDimension(11, AppDelegate.getAppContext().getString(R.string.app_name));
            dimensions.setCustomDimension(12, AppDelegate.getAppContext().getPackageName());

            fixedTracker.setScreenName(page);
            fixedTracker.send(dimensions.build());
        }
    }

    /**
     * A null value builds the event without setValue, so no value is attached; a non-null value is
     * unboxed.
     */
    public static void trackEvent(String category, String action, String label, Long value) {
        Log.d("Analytics", category + " - " + action + " - " + label + " - " + value);

        if (keyTracker != null) {

            if (value == null)
                keyTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            else
                keyTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value.longValue()).build());
        }
    }

    public static void trackArticleView(String page, Post post) {

        if (fixedTracker != null) {

            HitBuilders.ScreenViewBuilder dimensions = new HitBuilders.ScreenViewBuilder();

            if (post.postKeyRaw != null)
                dimensions.setCustomDimension(1, post.postKeyRaw);

            if (post.siteId != null)
                dimensions.setCustomDimension(2, post.siteId);

            if (post.guid != null)
                dimensions.setCustomDimension(3, post.guid);

            dimensions.setCustomDimension(4, post.postAuthor);

            if (post.vertical != null)
                dimensions.setCustomDimension(5, post.vertical);

            if (post.division != null)
                dimensions.setCustomDimension(6, post.division);

            if (post.topic != null)
                dimensions.setCustomDimension(7, post.topic);

            if (post.postFormat != null)
                dimensions.setCustomDimension(8, post.postFormat);

            dimensions.setCustomDimension(13, post.siteName);
            // Dimensions 9 and 10 carry constant labels for the hit kind and the platform, and 11
            // and 12 match the ones sendScreen adds.
            dimensions.setCustomDimension(9, "mobile_app_pageviews");
            dimensions.setCustomDimension(10, "app-android");
            dimensions.setCustomDimension(11, AppDelegate.getAppContext().getString(R.string.app_name));
            dimensions.setCustomDimension(12, AppDelegate.getAppContext().getPackageName());

            fixedTracker.setScreenName(page);
            fixedTracker.send(dimensions.build());
        }

        // Passing false stops the fixed tracker from getting a second hit without dimensions for
        // the same view.
        sendScreen(page, false);
    }

}
