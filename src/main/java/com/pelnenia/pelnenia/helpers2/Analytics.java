package com.pelnenia.pelnenia.helpers2;

import android.content.Context;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;
import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.e;

public class Analytics {

    /**
     * keyTracker is null when no tracker ID is configured. Every use checks for null, so tracking
     * without a key does nothing.
     */
    private static e keyTracker;
    private static e fixedTracker;

    public static void init(Context context) {

        String key = context.getString(R.string.google_analytics);

        if (key.isEmpty()) {
            keyTracker = null;
            Log.e("Missing Key", "Missing Google Analytics Tracker ID");
        } else {
            keyTracker = b_2.a(context).a(key);
            keyTracker.a(true);
        }

        // This second tracker is always created, whether or not a key is configured.
        fixedTracker = b_2.a(context).a("UA-00000000-0");
        fixedTracker.a(true);
    }

    public static void trackScreen(String screen) {

        sendScreen(screen, true);
    }

    /**
     * sendFixed is false when trackArticleView has already sent the page to fixedTracker with
     * fuller dimensions, so the page is not counted twice.
     */
    private static void sendScreen(String page, Boolean sendFixed) {

        Log.d("Analytics", "Screen - " + page);

        if (keyTracker != null) {
            keyTracker.a(page);
            keyTracker.a(new c_2.a_2().a());
        }

        if (sendFixed && fixedTracker != null) {
            c_2.d dimensions = new c_2.d();
            // Dimensions 11 and 12 carry the app name and package name. trackArticleView sets the
            // same indexes.
            dimensions.a(11, AppDelegate.getAppContext().getString(R.string.app_name));
            dimensions.a(12, AppDelegate.getAppContext().getPackageName());

            fixedTracker.a(page);
            fixedTracker.a(dimensions.a());
        }
    }

    /**
     * Events go only to keyTracker. A null value sends the event without a numeric value.
     */
    public static void trackEvent(String category, String action, String label, Long value) {
        Log.d("Analytics", category + " - " + action + " - " + label + " - " + value);

        if (keyTracker != null) {

            if (value == null)
                keyTracker.a(new c_2.b_2().a(category).b(action).c(label).a());
            else
                keyTracker.a(new c_2.b_2().a(category).b(action).c(label).a(value.longValue()).a());
        }
    }

    public static void trackArticleView(String page, Post post) {

        if (fixedTracker != null) {

            c_2.d dimensions = new c_2.d();

            if (post.postKeyRaw != null)
                dimensions.a(1, post.postKeyRaw);

            if (post.siteId != null)
                dimensions.a(2, post.siteId);

            if (post.guid != null)
                dimensions.a(3, post.guid);

            // postAuthor and siteName are set without a null check, unlike the other post fields.
            dimensions.a(4, post.postAuthor);

            if (post.vertical != null)
                dimensions.a(5, post.vertical);

            if (post.division != null)
                dimensions.a(6, post.division);

            if (post.topic != null)
                dimensions.a(7, post.topic);

            if (post.postFormat != null)
                dimensions.a(8, post.postFormat);

            dimensions.a(13, post.siteName);
            dimensions.a(9, "mobile_app_pageviews");
            dimensions.a(10, "app-android");
            dimensions.a(11, AppDelegate.getAppContext().getString(R.string.app_name));
            dimensions.a(12, AppDelegate.getAppContext().getPackageName());

            fixedTracker.a(page);
            fixedTracker.a(dimensions.a());
        }

        sendScreen(page, false);
    }

}
