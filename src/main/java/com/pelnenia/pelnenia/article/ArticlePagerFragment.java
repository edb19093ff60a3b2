/*
 * Shows a list of posts as swipeable pages, building one web article page per post on demand
 * through a state-saving adapter over the child fragment manager. The caller sets articles and
 * currentPosition before the view exists. Because the instance is retained, both fields survive a
 * configuration change, and onPause copies the pager's page back into currentPosition so a
 * recreated view reopens on the same page. The adapter is attached in onCreateView below API 21
 * and on the first resume on API 21 and later. Back presses and the requests dialog are forwarded
 * to whichever web page last registered itself in webFragment.
 */
package com.pelnenia.pelnenia.article;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.base.ApiRequestsFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.raptorsrapture.R;

import java.util.List;

public class ArticlePagerFragment extends ApiRequestsFragment {
    /**
     * Index of the page to show when the adapter is attached; it is refreshed from the pager in
     * every onPause.
     */
    public int currentPosition = 0;
    /**
     * Must be set before the pager asks for pages: getCount treats null as zero pages, but getItem
     * indexes the list directly.
     */
    public List<Post> articles;
    ViewPager pager;

    FragmentStatePagerAdapter pagerAdapter;
    /**
     * Filled in by a child page each time that page builds its options menu, so it points at the
     * page whose menu was built most recently; it stays null until that happens.
     */
    public ArticleWebFragment webFragment = null;
    /**
     * Ensures the API 21+ branch in onResume attaches the adapter only once per created view;
     * onCreateView sets it back to true.
     */
    boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_page, null);

        // A new adapter is built for each new view, but it reads the same retained articles list.
        createPagerAdapter();
        firstLoad = true;

        pager = (ViewPager) view.findViewById(R.id.article_pager);

        // On API 21+ the adapter is attached in onResume instead
        if (Build.VERSION.SDK_INT < 21) {
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentPosition);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreateView runs again after a configuration change while
        // articles, currentPosition and the flags keep their values.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_text_size, menu);
        MenuItem menuTextSize = menu.findItem(R.id.menu_text_size);
        menuTextSize.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreen("Article");

        ((LeftMenuActivity)getActivity()).setActionBarTitle(null);
        ((LeftMenuActivity)getActivity()).setMenuEnabled(true);

        // Only the first resume after a view is created attaches and positions the adapter; later
        // resumes leave the pager on whatever page the user reached.
        if (Build.VERSION.SDK_INT >= 21 && firstLoad) {

            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(currentPosition);

            firstLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LeftMenuActivity)getActivity()).setMenuEnabled(false);

        // Saved here so the next attach, in onCreateView or onResume, restores the same page.
        currentPosition = pager.getCurrentItem();
    }

    /**
     * Steps the stored size in the order Medium, Large, XLarge, Small, Medium. For example, a
     * stored "L" parses to Large and "XL" is written back. A stored "S", or any code fromCode does
     * not know, becomes Medium. Only the setting is written here.
     */
    private void cycleTextSize() {
        TextSize textSize = TextSize.fromCode(AppSettings.getArticleTextSize());
        TextSize newSize;
        if (textSize == TextSize.Medium) {
            newSize = TextSize.Large;
        } else if (textSize == TextSize.Large) {
            newSize = TextSize.XLarge;
        } else if (textSize == TextSize.XLarge) {
            newSize = TextSize.Small;
        } else {
            newSize = TextSize.Medium;
        }
        AppSettings.setArticleTextSize(newSize.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_text_size:
                cycleTextSize();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true only when a registered page stepped back in its own history. It returns false
     * when no page is registered or that page has no history, leaving the back press to the
     * caller.
     */
    public boolean goBackInWeb() {
        if (this.webFragment != null) {
            return this.webFragment.goBack();
        }
        return false;
    }

    @Override
    public void showRequestsDialog() {
        if (this.webFragment != null) {
            this.webFragment.showRequestsDialog();
        }
    }

    private void createPagerAdapter() {
        // FragmentStatePagerAdapter creates pages as they are needed and keeps only the saved
        // state of pages that are out of reach.
        pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each call builds a new page holding the post at that index.
                ArticleWebFragment fragment = new ArticleWebFragment();
                fragment.article = articles.get(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return articles == null ? 0 : articles.size();
            }
        };
    }

    /**
     * Maps between the text-size code kept in settings and a size. fromCode falls back to Medium
     * for unknown codes; a null code throws, as any switch on a null string does. toString returns
     * the code that is stored, for example "XL" for XLarge.
     */
    public enum TextSize {
        Small, Medium, Large, XLarge;
        public static TextSize fromCode(String code) {
            switch (code) {
                case "S":
                    return Small;
                case "M":
                    return Medium;
                case "L":
                    return Large;
                case "XL":
                    return XLarge;
            }
            return Medium;
        }
        @Override
        public String toString() {
            switch (this) {
                case Small: return "S";
                case Medium: return "M";
                case Large: return "L";
                case XLarge: return "XL";
            }
            // Unreachable for the four constants; the compiler needs a return after a switch over
            // an enum.
            return "M";
        }

    }
}
