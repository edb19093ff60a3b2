// Stand-in for Google Mobile Ads' PublisherAdView: ads need Google's ad servers, which can't be had
// here. This view loads no ad: it stays GONE and empty, and loadAd tells its listener, on the main
// thread, that the request found no ad (ERROR_CODE_NO_FILL).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends FrameLayout {
    private static final String TAG = "PublisherAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
        // Hidden from the start, unlike the real view, so the empty banner takes no space.
        setVisibility(GONE);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adSizes == null || adSizes.length == 0 || adUnitId == null)
            throw new IllegalStateException("The ad sizes and ad unit id must be set before loadAd is called.");
        if (destroyed)
            return;

        Log.i(TAG, "No ad for unit " + adUnitId + " " + Arrays.toString(adSizes)
                + " targeting " + request.getCustomTargeting() + ": no ad server here");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null)
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
