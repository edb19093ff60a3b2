// Stand-in for Google Mobile Ads' AdSize: the real SDK needs Google's ad servers, which can't be had
// here. This keeps only the banner size the app asks for, as a width and height in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
