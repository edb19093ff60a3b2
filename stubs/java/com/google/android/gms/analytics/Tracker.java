// Stand-in for Google Analytics' Tracker: the real one sends hits to Google's collection servers,
// which can't be had here. This one keeps every hit it is sent (with its tracking id under "&tid" and
// the screen name current at the time under "&cd") in a list that getHits() returns, and logs each one.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Only kept: nothing here reports crashes. */
    public synchronized void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        kept.put("&tid", trackingId);
        if (screenName != null)
            kept.put("&cd", screenName);
        hits.add(kept);
        Log.d(TAG, "hit " + kept);
    }

    /** The hits sent to this tracker, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
