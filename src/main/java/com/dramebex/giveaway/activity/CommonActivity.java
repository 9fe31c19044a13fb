/*
 * Base activity that other screens extend to get a shared side drawer, a blocking spinner, logout,
 * and ways to buy or earn comments. onResume looks up the drawer views again on every resume and
 * fills the drawer header from AppCache.currentUser. The earn dialog offers three paths: a
 * rewarded-video screen; a Play Billing purchase that connects, queries the product, launches the
 * flow, consumes the purchase and then credits the server; or an external install link, after
 * which the next onResume refreshes the counts from the server. Server calls run on plain threads
 * and report back through onUserCommentsRefreshed, which subclasses may override.
 */
package com.dramebex.giveaway.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.login.LoginManager;
import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.MyUILAlbumImageListener;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.dialog.GiveAwayEarnCmtDialog;
import com.dramebex.giveaway.http.HttpUtil;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonActivity extends Activity implements PurchasesUpdatedListener {

    private static final String TAG = CommonActivity.class.getName();
    /**
     * Set only when the install link from the earn dialog has been opened. onResume reads it and
     * clears it, so coming back to this screen refreshes the user's comment count once.
     */
    private boolean installingExternalApp = false;

    /**
     * Built in onCreate, so showProgressBar and closeProgressBar must not run before
     * super.onCreate. A single dialog is shared by every background task, so each show must be
     * matched by a close.
     */
    protected ProgressDialog progressBar;
    protected LinearLayout slideMenuContainer;
    /**
     * These stay null when a subclass layout has no drawer; toggleDrawer and the header code below
     * then do nothing.
     */
    protected DrawerLayout drawer;
    protected LinearLayout layoutSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize progressBar
        initializeProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //get the drawers
        slideMenuContainer = findViewById(R.id.slideMenuContainer);
        drawer = findViewById(R.id.drawer_layout);
        layoutSlider = findViewById(R.id.layoutSlider);

        // The header is filled only when both the drawer and its sliding panel exist, so screens
        // without a drawer also skip the image download.
        if (null != drawer && layoutSlider != null) {
            // compareTo("") != 0 means the name is not empty; a null or empty name leaves whatever
            // text the layout already shows.
            if (AppCache.currentUser.name != null && AppCache.currentUser.name.compareTo("") != 0) {
                TextView prof_name = findViewById(R.id.txtuserprofilename);
                prof_name.setText(AppCache.currentUser.name);
            }

            if (AppCache.currentUser.profile_pic_url != null && AppCache.currentUser.profile_pic_url.compareTo("") != 0) {
                // The bird drawable is shown while loading, for an empty URI and when the load
                // fails. Memory and disk caching let later screens reuse the picture without
                // downloading it again.
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.giveaway_bird)
                        .showImageForEmptyUri(R.drawable.giveaway_bird)
                        .showImageOnFail(R.drawable.giveaway_bird)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();
                ImageView profilePic = findViewById(R.id.imgslideprofile);
                // The loader is asked for a 200x200 target size instead of the full-size image.
                ImageSize targetSize = new ImageSize(200, 200);
                // The anonymous subclass decides what to do with the finished bitmap: it sets it
                // straight onto the drawer's profile image.
                MyUILAlbumImageListener listener = new MyUILAlbumImageListener(0, null, profilePic) {
                    @Override
                    protected void bmpReceived(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }
                };
                String profilePicURL = AppCache.currentUser.profile_pic_url;
                AppCache.uilImageLoader.loadImage(profilePicURL, targetSize, imageOptions, listener);
            }
        }

        // The flag is cleared before the refresh starts, so later resumes do not repeat the server
        // call.
        if (installingExternalApp) {
            installingExternalApp = false;

            refreshUserComments();
        }
    }

    /**
     * Not cancelable, so the back key cannot hide the spinner while a server call is still
     * running. Indeterminate, because no progress values are ever reported.
     */
    private void initializeProgressBar() {
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        progressBar.setMessage("Please wait...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setIndeterminate(true);
    }

    /**
     * Posted to the UI thread because the callers include worker threads such as
     * doEarnInAppComments and refreshUserComments, and the dialog may only be touched on the main
     * thread.
     */
    protected void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.show();
            }
        });
    }

    protected void closeProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.dismiss();
            }
        });
    }

    /**
     * Each drawer item is tapped while the drawer is open, so toggleDrawer closes it before the
     * next screen starts.
     */
    public void onSlideMyContestsClick(View v) {
        Log.d(TAG, "onSlideMyContestsClick");

        toggleDrawer();
        startActivity(new Intent(CommonActivity.this, MyCompetitionsActivity.class));
    }

    public void onSlideEarningsClick(View v) {
        Log.d(TAG, "onSlideEarningsClick");

        toggleDrawer();
        startActivity(new Intent(CommonActivity.this, EarningsActivity.class));
    }

    public void onSlideWithdrawClick(View v) {
        Log.d(TAG, "onSlideWithdrawClick");

        toggleDrawer();

        Intent intent = new Intent(CommonActivity.this, WithdrawActivity.class);
        // The flag is passed as the string "0", not as a boolean; the payout-history handler below
        // sends "1".
        intent.putExtra("is_history", "0");
        startActivity(intent);
    }

    public void onSlidePayoutHistoryClick(View v) {
        Log.d(TAG, "onSlidePayoutHistoryClick");

        toggleDrawer();

        Intent intent = new Intent(CommonActivity.this, PayoutsActivity.class);
        intent.putExtra("is_history", "1");
        startActivity(intent);
    }

    /**
     * noComments only changes the layout. Both layouts use the same three click handlers, and each
     * handler dismisses the dialog before acting.
     */
    public void doEarnCommentClick(boolean noComments) {
        int layourRes = R.layout.layout_dialog_earn_cmt;
        if (noComments) {
            layourRes = R.layout.layout_dialog_no_comments;
        }
        GiveAwayEarnCmtDialog diag = new GiveAwayEarnCmtDialog(this, layourRes) {
            @Override
            public void onWatchVideoClick(View v) {
                dismiss();
                Intent earnCmtIntent = new Intent(CommonActivity.this, EarnCmtActivity.class);
                startActivity(earnCmtIntent);
            }

            @Override
            public void onPurchaseClick(View v) {
                dismiss();
                startPurchasingComments();
            }

            @Override
            public void onInstallAppClick(View v) {
                dismiss();
                String referralURL = "via=giveaway&emailid=" + AppCache.currentUser.email;
                String redirect_url = AppCache.installAppUrl + "&referrer=" + HttpUtil.encodeString(referralURL);
                Log.d(TAG, "redirect_url: " + redirect_url);
                if (redirect_url.compareTo("") != 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(redirect_url));
                    startActivity(intent);

                    // Set after the viewer has been started, so the onResume that runs when the
                    // user comes back triggers refreshUserComments.
                    installingExternalApp = true;
                }
            }
        };
        // The three AppCache amounts are passed to the dialog so it can show what each option
        // earns.
        diag.setShowComments(AppCache.videoWatchComments, AppCache.purchaseComments, AppCache.installAppComments);
        diag.show();
    }

    public void onSlideEarnCommentClick(View v) {
        Log.d(TAG, "onSlideEarnCommentClick");

        toggleDrawer();
        doEarnCommentClick(false);
    }

    public void onSlideSupportClick(View v) {
        Log.d(TAG, "onSlideSupportClick");

        toggleDrawer();

        try {
            // Uri.encode turns the space in the subject into %20. ACTION_SENDTO with a mailto URI
            // only matches email apps; if none is installed, startActivity throws and the catch
            // shows the message as a toast.
            String uriText = "mailto:" + AppCache.supportEmail + "?subject=" + Uri.encode("GiveAway Support");
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uriText));
            startActivity(intent);
        } catch (Exception e) {
            UIHelper.makeLongToast("Exception: " + e.getMessage(), this);
        }
    }

    public void onSlideLogoutClick(View v) {
        Log.d(TAG, "onSlideLogoutClick");

        toggleDrawer();

        // The Facebook and Google sign-outs each have their own try block, so a failure in one
        // still lets the other run and lets doLogout clear the local session.
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {
                // The Google client is built with the default sign-in options plus email. The
                // empty completion listener means the sign-out result is ignored, and doLogout
                // does not wait for it.
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build());
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        doLogout();
    }

    /**
     * Clears the cached user and the stored user first, then starts the login screen through
     * runOnUiThread, so this public method can also be called from a worker thread.
     */
    public void doLogout() {
        AppCache.currentUser = null;
        new LocalStorage(getApplicationContext()).setCurrentUser(null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent loginIntent = new Intent(CommonActivity.this, LoginActivity.class);
                // The screens below are closed too: without a user they cannot resume.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                finish();
            }
        });
    }

    public void navMenuClick(View v) {
        Log.d(TAG, "navMenuClick");

        toggleDrawer();
    }

    /**
     * Opens or closes layoutSlider inside the drawer. Only drawer is checked for null, relying on
     * onResume having found both views together.
     */
    private void toggleDrawer() {
        Log.d(TAG, "toggleDrawer");

        if (null != drawer) {
            if (drawer.isDrawerOpen(layoutSlider)) {
                drawer.closeDrawer(layoutSlider);
            } else {
                drawer.openDrawer(layoutSlider);
            }
        }
    }

    /**
     * A new client is created for each purchase attempt. It must stay in this field because
     * onPurchasesUpdated later consumes the purchase through it.
     */
    private BillingClient billingClient;

    /**
     * The purchase runs as a chain of callbacks: the connection is set up, then on OK the product
     * is queried, then the billing flow is launched. The result comes to onPurchasesUpdated
     * because this activity is the listener, which consumes the purchase and then credits the
     * server. The Billing library requires enablePendingPurchases before build.
     */
    private void startPurchasingComments() {
        try {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        getTheDetailsOfCommentsProduct();
                    } else {
                        UIHelper.makeLongToast("Error onBillingSetupFinished: " + String.valueOf(billingResult.getResponseCode()), CommonActivity.this);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    UIHelper.errorMessageCommon("Billing", "Billing service disconnected", CommonActivity.this);
                }
            });
        } catch (Exception e) {
            UIHelper.errorMessageCommon("Exception", "startPurchasingComments: " + e.getMessage(), CommonActivity.this);
        }
    }

    /**
     * Only the first purchase in the list is consumed. The payload is built from the user id, so
     * id 42 gives "42_comments". Any code other than OK or USER_CANCELED is shown as an error
     * dialog with its number.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            UIHelper.makeLongToast("Purchase success. Consuming now", CommonActivity.this);

            String developerPayload = String.valueOf(AppCache.currentUser.id) + "_comments";
            ConsumeParams consumParams = ConsumeParams
                    .newBuilder()
                    .setPurchaseToken(purchases.get(0).getPurchaseToken())
                    .setDeveloperPayload(developerPayload)
                    .build();
            // Consuming marks the one-time product as used, so the same product can be bought
            // again next time.
            billingClient.consumeAsync(consumParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        UIHelper.makeLongToast("Consume success", CommonActivity.this);
                        // The server is credited only after a successful consume, so a failed
                        // consume leaves the counts unchanged.
                        doEarnInAppComments();
                    } else {
                        UIHelper.errorMessageCommon("Error onConsumeResponse", String.valueOf(billingResult.getResponseCode()), CommonActivity.this);
                    }
                }
            });
        } else if (billingResponseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            UIHelper.makeLongToast("You cancelled the purchase", CommonActivity.this);
        } else {
            UIHelper.errorMessageCommon("Error onPurchasesUpdated", String.valueOf(billingResponseCode), CommonActivity.this);
        }
    }

    /**
     * Queries the single in-app product "giveaway_comments" and uses only the first entry
     * returned. If that entry's id differs, nothing is launched and no message is shown.
     */
    private void getTheDetailsOfCommentsProduct() {
        List<String> skuList = new ArrayList<>();
        skuList.add("giveaway_comments");

        SkuDetailsParams.Builder detailParamsBuilder = SkuDetailsParams.newBuilder();
        detailParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(detailParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetails) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (skuDetails != null) {
                        if (skuDetails.size() > 0) {
                            SkuDetails skuDetail = skuDetails.get(0);
                            String skuId = skuDetail.getSku();
                            String price = skuDetail.getPrice();
                            if ("giveaway_comments".equals(skuId)) {
                                UIHelper.makeLongToast("sku found: " + skuId + ",price: " + price, CommonActivity.this);
                                startPurchasingProduct(skuDetail);
                            }
                        } else {
                            UIHelper.makeLongToast("skuDetails is empty onSkuDetailsResponse", CommonActivity.this);
                        }
                    } else {
                        UIHelper.makeLongToast("skuDetails is null onSkuDetailsResponse", CommonActivity.this);
                    }
                } else {
                    UIHelper.makeLongToast("Error onSkuDetailsResponse: " + String.valueOf(responseCode), CommonActivity.this);
                }
            }
        });
    }

    /**
     * launchBillingFlow only reports whether the flow could start; the purchase result itself
     * arrives later in onPurchasesUpdated.
     */
    private void startPurchasingProduct(SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            UIHelper.makeLongToast("Billing flow launched", CommonActivity.this);
        } else if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            UIHelper.makeLongToast("You canceled the purchase", CommonActivity.this);
        } else {
            UIHelper.makeLongToast("Billing flow launch error: " + String.valueOf(responseCode.getResponseCode()), CommonActivity.this);
        }
    }

    /**
     * The server call runs on its own thread with the spinner showing. On status 200 the cached
     * comment count and wallet amount are updated, the spinner is closed, the hook runs and a
     * toast shows the new count.
     */
    private void doEarnInAppComments() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar();
                try {
                    JSONObject jsonObject = GiveAwayServer.earnInAppCmt(String.valueOf(AppCache.currentUser.id));
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONObject user = jsonObject.getJSONObject("user");
                        AppCache.currentUser.comments_left = user.getInt("comments_left");
                        AppCache.currentUser.wallet_amount = user.getDouble("wallet_amount");

                        closeProgressBar();

                        // The hook runs on this worker thread, so any override that changes views
                        // must post that work to the UI thread itself.
                        onUserCommentsRefreshed();

                        UIHelper.makeLongToast("You have now " + String.valueOf(AppCache.currentUser.comments_left) + " comments", CommonActivity.this);
                    } else if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, CommonActivity.this);

                        LocalStorage lstorage = new LocalStorage(getApplicationContext());
                        lstorage.setLoginBlocked(1);
                    } else {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", jsonObject.getString("msg"), CommonActivity.this);
                    }
                } catch (Exception e) {
                    closeProgressBar();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, CommonActivity.this);
                }
            }
        }.start();
    }

    /**
     * Works like doEarnInAppComments, but reads the user's counts from
     * GiveAwayServer.getPayouts(id, 1) and shows no toast on success. It is called from onResume
     * after the install link.
     */
    public void refreshUserComments() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar();
                try {
                    JSONObject jsonObject = GiveAwayServer.getPayouts(AppCache.currentUser.id, 1);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONObject user = jsonObject.getJSONObject("user");
                        AppCache.currentUser.comments_left = user.getInt("comments_left");
                        AppCache.currentUser.wallet_amount = user.getDouble("wallet_amount");

                        closeProgressBar();

                        onUserCommentsRefreshed();
                    } else if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, CommonActivity.this);

                        LocalStorage lstorage = new LocalStorage(getApplicationContext());
                        lstorage.setLoginBlocked(1);
                    } else {
                        closeProgressBar();
                        UIHelper.errorMessageCommon("Error", jsonObject.getString("msg"), CommonActivity.this);
                    }
                } catch (Exception e) {
                    closeProgressBar();
                    Log.e(TAG, "Exception: " + e.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, CommonActivity.this);
                }
            }
        }.start();
    }

    /**
     * Runs on a worker thread after the cached counts have been updated; the default does nothing.
     */
    protected void onUserCommentsRefreshed() {
        //subclasses may override this
    }
}
