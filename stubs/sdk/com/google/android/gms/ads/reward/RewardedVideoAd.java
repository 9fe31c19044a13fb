/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), which cannot serve ads here. An empty ad unit id
 * fails to load; any other loads at once: a rewarded video reports loaded, and show() reports
 * opened, started, completed, rewarded and closed in that order; a native ad has a headline and
 * body naming its unit; a banner is a labelled placeholder. Callbacks come on the main thread.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                loaded = adUnitId != null && !adUnitId.isEmpty();
                if (loaded) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Plays a loaded video to its end; each load plays once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem());
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
