/*
 * Keeps a user's joined competitions and alarms in local storage, counts both down once a second,
 * and raises notifications and alarm screens from them. Creating the service registers a stop
 * receiver and starts three fixed-rate timers, each on its own thread: one fetches both lists from
 * the server every minute, one ticks the alarms and one ticks the competitions. The timers share
 * LocalStorage and touch it only inside blocks synchronized on that object, and the stored JSON
 * itself holds the countdown between ticks. On destroy the timers are cancelled, and a broadcast
 * to ServiceRestartReceiver enqueues the service again.
 */
package com.dramebex.giveaway.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.activity.AlarmActivity;
import com.dramebex.giveaway.activity.MainActivity;
import com.dramebex.giveaway.model.AlarmModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.ui.UIHelper;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiveAwayAlarmService extends JobIntentService
{
    private static final String TAG = GiveAwayAlarmService.class.getName();

    // 1 second
    private static final int DATA_PROCESSING_INTERVAL = 1000;

    // 15 minutes, in seconds
    private static int ALARM_BEFORE_PERIOD = 15 * 60;

    // 5 seconds
    private static final int ALARM_DIFFERENCE_THRESHOLD = 5;

    // period in milliseconds
    private static final int DATA_REFRESH_INTERVAL = (1 * 60) * DATA_PROCESSING_INTERVAL;

    /**
     * Each Timer has its own thread, so the refresh and both per-second tasks can run at the same
     * moment; that is why every storage access locks localStorage.
     */
    private Timer tmrDataRefresh = new Timer();
    private Timer tmrAlarms = new Timer();
    private Timer tmrJoinedCompetitions = new Timer();
    /**
     * Set in doStartCommand before any timer starts. It is also the lock object for every storage
     * read and write, so it must not be null when a task runs.
     */
    private LocalStorage localStorage = null;
    /**
     * Each timer task checks this first and cancels itself once it is false.
     */
    private boolean isServiceRunning = false;
    /**
     * In-memory record of alarms already shown. A new service instance starts with it empty,
     * unlike the shown-competition list kept in LocalStorage.
     */
    private List<CompetitionModel> alarmPlayedAlarms = new Vector<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Work starts here rather than in onStartCommand or onHandleWork, so creating the service
        // is enough to start the timers.
        doStartCommand();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        // Cleared before the timers are cancelled, so a task that is already running stops on its
        // next check.
        isServiceRunning = false;
        try
        {
            if (tmrAlarms != null)
            {
                tmrAlarms.cancel();
            }
            if (tmrJoinedCompetitions != null)
            {
                tmrJoinedCompetitions.cancel();
            }
            if (tmrDataRefresh != null)
            {
                tmrDataRefresh.cancel();
            }

        }
        catch (Exception ignored)
        {
        }

        super.onDestroy();

        try
        {
            // Unregistering throws if the receiver is not registered; the failure is only logged
            // so the restart broadcast below still goes out.
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception handled in unregisterReceiver: " + e.getMessage());
        }

        Log.d(TAG, "sending broadcast to restart");
        // Sent on every destroy, including one caused by the stop broadcast, so
        // ServiceRestartReceiver enqueues this service again.
        Intent broadcastIntent = new Intent(getApplicationContext(), ServiceRestartReceiver.class);
        this.sendBroadcast(broadcastIntent);
        Log.d(TAG, "restart broadcast sent");
    }

    /**
     * Only logs. The work enqueued by ServiceRestartReceiver serves just to get the service
     * created, which runs onCreate.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        Log.d(TAG, "onHandleWork");
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId)
    {
        Log.d(TAG, "onStartCommand");

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    public void doStartCommand()
    {
        Log.d(TAG, "doStartCommand");


        // Must exist before the timers start, since each task locks on it.
        localStorage = new LocalStorage(getApplicationContext());

        isServiceRunning = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppCache.ACTION_BROADCAST_STOP_SERVICE);
        // Registered here and unregistered in onDestroy.
        registerReceiver(stopReceiver, filter);

        // The first refresh is scheduled 100 ms in, before the first per-second tick at 1000 ms,
        // but a slow server call can still finish after that tick.
        startRefreshingData();
        startProcessingData();

    }

    private void startRefreshingData()
    {
        Log.d(TAG, "startRefreshingData");

        // scheduleAtFixedRate runs missed periods back to back after a delay, so a long stall can
        // cause several refreshes in a row.
        tmrDataRefresh.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancels only this task; the Timer itself is cancelled in onDestroy.
                if (!isServiceRunning)
                {
                    cancel();
                    return;
                }
                refreshTheData();


            }

        }, 100, DATA_REFRESH_INTERVAL); // runs per x milliseconds
    }

    private void startProcessingData()
    {
        Log.d(TAG, "startProcessingData");

        // Alarms and competitions tick on separate timers, so a slow or failing tick of one does
        // not hold up the other.
        tmrAlarms.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!isServiceRunning)
                {
                    cancel();
                    return;
                }
                processTheAlarms();


            }

        }, DATA_PROCESSING_INTERVAL, DATA_PROCESSING_INTERVAL); // runs per x milliseconds

        tmrJoinedCompetitions.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!isServiceRunning)
                {
                    cancel();
                    return;
                }
                processTheJoinedCompetitions();


            }

        }, DATA_PROCESSING_INTERVAL, DATA_PROCESSING_INTERVAL); // runs per x milliseconds
    }

    /**
     * Fetches the stored user's joined competitions and alarms and replaces both stored lists. It
     * also removes the notifications of competitions the server no longer returns. The first
     * exception ends the call with only a log entry, so a list that was already saved stays saved.
     */
    private void refreshTheData()
    {
        try
        {
            UserModel currUser = null;
            synchronized (localStorage)
            {
                currUser = localStorage.getCurrentUser();
            }

            if (currUser != null)
            {
                // Runs on the refresh timer's thread, so this blocking server call does not delay
                // the per-second tasks.
                JSONObject res = GiveAwayServer.getJoinedCompetitions(currUser.id);
                // Any other status leaves the stored competitions as they are, and the alarms are
                // still fetched below.
                if (res.getInt("status") == 200)
                {
                    JSONArray arr = res.getJSONArray("competitions");
                    // The old list is read and the server list stored in one locked block. The
                    // server's remaining_ts values replace the locally counted-down ones.
                    String userJoinedCompetitions = null;
                    synchronized (localStorage)
                    {
                        userJoinedCompetitions = localStorage.getJoinedCompetitions();
                        // save competitions to local storage immediately so that other methods can run
                        localStorage.setJoinedCompetitions(arr.toString());
                    }
                    // now that the latest joined competitions are stored, remove left over notifications
                    if (userJoinedCompetitions != null)
                    {
                        // make a json array of user joined competitions
                        JSONArray joinedArr = new JSONArray(userJoinedCompetitions);
                        // For each old id, scan the new ids. For example, old ids 3 and 7 with new
                        // ids 7 and 9 remove only the notification for 3.
                        for (int jcc = 0; jcc < joinedArr.length(); jcc++)
                        {
                            int join_id = joinedArr.getJSONObject(jcc).getInt("id");
                            boolean isJoinedCompetitionExisting = false;
                            // check if this competition is in current competitions, so we dont have to remove its notification
                            for (int cuc = 0; cuc < arr.length(); cuc++)
                            {
                                // if this competition still exists in current competitions, keep its notification
                                int cur_join_id = arr.getJSONObject(cuc).getInt("id");
                                if (join_id == cur_join_id)
                                {
                                    isJoinedCompetitionExisting = true;
                                    break;
                                }
                            }
                            if (!isJoinedCompetitionExisting)
                            {
                                // now remove this notification
                                UIHelper.removeNotification("competition", join_id, getApplicationContext());
                            }
                        }
                    }
                }
                // The alarm list is replaced as a whole with the server's list, so an alarm the
                // server still returns after it fired reappears here.
                res = GiveAwayServer.getAlarms(currUser.id);
                if (res.getInt("status") == 200)
                {
                    JSONArray arr = res.getJSONArray("alarms");
                    synchronized (localStorage)
                    {
                        localStorage.setAlarms(arr.toString());
                    }
                }
            }
            else
            {
                // if an old user has joined competitions, remove them
                synchronized (localStorage)
                {
                    localStorage.setJoinedCompetitions(null);
                    localStorage.setAlarms(null);
                }
            }

        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in refreshTheData: " + e.getMessage());
        }

    }

    // goes through each alarm and counts down its remaining time, showing alarms that are due
    private void processTheAlarms()
    {
        // Runs once a second. It parses the stored alarms, lowers each remaining_ts by one, shows
        // the alarms that are due, and writes the whole array back for the next tick.
        try
        {
            UserModel currUser = null;
            String userAlarms = null;
            // The alarms are read only while a user is stored, in the same locked block as the
            // user lookup.
            synchronized (localStorage)
            {
                currUser = localStorage.getCurrentUser();
                if (currUser != null)
                {
                    userAlarms = localStorage.getAlarms();
                }
            }
            if (currUser != null)
            {
                if (userAlarms != null)
                {
                    JSONArray arr = new JSONArray(userAlarms);
                    for (int c = 0; c < arr.length(); c++)
                    {
                        JSONObject joCompetition = arr.getJSONObject(c);
                        AlarmModel competition = new AlarmModel();
                        // A missing id, title, date or remaining_ts throws into the outer catch,
                        // so nothing is written back on that tick. The three ad fields default to
                        // empty.
                        competition.id = joCompetition.getInt("id");
                        competition.name = joCompetition.getString("alarm_title");
                        competition.description = joCompetition.getString("alarm_description");
                        competition.remainingTime = joCompetition.getString("alarm_dt");
                        competition.remaining_ts = joCompetition.getLong("remaining_ts");
                        competition.ad_image = joCompetition.has("ad_image") ? joCompetition.getString("ad_image") : "";
                        competition.redirect_url = joCompetition.has("redirect_url") ? joCompetition.getString("redirect_url") : "";
                        competition.button_text = joCompetition.has("button_text") ? joCompetition.getString("button_text") : "";

                        // Put back into the JSON so the decrement is saved. For example, an alarm
                        // stored at 6 becomes 5 on this tick and is shown at once.
                        competition.remaining_ts -= 1;
                        joCompetition.put("remaining_ts", competition.remaining_ts);
                        try
                        {
                            // time to be shown
                            if (competition.remaining_ts <= ALARM_DIFFERENCE_THRESHOLD && !hasAlarmShown(competition))
                            {
                                // The alarm is marked played only after the screen call returns.
                                // If the call throws, the entry stays with its lowered count and
                                // is tried again next tick.
                                showAlarmForAlarm(competition);
                                alarmPlayedAlarms.add(competition);
                                // Removing index c shifts later entries down, so c-- revisits that
                                // index. For example, removing index 2 of 4 moves the old index 3
                                // to 2.
                                arr.remove(c);

                                c--;
                            }
                            else if (competition.remaining_ts <= ALARM_DIFFERENCE_THRESHOLD)
                            {
                                // A due alarm already shown in this instance is only dropped from
                                // the stored list.
                                arr.remove(c);
                                c--;
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure for one alarm is logged and the loop moves on to the next.
                            Log.e(TAG, "Exception in showing alarmForAlarm: " + e.getMessage());
                        }
                    }
                    synchronized (localStorage)
                    {
                        // The decremented and trimmed array replaces the stored alarms.
                        localStorage.setAlarms(arr.toString());
                    }
                }
            }
            else
            {
                // if an old user has alarms, remove them
                synchronized (localStorage)
                {
                    localStorage.setAlarms(null);
                }
            }


        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in processTheAlarms: " + e.getMessage());
        }

    }

    // go to each joined competition and count down its remaining time, meanwhile,
    // update the remaining time in storage and remove notifications of ended competitions
    private void processTheJoinedCompetitions()
    {
        // Besides the countdown, this keeps one sticky notification per running competition
        // updated each second, and opens the alarm screen once a competition is within 15 minutes
        // of its end.
        try
        {
            UserModel currUser = null;
            String userJoinedCompetitions = null;
            synchronized (localStorage)
            {
                currUser = localStorage.getCurrentUser();
                if (currUser != null)
                {
                    userJoinedCompetitions = localStorage.getJoinedCompetitions();
                }
            }
            if (currUser != null)
            {
                if (userJoinedCompetitions != null)
                {
                    JSONArray arr = new JSONArray(userJoinedCompetitions);
                    for (int c = 0; c < arr.length(); c++)
                    {
                        JSONObject joCompetition = arr.getJSONObject(c);
                        CompetitionModel competition = new CompetitionModel();
                        // All seven keys are required. A missing one throws into the outer catch,
                        // and that tick's countdown is not saved.
                        competition.id = joCompetition.getInt("id");
                        competition.name = joCompetition.getString("name");
                        competition.description = joCompetition.getString("description");
                        competition.remainingTime = joCompetition.getString("end_date");
                        competition.price = joCompetition.getString("price");
                        competition.status = joCompetition.getString("status");
                        competition.remaining_ts = joCompetition.getLong("remaining_ts");
                        // Status "ended" is set only on the model, not in the JSON. The stored
                        // entry keeps "ongoing" and 0, so every later tick takes this branch and
                        // removes the notification again.
                        if (competition.remaining_ts <= 0 && competition.status.compareTo("ongoing") == 0)
                        {
                            competition.status = "ended";
                            // remove competition notification
                            UIHelper.removeNotification("competition", competition.id, getApplicationContext());
                        }
                        else
                        {
                            // Entries whose status is not "ongoing" always come here, so their
                            // count keeps falling and can go below zero.
                            competition.remaining_ts -= 1;
                            joCompetition.put("remaining_ts", competition.remaining_ts);

                            // send notification if time has remaining
                            try
                            {
                                // Called with the same "competition" tag and id each tick,
                                // carrying the new countdown text.
                                sendStickyNotificationForCompetition(competition);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Exception in sending sticky notification for competition: " + e.getMessage());
                                // if sending notification failed, remove the notification
                                UIHelper.removeNotification("competition", competition.id, getApplicationContext());
                            }
                            // show alarm if any is close and not shown so far
                            if (competition.remaining_ts <= ALARM_BEFORE_PERIOD && !hasAlarmCmpShown(competition))
                            {
                                try
                                {
                                    // For example, when remaining_ts goes from 901 to 900 the
                                    // check passes and the screen opens. Marking it only after the
                                    // call returns means a failing call is retried next tick.
                                    showAlarmForCompetition(competition);
                                    addCmpAlarmShown(competition);
                                }
                                catch (Exception e)
                                {
                                    Log.e(TAG, "Exception in showing alarmForCompetition: " + e.getMessage());
                                }
                            }
                        }
                    }
                    synchronized (localStorage)
                    {
                        // Ended entries stay in this list until the next server refresh replaces
                        // it.
                        localStorage.setJoinedCompetitions(arr.toString());
                    }
                }
            }
            else
            {
                // if an old user has joined competitions, remove them
                synchronized (localStorage)
                {
                    localStorage.setJoinedCompetitions(null);
                }
            }


        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in processCompetitionNotifications: " + e.getMessage());
        }

    }

    /**
     * Appends an object holding the id to the stored shown list, starting from an empty array when
     * none exists. Nothing is written when no user is stored. The read and the write share one
     * lock, so two appends cannot lose an entry. Duplicates are not checked here; the one caller
     * tests hasAlarmCmpShown first.
     */
    private void addCmpAlarmShown(CompetitionModel competition) throws Exception
    {
        synchronized (localStorage)
        {
            String userShownCompetitionAlarms = null;
            UserModel currUser = localStorage.getCurrentUser();
            if (currUser != null)
            {
                userShownCompetitionAlarms = localStorage.getShownCompetitionAlarms();
                if (userShownCompetitionAlarms == null)
                {
                    userShownCompetitionAlarms = "[]";
                }
            }
            if (userShownCompetitionAlarms != null)
            {
                JSONArray joAlarms = new JSONArray(userShownCompetitionAlarms);

                JSONObject currComp = new JSONObject();
                currComp.put("id", competition.id);

                joAlarms.put(currComp);

                localStorage.setShownCompetitionAlarms(joAlarms.toString());
            }
        }
    }

    /**
     * Scans the stored shown list by id and returns false when no user or no list is stored. Only
     * the read is locked. A malformed list throws, which ends the caller's whole tick.
     */
    private boolean hasAlarmCmpShown(CompetitionModel competition) throws Exception
    {
        String userShownCompetitionAlarms = null;
        synchronized (localStorage)
        {
            UserModel currUser = localStorage.getCurrentUser();
            if (currUser != null)
            {
                userShownCompetitionAlarms = localStorage.getShownCompetitionAlarms();
            }
        }
        if (userShownCompetitionAlarms != null)
        {
            JSONArray joAlarms = new JSONArray(userShownCompetitionAlarms);

            for (int c = 0; c < joAlarms.length(); c++)
            {
                JSONObject joCompetition = joAlarms.getJSONObject(c);
                int shown_alarm_cid = joCompetition.getInt("id");
                if (shown_alarm_cid == competition.id)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by id only, so an alarm that comes back from the server with the same id is not
     * shown again while this instance lives.
     */
    private boolean hasAlarmShown(CompetitionModel competition)
    {
        for (int i = 0; i < alarmPlayedAlarms.size(); i++)
        {
            if (alarmPlayedAlarms.get(i).id == competition.id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The title is the countdown text for remaining_ts. For example, price "500" gives the body
     * "click to join contest get chance to win Rs500".
     */
    private void sendStickyNotificationForCompetition(CompetitionModel competition)
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String ctrText = "";
        ctrText += "click to join contest";

        String amountTxt = "get chance to win Rs" + competition.price;
        ctrText += " " + amountTxt;

        UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, AppCache.getCountdownTime(competition.remaining_ts), ctrText, "competition", competition.id, R.drawable.icon, intent, getApplicationContext());
    }

    /**
     * The action carries the current time in milliseconds, so each alarm intent's action differs
     * from the previous one. The model travels as a Serializable extra.
     */
    private void showAlarmForCompetition(CompetitionModel competition)
    {
        Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
        intent.setAction("giveaway_alc_action_" + new Date().getTime());
        intent.putExtra("competition", competition);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        UIHelper.showAlarm(intent, getApplicationContext());
    }

    /**
     * Differs from the competition alarm only by its action prefix, by the AlarmModel carrying the
     * ad fields, and by the extra is_alarm set to "1".
     */
    private void showAlarmForAlarm(AlarmModel competition)
    {
        Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
        intent.setAction("giveaway_ala_action_" + new Date().getTime());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("competition", competition);
        intent.putExtra("is_alarm", "1");
        UIHelper.showAlarm(intent, getApplicationContext());
    }

    // broadcast receiver that stops this service when the stop broadcast is received
    private BroadcastReceiver stopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onReceive: " + intent.getAction());
            // Intents with a null action are ignored. The filter holds only the stop action, so
            // the compare is a second check.
            if (intent.getAction() != null)
            {
                Log.d(TAG, "broadcast action: " + intent.getAction());
                if (intent.getAction().compareTo(AppCache.ACTION_BROADCAST_STOP_SERVICE) == 0)
                {
                    stopSelf();
                    Log.d(TAG, "stopSelf called");
                }
            }
        }
    };
}
