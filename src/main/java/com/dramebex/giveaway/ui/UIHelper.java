/*
 * Wraps Android notification, dialog, toast and browser calls in static methods that take the
 * Context or Activity they need. Notifications are posted as ongoing ones keyed by a tag and an
 * id, and removeNotification cancels by the same pair, so a caller must remember both. Toasts and
 * alerts are posted to the activity's UI thread and return at once, while msbox2 makes its caller
 * wait until the dialog exists. initializeChromeCustomTabs only warms the browser ahead of
 * openUrlIntent.
 */
package com.dramebex.giveaway.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.app.NotificationCompat;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Static helpers that any thread may call. Toasts and dialogs are handed to the activity's UI
 * thread; notifications go through the system NotificationManager.
 */
public class UIHelper {

    /**
     * Creating a channel whose id already exists keeps its importance and only updates its name
     * and description.
     */
    public static void createNotificationChannel(String id, String name, String description, Context context) {
        // Before Android 8.0 there are no channels and the builder's channel id is ignored, so
        // there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    /**
     * Binds the Custom Tabs service of the browser that offers one and warms it up, so the first
     * openUrlIntent opens quickly. Without such a browser nothing is bound.
     */
    public static void initializeChromeCustomTabs(Context context) {
        // With a null package list the library picks the default browser if it supports Custom
        // Tabs, otherwise another one that does, or null if none does.
        String packageName = CustomTabsClient.getPackageName(context, null);
        if (packageName == null) {
            return;
        }
        CustomTabsClient.bindCustomTabsService(context, packageName, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Warmup takes no flags, so 0 is the only value passed.
                client.warmup(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * launchUrl starts an ACTION_VIEW intent for the parsed URI in the given activity, styled with
     * the builder's defaults.
     */
    public static void openUrlIntent(String url, Activity activity) throws Exception {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    public static void makeLongToast(final String msg, final Activity activity) {
        // runOnUiThread runs the task at once when already on the UI thread, otherwise queues it,
        // so this is safe to call from worker threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void errorMessageCommon(final String title, final String msg, final Activity activity) {
        // The caller does not wait: the alert shows after this method has returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildAlert(title, msg, activity).show();
            }
        });
    }

    /**
     * Shows the dialog on the UI thread and returns it once it is shown, so that a worker thread
     * can set its OnDismissListener.
     */
    public static AlertDialog msbox2(final String title, final String msg, final Activity activity) {
        // The FutureTask is both the Runnable posted to the UI thread and the handle the caller
        // waits on; call returns what show() returns, the dialog now on screen.
        FutureTask<AlertDialog> showTask = new FutureTask<>(new Callable<AlertDialog>() {
            @Override
            public AlertDialog call() {
                return buildAlert(title, msg, activity).show();
            }
        });
        activity.runOnUiThread(showTask);
        try {
            // Blocks until the UI thread has run the task; an exception from building or showing
            // the dialog, or an interrupt, is rethrown unchecked.
            return showTask.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void removeNotification(String tag, int id, Context context) {
        // Cancels only the notification posted with this exact tag and id; nothing happens if none
        // is showing.
        getNotificationManager(context).cancel(tag, id);
    }

    public static void sendStickyNotification(String channelId, String title, String text, String tag, int id, int iconRes, Intent intent, Context context) {
        sendStickyNotification(channelId, title, text, null, tag, id, iconRes, intent, context);
    }

    public static void sendStickyNotification(String channelId, String title, String text, Bitmap bitmap, String tag, int id, int iconRes, Intent intent, Context context) {
        // The notification id is also the request code, so reposting the same id with an equal
        // intent updates that PendingIntent's extras rather than making a second one; the explicit
        // mutability flag is needed when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps it from being swiped away, and setOnlyAlertOnce keeps reposts under the
        // same tag and id from sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);
        // With a bitmap, the expanded view shows it full size, and the summary repeats the text
        // that the big-picture style would otherwise hide.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(text));
        }
        // Posting a tag and id that are already showing replaces that notification in place.
        getNotificationManager(context).notify(tag, id, builder.build());
    }

    /**
     * The intent names AlarmActivity and carries FLAG_ACTIVITY_NEW_TASK, so it can be started from
     * the service's context.
     */
    public static void showAlarm(Intent intent, Context context) {
        context.startActivity(intent);
    }

    /**
     * An OK button with a null listener just dismisses the dialog.
     */
    private static AlertDialog.Builder buildAlert(String title, String msg, Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
