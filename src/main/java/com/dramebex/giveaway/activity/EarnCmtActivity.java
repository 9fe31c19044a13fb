/*
 * Screen that loads one rewarded video, shows it as soon as it is ready, and credits comments on
 * the server once the video has been watched to the end. The inherited spinner covers the load. A
 * load failure shows a dialog whose button closes the screen, and closing the ad also closes the
 * screen. isOnScreen is cleared in onDestroy so the server call is not started once the screen is
 * gone.
 */
package com.dramebex.giveaway.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.dialog.GiveAwayCustomDialog;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

public class EarnCmtActivity extends CommonActivity {
    private static final String TAG = EarnCmtActivity.class.getName();
    private RewardedVideoAd mRewardedVideoAd;
    private InterstitialAd mInterstitialAd;
    /**
     * Cleared in onDestroy and checked both before and inside the worker thread in
     * doUpdateUserComments.
     */
    private boolean isOnScreen = true;
    private boolean hasCompletedTheAd = false;
    /**
     * False, so the per-callback toasts stay off; the log lines are still written.
     */
    private boolean showTheToasts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_earn_cmt);

        // The spinner stays up until the ad either loads or fails, since both of those callbacks
        // close it.
        showProgressBar();
        loadRewardedVideoAd();
    }

    @Override
    public void onDestroy() {
        isOnScreen = false;

        super.onDestroy();
    }

    private void loadRewardedVideoAd() {
        // The listener is set before loadAd so that no load callback is missed.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d(TAG, "admob: onRewardedVideoAdLoaded");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdLoaded", EarnCmtActivity.this);
                }
                // Reset before showing, so a completion left over from an earlier ad is not
                // carried into this one.
                hasCompletedTheAd = false;

                closeProgressBar();
                mRewardedVideoAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d(TAG, "admob: onRewardedVideoAdOpened");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdOpened", EarnCmtActivity.this);
                }
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d(TAG, "admob: onRewardedVideoStarted");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoStarted", EarnCmtActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.e(TAG, "admob: onRewardedVideoAdClosed");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdClosed", EarnCmtActivity.this);
                }
                // Closing the ad finishes the screen whether or not it was completed; a server
                // call already started in onRewardedVideoCompleted keeps running on its thread.
                finish();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.d(TAG, "admob: onRewarded");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewarded", EarnCmtActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.e(TAG, "admob: onRewardedVideoAdLeftApplication");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdLeftApplication", EarnCmtActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.e(TAG, "admob: onRewardedVideoAdFailedToLoad: " + String.valueOf(errorCode));
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdFailedToLoad: " + String.valueOf(errorCode), EarnCmtActivity.this);
                }

                closeProgressBar();
                // The dialog cannot be cancelled, so its button is the only way out; it dismisses
                // the dialog and finishes the screen.
                GiveAwayCustomDialog errorDialog = new GiveAwayCustomDialog(EarnCmtActivity.this, R.layout.layout_dialog_msg) {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Earn cmt click");
                        dismiss();

                        finish();
                    }
                };
                errorDialog.setCancelable(false);
                TextView txtMsg = errorDialog.rootView.findViewById(R.id.txtmsg);
                txtMsg.setText("Please try again");
                errorDialog.show();
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d(TAG, "admob: onRewardedVideoCompleted");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoCompleted", EarnCmtActivity.this);
                }
                // Credit is given when the video completes, not in onRewarded.
                hasCompletedTheAd = true;
                doUpdateUserComments();
            }
        });
        // ADMOB_IS_DEBUG selects the test unit id instead of the real video unit id.
        if (AppCache.ADMOB_IS_DEBUG) {
            mRewardedVideoAd.loadAd(AppCache.ADMOB_TEST_VIDEO_ID,
                    new AdRequest.Builder().build());
        } else {
            mRewardedVideoAd.loadAd(AppCache.ADMOB_VIDEO_ID,
                    new AdRequest.Builder().build());
        }
    }

    private void doUpdateUserComments() {
        // Checked here and again inside the thread, because onDestroy can run between starting the
        // thread and the thread running.
        if (isOnScreen == false) {
            Log.e(TAG, "isOnScreen false");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                if (!isOnScreen) {
                    return;
                }
                showProgressBar();
                try {
                    // Uses earnCmt rather than the in-app purchase call, and unlike the base class
                    // it does not call onUserCommentsRefreshed on success.
                    JSONObject jsonObject = GiveAwayServer.earnCmt(String.valueOf(AppCache.currentUser.id));
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONObject user = jsonObject.getJSONObject("user");
                        AppCache.currentUser.comments_left = user.getInt("comments_left");
                        AppCache.currentUser.wallet_amount = user.getDouble("wallet_amount");

                        closeProgressBar();

                        UIHelper.makeLongToast("You have now " + String.valueOf(AppCache.currentUser.comments_left) + " comments", EarnCmtActivity.this);
                    } else if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, EarnCmtActivity.this);

                        LocalStorage lstorage = new LocalStorage(getApplicationContext());
                        lstorage.setLoginBlocked(1);
                    } else {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", jsonObject.getString("msg"), EarnCmtActivity.this);
                    }
                } catch (Exception e) {
                    closeProgressBar();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, EarnCmtActivity.this);
                }
            }
        }.start();
    }
}
