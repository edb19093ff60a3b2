/*
 * Shows a web page's full-screen custom view, such as a video, by hiding the normal content view
 * and adding the custom view to a separate container. Hiding reverses those steps. inCustomView
 * makes a hide without a matching show do nothing, and onFullscreenChanged runs after each switch
 * so a subclass can react.
 */
package com.pelnenia.pelnenia.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class CustomViewChromeClient extends WebChromeClient {

    private View customView;

    private CustomViewCallback customViewCallback;

    private View contentView;
    private ViewGroup customViewContainer;

    private boolean inCustomView;

    public CustomViewChromeClient(View contentView, ViewGroup customViewContainer) {

        this.contentView = contentView;
        this.customViewContainer = customViewContainer;
        this.inCustomView = false;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        this.inCustomView = true;

        this.customView = view;
        this.customViewCallback = callback;

        this.contentView.setVisibility(View.GONE);

        this.customViewContainer.addView(this.customView);
        this.customViewContainer.setVisibility(View.VISIBLE);
        this.customViewContainer.bringToFront();

        this.onFullscreenChanged(true);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {

        if (this.inCustomView) {
            this.customViewContainer.setVisibility(View.GONE);
            this.customViewContainer.removeView(this.customView);

            this.contentView.setVisibility(View.VISIBLE);

            if (this.customViewCallback != null)
            {
                // The callback is skipped when its class name contains ".chromium."; every other
                // callback is told the custom view is gone.
                String callbackName = this.customViewCallback.getClass().getName();
                if (!callbackName.contains(".chromium.")) {
                    this.customViewCallback.onCustomViewHidden();
                }
            }

            this.inCustomView = false;


            this.customView = null;
            this.customViewCallback = null;

            this.onFullscreenChanged(false);
        }
    }

    /**
     * Empty here; a subclass can override it and receives true after the custom view is shown and
     * false after it is hidden.
     */
    public void onFullscreenChanged(boolean fullscreen) {

    }
}
