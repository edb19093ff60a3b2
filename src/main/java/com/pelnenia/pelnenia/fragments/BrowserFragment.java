/*
 * Shows the page for one Settings entry in a WebView. The caller assigns `setting` before the
 * fragment is shown. onCreateView enables JavaScript and DOM storage, keeps navigation inside the
 * view, and loads setting.buildAppUrl(). The lifecycle methods pass pause and resume on to the
 * WebView, and stop any load in onStop. onResume titles the action bar with the entry's name.
 */
package com.pelnenia.pelnenia.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.pelnenia.pelnenia.base.ApiRequestsFragment;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.raptorsrapture.R;

/**
 * Browser fragment using webkit to render the view.
 */
public class BrowserFragment extends ApiRequestsFragment {
    
    WebView webView;
    public Settings setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser_web,null);
        webView = (WebView) v.findViewById(R.id.browser_web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted only on API level 21 or higher.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Nothing loads if setting or its url is null. The page loaded is buildAppUrl(), not url
        // itself.
        if (setting != null && setting.url != null) {
            webView.loadUrl(setting.buildAppUrl());
        }
        
        return v;
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
        Analytics.trackScreen("Web Browser");
    
        // Set title manually
        LeftMenuActivity activity = (LeftMenuActivity) getActivity();
        // setting is used here without a null check, so it must be assigned before the fragment
        // resumes. The host activity must also be a LeftMenuActivity.
        activity.setActionBarTitle(setting.name);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Stops any load still in progress when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        webView.stopLoading();
    }
}
