/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which cannot serve ads here. An empty ad unit id
 * fails to load; any other loads at once: a rewarded video reports loaded, and show() reports
 * opened, started, completed, rewarded and closed in that order; a native ad has a headline and
 * body naming its unit; a banner is a labelled placeholder. Callbacks come on the main thread.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
