// Stand-in for Google Analytics' GoogleAnalytics: the real SDK sends hits to Google's collection
// servers, which can't be had here. There is one instance per application; it hands out one Tracker
// per tracking id, so a test asking for the same id gets the tracker the app sent its hits to.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context appContext;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext)
            instance = new GoogleAnalytics(appContext);
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
