/*
 * Handles Firebase data messages from the sticky_notification topic by posting or removing sticky
 * notifications. The payload's "data" field holds a JSON string with id, type and redirect_url,
 * while title, message and an optional image sit at the top level. A "created" message without an
 * image is posted on the calling thread. With an image, a worker thread downloads the picture
 * first and then posts. A "deleted" message removes the notification with that id.
 */
package com.dramebex.giveaway.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.activity.MainActivity;
import com.dramebex.giveaway.model.StickNotificationModel;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class GiveAwayMessageService extends FirebaseMessagingService
{
    private static final String TAG = GiveAwayMessageService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.getFrom());
        // Handle data payloads from the sticky notification topic.
        if (remoteMessage.getFrom().compareTo("/topics/sticky_notification") == 0)
        {
            if (remoteMessage.getData().size() > 0)
            {
                try
                {
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                    // getData is a map of strings, so the nested "data" value is JSON text and
                    // must be parsed again below.
                    JSONObject joData = new JSONObject(remoteMessage.getData());
                    Log.d(TAG, joData.toString());

                    JSONObject joActualData = new JSONObject(joData.getString("data"));
                    // id and type are required. A missing key throws, and the whole message is
                    // dropped with a log entry.
                    int notId = joActualData.getInt("id");
                    String action_type = joActualData.getString("type");
                    // Types other than "created" and "deleted" are ignored.
                    if (action_type.compareTo("created") == 0)
                    {
                        String redirectUrl = joActualData.getString("redirect_url");
                        Log.d(TAG, "redirect_Url: " + redirectUrl);
                        String imageUrl = joData.has("image") ? joData.getString("image") : "";

                        StickNotificationModel notModel = new StickNotificationModel();
                        notModel.id = notId;
                        notModel.name = joData.getString("title");
                        notModel.description = joData.getString("message");
                        notModel.redirect_url = redirectUrl;
                        notModel.image_url = imageUrl;

                        // An empty image link counts as no image, so no thread is started.
                        if (notModel.image_url == null || notModel.image_url.compareTo("") == 0)
                        {
                            sendStickyNotificationForNotification(notModel, null);
                        }
                        else // send this notification in a thread
                        {
                            // The download runs on its own thread, and onMessageReceived returns
                            // without waiting for it.
                            SendStickyNotificationTask task = new SendStickyNotificationTask(notModel, getApplicationContext());
                            task.start();
                        }
                    }
                    else if (action_type.compareTo("deleted") == 0)
                    {
                        // Uses the same "notification" tag and id that were used when posting.
                        UIHelper.removeNotification("notification", notId, getApplicationContext());
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception in onMessageReceived: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens MainActivity with the redirect_url extra, and the time-stamped action gives each
     * intent a different action. A null bitmap selects the overload without an image.
     */
    private void sendStickyNotificationForNotification(StickNotificationModel notModel, Bitmap bmp)
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction("giveaway_snaction_" + new Date().getTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "redirect_url: " + notModel.redirect_url);
        intent.putExtra("redirect_url", notModel.redirect_url);
        Log.d(TAG, "stick: " + String.valueOf(notModel.id));
        if (bmp == null)
        {
            UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, notModel.description, "notification", notModel.id, R.drawable.icon, intent, getApplicationContext());
        }
        else
        {
            UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, notModel.name, notModel.description, bmp, "notification", notModel.id, R.drawable.icon, intent, getApplicationContext());
        }
    }

    /**
     * One-shot thread that fetches the image, decodes it, then posts. A failed download leaves bmp
     * null, so the notification is still posted without a picture.
     */
    private class SendStickyNotificationTask extends Thread
    {
        private final String TAG = SendStickyNotificationTask.class.getName();

        // class members
        StickNotificationModel notModel = null;
        Context ctx = null;

        public SendStickyNotificationTask(StickNotificationModel notModel, Context ctx)
        {
            this.ctx = ctx;
            this.notModel = notModel;
        }

        @Override
        public void run()
        {
            final String imageUrl = notModel.image_url;
            Bitmap bmp = null;
            Log.d(TAG, "imageUrl: " + imageUrl);
            try
            {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which also falls back to
                // the plain notification.
                bmp = BitmapFactory.decodeStream(input);
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            // Posting is tried even after a failed download.
            try
            {
                sendStickyNotificationForNotification(notModel, bmp);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
