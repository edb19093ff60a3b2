/*
 * Opens the app through VIEW intents sent to the launcher's activity and checks where each link
 * lands: a tag search feed, an article built from numeric ids, and an article page given by its
 * URL. The first link arrives through AppRunner.launch, and later ones reach the running activity
 * through the controller's newIntent. Back presses then unwind the screens those links added, and
 * SettingsScreenTest.top gives the fragment on top after each step.
 */
package com.pelnenia.pelnenia;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticleGridFragment;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    /**
     * Keeps the launcher's component, so each link goes to the app's entry activity instead of
     * being resolved by intent filters.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(AppRunner.launcherIntent().getComponent());
    }

    @Test
    public void linksOpenTagSearchArticleByIdAndArticlePage() throws Exception {
        ActivityController<LeftMenuActivity> controller = AppRunner.launch(link("pelnenia://tagsearch/trades"));
        LeftMenuActivity activity = controller.get();
        ArticleGridFragment search = (ArticleGridFragment) SettingsScreenTest.top(activity);
        assertEquals(ArticleGridFragment.FeedType.SearchQuery, search.feedType);
        assertEquals("trades", activity.titleButton.getText().toString());
        AdapterView<?> grid = search.getView().findViewById(R.id.article_grid);
        List<String> titles = new ArrayList<>();
        // The title list is rebuilt on every poll because the feed may fill between looper turns;
        // the wait ends once any post is listed.
        AppRunner.waitFor(() -> {
            titles.clear();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (grid.getAdapter().getItem(i) instanceof Post) {
                    titles.add(((Post) grid.getAdapter().getItem(i)).postTitle);
                }
            }
            return !titles.isEmpty();
        }, 10000);
        assertTrue(titles.toString(), titles.contains("Raptors Acquire Veteran Wing in Three-Team Trade"));
        assertFalse(titles.toString(), titles.contains("Rookie Center Turning Heads in Practice"));
        // The search request asks for 30 posts and passes the tag as post_tags.
        assertTrue(AppRunner.server().requests().contains("/?limit=30&post_tags=trades"));

        // The running activity gets further links through onNewIntent.
        controller.newIntent(link("pelnenia://article?id=417&post_id=1001&title=Trade"));
        AppRunner.idle(500);
        // The link's id and post_id become the article's blogId and postId, and its title
        // parameter the post title.
        Post byId = ((ArticlePagerFragment) SettingsScreenTest.top(activity)).articles.get(0);
        assertEquals(417, byId.blogId);
        assertEquals(1001, byId.postId);
        assertEquals("Trade", byId.postTitle);

        String page = "pelnenia://127.0.0.1:" + AppRunner.PORT + "/post/rr1002/";
        controller.newIntent(link(page));
        AppRunner.idle(500);
        ArticlePagerFragment pager = (ArticlePagerFragment) SettingsScreenTest.top(activity);
        // The app scheme is replaced by https while host, port and path stay, and that URL is both
        // the article's permalink and what its page loads.
        String https = "https://127.0.0.1:" + AppRunner.PORT + "/post/rr1002/";
        assertEquals(https, pager.articles.get(0).webViewPermalink);
        WebView web = pager.getView().findViewById(R.id.article_web);
        assertEquals(https, shadowOf(web).getLastLoadedUrl());

        // Back walks down the stack of linked screens to the search feed.
        activity.onBackPressed();
        activity.onBackPressed();
        AppRunner.idle(300);
        // Two presses pop the two article screens the newIntent links opened, leaving the same
        // search fragment instance on top.
        assertSame(search, SettingsScreenTest.top(activity));

        // A link without an authority still opens its article; a non-numeric id is no article link.
        controller.newIntent(link("pelnenia:/article?id=418&post_id=1002"));
        AppRunner.idle(500);
        ArticlePagerFragment noAuthority = (ArticlePagerFragment) SettingsScreenTest.top(activity);
        assertEquals(418, noAuthority.articles.get(0).blogId);
        controller.newIntent(link("pelnenia://article?id=abc&post_id=1002"));
        AppRunner.idle(500);
        // A non-numeric id opens nothing, so the top fragment is still the article opened just
        // before.
        assertSame(noAuthority, SettingsScreenTest.top(activity));
    }
}
