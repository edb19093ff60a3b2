/*
 * Exercises the hidden request log. tapTitle sends ten taps to the navigation bar's debug view and
 * returns the latest AlertDialog. items checks the dialog's title and flattens its entries into
 * one string. The test expects the dialog to list only the request of the screen on top, on the
 * feed, on an opened article and on Settings. It also expects tapping an entry to copy its URL to
 * the clipboard.
 */
package com.pelnenia.pelnenia;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestLogTest {

    /** Taps the title area quickly the given number of times and returns the request list shown. */
    static AlertDialog tapTitle(LeftMenuActivity activity, int taps) {
        // Clearing the shadow's record first means the dialog returned was opened by these taps
        // and not left over from an earlier call.
        ShadowAlertDialog.reset();
        View target = activity.getActionBar().getCustomView().findViewById(R.id.nav_bar_debug_view);
        for (int i = 0; i < taps; i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a DOWN and UP pair at the same uptime and point, so every tap lands at
            // once on the same spot.
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        // Idling lets the posted work run, so the dialog is shown before it is read.
        AppRunner.idle(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String items(AlertDialog dialog) {
        assertEquals("API Requests", shadowOf(dialog).getTitle().toString());
        return Arrays.toString(shadowOf(dialog).getItems());
    }

    @Test
    public void tenTapsListTheTopScreensRequests() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();
        String base = AppRunner.server().baseUrl();
        RatePromptTest.feed(activity);
        AlertDialog dialog = tapTitle(activity, 10);
        // The feed screen lists a single entry, its feed request with limit=30, wrapped in
        // brackets by Arrays.toString.
        assertEquals("[Articles Settings URL: " + base + "feed/news?limit=30]", items(dialog));
        shadowOf(dialog).clickOnItem(0);
        AppRunner.idle(100);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking entry 0 must put exactly the listed URL, without its label, on the clipboard.
        assertEquals(base + "feed/news?limit=30", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.dismiss();

        RatePromptTest.openArticle(activity);
        AppRunner.idle(500);
        dialog = tapTitle(activity, 10);
        assertEquals("[Article URL: " + base + "post/rr1001/?view=app]", items(dialog));
        dialog.dismiss();

        SettingsScreenTest.openSettings(activity);
        assertEquals("[Settings URL: " + base + "settings?app_build_android=1229]", items(tapTitle(activity, 10)));
    }
}
