/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which cannot serve ads here. An empty ad unit id
 * fails to load; any other loads at once: a rewarded video reports loaded, and show() reports
 * opened, started, completed, rewarded and closed in that order; a native ad has a headline and
 * body naming its unit; a banner is a labelled placeholder. Callbacks come on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a grey box labelled with its ad unit once loaded. */
public class AdView extends TextView {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId = "";

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
        setText(adUnitId == null || adUnitId.isEmpty() ? "" : "Ad: " + adUnitId);
    }
}
