/*
 * Shows one post in a WebView with JavaScript and DOM storage enabled, loading either the post's
 * web-view permalink or an API URL built from its post key, sent with the app's default headers.
 * The WebViewClient decides where each navigation goes. Disqus login pages and comment posts stay
 * in the view, app deep links go to the deep-link handler, and once a page has finished loading,
 * any link no earlier rule caught opens in an external app. Three flags, reset on every article
 * load, track login, comment posting and load state. A finished login reloads the article after a
 * second and then clears the history. Each finished load and each text-size broadcast runs a page
 * script with the stored size, and a targeted banner below the page becomes visible only when an
 * ad loads.
 */
package com.pelnenia.pelnenia.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavonix.helpers.UiHandler;
import com.crashlytics.android.Crashlytics;
import com.pelnenia.pelnenia.api.ApiClient;
import com.pelnenia.pelnenia.base.ApiRequestsFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.helpers2.DeepLinkHandler;
import com.pelnenia.pelnenia.views.CustomViewChromeClient;
import com.pelnenia.raptorsrapture.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ArticleWebFragment extends ApiRequestsFragment {

    /**
     * Set by the pager adapter before the view is created. Most methods return early when it is
     * null; sharing reads it directly and is only offered when a permalink exists.
     */
    public Post article;
    WebView webView;
    /**
     * URL of the latest article load, or null when the post has neither a web-view permalink nor a
     * post key. Navigations to this URL stay in the view, and the request log reports it.
     */
    String currentUrl;

    private PublisherAdView adView;
    /**
     * Set when a Disqus login page opens. While true, any navigation that no earlier rule caught
     * stays in the WebView.
     */
    private boolean loginInProgress = false;
    /**
     * Set when the comment form posts. The next navigation is then cancelled and replaced by a
     * fresh article load.
     */
    private boolean commentPosted = false;
    /**
     * Set whenever any page finishes loading. From then on, links that no earlier rule caught
     * leave the app.
     */
    private boolean pageLoaded = false;
    /**
     * Set when the article is reloaded after a login; the history is cleared once that load ends.
     */
    private boolean clearHistoryOnLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_web, null);

        webView = (WebView) view.findViewById(R.id.article_web);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(createChromeClient(view));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        // Per-view third-party cookie acceptance exists only from Lollipop, so older versions skip
        // the call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // The result of this load arrives later through webViewClient.onPageFinished.
        loadArticleUrl();

        final RelativeLayout adContainer = (RelativeLayout) view.findViewById(R.id.web_ad_view);
        // The container stays hidden until the ad listener reports a loaded ad, and is hidden
        // again if a load fails.
        adContainer.setVisibility(View.GONE);
        // The retained fragment gets a new view after a configuration change; its old ad goes.
        if (adView != null) adView.destroy();
        adView = new PublisherAdView(getContext());
        adView.setAdSizes(AdSize.BANNER);
        // The tablet resource flag chooses which ad unit is requested.
        if (getResources().getBoolean(R.bool.isTablet)) {
            adView.setAdUnitId(getString(R.string.google_ads_tablet));
        } else {
            adView.setAdUnitId(getString(R.string.google_ads));
        }
        adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adContainer.addView(adView);
        
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adContainer.setVisibility(View.GONE);
            }
        });
        loadAd();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same receiver is registered again in onResume and unregistered in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(textSizeReceiver, new IntentFilter("ArticleTextSizeChangedNotification"));
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((ArticlePagerFragment)getParentFragment()).webFragment = this;

        // Sharing is offered only for a non-empty permalink, because shareArticle appends it to
        // the shared text.
        if (article != null && article.permalink != null && !article.permalink.isEmpty()) {
            inflater.inflate(R.menu.menu_share, menu);
            MenuItem menuShare = menu.findItem(R.id.menu_share);
            menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // An article view is recorded each time this menu is built, not once per page load.
        trackArticle();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(textSizeReceiver, new IntentFilter("ArticleTextSizeChangedNotification"));

        webView.onResume();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(textSizeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops any load still running once the fragment is no longer visible.
        webView.stopLoading();
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * A non-empty web-view permalink wins; otherwise the post key builds the address, so key "abc"
     * gives the api_url string followed by "post/abc/". Every load resets all three navigation
     * flags, so each article load starts routing fresh.
     */
    private void loadArticleUrl() {
        if(article == null)
            return;

        currentUrl = null;
        if (article.webViewPermalink != null && !article.webViewPermalink.isEmpty()) {
            currentUrl = article.webViewPermalink;
        }
        if (currentUrl == null && article.postKey != null && !article.postKey.isEmpty()) {
            currentUrl = getString(R.string.api_url) + "post/" + article.postKey + "/";
        }

        loginInProgress = false;
        commentPosted = false;
        pageLoaded = false;

        webView.loadUrl(currentUrl, ApiClient.defaultHeaders());
    }

    private void trackArticle() {
        if (article == null) {
            return;
        }

        Analytics.trackArticleView("Article", article);
    }

    private void applyTextSize() {
        // Calls the page's setSize function with the stored code, for example setSize('XL'). It
        // runs after every finished page and every text-size broadcast.
        if(webView != null)
            webView.loadUrl(String.format("javascript:setSize('%s')", AppSettings.getArticleTextSize()));
    }

    private void shareArticle() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.postTitle);
        // The formatted sharing text is followed directly by the permalink, with nothing added
        // between them.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_other, article.postTitle, getString(R.string.sharing_value)) + article.permalink);
        startActivity(sendIntent);
    }

    private void loadAd() {
        if (article == null) {
            return;
        }

        // Every request targets channel "article", and each non-null post field adds one more key.
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder()
                .addCustomTargeting("channel", "article");

        if (article.siteUrl != null) {
            builder = builder.addCustomTargeting("site", article.siteUrl);
        }

        if (article.vertical != null) {
            builder = builder.addCustomTargeting("sport", article.vertical);
        }

        if (article.division != null) {
            builder = builder.addCustomTargeting("subcategory", article.division);
        }

        if (article.localMarket != null) {
            builder = builder.addCustomTargeting("market", article.localMarket);
        }

        if (article.topic != null) {
            builder = builder.addCustomTargeting("team", article.topic);
        }

        // In test runs the request is built but never sent, so the ad container stays hidden.
        if (!AppSettings.isTestRun()) {
            adView.loadAd(builder.build());
        }
    }

    /**
     * Runs after a Disqus login completes; the history is cleared once the article has loaded
     * again, so back does not return to the login pages.
     */
    private void reloadAfterLogin() {
        loginInProgress = false;
        // Set before the load starts, so the onPageFinished for this reload clears the history.
        clearHistoryOnLoad = true;
        loadArticleUrl();
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String[] exemptUrls = new String[] {
                    "disqus.com/next/login-success",
                    "disqus.com/_ax/google/complete",
                    "disqus.com/_ax/twitter/complete",
                    "disqus.com/_ax/facebook/complete"
            };
            for (String exemptUrl : Arrays.asList(exemptUrls)) {
                if (url.startsWith("http://" + exemptUrl) || url.startsWith("https://" + exemptUrl)) {
                    return false;
                }
            }

            // Once a comment has been posted, the next navigation reloads the article
            if (commentPosted) {
                loadArticleUrl();
                return true;
            }

            // A form post whose URL ends in wp-comments-post.php stays in the view and arms the
            // reload.
            if (url.endsWith("wp-comments-post.php")) {
                commentPosted = true;
                return false;
            }

            // A case-insensitive match with the article URL keeps loads of the article itself in
            // the view.
            if(url.equalsIgnoreCase(currentUrl)) {
                return false;
            }

            // App links are never loaded by the WebView. It returns true even when handling fails,
            // and the failure is only logged.
            if(url.startsWith("pelnenia://")) {
                try {
                    DeepLinkHandler.handleUri(getActivity().getSupportFragmentManager(), url);
                } catch (Exception ex) {
                    Log.e("WebFragment", "Failed to Get Support Fragment Manager " + getActivity());
                    Crashlytics.log(Log.ERROR, "WebFragment", "Failed to Get Support Fragment Manager " + getActivity());
                    Crashlytics.logException(ex);
                }
                return true;
            }

            if (url.contains("disqus.com/logout")) {
                return false;
            }

            // These catch the same completion pages anywhere in the URL, not only as a prefix.
            if (url.contains("disqus.com/next/login-success") ||
                    url.contains("disqus.com/_ax/google/complete") ||
                    url.contains("disqus.com/_ax/twitter/complete") ||
                    url.contains("disqus.com/_ax/facebook/complete")) {
                return false;
            }

            // Opening a login page sets loginInProgress, so the provider pages that follow stay in
            // the WebView until the article loads again.
            if (url.contains("disqus.com/next/login") ||
                    url.contains("disqus.com/_ax/facebook/begin") ||
                    url.contains("disqus.com/_ax/twitter/begin") ||
                    url.contains("disqus.com/_ax/google/begin")) {
                loginInProgress = true;
                return false;
            }

            if (loginInProgress) {
                return false;
            }

            // After the article has loaded, other links open in an external app
            if (pageLoaded) {
                if(isAdded()) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception ex) {
                        Log.e("WebFragment", "Open URL " + url + " Error: " + ex.getMessage());
                        Crashlytics.log(Log.ERROR, "WebFragment", "Open URL " + url + " Error: " + ex.getMessage());
                        Crashlytics.logException(ex);
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // This is set on every finish, including login and comment pages.
            pageLoaded = true;

            // Clearing only after the post-login reload has finished keeps the login pages out of
            // the back history.
            if (clearHistoryOnLoad) {
                clearHistoryOnLoad = false;
                view.clearHistory();
            }

            String[] exemptUrls = new String[] {
                    "disqus.com/next/login-success",
                    "disqus.com/_ax/google/complete",
                    "disqus.com/_ax/twitter/complete",
                    "disqus.com/_ax/facebook/complete"
            };
            // When a login completion page finishes, the article is reloaded 1000 ms later on the
            // UI thread.
            for (String exemptUrl : Arrays.asList(exemptUrls)) {
                if (url.startsWith("http://" + exemptUrl) || url.startsWith("https://" + exemptUrl)) {
                    UiHandler.postDelayed(1000, new UiHandler.UiTask() {
                        @Override
                        public void run() {
                            reloadAfterLogin();
                        }
                    });
                }
            }

            // The size is reapplied on every finish, because each new page load starts without it.
            applyTextSize();
        }
    };

    private CustomViewChromeClient createChromeClient(View view) {
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)view.findViewById(R.id.videoLayout);

        return new CustomViewChromeClient(nonVideoLayout, videoLayout) {
            // Fullscreen changes need no handling in this fragment.
            @Override
            public void onFullscreenChanged(boolean isFullscreen) {
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_share:
                shareArticle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false when the WebView has no history, so the pager and its caller handle the back
     * press.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<HashMap<String, String>> getRequestLog() {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String,String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        if(currentUrl != null) {
            map.put("Article URL", currentUrl);
        } else {
            map.put("Article URL", "Unknown Getting Nil Value");
        }

        items.add(map);
        return items;
    }

    private BroadcastReceiver textSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applyTextSize();
        }
    };
}
