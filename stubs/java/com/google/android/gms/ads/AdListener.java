// Stand-in for Google Mobile Ads' AdListener: ads need Google's ad servers, which can't be had here.
// The callbacks do nothing by themselves; callers override them (and call super) to react when the
// stand-in PublisherAdView reports that no ad could be loaded.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
