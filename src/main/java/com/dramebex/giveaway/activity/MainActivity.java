/*
 * Launch screen that prepares shared services and then routes the user. onCreate creates the
 * notification channel, sets up the image loader and custom tabs, and starts a thread. That thread
 * waits 2000 ms and calls doForwardProcess, which opens HomeActivity or LoginActivity and finishes
 * this screen. After another 1000 ms it opens a redirect_url extra from the launching intent when
 * one is present. doForwardProcess restores the saved user from LocalStorage and discards it when
 * the login-blocked flag is set.
 */
package com.dramebex.giveaway.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.ui.UIHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MainActivity extends Activity {
    private static final String TAG= MainActivity.class.getName();

    private boolean canDummy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Set on every launch, before any other screen starts.
        AppCache.ADMOB_IS_DEBUG=false;


        // A failure to create the channel is only logged and startup continues.
        try {
            Log.d(TAG,"Creating channel: "+AppCache.NOTIFICATION_COMMON_CHANNEL_ID);
            UIHelper.createNotificationChannel(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, AppCache.NOTIFICATION_COMMON_CHANNEL_NAME, AppCache.NOTIFICATION_COMMON_CHANNEL_DESCRIPTION, getApplicationContext());
        }
        catch (Exception e){
            Log.e(TAG,"Exception: "+e.getMessage());
        }

        handleInitialization();

        //init chrome custom tabs
        UIHelper.initializeChromeCustomTabs(getApplicationContext());


        // The 2000 ms delay keeps this layout on screen before forwarding. The later 1000 ms gap
        // separates forwarding from opening the redirect URL.
        Thread forwardThread=new Thread() {
            public void run() {
                //thread for delay
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                doForwardProcess();

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                if(MainActivity.this.getIntent()==null){
                    Log.e(TAG,"getIntent() is null");
                }
                else if(MainActivity.this.getIntent().getExtras()==null){
                    Log.e(TAG,"getIntent().getExtras() is null");
                }

                // The combined test ensures getExtras is never dereferenced when the intent or its
                // extras are null.
                if(MainActivity.this.getIntent()==null||MainActivity.this.getIntent().getExtras()==null){
                    Log.e(TAG,"getIntent etc is null");
                }
                else {

                    // Defaults to an empty string when the key is absent, so a missing extra is
                    // treated like an empty one and nothing is opened.
                    String redirect_url = MainActivity.this.getIntent().getExtras().getString("redirect_url", "");
                    Log.d(TAG, "redirect_url: " + redirect_url);

                    if (redirect_url.compareTo("") != 0) {
                        try {
                            UIHelper.openUrlIntent(redirect_url, MainActivity.this);
                        } catch (Exception e) {
                            UIHelper.makeLongToast("Exception in opening url: " + e.getMessage(), MainActivity.this);
                        }
                    }
                }

            }
        };

        forwardThread.start();

    }

    /**
     * The doDummyLogin branch is taken only when canDummy is true; otherwise the stored user
     * decides the target screen.
     */
    public void doForwardProcess(){
        if(canDummy) {
            doDummyLogin();
        }
        else {
            LocalStorage dm = new LocalStorage(getApplicationContext());
            AppCache.currentUser = dm.getCurrentUser();
            if(AppCache.currentUser!=null) {
                // EarningsActivity sets this flag on a blocked-account status. Here the saved user
                // is cleared and the flag reset, so this launch goes to LoginActivity.
                if (dm.getLoginBlocked() == 1) {
                    //remove user if used is login blocked
                    AppCache.currentUser=null;
                    dm.setCurrentUser(null);
                    dm.setLoginBlocked(0);
                }
            }
            if (AppCache.currentUser!=null) {
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Fills AppCache through loadDummyUser and opens HomeActivity without touching storage or the
     * server.
     */
    public void doDummyLogin(){
        AppCache.loadDummyUser();
        Intent intent=new Intent(MainActivity.this,HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Configures the shared loader: thread priority two below normal, one cached size per image in
     * memory, MD5-named disk files, and a disk cache of 100 × 1024 × 1024 = 104,857,600 bytes.
     * LIFO order serves the newest requests first.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        AppCache.uilImageLoader.init(config.build());
    }

    private void handleInitialization(){
        //UniversallImageLoader
        try {
            // Must be assigned before initImageLoader, which calls init on
            // AppCache.uilImageLoader.
            AppCache.uilImageLoader = ImageLoader.getInstance();
            initImageLoader(getApplicationContext());
        }
        catch (Exception e){
            String err="Exception in uilinit: "+e.getMessage();
            Log.e(TAG,err);
            UIHelper.makeLongToast(err,this);
        }
    }
}
