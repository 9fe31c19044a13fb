/*
 * Holds app-wide static state that other classes read and overwrite directly: ad unit IDs and the
 * flag that picks between them, notification channel labels, image sizing, the signed-in user,
 * server-supplied text configuration and the shared image loader. Fields such as currentUser and
 * uilImageLoader must be set before code like the comment list adapter reads them. It also has
 * helpers that look up a text entry by code and format durations and ordinal numbers.
 */
package com.dramebex.giveaway;

import android.graphics.Bitmap;
import android.util.Log;

import com.dramebex.giveaway.model.TextConfigModel;
import com.dramebex.giveaway.model.UserModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppCache {
    public static final String ACCOUNT_BLOCKED_MSG = "Your account is blocked, please contact support team";
    public static final int ACCOUNT_BLOCKED_STATUS = 401;
    public static final String ACTION_BROADCAST_STOP_SERVICE = "com.dramebex.giveaway.stop_service";
    public static String ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    /**
     * When true, CommentsListAdapter builds banners with ADMOB_TEST_BANNER_ID instead of
     * ADMOB_BANNER_ID.
     */
    public static boolean ADMOB_IS_DEBUG = false;
    public static String ADMOB_NATIVE_AD_ID = "ca-app-pub-3940256099942544/2247696110";
    public static String ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    public static String ADMOB_TEST_NATIVE_AD_ID = "ca-app-pub-3940256099942544/2247696110";
    public static String ADMOB_TEST_VIDEO_ID = "ca-app-pub-3940256099942544/5224354917";
    public static String ADMOB_VIDEO_ID = "ca-app-pub-0000000000000000/0000000000";
    public static int APP_VERSION = 1;
    /**
     * Width and height used as the target ImageSize when CommentsListAdapter loads profile
     * pictures.
     */
    public static int IMAGE_HEIGHT = 100;
    public static int IMAGE_WIDTH = 100;
    public static final String INTERNET_ERROR_MSG = "Please check your internet connection.";
    public static String NOTIFICATION_COMMON_CHANNEL_DESCRIPTION = "We use this channel to show all notifications in GiveAway app";
    public static String NOTIFICATION_COMMON_CHANNEL_ID = "giveaway_common_channel";
    public static String NOTIFICATION_COMMON_CHANNEL_NAME = "GiveAway Common Channel";
    public static int PAGING_TIMER_DELAY = 5000;
    public static Bitmap commentNeverGiveUpBmp = null;
    public static Bitmap commentWinnerBmp = null;
    public static String comment_never_give_up_img_url = "";
    public static String comment_winner_img_url = "";
    /**
     * Read without a null check when the comment list draws its last row, so it must be set before
     * then.
     */
    public static UserModel currentUser = null;
    public static String inappAmount = "";
    public static String installAppComments = "";
    public static String installAppUrl = "";
    public static double minimumPayoutAmount = 5.0d;
    public static String purchaseComments = "";
    public static String supportEmail = "";
    public static String termsUrl = "https://app-host.example/";
    /**
     * Array of objects with text_code, text_title and text_text keys, searched by getTextConfig;
     * null until assigned.
     */
    public static JSONArray textConfig;
    public static ImageLoader uilImageLoader;
    public static String videoWatchComments = "";

    /**
     * Returns the first entry whose text_code equals the argument ignoring case, so
     * "Last_Comment_My" matches "last_comment_my"; entries without text_code are skipped. Returns
     * null when the array is unset, nothing matches, or a lookup throws, such as a matching entry
     * without text_title, and then only logs the error.
     */
    public static TextConfigModel getTextConfig(String text_code) {
        TextConfigModel model = null;
        if (textConfig == null) {
            return null;
        }
        int i = 0;
        try {
            while (i < textConfig.length()) {
                JSONObject jsonObject = textConfig.getJSONObject(i);
                if (!jsonObject.has("text_code") || jsonObject.getString("text_code").toLowerCase().compareTo(text_code.toLowerCase()) != 0) {
                    i++;
                } else {
                    model = new TextConfigModel();
                    model.code = jsonObject.getString("text_code");
                    model.title = jsonObject.getString("text_title");
                    model.text = jsonObject.getString("text_text");
                    return model;
                }
            }
            return model;
        } catch (Exception ex) {
            Log.e(AppCache.class.getName(), "Exception: " + ex.getMessage());
            return null;
        }
    }

    public static void loadDummyUser() {
        currentUser = new UserModel();
        currentUser.id = 1;
        currentUser.name = "Sample User";
        currentUser.comments_left = 0;
        currentUser.wallet_amount = 200.0d;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and prints only the nonzero units:
     * 90061 gives 1 day leaving 3661, 1 hour leaving 61, 1 minute leaving 1, so "1days 1hrs 1mins
     * 1secs left"; 3600 gives "1hrs left" and 0 gives "left".
     */
    public static String getCountdownTime(long secs) {
        int Day = 0;
        int Hour = 0;
        int Minute = 0;
        int Second = 0;
        int secsLeft = (int) secs;
        if (secsLeft >= 86400) {
            Day = secsLeft / 86400;
            secsLeft %= 86400;
        }
        if (secsLeft >= 3600) {
            Hour = secsLeft / 3600;
            secsLeft %= 3600;
        }
        if (secsLeft >= 60) {
            Minute = secsLeft / 60;
            secsLeft %= 60;
        }
        Second = secsLeft;
        String timeString = "";
        if (Day > 0) {
            timeString = " " + String.valueOf(Day) + "days";
        }
        if (Hour > 0) {
            timeString = timeString + " " + String.valueOf(Hour) + "hrs";
        }
        if (Minute > 0) {
            timeString = timeString + " " + String.valueOf(Minute) + "mins";
        }
        if (Second > 0) {
            timeString = timeString + " " + String.valueOf(Second) + "secs";
        }
        // Each unit starts with a space, so trim removes the leading one.
        return (timeString + " left").trim();
    }

    /**
     * Takes the suffix from the last digit, except that values ending in 11, 12 or 13 get "th": 23
     * gives "23rd", 101 gives "101st", 112 gives "112th".
     */
    public static String ordinal(int i) {
        String[] sufixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];
        }
    }
}
