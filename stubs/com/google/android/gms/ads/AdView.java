/*
 * Stand-in for Google Mobile Ads' AdView (see MobileAds): a banner that shows as a plain grey
 * placeholder; loadAd reports onAdLoaded from the main looper, as a real load answers later.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * Defaults to BANNER; the library throws from loadAd when no size was set.
     */
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener = null;

    public AdView(Context context) {
        super(context);
        setText("Anzeige");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        setHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
