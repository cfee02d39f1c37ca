/* Stand-in for Google Mobile Ads' AdSize (see MobileAds). */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(50);
    /**
     * This stub fixes it at 50 dp; the library's smart banner height follows the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int heightDp) {
        height = heightDp;
    }

    public int getHeight() {
        return height;
    }
}
