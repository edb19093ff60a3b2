/*
 * Exercises the Settings screen reached through the left menu. openSettings clicks the menu's last
 * row and returns the settings list, text reads a cell's label, top returns the fragment in the
 * container, and alertTitle waits for a dialog. One test checks the rows, the notification
 * switch's effect on OneSignal tags, and the support and privacy pages the rows open. The other
 * rewrites settings.json under AppRunner.dataDir and calls the fragment's onRefresh to see a
 * reload, an HTTP 500 and a timeout. It restores the file and the server settings in finally.
 */
package com.pelnenia.pelnenia;

import android.app.AlertDialog;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.fragments.BrowserFragment;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Opens Settings from the left menu, as a tap on its row does. */
    static ListView openSettings(LeftMenuActivity activity) {
        ListView menu = activity.findViewById(R.id.left_menu_list);
        // Settings is taken to be the last row, so the menu must hold more than one row before it
        // is clicked, or an unfilled menu would open the wrong screen.
        AppRunner.waitFor(() -> menu.getAdapter().getCount() > 1, 10000);
        int row = menu.getAdapter().getCount() - 1;
        // The row index is passed as both position and id, the way a tap on that row reports it.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        AppRunner.idle(300);
        return activity.findViewById(R.id.settings_list);
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row has no view with that id, so callers can read rows of mixed
        // layouts.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void listsSettingsTogglesPushAndOpensPages() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();
        String base = AppRunner.server().baseUrl();
        ListView list = openSettings(activity);
        assertEquals("Settings", activity.titleButton.getText().toString());
        assertEquals("Notifications", text(list.getChildAt(0), R.id.cell_settings_title));
        assertEquals("App Support", text(list.getChildAt(1), R.id.cell_settings_title));
        assertEquals("Privacy Policy", text(list.getChildAt(2), R.id.cell_settings_title));
        // Row 3 is not checked; row 4 is the footer with the version name and build number.
        assertEquals("Version 5.2.4 (1229)", text(list.getChildAt(4), R.id.cell_version_footer_title));

        Switch toggle = list.getChildAt(0).findViewById(R.id.cell_notification_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.cell_notification_switch).getVisibility());
        assertFalse(toggle.isChecked());
        String[] tags = new String[1];
        toggle.performClick();
        // tags[0] is read right after this call, so the assertion relies on getTags calling back
        // before it returns.
        OneSignal.getTags(t -> tags[0] = t.toString());
        assertEquals("{\"news_alerts\":\"1\"}", tags[0]);
        toggle.performClick();
        OneSignal.getTags(t -> tags[0] = t.toString());
        // Turning the switch off again removes the news_alerts tag entirely rather than setting it
        // to "0".
        assertEquals("{}", tags[0]);

        // The switch row itself opens nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRunner.idle(200);
        assertFalse(top(activity) instanceof BrowserFragment);

        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRunner.idle(300);
        assertTrue(top(activity) instanceof BrowserFragment);
        assertEquals("App Support", activity.titleButton.getText().toString());
        String url = shadowOf((WebView) activity.findViewById(R.id.browser_web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base + "page/app-support?"));
        // Each parameter is checked with contains, so their order is free. Values are
        // form-encoded, for example spaces as "+" and "(1229)" as "%281229%29".
        for (String param : new String[] {"source=settings", "app_name=Raptors+Rapture", "app_platform=Android",
                "app_platform_version=" + Build.VERSION.SDK_INT, "app_version=5.2.4+%281229%29", "push_player_id=" + PushManager.getPlayerId()}) {
            assertTrue(url, url.contains(param));
        }

        activity.onBackPressed();
        AppRunner.idle(300);
        // The list is looked up again after going back rather than reusing the one found before
        // the page opened.
        list = activity.findViewById(R.id.settings_list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppRunner.idle(300);
        assertEquals(base + "page/privacy-policy",
                shadowOf((WebView) activity.findViewById(R.id.browser_web)).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsOrShowsTheFailure() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();
        ListView list = openSettings(activity);
        // The top fragment is cast to the refresh listener so the test can call the
        // pull-to-refresh handler directly.
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) top(activity);
        File file = new File(AppRunner.dataDir, "settings.json");
        // The original bytes are kept so finally can restore the file for the other tests.
        byte[] original = Files.readAllBytes(file.toPath());
        try {
            Files.write(file.toPath(), new String(original, "UTF-8").replace("Privacy Policy", "Privacy").getBytes("UTF-8"));
            refresh.onRefresh();
            // Waiting for the renamed row shows that the refresh re-read settings.json.
            AppRunner.waitFor(() -> "Privacy".equals(text(list.getChildAt(2), R.id.cell_settings_title)), 10000);

            AppRunner.server().setFailure(500);
            refresh.onRefresh();
            // With the server answering 500, the refresh must end in this alert.
            assertEquals("Unable to load settings", alertTitle(10000));

            AppRunner.server().setFailure(0);
            AppRunner.server().setDelayMillis(31000);
            refresh.onRefresh();
            // With a 31000 ms delay and a 40000 ms wait, the app is expected to give up and show
            // the timeout alert before the reply arrives.
            assertEquals("Connection timed out", alertTitle(40000));
        } finally {
            Files.write(file.toPath(), original);
            AppRunner.server().setFailure(0);
            AppRunner.server().setDelayMillis(0);
        }
        // The failed refreshes leave the last loaded list in place, and the restored file is not
        // read again, so row 2 still says "Privacy".
        assertEquals("Privacy", text(list.getChildAt(2), R.id.cell_settings_title));
    }

    static Fragment top(LeftMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String alertTitle(long timeoutMillis) {
        // Resetting first means only a dialog shown after this call can satisfy the wait.
        ShadowAlertDialog.reset();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, timeoutMillis);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }
}
