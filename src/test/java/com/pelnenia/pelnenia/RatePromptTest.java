/*
 * Checks the rate-app prompt: it stays hidden until a rate push arms it, then shows when the user
 * comes back from an article, its positive button opens the store listing, and it does not show
 * again. The static helpers open the first post from the feed grid and return with the back
 * button, and other tests reuse them.
 */
package com.pelnenia.pelnenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /** The grid on screen, once its feed is there. */
    static AdapterView<?> feed(LeftMenuActivity activity) {
        AdapterView<?> grid = activity.findViewById(R.id.article_grid);
        // Waits for more than one child because child 0 is the header spacer.
        AppRunner.waitFor(() -> grid.getChildCount() > 1, 10000);
        return grid;
    }

    static void openArticle(LeftMenuActivity activity) {
        AdapterView<?> grid = feed(activity);
        // Child 1 is the first post.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
    }

    static void openArticleAndReturn(LeftMenuActivity activity) {
        openArticle(activity);
        // Idle time lets the pager open, and after the back press lets the return and any prompt
        // run.
        AppRunner.idle(300);
        assertTrue(SettingsScreenTest.top(activity) instanceof ArticlePagerFragment);
        activity.onBackPressed();
        AppRunner.idle(500);
    }

    @Test
    public void armedPromptShowsOnceOnReturnAndOpensTheStore() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();
        openArticleAndReturn(activity);
        assertNull("not armed yet", ShadowAlertDialog.getLatestAlertDialog());

        // A lowercase "true" arms the prompt as well.
        PushTest.receive("{\"rate\":\"true\"}");
        openArticleAndReturn(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying Raptors Rapture?", shadowOf(dialog).getTitle().toString());
        // The positive button starts an ACTION_VIEW intent for the app's store details page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle(200);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pelnenia.raptorsrapture", store.getDataString());

        // Clearing the latest dialog means the final null check sees only a prompt shown on the
        // third return.
        ShadowAlertDialog.reset();
        openArticleAndReturn(activity);
        assertNull("shown only once", ShadowAlertDialog.getLatestAlertDialog());
    }
}
