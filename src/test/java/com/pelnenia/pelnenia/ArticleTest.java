/*
 * Drives article screens from the feed grid with user-like input. launch opens the app, optionally
 * with a link. tap waits for a post's cell and clicks it. swipe drags across the screen and steps
 * the pager's scroll by hand. pager, page and webView find the article pager fragment, the web
 * fragment for the item shown, and its WebView, whose shadow then reports loaded URLs, headers,
 * history and the link-routing client. Tests that need other post data rewrite posts.json in
 * AppRunner.dataDir and write the original bytes back in a finally block, so later tests read
 * unchanged data.
 */
package com.pelnenia.pelnenia;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticleGridFragment;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.article.ArticleVideoFragment;
import com.pelnenia.pelnenia.article.ArticleWebFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Article pages, share, text size, links, the banner ad and video posts, from the grid on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleTest {
    /**
     * Base of every page URL the tests expect, built from the port the local API server listens
     * on.
     */
    private final String base = "http://127.0.0.1:" + AppRunner.PORT + "/";
    /**
     * Set by launch and read by every helper, so each test must call launch before tap, swipe,
     * pager or page.
     */
    private LeftMenuActivity activity;

    @Test
    public void gridOpensTappedPostAmongStandardPostsAndSwipes() throws Exception {
        // the "trades" search then lists rr1001, rr1003, the video rv3005, rr2002, rr1006
        byte[] posts = editPosts(p -> p.get("rr2002").getAsJsonArray("tags").add("trades"));
        try {
            launch("pelnenia://tagsearch/trades");
            tap("rr2002");
            ArticlePagerFragment pager = pager();
            // The video post rv3005 is left out of the pager's list, so rr2002, fourth among the
            // search results, sits at index 2 of the four standard posts.
            assertEquals(List.of("rr1001", "rr1003", "rr2002", "rr1006"), keys(pager.articles));
            assertEquals(2, viewPager(pager).getCurrentItem());
            // rr2002 has a web_view_permalink, which wins over api_url + post/<key>/
            ShadowWebView web = shadowOf(webView(page()));
            assertEquals(base + "post/rr2002/?view=app", web.getLastLoadedUrl());
            // The API key goes out as a header with the page load itself and must equal the app's
            // api_key string resource.
            assertEquals(activity.getString(R.string.api_key), web.getLastAdditionalHttpHeaders().get("x-api-key"));

            // One swipe forward moves from index 2 to index 3, and rr1006 loads in the
            // base-plus-post-key form without the view parameter rr2002's permalink had.
            swipe(true);
            assertEquals(3, viewPager(pager).getCurrentItem());
            assertEquals(base + "post/rr1006/", shadowOf(webView(page())).getLastLoadedUrl());
        } finally {
            restorePosts(posts);
        }
    }

    /**
     * The wider medium-density qualifier overrides the class's 360dp one, and at that width the
     * grid must lay out two columns.
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void twoColumnGridOpensTappedPost() throws Exception {
        launch(null);
        assertEquals(2, ((GridView) activity.findViewById(R.id.article_grid)).getNumColumns());
        tap("rr1003");
        assertEquals("rr1003", page().article.postKey);
    }

    @Test
    public void menuCyclesTextSizeOnEveryPageAndSharesPermalink() throws Exception {
        // Removing rr1001's permalink makes the page left of rr1002 unshareable, which the end of
        // the test checks after swiping back.
        byte[] posts = editPosts(p -> p.get("rr1001").remove("permalink"));
        try {
            launch(null);
            tap("rr1002");
            assertNotNull(menu().findItem(R.id.menu_text_size));
            // One click per expected size, each read after its click; after the fourth click the
            // size has come round to M.
            for (String size : new String[] {"L", "XL", "S", "M"}) {
                shadowOf(activity).clickMenuItem(R.id.menu_text_size);
                // A short idle lets the size change reach every page before their last loaded URLs
                // are read.
                AppRunner.idle(100);
                // the page shown and the ones kept beside it (rr1001, rr1003) all apply the size
                List<String> loaded = new ArrayList<>();
                for (Fragment f : pager().getChildFragmentManager().getFragments()) {
                    if (f instanceof ArticleWebFragment)
                        loaded.add(shadowOf(webView((ArticleWebFragment) f)).getLastLoadedUrl());
                }
                assertEquals(3, loaded.size());
                // The size is applied by loading a javascript: URL that calls setSize, so each
                // page's last loaded URL names the size just chosen.
                for (String url : loaded)
                    assertEquals("javascript:setSize('" + size + "')", url);
            }

            shadowOf(activity).clickMenuItem(R.id.menu_share);
            // Robolectric records the activity the share item starts instead of launching it, and
            // getNextStartedActivity takes that intent off the record.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            String title = "Injury Update: Starting Point Guard Day-to-Day With Ankle Sprain";
            assertEquals(title, share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The share text joins the title, a fixed phrase and the post's permalink, here the
            // base plus post/rr1002/.
            assertEquals(title + ", shared via Raptors Rapture: " + base + "post/rr1002/",
                    share.getStringExtra(Intent.EXTRA_TEXT));

            // a post without a permalink offers no share
            swipe(false);
            // The menu is read again after the swipe, so it reflects rr1001: text size remains and
            // share is gone.
            assertNotNull(menu().findItem(R.id.menu_text_size));
            assertNull(menu().findItem(R.id.menu_share));
        } finally {
            restorePosts(posts);
        }
    }

    @Test
    public void backStepsThroughWebHistoryThenLeavesArticle() throws Exception {
        launch(null);
        tap("rr1002");
        // after a swipe, back works on the page now shown
        swipe(true);
        ShadowWebView web = shadowOf(webView(page()));
        // Two pushed entries give the shown page history to go back through, so the first back
        // press steps inside the page instead of leaving it.
        web.pushEntryToHistory(base + "post/rr1003/");
        web.pushEntryToHistory("https://example.com/linked");

        activity.onBackPressed();
        AppRunner.idle(300);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(pager().isVisible());

        activity.onBackPressed();
        AppRunner.idle(300);
        // After one step back the view is at its first pushed entry with nothing before it, so the
        // second press leaves the article without calling goBack again, and the pager fragment is
        // gone.
        assertEquals(1, web.getGoBackInvocations());
        assertNull(pager());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment").isVisible());
    }

    @Test
    public void pageRoutesLinks() throws Exception {
        launch(null);
        tap("rr1002");
        WebView view = webView(page());
        WebViewClient client = shadowOf(view).getWebViewClient();
        String article = base + "post/rr1002/";
        String outside = "https://example.com/other";

        // until the page has loaded (redirects), links stay in the view
        assertFalse(client.shouldOverrideUrlLoading(view, outside));
        // Once the article itself has finished, its own URL still stays in the view, while an
        // outside URL is handed to a new activity with that URI as its data.
        client.onPageFinished(view, article);
        assertFalse(client.shouldOverrideUrlLoading(view, article));
        assertTrue(client.shouldOverrideUrlLoading(view, outside));
        assertEquals(Uri.parse(outside), shadowOf(activity).getNextStartedActivity().getData());

        // Disqus login: begin, the provider's pages, completion, then the article loads again
        assertFalse(client.shouldOverrideUrlLoading(view, "https://disqus.com/next/login/?forum=rr"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://accounts.google.com/signin"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://disqus.com/next/login-success/"));
        client.onPageFinished(view, "https://disqus.com/next/login-success/");
        // The main looper's clock is moved on a full second so that any work posted when the login
        // page finished has run before the reloaded URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(article, shadowOf(view).getLastLoadedUrl());
        assertFalse(shadowOf(view).wasClearHistoryCalled()); // cleared once the article has loaded again
        client.onPageFinished(view, article);
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        // With the article loaded again, outside links leave the view as they did before the
        // login.
        assertTrue(client.shouldOverrideUrlLoading(view, outside));
        assertEquals(Uri.parse(outside), shadowOf(activity).getNextStartedActivity().getData());

        // a posted comment loads in the view; the navigation after it reloads the article
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/wp-comments-post.php"));
        // The navigation that follows a comment post, here a URL with a comment anchor, is
        // overridden by reloading the article, and no outside activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/2024/01/post/#comment-9"));
        assertEquals(article, shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // app links go to DeepLinkHandler, here a tag search
        client.onPageFinished(view, article);
        assertTrue(client.shouldOverrideUrlLoading(view, "pelnenia://tagsearch/injuries"));
        AppRunner.idle(300);
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The newest fragment in the manager is a search grid whose query is the link's last path
        // segment.
        assertEquals("injuries", ((ArticleGridFragment) shown.get(shown.size() - 1)).searchQuery);
        // The app link is handled inside the activity, so no activity start is recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannerAdSitsBelowPageAndStaysHiddenWithoutAd() throws Exception {
        launch(null);
        tap("rr1002");
        WebView view = webView(page());
        RelativeLayout ads = page().getView().findViewById(R.id.web_ad_view);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof PublisherAdView);
        // The WebView's layout rule places it above the ad container, so the page ends where the
        // banner begins.
        assertEquals(R.id.web_ad_view, ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(RelativeLayout.ABOVE));
        // The container already holds the ad view, yet stays GONE because no ad has been shown.
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void videoPostPlaysItsGuidOrAlertsWhatIsMissing() throws Exception {
        // Each edited post lacks one of the three values playback needs, account ID, policy key or
        // video ID, and each produces its own alert in the loop below.
        byte[] posts = editPosts(p -> {
            p.get("rv3001").remove("account_id");
            p.get("rv3002").remove("policy_key");
            p.get("rv3004").remove("guid");
        });
        try {
            launch(null);
            ListView menu = activity.findViewById(R.id.left_menu_list);
            // Position and id 2 select the third drawer row, which in the launch order Top News,
            // Game Day, Videos, Settings is Videos.
            menu.performItemClick(null, 2, 2); // Videos

            tap("rv3005");
            ArticleVideoFragment video = (ArticleVideoFragment) activity.getSupportFragmentManager().findFragmentByTag("Videos");
            BrightcoveExoPlayerVideoView player = video.videoView;
            // rv3005 is left unedited, so its guid becomes the player's video ID and playback
            // starts with no alert shown.
            assertEquals("6300000000005", player.getCurrentVideo().getId());
            assertTrue(player.isPlaying());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            String[][] missing = {
                    {"rv3001", "This video cannot be played: it has no account ID."},
                    {"rv3002", "This video cannot be played: it has no policy key."},
                    {"rv3004", "This video cannot be played: it has no video ID."}};
            for (String[] post : missing) {
                // Back leaves the video screen so that tap finds the grid again for the next post.
                activity.onBackPressed();
                AppRunner.idle(300);
                tap(post[0]);
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(post[1], shadowOf(alert).getMessage().toString());
                alert.dismiss();
                // Resetting clears the latest dialog, so if the next tap shows no alert the loop
                // fails on a null dialog instead of reading this one again.
                ShadowAlertDialog.reset();
                BrightcoveExoPlayerVideoView none = ((ArticleVideoFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("Videos")).videoView;
                // The player, looked up again after the alert, holds no video, so a post missing
                // data never gets one loaded.
                assertNull(none.getCurrentVideo());
            }
        } finally {
            restorePosts(posts);
        }
    }

    // ---- helpers ----

    private void launch(String link) throws Exception {
        // With a link, a VIEW intent carries the URI but keeps the launcher's component, so it
        // reaches the same activity as a plain launch.
        Intent intent = AppRunner.launcherIntent();
        if (link != null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(intent.getComponent());
        // AppRunner.launch has already waited for the settings to load and idled, so the grid can
        // be searched right away.
        activity = AppRunner.launch(intent).get();
    }

    /**
     * Returns the adapter index of the post with that key, or -1 when it is absent; the index
     * counts non-post rows too, as performItemClick needs.
     */
    private int position(String key) {
        AdapterView<?> grid = activity.findViewById(R.id.article_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Post && key.equals(((Post) item).postKey))
                return i;
        }
        return -1;
    }

    /** Taps the post's cell in the grid on top. */
    private void tap(String key) {
        // Feeds may still be arriving after launch, so the tap waits up to ten seconds for the
        // post to appear.
        AppRunner.waitFor(() -> position(key) >= 0, 10000);
        AdapterView<?> grid = activity.findViewById(R.id.article_grid);
        int position = position(key);
        // A null view is enough for performItemClick, which hands the listener the position and
        // the adapter's item id.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        // Half a second of looper time lets the fragment change and the first page load run before
        // the caller looks at them.
        AppRunner.idle(500);
    }

    /** Drags a finger across the middle of the screen, to the next page or back to the one before. */
    private void swipe(boolean toNext) {
        long t = SystemClock.uptimeMillis();
        // Going forward starts at x=600 and ten steps of -50 end at x=100, a 500-pixel drag to the
        // left; going back mirrors it from 100 to 600. y=640 is mid-height on the class's
        // 640dp-high xhdpi screen, which is 1280 pixels tall.
        float from = toNext ? 600 : 100, step = toNext ? -50 : 50, y = 640;
        // All events share the down time t, the moves come 10 ms apart and the up comes at t+110,
        // so the pager sees a timed drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from + step * 10, y, 0));
        // the page settles; Robolectric draws no frames, so the pager's scroll is stepped here
        ViewPager pager = viewPager(pager());
        // Sixty 16 ms frames, about a second of looper time, each followed by computeScroll so the
        // scroller advances until the pager settles on its new page.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
        AppRunner.idle(300);
    }

    private ArticlePagerFragment pager() {
        // Returns null when no fragment has the tag "Articles", as after back has left an article.
        return (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("Articles");
    }

    private static ViewPager viewPager(ArticlePagerFragment pager) {
        return pager.getView().findViewById(R.id.article_pager);
    }

    /** The page the pager shows. */
    private ArticleWebFragment page() {
        ArticlePagerFragment pager = pager();
        // The current item indexes the pager's article list, and fragments are matched to that
        // Post by identity because the child manager also holds the neighbouring pages.
        Post shown = pager.articles.get(viewPager(pager).getCurrentItem());
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof ArticleWebFragment && ((ArticleWebFragment) f).article == shown)
                return (ArticleWebFragment) f;
        }
        throw new AssertionError("no page for " + shown.postKey);
    }

    private static WebView webView(ArticleWebFragment page) {
        return page.getView().findViewById(R.id.article_web);
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private static List<String> keys(List<Post> posts) {
        List<String> keys = new ArrayList<>();
        for (Post p : posts)
            keys.add(p.postKey);
        return keys;
    }

    /** Edits the stand-in's posts (by post key); returns the original file for restorePosts. */
    private static byte[] editPosts(Consumer<Map<String, JsonObject>> edit) throws Exception {
        // Starting the server first makes sure dataDir exists and holds the copied data files.
        AppRunner.server();
        File file = new File(AppRunner.dataDir, "posts.json");
        byte[] original = Files.readAllBytes(file.toPath());
        JsonArray posts = JsonParser.parseString(new String(original, StandardCharsets.UTF_8)).getAsJsonArray();
        // The map values are the same JsonObjects as in the array, so edits made through the map
        // are what gets written back; a repeated post_key keeps only its last object.
        Map<String, JsonObject> byKey = new HashMap<>();
        for (JsonElement e : posts)
            byKey.put(e.getAsJsonObject().get("post_key").getAsString(), e.getAsJsonObject());
        edit.accept(byKey);
        // The edited array is written back compactly, while the original bytes are returned so
        // restorePosts can put back the exact file.
        Files.write(file.toPath(), posts.toString().getBytes(StandardCharsets.UTF_8));
        return original;
    }

    private static void restorePosts(byte[] original) throws Exception {
        // Overwrites the edited posts.json with the bytes editPosts saved.
        Files.write(new File(AppRunner.dataDir, "posts.json").toPath(), original);
    }
}
