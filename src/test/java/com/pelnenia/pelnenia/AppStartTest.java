/*
 * Starts the app from the manifest's launcher intent and checks the first screen. The drawer must
 * list its four rows in order, and the bar and header must both take the first group's title. The
 * grid must hold eight posts, none dated after the one before it. The grid adapter can hold rows
 * that are not posts, so only Post items are counted. The first of them is inflated to read its
 * title, byline and relative time.
 */
package com.pelnenia.pelnenia;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsMenuAndTheFirstGroupsFeedNewestFirst() throws Exception {
        LeftMenuActivity activity = AppRunner.launch(AppRunner.launcherIntent()).get();

        ListView menu = activity.findViewById(R.id.left_menu_list);
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, so the check does
        // not depend on what the list has laid out.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            rows.add(((TextView) row.findViewById(R.id.cell_left_menu_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Top News", "Game Day", "Videos", "Settings"), rows);

        // The home feed is the first main-nav group, titled in the bar and the header.
        assertEquals("Top News", activity.titleButton.getText().toString());
        assertEquals("Top News", ((TextView) activity.findViewById(R.id.paralax_title_label)).getText().toString());

        AdapterView<?> grid = activity.findViewById(R.id.article_grid);
        List<Post> posts = new ArrayList<>();
        View firstCell = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof Post) {
                posts.add((Post) grid.getAdapter().getItem(i));
                if (firstCell == null) {
                    firstCell = grid.getAdapter().getView(i, null, grid);
                }
            }
        }
        assertEquals(8, posts.size());
        for (int i = 1; i < posts.size(); i++) {
            // "Not after" rather than "before" lets two posts with the same date pass, while any
            // pair where a newer post follows an older one fails.
            assertFalse(posts.get(i).postDate.after(posts.get(i - 1).postDate));
        }
        assertEquals("Raptors Acquire Veteran Wing in Three-Team Trade",
                ((TextView) firstCell.findViewById(R.id.cell_article_title)).getText().toString());
        assertEquals("Jordan Pike, Staff Writer",
                ((TextView) firstCell.findViewById(R.id.cell_article_site)).getText().toString());
        // Only the minutes unit of the time label is checked; the count in front of it is left
        // free.
        assertTrue(((TextView) firstCell.findViewById(R.id.cell_article_time)).getText().toString().endsWith("m"));
    }
}
