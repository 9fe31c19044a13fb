/*
 * Full-screen alert for a competition that can appear over the lock screen: it holds a partial
 * wake lock, shows the competition's name, description and countdown, plays a bundled alarm sound
 * and vibrates for two seconds. The "is_alarm" extra picks the mode: "1" hides the countdown and
 * may show a downloaded ad image and a button that opens the alarm's redirect URL, while any other
 * case shows a PLAY button that opens MainActivity. A native ad fills the ad container unless the
 * alarm has its own ad image. The wake lock and the media player are shared by the lifecycle
 * callbacks, and onPause ignores its first call.
 */
package com.dramebex.giveaway.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.model.AlarmModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class AlarmActivity extends CommonActivity
{
    //region fields
    private static final String TAG = AlarmActivity.class.getName();
    /**
     * Set only in fillTheFields; loadAdIfNeeded and btnRedirectClick branch on it.
     */
    private boolean isAlarm = false;
    /**
     * Stays null if MediaPlayer.create fails, which is why onPause and onDestroy check it first.
     */
    private MediaPlayer mplayer;
    private PowerManager.WakeLock wakeLock;
    private AlarmModel alarm = null;
    /**
     * Stays null when the "competition" extra is missing or not a CompetitionModel, because the
     * cast failure below is swallowed.
     */
    private CompetitionModel competition = null;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PowerManager lPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the alarm shows. It is released with the
        // player on a later pause, taken again on resume, and released in onDestroy.
        wakeLock = lPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //region because of lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null)
            {
                // With a null callback the result is not observed; a secure keyguard still asks
                // the user to unlock.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }
        else
        {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        //endregion
        setContentView(R.layout.activity_alarm);
        try
        {
            competition = (CompetitionModel) getIntent().getSerializableExtra("competition");
        }
        catch (Exception e)
        {
            //no need to do anything
        }
        // Runs after setContentView because it looks up views from the inflated layout.
        fillTheFields();

    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();
        // A second or later pause releases the lock, so returning to the screen takes it again.
        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        // Checked because a later pause may already have released the lock, and releasing a lock
        // that is not held throws.
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
        if (mplayer != null)
        {
            // Stop and release sit in separate try blocks, so release still runs if stop throws,
            // e.g. on a player that onPause already released.
            try
            {
                mplayer.stop();
            }
            catch (Exception e)
            {
                //no need to do anything
            }
            try
            {
                mplayer.release();
            }
            catch (Exception e)
            {
                //no need to do anything
            }
        }

    }

    /**
     * Cleared by the first onPause. Only later pauses stop and release the player and the wake
     * lock, so the first pause leaves the sound playing.
     */
    boolean firstTimePause = true;

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");
        super.onPause();
        // Only pauses after the first stop the sound and release the wake lock.
        if (firstTimePause == false)
        {
            wakeLock.release();
            if (mplayer != null)
            {
                try
                {
                    mplayer.stop();
                }
                catch (Exception e)
                {
                    //no need to do anything
                }
                try
                {
                    mplayer.release();
                }
                catch (Exception e)
                {
                    //no need to do anything
                }
            }
        }
        else
        {
            firstTimePause = false;
        }
    }

    private void fillTheFields()
    {
        ((TextView) findViewById(R.id.txtcompetitionname)).setText(competition.name);
        ((TextView) findViewById(R.id.txtcompetitiondescription)).setText(competition.description);
        TextView remainingTime = findViewById(R.id.txtremainingtime);
        // The countdown text is built from competition.remaining_ts; alarm mode hides it again
        // below.
        remainingTime.setText(AppCache.getCountdownTime(competition.remaining_ts));
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("is_alarm"))
        {
            // Only the exact string "1" selects alarm mode; any other value keeps the normal PLAY
            // mode.
            if (getIntent().getStringExtra("is_alarm").compareTo("1") == 0)
            {
                remainingTime.setVisibility(View.GONE);
                isAlarm = true;
                // The same "competition" extra is read again, now as an AlarmModel carrying the ad
                // and redirect fields.
                this.alarm = (AlarmModel) getIntent().getSerializableExtra("competition");
                // A non-empty ad_image both shows the image view here and stops loadAdIfNeeded
                // from requesting a native ad.
                if (this.alarm.ad_image != null && this.alarm.ad_image.compareTo("") != 0)
                {
                    ImageView redirectImage = findViewById(R.id.imgredirect);
                    redirectImage.setVisibility(View.VISIBLE);
                    // The download runs on its own thread because network calls are not allowed on
                    // the UI thread.
                    new AdImageDisplayTask(this.alarm, redirectImage, this).start();
                }
                Button btnRedirect = findViewById(R.id.btnredirect);
                // trim() makes a whitespace-only label count as empty, leaving the button as the
                // layout sets it.
                if (this.alarm.button_text.trim().compareTo("") != 0)
                {
                    btnRedirect.setVisibility(View.VISIBLE);
                    btnRedirect.setText(alarm.button_text);
                }
            }
        }
        // Normal mode reuses the redirect button as PLAY; btnRedirectClick then opens
        // MainActivity.
        if (isAlarm == false)
        {
            Button btnRedirect = findViewById(R.id.btnredirect);
            btnRedirect.setText("PLAY");
            btnRedirect.setVisibility(View.VISIBLE);
            //show the app logo
            findViewById(R.id.applogo).setVisibility(View.VISIBLE);
        }
        //start playing:
        try
        {
            // MediaPlayer.create returns null on failure, so start() then throws and the catch
            // below logs and toasts the message.
            mplayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_clock);
            mplayer.start();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception in play hurryup file: " + ex.getMessage());
            UIHelper.makeLongToast("Exception in play hurryup file: " + ex.getMessage(), AlarmActivity.this);
        }
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26; both branches vibrate for 2000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //vibrate(long) is deprecated from API 26
            v.vibrate(VibrationEffect.createOneShot(2000, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else
        {
            v.vibrate(2000);
        }
        // Runs last, after isAlarm and alarm have been set from the intent.
        loadAdIfNeeded();
    }

    private void loadAdIfNeeded()
    {
        // For example, an alarm whose ad_image holds a URL returns here, so only the downloaded
        // image is shown as an ad.
        if (isAlarm && this.alarm != null && this.alarm.ad_image != null && this.alarm.ad_image.compareTo("") != 0)
        {
            //if we have an image for ad, then NO ADS
            return;
        }
        // A native ad is requested in both modes.
        if (isAlarm)
        {
            loadNativeAd();
        }
        else
        {
            loadNativeAd();
        }
    }

    private void loadRegularAd()
    {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        if (AppCache.ADMOB_IS_DEBUG)
        {
            adView.setAdUnitId(AppCache.ADMOB_TEST_BANNER_ID);
        }
        else
        {
            adView.setAdUnitId(AppCache.ADMOB_BANNER_ID);
        }
        ViewGroup parent = findViewById(R.id.admobcontainer);
        parent.addView(adView);
        parent.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);
    }

    private void loadNativeAd()
    {
        String nativeAdId = AppCache.ADMOB_NATIVE_AD_ID;
        // The debug switch swaps in the test unit id.
        if (AppCache.ADMOB_IS_DEBUG)
        {
            nativeAdId = AppCache.ADMOB_TEST_NATIVE_AD_ID;
        }
        Log.d(TAG, "loadNativeAd: " + nativeAdId);
        AdLoader.Builder builder = new AdLoader.Builder(this, nativeAdId);
        // The loaded ad is placed in the same admobcontainer view.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
        {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
            {
                Log.d(TAG, "onUnifiedNativeAdLoaded");
                ViewGroup parent = findViewById(R.id.admobcontainer);
                displayUnifiedNativeAd(parent, unifiedNativeAd);
            }
        });
        // A failed load is only logged, so the container keeps its current state.
        AdLoader adLoader = builder.withAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                Log.e(TAG, "AdFailedToLoad: " + String.valueOf(errorCode));
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void displayUnifiedNativeAd(ViewGroup parentToPutInto, UnifiedNativeAd unifiedNativeAd)
    {
        try
        {
            // The layout root must be a UnifiedNativeAdView; otherwise the cast throws and the
            // catch below logs it.
            UnifiedNativeAdView adview = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.layout_native_ad_alarm, null, false);
            TextView adHeadlineView = adview.findViewById(R.id.adheadline);
            adHeadlineView.setText(unifiedNativeAd.getHeadline());
            adview.setHeadlineView(adHeadlineView);
            TextView adBodyView = adview.findViewById(R.id.adbody);
            adBodyView.setText(unifiedNativeAd.getBody());
            adview.setBodyView(adBodyView);
            MediaView mediaView = adview.findViewById(R.id.admedia);
            adview.setMediaView(mediaView);
            // The headline, body and media views are registered before setNativeAd so the SDK
            // binds the ad to them.
            adview.setNativeAd(unifiedNativeAd);
            // Clearing first means a new ad replaces any earlier content instead of being stacked
            // under it.
            parentToPutInto.removeAllViews();
            parentToPutInto.addView(adview);
            Log.d(TAG, "after parent.addView");
            parentToPutInto.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in displayUnifiedNativeAd: " + e.getMessage());
        }
    }

    public void btnRedirectClick(View view)
    {
        Log.d(TAG, "btnRedirectClick");
        // Alarm mode opens the alarm's redirect URL; a failure is logged and shown as a toast.
        if (isAlarm == true && this.alarm != null)
        {
            try
            {
                UIHelper.openUrlIntent(this.alarm.redirect_url, this);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
                UIHelper.makeLongToast("Exception: " + e.getMessage(), AlarmActivity.this);
            }
        }
        else
        {
            //just open the app!
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // Appending the current time in milliseconds gives each launch intent its own action
            // string.
            i.setAction("giveaway_app_start" + String.valueOf((new Date()).getTime()));
            // With SINGLE_TOP an existing MainActivity at the top of its task receives the intent
            // instead of a new copy being created.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
            //then close this activity
            this.finish();
        }
    }

    /**
     * Downloads the alarm's ad image on a worker thread and hands the bitmap to the UI thread for
     * display.
     */
    private class AdImageDisplayTask extends Thread
    {
        //region fields
        private final String TAG = AdImageDisplayTask.class.getName();
        AlarmModel alarmModel;
        Context context;
        ImageView imageView = null;
        //endregion

        public AdImageDisplayTask(AlarmModel alarmModel, ImageView imgView, Context context)
        {
            this.context = context;
            this.alarmModel = alarmModel;
            this.imageView = imgView;
        }

        @Override
        public void run()
        {
            String imageUrl = alarmModel.ad_image;
            Log.d(TAG, "imageUrl: " + imageUrl);
            try
            {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // decodeStream returns null for data it cannot decode, so the image view is then
                // set to no image.
                final Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
                // The view may only be changed on the UI thread, so the bitmap is handed over with
                // runOnUiThread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageView.setImageBitmap(bmp);
                    }
                });
            }
            catch (MalformedURLException e)
            {
                // A malformed ad_image URL and any network or read error are both logged and shown
                // as a toast.
                Log.e(TAG, "Exception: " + e.getMessage());
                UIHelper.makeLongToast("Exception: " + e.getMessage(), AlarmActivity.this);
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
                UIHelper.makeLongToast("Exception: " + e.getMessage(), AlarmActivity.this);
            }

        }
    }
}
