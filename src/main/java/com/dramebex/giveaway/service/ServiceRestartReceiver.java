/*
 * Receives the broadcast the alarm service sends when destroyed and enqueues work for it, so the
 * service is created again.
 */
package com.dramebex.giveaway.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class ServiceRestartReceiver extends BroadcastReceiver
{
    private static final String TAG = ServiceRestartReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "Service Stopped...restarting again");

        Intent work_intent = new Intent(context, GiveAwayAlarmService.class);
        // JobIntentService needs the same job id, here 5000, for every enqueue of one service
        // class.
        JobIntentService.enqueueWork(context, GiveAwayAlarmService.class, 5000, work_intent);
    }
}
