/*
 * Tests the rules the feed grid, drawer and search URLs rest on, without driving the UI: merging
 * and dating posts, display fallbacks, the feed adapter's row counts, and the drawer rows and
 * request URLs built from stored settings. post wraps one JSON object in an array and runs
 * Post.parsePosts on it. aged stamps a UTC date some minutes back and uses the minute count as the
 * title, so order checks read posts through their titles. Only the last test launches the app,
 * because the drawer and URL builders read settings that the launch loads.
 */
package com.pelnenia.pelnenia;

import android.app.Application;
import android.view.LayoutInflater;

import com.google.gson.JsonParser;
import com.pelnenia.pelnenia.adapters.ArticleListAdapter;
import com.pelnenia.pelnenia.adapters.SettingsListAdapter;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.article.ArticleGridFragment.FeedType;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;

/** The rules the feed grid, drawer and search rest on. */
@RunWith(RobolectricTestRunner.class)
public class NavigationFeedRulesTest {

    /** A post as the feed parser builds it, with the settings' byline field "mobile_byline". */
    private static Post post(String json) {
        return Post.parsePosts(JsonParser.parseString("[" + json + "]").getAsJsonArray(), "mobile_byline").get(0);
    }

    private static Post aged(long minutes, String more) {
        // The date takes the "yyyy-MM-dd HH:mm:ss" form in UTC, and the minute count becomes the
        // title so assertions can name posts by age.
        String date = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return post("{\"post_title\": \"" + minutes + "\", \"post_date_utc\": \"" + date + "\"" + more + "}");
    }

    private static List<String> titles(List<Post> posts) {
        List<String> titles = new ArrayList<>();
        for (Post post : posts) {
            titles.add(post.postTitle);
        }
        return titles;
    }

    @Test
    public void mergeSortsNewestFirstAndCutsAtTheNewerOfTheTwoOldestPosts() {
        Post a10 = aged(10, ""), a300 = aged(300, ""), b20 = aged(20, ""), b100 = aged(100, ""), b400 = aged(400, "");
        List<Post> listA = Arrays.asList(a300, a10);
        List<Post> listB = Arrays.asList(b100, b20);
        // Merged newest first, the posts are 10, 20, 100 and 300 minutes old. A's oldest is 300
        // and B's is 100, and the newer of those, 100, ends the range, so with a limit of 3 and
        // the flag on the 300-minute post is cut.
        assertEquals(Arrays.asList("10", "20", "100"), titles(Post.mergePosts(listA, listB, 3, true)));
        assertEquals(Arrays.asList(a300, a10), listA); // the caller's list keeps its order
        // fewer posts in range than asked for: all are kept
        assertEquals(Arrays.asList("10", "20", "100", "300"), titles(Post.mergePosts(listA, listB, 4, true)));
        // With the flag off no cut is made, and all four posts come back for the same limit of 3.
        assertEquals(Arrays.asList("10", "20", "100", "300"), titles(Post.mergePosts(listA, listB, 3, false)));
        // B reaches further back than A: A's oldest post ends the range
        assertEquals(Arrays.asList("10", "20", "300"), titles(Post.mergePosts(listA, Arrays.asList(b20, b400), 1, true)));
        // An empty second list gives no earlier cut-off, and A's two posts come back newest first.
        assertEquals(Arrays.asList("10", "300"), titles(Post.mergePosts(listA, new ArrayList<Post>(), 2, true)));
    }

    @Test
    public void timeAgoBuckets() {
        // Boundary pairs: 0 shows "1m" and 44 shows "44m", but 45 already shows "1h". 1439 is
        // "23h" and 1440, one day, is "1d". 10080, seven days, is "1w", and 525600, 365 days, is
        // "1y".
        long[] minutes = {0, 2, 44, 45, 89, 90, 1439, 1440, 2879, 2880, 10079, 10080, 20159, 20160, 525599, 525600, 1051200};
        String[] expected = {"1m", "2m", "44m", "1h", "1h", "1h", "23h", "1d", "1d", "2d", "6d", "1w", "1w", "2w", "52w", "1y", "2y"};
        for (int i = 0; i < minutes.length; i++) {
            assertEquals(minutes[i] + " minutes", expected[i], aged(minutes[i], "").getTimeAgo());
        }
    }

    @Test
    public void nullFieldsAndAnUnreadableDateNeitherThrowNorSortFirst() {
        // "yesterday" does not parse as a date, so postDate stays null, and the other fields are
        // explicit JSON nulls.
        Post undated = post("{\"post_title\": \"undated\", \"post_date_utc\": \"yesterday\", \"site_name\": null,"
                + " \"post_author_name\": null, \"comment_count\": null, \"video_title\": null}");
        assertNull(undated.postDate);
        assertFalse(undated.isVideo);
        assertEquals("", undated.getDisplayName());
        assertEquals("", undated.getTimeAgo());
        // The undated post is first in its input list but comes out last, after both dated posts;
        // the flag is off, so nothing is cut.
        assertEquals(Arrays.asList("10", "20", "undated"),
                titles(Post.mergePosts(Arrays.asList(undated, aged(10, "")), Arrays.asList(aged(20, "")), 3, false)));
    }

    @Test
    public void cellColourAndDisplayNameFallBack() {
        int main = RuntimeEnvironment.getApplication().getResources().getColor(com.pelnenia.raptorsrapture.R.color.main);
        // Hex colours are read with or without '#' and become opaque ARGB; the darker colour is
        // used unless uix_color_swap is set, which picks the lighter one.
        assertEquals(0xff112233, post("{\"darker_color\": \"#112233\", \"lighter_color\": \"445566\"}").getPostColor());
        assertEquals(0xff445566, post("{\"darker_color\": \"#112233\", \"lighter_color\": \"445566\", \"uix_color_swap\": 1}").getPostColor());
        // An unreadable darker colour falls back to the lighter one; with swap on but no lighter
        // colour the darker is kept, 0xff112233; with neither usable the main colour resource is
        // used.
        assertEquals(0xff445566, post("{\"darker_color\": \"nope\", \"lighter_color\": \"445566\"}").getPostColor());
        assertEquals(0xff112233, post("{\"darker_color\": \"112233\", \"uix_color_swap\": 1}").getPostColor());
        assertEquals(main, post("{\"darker_color\": \"nope\"}").getPostColor());

        String names = "\"site_name\": \"Site\", \"post_author_name\": \"Author\"";
        // The name comes from the byline field given to parsePosts, then the site name when the
        // byline is empty, then the author name, and is empty when none is set.
        assertEquals("Byline", post("{\"mobile_byline\": \"Byline\", " + names + "}").getDisplayName());
        assertEquals("Site", post("{\"mobile_byline\": \"\", " + names + "}").getDisplayName());
        assertEquals("Author", post("{\"post_author_name\": \"Author\"}").getDisplayName());
        assertEquals("", post("{}").getDisplayName());
        // A video_title marks the post as a video and becomes its title, and its label wins over
        // the site and author as display name.
        Post video = post("{\"video_title\": \"Clip\", \"label\": \"Label\", \"video_author\": \"Host\", " + names + "}");
        assertTrue(video.isVideo);
        assertEquals("Clip", video.postTitle);
        assertEquals("Label", video.getDisplayName());
    }

    @Test
    public void feedSectionsCountTheirRowsAndTheHeaderTakesTheNewestImage() {
        Application app = RuntimeEnvironment.getApplication();
        ArticleListAdapter adapter = new ArticleListAdapter(app, LayoutInflater.from(app), null);
        List<Post> posts = Arrays.asList(aged(1, ""), aged(2, ", \"post_image_large\": \"http://x/2.png\""),
                aged(3, ", \"post_image\": \"http://x/3.png\""));
        // With the flag on, three posts give four rows: row 3 has no item and uses a custom view,
        // and row 4 lies outside every section.
        adapter.setArticles(posts, true);
        assertEquals(4, adapter.getCount());
        assertNull(adapter.getItem(3));
        assertTrue(adapter.usesCustomView(3, adapter.getIndexPath(3).section));
        assertEquals(-1, adapter.getIndexPath(4).section);
        // The newest post has no image, so the header takes the 2-minute post with a large image
        // ahead of the 3-minute one with a plain image.
        assertSame(posts.get(1), adapter.findLatestArticle());
        adapter.setArticles(posts, false);
        assertEquals(3, adapter.getCount());
        // A null list gives no rows and no header post; with the flag on, only the extra row
        // remains.
        adapter.setArticles(null, false);
        assertEquals(0, adapter.getCount());
        assertNull(adapter.findLatestArticle());
        adapter.setArticles(null, true);
        assertEquals(1, adapter.getCount());
    }

    private static Settings setting(String name) {
        // Reads the first stored Settings row whose name matches, through a query string built
        // from that name.
        return (Settings) new Settings().findFirst("name == \"" + name + "\"");
    }

    /** A URL's path and parameters, whatever their order. */
    private static Set<String> parts(String url) {
        // Splitting on '?' and '&' and sorting the pieces lets two URLs match whatever order their
        // parameters come in.
        return new TreeSet<>(Arrays.asList(url.split("[?&]")));
    }

    @Test
    public void drawerRowsAndRequestLogUrlsFollowTheSettings() throws Exception {
        AppRunner.launch(AppRunner.launcherIntent());
        Application app = RuntimeEnvironment.getApplication();
        SettingsListAdapter drawer = new SettingsListAdapter(app, LayoutInflater.from(app));
        // a group with sub-feeds: an empty "All" row, then the sub-feeds by sort order
        drawer.selectedGroup = setting("Top News");
        drawer.loadSettings();
        // Top News gives one null "All" row plus four sub-feeds, "All News" first and "Opinion"
        // last.
        assertEquals(5, drawer.getCount());
        assertNull(drawer.getItem(0));
        assertEquals("All News", ((Settings) drawer.getItem(1)).name);
        assertEquals("Opinion", ((Settings) drawer.getItem(4)).name);
        // a group without sub-feeds is its own "All" row
        drawer.selectedGroup = setting("Videos");
        drawer.loadSettings();
        assertEquals(1, drawer.getCount());
        assertEquals("Videos", ((Settings) drawer.getItem(0)).name);
        // In search mode the drawer shows no rows, whatever group is selected.
        drawer.mode = FeedType.SearchQuery;
        drawer.loadSettings();
        assertEquals(0, drawer.getCount());

        String base = AppRunner.server().baseUrl();
        WebServiceHelper api = WebServiceHelper.getInstance();
        // buildLimitUrl adds limit to the feed's path, after the tag parameter when the feed has
        // one; a Settings with nothing set gives null.
        assertEquals(base + "feed/news?limit=30", api.buildLimitUrl(30, setting("All News")));
        assertEquals(base + "feed/news?tag=trades&limit=60", api.buildLimitUrl(60, setting("Trades")));
        assertNull(api.buildLimitUrl(30, new Settings()));
        assertEquals(parts(base + "?limit=30&post_tags=trades"), parts(api.buildQueryUrl(30, "trades")));
        assertEquals(parts(base + "feed/videos?limit=30&s=trades"), parts(api.buildSearchUrl(30, "trades")));
        // An empty search term leaves out the s parameter entirely, and the parameter order is
        // then fixed, so the URL is compared whole.
        assertEquals(base + "feed/videos?limit=30", api.buildSearchUrl(30, ""));
    }
}
