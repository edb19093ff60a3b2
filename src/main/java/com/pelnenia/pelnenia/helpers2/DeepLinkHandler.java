/*
 * Turns a deep-link URL string into a screen by replacing the main fragment container. handleUri
 * tries a tag search link first, then an article link given by numeric ids. As a last resort it
 * opens the URL, rewritten to https, as a web page. showFragment pushes each screen onto the back
 * stack.
 */
package com.pelnenia.pelnenia.helpers2;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.webkit.URLUtil;

import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.article.ArticleGridFragment;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.raptorsrapture.R;

import java.util.Arrays;
import java.util.Set;

public class DeepLinkHandler {

    /**
     * Returns true as soon as one handler accepts the URI; the tag search check runs first, so a
     * tagsearch authority wins over any id parameters.
     */
    public static boolean handleUri(FragmentManager fragmentManager, String url) {

        Uri uri = Uri.parse(url);

        if (handleTagSearch(fragmentManager, uri))
            return true;

        if (handleArticleUri(fragmentManager, uri))
            return true;

        return false;
    }

    private static boolean handleTagSearch(FragmentManager fragmentManager, Uri uri) {

        // Matches the authority case-insensitively, so "TagSearch" and "tagsearch" both open a
        // search. A URI with no authority is no tag search.
        if ("tagsearch".equalsIgnoreCase(uri.getAuthority())) {

            // The last path segment is used as the search query
            String part = uri.getPath();
            // For example, the path "/sports/football" splits into "", "sports" and "football",
            // giving the query "football"; a path of just "/" splits to an empty array, which the
            // length check catches.
            String [] pathParts = part.split("/");

            if (pathParts.length > 0) {
            String query = pathParts[pathParts.length - 1];

            if (query != null && !query.isEmpty()) {

                ArticleGridFragment articleGridFragment = new ArticleGridFragment();
                articleGridFragment.searchQuery = query;
                articleGridFragment.feedType = ArticleGridFragment.FeedType.SearchQuery;
                showFragment(fragmentManager, articleGridFragment, "Search");
                return true;
            }
            }
        }

        return false;
    }

    private static boolean handleArticleUri(FragmentManager fragmentManager, Uri uri) {

        Set<String> set = uri.getQueryParameterNames();

        // Both ids must be present before the article is opened by id. A non-numeric id leaves
        // the link unhandled.
        if (set.contains("id") && set.contains("post_id")) {

            Post post = new Post();
            try {
                // Example: ?id=12&post_id=345&title=Hi sets blogId 12, postId 345 and the title
                // Hi; the title is optional.
                post.blogId = Integer.valueOf(uri.getQueryParameter("id"));
                post.postId = Integer.valueOf(uri.getQueryParameter("post_id"));
            } catch (NumberFormatException e) {
                return false;
            }

            if (set.contains("title"))
                post.postTitle = uri.getQueryParameter("title");

            ArticlePagerFragment articleFragment = new ArticlePagerFragment();
            articleFragment.articles = Arrays.asList(post);
            articleFragment.currentPosition = 0;

            showFragment(fragmentManager, articleFragment, "Article");
            return true;
        }

        String all = uri.buildUpon().scheme("https").build().toString();
        if (URLUtil.isValidUrl(all)) {

            Post post = new Post();
            post.webViewPermalink = all;

            ArticlePagerFragment articleFragment = new ArticlePagerFragment();
            articleFragment.articles = Arrays.asList(post);
            articleFragment.currentPosition = 0;

            showFragment(fragmentManager, articleFragment, "Article");
        }

        return false;
    }

    private static void showFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {

        try {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        // With a null back stack name, pressing Back pops this transaction and restores the
        // previous fragment.
        transaction.addToBackStack(null);
        transaction.commit();
        }catch (Exception ex) {
        }

    }
}
