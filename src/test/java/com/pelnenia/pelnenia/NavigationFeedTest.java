/*
 * Drives the launcher activity under Robolectric and checks the left sliding menu, the article
 * grid feed, the right drawer with its feed list and search field, and how loads, refreshes,
 * failures and paging behave. Each test first calls start, which launches through AppRunner and
 * waits until the grid holds posts. The helpers look up whatever fragment currently sits in the
 * fragment container, so they re-read it on every call, because menu taps replace it. Data comes
 * from files that AppRunner's local server serves. Any test that edits such a file, or changes the
 * server's delay or failure code, restores it in a finally block so later tests see the original
 * data.
 */
package com.pelnenia.pelnenia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticleGridFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.fragments.SettingsFragment;
import com.pelnenia.raptorsrapture.R;
import com.quavonix.views.SlidingMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The left menu, feed grid, right-hand drawer and search, started as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationFeedTest {

    /**
     * Post titles the Trades feed and the trades search are expected to show, in grid order;
     * INJURIES is the Injuries feed in the same form.
     */
    private static final String TRADES_1 = "Raptors Acquire Veteran Wing in Three-Team Trade";
    private static final String TRADES_2 = "Front Office Weighing Options Ahead of Trade Deadline";
    private static final String TRADES_3 = "Three Trade Targets Who Fit the Raptors' Timeline";
    private static final List<String> INJURIES = Arrays.asList("Injury Update: Starting Point Guard Day-to-Day With Ankle Sprain",
            "Forward Cleared for Full Contact After Knee Injury");

    /**
     * Set by start; deep links are later delivered to the same activity through its newIntent.
     */
    private ActivityController<LeftMenuActivity> controller;
    /**
     * The launched activity, taken from controller in start and used by every helper.
     */
    private LeftMenuActivity a;

    @Test
    public void leftMenuOpensFeedsAndSettingsAndFollowsSettingsUpdates() throws Exception {
        // Row titles are read from fresh row views, so the menu order here is the order the
        // settings data gives.
        start();
        ListView menu = a.findViewById(R.id.left_menu_list);
        assertEquals(Arrays.asList("Top News", "Game Day", "Videos", "Settings"), rows(menu, R.id.cell_left_menu_title));
        // Simulates the action bar home button, which toggles the sliding menu open.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(slidingMenu().isMenuShowing());

        // A feed row replaces the feed without adding a back stack entry, so the back press below
        // reopens the menu instead of popping a fragment.
        tapMenu(1);
        assertFalse(slidingMenu().isMenuShowing());
        assertEquals("Game Day", a.titleButton.getText().toString());
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        assertTrue(slidingMenu().isMenuShowing());

        // Plain tap rather than tapMenu, because Settings puts a SettingsFragment on top and
        // tapMenu would wait for a new feed that never comes.
        tap(menu, 3);
        AppRunner.idle(300);
        SettingsFragment settings = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The pattern has one group, so "$10" reads as group 1 followed by a literal 0, turning
        // the video setting's sort key 3 into 0 so that Videos should sort first.
        String original = edit("settings.json", s -> s.replaceFirst("(\"setting_type\": \"video\",\\s*\"sort_key\": )3", "$10"));
        try {
            // Refreshing settings rereads the edited file; the menu is re-sorted asynchronously,
            // hence the wait on its first row.
            settings.onRefresh();
            AppRunner.waitFor(() -> rows(menu, R.id.cell_left_menu_title).get(0).equals("Videos"), 10000);
            assertEquals(Arrays.asList("Videos", "Top News", "Game Day", "Settings"), rows(menu, R.id.cell_left_menu_title));
        } finally {
            edit("settings.json", s -> original);
        }
    }

    @Test
    public void feedGridShowsPostsNewestFirstUnderTheHeaderAndRefreshes() throws Exception {
        start();
        tapMenu(1);
        // The header image loads asynchronously, so its drawable is polled before the pixel check.
        AppRunner.waitFor(() -> ((ImageView) feedView(R.id.paralax_image_view)).getDrawable() != null, 10000);
        assertEquals("Game Day", ((TextView) feedView(R.id.paralax_title_label)).getText().toString());
        BitmapDrawable header = (BitmapDrawable) ((ImageView) feedView(R.id.paralax_image_view)).getDrawable();
        // The header's top-left pixel has the same colour as the first cell's site label,
        // fff4511e.
        assertEquals(0xfff4511e, header.getBitmap().getPixel(0, 0));
        List<String> cells = cells();
        assertEquals(6, cells.size());
        assertEquals("Game Preview: Raptors Host Celtics in Atlantic Division Clash | Sam Okafor, Beat Reporter | 1h | fff4511e", cells.get(0));
        assertEquals("Recap: Raptors Edge Knicks 112-108 Behind Late Three | Sam Okafor, Beat Reporter | 21h | fffb8c00", cells.get(1));
        assertEquals("Game Preview: Raptors Visit Bucks on Second Night of Back-to-Back | Raptors Rapture | 2d | ffffb300", cells.get(2));
        assertEquals("Player Grades From a Tough Loss in Philadelphia | Raptors Rapture | 5d | fff5f5f5", cells.get(4));

        // Replacing the first "[" puts the new post at the front of the array; with age_minutes 1
        // it is the newest and shows as "1m", "#123456" appears as opaque ff123456, and a
        // video_title brings up the play button.
        String original = edit("posts.json", s -> s.replaceFirst("\\[", "[{\"feeds\": [\"gameday\"], \"age_minutes\": 1, \"post_id\": 2100,"
                + " \"video_title\": \"Pregame Show\", \"label\": \"Raptors Video\", \"darker_color\": \"#123456\"},"));
        try {
            // Turning the spinner on by hand lets the test check that the refresh turns it off
            // again.
            spinner().setRefreshing(true);
            feed().onRefresh();
            // Seven is the six posts already shown plus the inserted one.
            AppRunner.waitFor(() -> titles().size() == 7, 10000);
            assertEquals("Pregame Show | Raptors Video | 1m | ff123456 | play", cells().get(0));
            assertFalse(spinner().isRefreshing());
        } finally {
            edit("posts.json", s -> original);
        }
    }

    @Test
    public void reachingTheEndAsksOnceForTheNextPage() throws Exception {
        StringBuilder older = new StringBuilder("[");
        // Twenty-five old news posts, ages 20000 to 20024 minutes, so they sort after the existing
        // ones and push the feed past one page.
        for (int i = 0; i < 25; i++) {
            older.append("{\"feeds\": [\"news\"], \"age_minutes\": ").append(20000 + i).append(", \"post_id\": ").append(9000 + i)
                    .append(", \"post_title\": \"Archive ").append(i).append("\", \"site_name\": \"Archive\"},");
        }
        String original = edit("posts.json", s -> s.replaceFirst("\\[", older.toString()));
        try {
            start();
            GridView grid = feedView(R.id.article_grid);
            assertEquals(32, grid.getAdapter().getCount()); // header spacer, a full page of 30, the refresh cell
            // Only requests made after this count are checked below.
            int sent = AppRunner.server().requests().size();
            // A 1.5 s delay keeps the next-page request pending while the refresh cell is shown a
            // second time.
            AppRunner.server().setDelayMillis(1500);
            // Position 31 is the refresh cell; selecting it and drawing frames lays it out, which
            // asks for the next page.
            grid.setSelection(31);
            frames(5);
            View last = grid.getChildAt(grid.getChildCount() - 1);
            assertNotNull(last.findViewById(R.id.cell_refresh_title));
            grid.getAdapter().getView(31, null, grid); // shown again before the answer arrives
            AppRunner.waitFor(() -> titles().size() == 33, 10000);
            assertEquals(34, grid.getAdapter().getCount()); // 33 of 60 asked for: no refresh cell
            List<String> requests = AppRunner.server().requests();
            // Exactly one feed request must follow, and it asks for limit=60, the first 30 plus 30
            // more, despite the refresh cell being shown twice.
            assertEquals(Arrays.asList("/feed/news?limit=60"), requests.subList(sent, requests.size()).stream()
                    .filter(r -> r.startsWith("/feed/")).collect(Collectors.toList()));
        } finally {
            AppRunner.server().setDelayMillis(0);
            edit("posts.json", s -> original);
        }
    }

    @Test
    public void drawerListsTheGroupsFeedsAndKeepsTheMenuOutOfItsWay() throws Exception {
        start();
        ListView list = feedView(R.id.right_menu_list);
        // The first row's title is empty; the feed rows follow it.
        assertEquals(Arrays.asList("", "All News", "Trades", "Injuries", "Opinion"), rows(list, R.id.cell_team_title));
        DrawerLayout drawer = feedView(R.id.menu_layout);
        // The search menu item opens the right-hand drawer; frames let its animation finish.
        shadowOf(a).clickMenuItem(R.id.menu_search);
        frames(20);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // While the drawer is open, an edge drag must not open the left menu.
        assertFalse(edgeDragOpensMenu());

        // Row 2 is Trades; choosing it closes the drawer and loads that feed.
        tap(list, 2);
        frames(20);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        loaded();
        assertEquals("Trades", a.titleButton.getText().toString());
        assertEquals(Arrays.asList(TRADES_1, TRADES_2, TRADES_3), titles());
        // With the drawer closed again, the same edge drag opens the left menu.
        assertTrue(edgeDragOpensMenu());
    }

    @Test
    public void drawerSearchMergesVideoAndTagResults() throws Exception {
        start();
        search("trades", true);
        loaded();
        assertEquals("trades", a.titleButton.getText().toString());
        // The video result is merged into the tag results, here in third place.
        assertEquals(Arrays.asList(TRADES_1, TRADES_2, "Trade Deadline Preview Show", TRADES_3), titles());
        assertTrue(cells().get(2).endsWith("Raptors Video | 5h | ff311b92 | play"));
        // A search result feed hides the parallax header.
        assertEquals(View.GONE, feedView(R.id.paralax_view).getVisibility());

        // a video feed runs the video search only; closing the drawer starts the search
        tapMenu(2);
        int sent = AppRunner.server().requests().size();
        search("knicks", false);
        loaded();
        assertEquals(Arrays.asList("Highlights: Raptors vs. Knicks"), titles());
        // No request after this point may go to the tag search.
        assertTrue(AppRunner.server().requests().subList(sent, AppRunner.server().requests().size()).stream()
                .noneMatch(r -> r.contains("post_tags")));
        // an empty answer to the video search gives no posts
        AppRunner.server().setFailure(204);
        try {
            search("raptors", false);
            loaded();
            assertEquals(new ArrayList<String>(), titles());
        } finally {
            AppRunner.server().setFailure(0);
        }

        // a search feed whose field is emptied searches its own query again
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pelnenia://tagsearch/injuries")));
        AppRunner.waitFor(() -> feed().searchQuery != null && titles().size() == 2, 10000);
        search("", false);
        loaded();
        // The emptied field is filled again with the feed's own query.
        assertEquals("injuries", ((EditText) feedView(R.id.right_menu_search)).getText().toString());
        assertEquals(INJURIES, titles());
    }

    @Test
    public void failuresShowTheirAlertAndStopTheSpinnerOnceBothRequestsEnd() throws Exception {
        // the video search goes to a missing page, which answers at once
        String original = edit("settings.json", s -> s.replace("feed/videos", "gone/videos"));
        try {
            start();
            // A 31 s delay makes the still-running request end with the timed-out alert; the wait
            // allows 45 s for it.
            AppRunner.server().setDelayMillis(31000);
            spinner().setRefreshing(true);
            feed().onRefresh();
            AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 45000);
            assertEquals("Connection timed out", alertTitle());
            // The spinner stops only once both the failed video search and the timed-out request
            // have ended.
            assertFalse(spinner().isRefreshing());
            // Clearing the shadow's latest dialog lets the next wait see only a new alert.
            ShadowAlertDialog.reset();

            // With a 3 s delay the tag search is still running when the missing video page's error
            // arrives.
            AppRunner.server().setDelayMillis(3000);
            search("trades", true);
            AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            assertEquals("Unable to load articles", alertTitle());
            assertTrue(spinner().isRefreshing()); // the tag search is still running
            // The failed video search does not stop the tag results from appearing once their
            // request ends.
            loaded();
            assertEquals(Arrays.asList(TRADES_1, TRADES_2, TRADES_3), titles());
        } finally {
            AppRunner.server().setDelayMillis(0);
            edit("settings.json", s -> original);
        }
    }

    @Test
    public void newerLoadReplacesTheRunningOneAndAnswersOnce() throws Exception {
        start();
        ListView list = feedView(R.id.right_menu_list);
        // A 2.5 s delay keeps the Trades load running when Injuries is tapped.
        AppRunner.server().setDelayMillis(2500);
        try {
            tap(list, 2); // Trades
            AppRunner.idle(500);
            assertTrue(spinner().isRefreshing());
            tap(list, 3); // Injuries, while Trades is still loading
            AppRunner.idle(100);
            // Only the Injuries answer may reach the grid and the title, and the replaced load
            // must raise no alert.
            loaded();
            assertEquals(INJURIES, titles()); // an answer for Trades would have come first
            assertEquals("Injuries", a.titleButton.getText().toString());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            AppRunner.server().setDelayMillis(0);
        }
    }

    // ---- helpers ----

    private void start() throws Exception {
        // Launches with the same intent the launcher sends, then waits until the feed shows posts.
        controller = AppRunner.launch(AppRunner.launcherIntent());
        a = controller.get();
        AppRunner.waitFor(() -> !titles().isEmpty(), 10000);
    }

    private ArticleGridFragment feed() {
        // Returns null when the top fragment is not a feed, such as the settings screen.
        Object top = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return top instanceof ArticleGridFragment ? (ArticleGridFragment) top : null;
    }

    private <T extends View> T feedView(int id) {
        // Needs a feed fragment with a view on top; views are found inside it rather than in the
        // whole activity.
        return feed().getView().findViewById(id);
    }

    private SwipeRefreshLayout spinner() {
        return feedView(R.id.article_list_refreshControl);
    }

    private SlidingMenuView slidingMenu() {
        // Walks up the parents of the menu list until it reaches the SlidingMenuView that holds
        // it.
        View view = a.findViewById(R.id.left_menu_list);
        while (!(view instanceof SlidingMenuView)) {
            view = (View) view.getParent();
        }
        return (SlidingMenuView) view;
    }

    private static List<String> rows(ListView list, int titleId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row with getView(i, null, list) includes rows that are not on screen.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText().toString());
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // Passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a left menu row and waits for the feed that replaces the current one. */
    private void tapMenu(int position) {
        ArticleGridFragment before = feed();
        tap(a.findViewById(R.id.left_menu_list), position);
        // The new feed is told apart from the old one by identity, and it must already hold posts.
        AppRunner.waitFor(() -> feed() != before && !titles().isEmpty(), 10000);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Returns an empty list while no feed or no view is there, so waitFor conditions can poll
        // during fragment swaps without failing.
        if (feed() == null || feed().getView() == null) {
            return titles;
        }
        GridView grid = feedView(R.id.article_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Only Post items count; the header spacer and the refresh cell are skipped.
            if (grid.getAdapter().getItem(i) instanceof Post) {
                titles.add(((Post) grid.getAdapter().getItem(i)).postTitle);
            }
        }
        return titles;
    }

    /** Each post cell as the grid builds it: title | name | time | colour [| play]. */
    private List<String> cells() {
        GridView grid = feedView(R.id.article_grid);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each post cell fresh and joins its texts; the colour is the site label's
            // background in hex including alpha, for example fff4511e.
            if (grid.getAdapter().getItem(i) instanceof Post) {
                View cell = grid.getAdapter().getView(i, null, grid);
                TextView site = cell.findViewById(R.id.cell_article_site);
                cells.add(((TextView) cell.findViewById(R.id.cell_article_title)).getText() + " | " + site.getText() + " | "
                        + ((TextView) cell.findViewById(R.id.cell_article_time)).getText() + " | "
                        + Integer.toHexString(((ColorDrawable) site.getBackground()).getColor())
                        + (cell.findViewById(R.id.cell_article_play_button).getVisibility() == View.VISIBLE ? " | play" : ""));
            }
        }
        return cells;
    }

    /** Draws frames while the clock moves on, so drawer animations run as on a device. */
    private void frames(int count) {
        // 720x1280 pixels is the configured 360x640 dp screen at xhdpi's factor of two.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            a.getWindow().getDecorView().draw(canvas);
            // Each frame advances the main looper by 40 ms, so frames(20) covers 800 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    private boolean edgeDragOpensMenu() {
        long t = SystemClock.uptimeMillis();
        // A drag from x=5 at the left edge to 600, at y=600, with events 20 ms apart.
        float[] xs = {5, 300, 600};
        for (int i = 0; i <= xs.length; i++) {
            // Four events: down at 5, moves to 300 and 600, then up, which reuses the last x, 600.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, action, xs[Math.min(i, xs.length - 1)], 600, 0);
            a.dispatchTouchEvent(event);
            event.recycle();
        }
        return slidingMenu().isMenuShowing();
    }

    /** Types text in the drawer, then sends it with the search key or by closing the drawer. */
    private void search(String text, boolean searchKey) {
        // The first click opens the drawer; the frames let it finish opening before the field is
        // used.
        shadowOf(a).clickMenuItem(R.id.menu_search);
        frames(20);
        EditText field = feedView(R.id.right_menu_search);
        field.setText(text);
        if (searchKey) {
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            // Clicking the search item again closes the drawer, which sends the text.
            shadowOf(a).clickMenuItem(R.id.menu_search);
        }
        frames(20);
    }

    private void loaded() {
        // A load counts as finished once the feed's spinner stops, within 10 s.
        AppRunner.waitFor(() -> !spinner().isRefreshing(), 10000);
    }

    private static String alertTitle() {
        // Fails with an exception if no dialog has been shown since the last reset.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Changes a data file of the stand-in server; returns its old text. */
    private static String edit(String file, UnaryOperator<String> change) throws Exception {
        AppRunner.server();
        Path path = new File(AppRunner.dataDir, file).toPath();
        String text = Files.readString(path);
        // Writes the changed text over the file and returns the old text, so the caller can write
        // it back.
        Files.writeString(path, change.apply(text));
        return text;
    }
}
