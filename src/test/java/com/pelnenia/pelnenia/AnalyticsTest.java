/*
 * Launches the app under Robolectric and checks the analytics hits that the app's screens and
 * events leave on two trackers: one built from the app's analytics string resource and one with a
 * fixed id. The test walks one path in order: it waits for the settings load, opens an article,
 * opens settings, then delivers a push. After each step it filters the recorded hits by a
 * parameter key and value and asserts on what it finds.
 */
package com.pelnenia.pelnenia;


import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    static Tracker tracker(String id) {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).newTracker(id);
    }

    /**
     * Keeps the hits whose value under key equals value; calling equals on value lets hits that
     * lack the key drop out instead of throwing.
     */
    static List<Map<String, String>> hits(Tracker tracker, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> hit : tracker.getHits()) {
            if (value.equals(hit.get(key))) {
                found.add(hit);
            }
        }
        return found;
    }

    @Test
    public void screensEventsTimingsAndArticleViewsReachTheTrackers() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();
        Tracker key = tracker(RuntimeEnvironment.getApplication().getString(R.string.google_analytics));
        Tracker fixed = tracker("UA-00000000-0");

        // Polls for up to 10000 ms until exactly three Load Settings events exist; two of their
        // labels must be the timing names, and the third label is left unchecked.
        AppRunner.waitFor(() -> hits(key, "&ea", "Load Settings").size() == 3, 10000);
        List<String> labels = new ArrayList<>();
        for (Map<String, String> hit : hits(key, "&ea", "Load Settings")) {
            assertEquals("WebService", hit.get("&ec"));
            assertTrue(Long.parseLong(hit.get("&ev")) >= 0);
            labels.add(hit.get("&el"));
        }
        assertEquals(3, labels.size());
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("System Time Milliseconds", "Total Time Milliseconds")));

        RatePromptTest.openArticle(activity);
        AppRunner.idle(500);
        // Only one Article hit on the fixed tracker may carry &cd1, and its dimensions &cd1 to
        // &cd13 must match the expected array in order.
        Map<String, String> view = null;
        for (Map<String, String> hit : hits(fixed, "&cd", "Article")) {
            if (hit.containsKey("&cd1")) {
                assertNull("one article view", view);
                view = hit;
            }
        }
        String[] expected = {"rr1001", "417", AppRunner.server().baseUrl() + "?p=1001", "Jordan Pike", "nba",
                "atlantic", "raptors", "standard", "mobile_app_pageviews", "app-android", "Raptors Rapture",
                "com.pelnenia.raptorsrapture", "Raptors Rapture"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("&cd" + (i + 1), expected[i], view.get("&cd" + (i + 1)));
        }
        assertFalse(hits(key, "&cd", "Article").isEmpty());

        SettingsScreenTest.openSettings(activity);
        // get(0) throws when no Settings hit was recorded, which fails the test.
        assertEquals("screenview", hits(key, "&cd", "Settings").get(0).get("&t"));
        Map<String, String> settings = hits(fixed, "&cd", "Settings").get(0);
        assertEquals("Raptors Rapture", settings.get("&cd11"));
        assertEquals("com.pelnenia.raptorsrapture", settings.get("&cd12"));

        // A push carrying rate true must record exactly one review-armed event on the resource
        // tracker.
        PushTest.receive("{\"rate\":\"true\"}");
        assertEquals(1, hits(key, "&ec", "android-app-review-armed").size());
    }
}
