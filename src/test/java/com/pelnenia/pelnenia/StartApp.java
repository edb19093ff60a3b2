/*
 * Starts the app once, from the launcher intent or from an ACTION_VIEW intent for the link system
 * property aimed at the same activity. It then prints the left menu titles, and the feed's title
 * with each Post's title, display name and age. Finally it writes a screenshot to
 * target/screenshot.png. The fixed qualifiers give the run a 360×640 dp xhdpi screen.
 */
package com.pelnenia.pelnenia;

import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start command (README): `mvn -q test -Dtest=StartApp`, optionally with -Dlink=pelnenia://...
 * Starts the app against the API stand-in, prints what the screen lists and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = AppRunner.launcherIntent();
        String link = System.getProperty("link");
        if (link != null) {
            // setComponent keeps the link aimed at the launcher's activity, so the launch still
            // yields a LeftMenuActivity.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
        }
        LeftMenuActivity activity = AppRunner.launch(intent).get();

        System.out.println("== Left menu");
        ListView menu = activity.findViewById(R.id.left_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Passing no convertView builds a fresh row for each index, used only to read its
            // title.
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.cell_left_menu_title);
            System.out.println("  " + title.getText());
        }

        System.out.println("== Feed: " + activity.titleButton.getText());
        AdapterView<?> grid = activity.findViewById(R.id.article_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Grid items that are not Post objects are skipped and not printed.
            if (item instanceof Post) {
                Post post = (Post) item;
                System.out.println("  " + post.postTitle + " | " + post.getDisplayName() + " | " + post.getTimeAgo());
            }
        }

        File shot = AppRunner.screenshot(activity, new File("target/screenshot.png"));
        System.out.println("== Screenshot: " + shot.getAbsolutePath());
    }
}
