/*
 * Robolectric tests of the alarm service, the alarm screen and pushed sticky notifications. Each
 * test signs in through the app's own API calls or builds a model by hand, then drives
 * GiveAwayAlarmService, AlarmActivity or GiveAwayMessageService and checks what reaches the
 * system: notifications found by tag and id, activity starts taken from AppHost's queue, pending
 * jobs and wake locks. The services do their work on their own threads, so results are awaited
 * with waitUntil rather than read at once. Activity starts are consumed as they are read, so one
 * test step's start cannot satisfy a later step.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.KeyguardManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.JobIntentService;

import com.dramebex.giveaway.activity.AlarmActivity;
import com.dramebex.giveaway.activity.MainActivity;
import com.dramebex.giveaway.model.AlarmModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.service.GiveAwayAlarmService;
import com.dramebex.giveaway.service.GiveAwayMessageService;
import com.dramebex.giveaway.stubserver.AppHost;
import com.dramebex.giveaway.ui.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** J19 to J21: the alarm service, the alarm screen and sticky pushes. */
public class AlarmTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Scans the active notifications for this tag and id and returns null if none matches; the tag
     * must not be null because equals is called on it, though posted notifications without a tag
     * are simply skipped.
     */
    private static Notification notification(String tag, int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (tag.equals(posted.getTag()) && posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private static String title(Notification notification) {
        // Assumes a title was set; getCharSequence would return null and toString would throw.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * Takes activity starts off AppHost's queue one at a time and drops any that are not
     * AlarmActivity, for example a MainActivity start ahead of the alarm; it returns null once
     * AppHost.nextStart returns null for the given wait. Dropped starts are gone for later calls.
     */
    private static Intent nextAlarm(long millis) {
        Intent next;
        while ((next = AppHost.nextStart(millis)) != null) {
            if (next.getComponent().getClassName().equals(AlarmActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Each test is a new run of the app: JobIntentService's cache of job schedulers starts empty. */
    @Before
    public void forgetJobSchedulers() throws Exception {
        // The field is private to the library and static, hence the reflection and get(null); if a
        // library update renamed it, getDeclaredField would throw NoSuchFieldException here.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Test
    public void joinedContestsGetCountdownNotificationsAndOneAlarmEachAcrossRestarts() throws Exception {
        // signIn stores the user in both AppCache and LocalStorage, where the service looks for
        // the signed-in user.
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        GiveAwayServer.joinCompetition(String.valueOf(me.id), "1");
        GiveAwayServer.joinCompetition(String.valueOf(me.id), "3");
        // Only create is called: the notifications that follow show the service starts its work
        // there, without a start command.
        ServiceController<GiveAwayAlarmService> service = Robolectric.buildService(GiveAwayAlarmService.class).create();
        try {
            // The job that restarts the service binds to it.
            assertNotNull(service.get().onBind(new Intent()));
            // Waits because the service posts from its own threads; both joined contests must get
            // a notification.
            waitUntil("both notifications", () -> notification("competition", 1) != null && notification("competition", 3) != null);
            Notification three = notification("competition", 3);
            // Contest 3 has under ten minutes left, so the title reads "9mins" and then a count of
            // seconds.
            assertTrue(title(three), title(three).matches("9mins \\d+secs left"));
            assertEquals("click to join contest get chance to win Rs300", three.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // FLAG_ONGOING_EVENT is what setOngoing(true) sets, so the user cannot swipe the
            // countdown away.
            assertTrue((three.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            String before = title(three);
            // A changed title proves the notification is reposted as time passes, not posted once.
            waitUntil("the countdown", () -> !before.equals(title(notification("competition", 3))));

            // Contest 3 ends within 15 minutes: one alarm; contest 1 does not.
            Intent alarm = nextAlarm(WAIT);
            assertNotNull(alarm);
            // The alarm carries the contest model under "competition", which AlarmActivity reads.
            assertEquals(3, ((CompetitionModel) alarm.getSerializableExtra("competition")).id);
            // A further 1.5 s with no alarm shows that contest 3 is not rung twice and contest 1,
            // ending later, is not rung.
            assertNull(nextAlarm(1500));

            // Destroying the service must leave a pending job with id 5000 naming the service
            // class, the job that restarts it.
            service.destroy();
            JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            waitUntil("the restart job", () -> jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 5000
                    && job.getService().getClassName().equals(GiveAwayAlarmService.class.getName())));

            service = Robolectric.buildService(GiveAwayAlarmService.class).create();
            // The new service instance, as after a restart, must not ring contest 3 again within
            // 2.5 s: the alarm already given is remembered across the restart.
            assertNull(nextAlarm(2500));
        } finally {
            // service is reassigned above, so this destroys whichever controller is current.
            service.destroy();
        }
    }

    @Test
    public void serverAlarmRingsAtFiveSecondsThenIsDropped() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // Moves the first server alarm to 7.5 s from now before the service fetches it.
        server.alarms.getJSONObject(0).put("at_millis", System.currentTimeMillis() + 7500);
        ServiceController<GiveAwayAlarmService> service = Robolectric.buildService(GiveAwayAlarmService.class).create();
        try {
            LocalStorage storage = new LocalStorage(app());
            // The service writes the fetched alarms to LocalStorage as a JSON string before it
            // rings any.
            waitUntil("the stored alarm", () -> storage.getAlarms() != null && storage.getAlarms().contains("Flash contest"));
            Intent alarm = nextAlarm(WAIT);
            // Whole seconds from now to the alarm's time, truncated: ringing 5.4 s early gives 5
            // and passes, 6.2 s early gives 6 and fails, and ringing late gives a negative value,
            // which also passes.
            long left = (server.alarms.getJSONObject(0).getLong("at_millis") - System.currentTimeMillis()) / 1000;
            assertTrue("rang " + left + " s early", left <= 5);
            // "1" marks a server alarm rather than a contest alarm; the screen test below shows it
            // changes what AlarmActivity shows.
            assertEquals("1", alarm.getStringExtra("is_alarm"));
            AlarmModel model = (AlarmModel) alarm.getSerializableExtra("competition");
            assertEquals("Flash contest", model.name);
            assertEquals("OPEN OFFER", model.button_text);
            // Once rung, the alarm is removed and the stored list becomes the empty JSON array,
            // not null.
            waitUntil("the alarm dropped", () -> "[]".equals(storage.getAlarms()));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void notificationsOfContestsLeftAreRemovedAndAllIsClearedWithoutUser() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        LocalStorage storage = new LocalStorage(app());
        // Pretends the user joined contest 99, which the server knows nothing of, and posts its
        // notification under the same "competition" tag the service uses.
        storage.setJoinedCompetitions("[{\"id\":99}]");
        UIHelper.sendStickyNotification(AppCache.NOTIFICATION_COMMON_CHANNEL_ID, "old", "old", "competition", 99, R.drawable.icon, new Intent(), app());
        ServiceController<GiveAwayAlarmService> service = Robolectric.buildService(GiveAwayAlarmService.class).create();
        // The service drops the notification of a contest the server no longer lists for this
        // user.
        waitUntil("the old notification gone", () -> notification("competition", 99) == null);
        // The stored list is rewritten from the server's answer, which is empty for this user, so
        // it becomes "[]".
        assertEquals("[]", storage.getJoinedCompetitions());
        service.destroy();

        // With no user stored, the service clears both lists to null instead of rewriting them as
        // "[]".
        storage.setCurrentUser(null);
        storage.setJoinedCompetitions("[{\"id\":1}]");
        storage.setAlarms("[{\"id\":1}]");
        service = Robolectric.buildService(GiveAwayAlarmService.class).create();
        waitUntil("everything cleared", () -> storage.getJoinedCompetitions() == null && storage.getAlarms() == null);
        service.destroy();
    }

    /** An alarm comes over the locked screen. */
    private static AlarmActivity launchAlarm(Intent intent) {
        // The keyguard is locked first so the activity starts over a locked screen, as a real
        // alarm does.
        lockTheScreen();
        return AppHost.launch(AlarmActivity.class, intent);
    }

    private static void lockTheScreen() {
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // Robolectric plays media that it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void contestAlarmScreenCountsDownRingsAndPlayOpensTheApp() {
        CompetitionModel competition = new CompetitionModel();
        competition.id = 3;
        competition.name = "Ten Minute Sprint";
        competition.description = "Ends soon";
        competition.remaining_ts = 300;
        // 300 seconds left is shown as "5mins left" below.
        AlarmActivity alarm = launchAlarm(new Intent().putExtra("competition", competition));
        View screen = decor(alarm);

        assertEquals("Ten Minute Sprint", textOf(screen, R.id.txtcompetitionname));
        assertEquals("Ends soon", textOf(screen, R.id.txtcompetitiondescription));
        assertEquals("5mins left", textOf(screen, R.id.txtremainingtime));
        assertEquals("PLAY", textOf(screen, R.id.btnredirect));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.applogo).getVisibility());
        // The screen starts vibrating as it opens, and no toast is shown.
        assertTrue(shadowOf((Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The native ad loads asynchronously, so the test waits for its headline view to exist
        // before reading it.
        waitUntil("the native ad", () -> screen.findViewById(R.id.adheadline) != null);
        assertEquals("Ad: " + AppCache.ADMOB_NATIVE_AD_ID, textOf(screen, R.id.adheadline));

        // PLAY must start MainActivity and finish the alarm screen.
        screen.findViewById(R.id.btnredirect).performClick();
        Intent app = nextStart();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void alarmScreenKeepsTheCpuAwakeOnlyWhileItShows() {
        CompetitionModel competition = new CompetitionModel();
        competition.name = "Ten Minute Sprint";
        competition.description = "Ends soon";
        competition.remaining_ts = 300;
        lockTheScreen();
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent().putExtra("competition", competition)).setup();
        // The wake lock the alarm screen took during setup.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The first pause leaves the alarm ringing; a later one silences it.
        controller.pause().resume();
        assertTrue(lock.isHeld());
        // The second pause releases the lock along with the sound, and resume takes it again.
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
        // A full teardown must also leave the lock released.
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void serverAlarmScreenShowsItsImageAndButtonThatOpensItsUrl() throws Exception {
        AlarmModel model = new AlarmModel();
        model.id = 1;
        model.name = "Flash contest";
        model.description = "A flash contest starts now.";
        model.remaining_ts = 5;
        model.ad_image = server.baseUrl + "/images/alarm_ad.png";
        model.redirect_url = "https://giveaway.example/flash";
        model.button_text = "OPEN OFFER";
        // is_alarm "1" makes the screen show the server alarm's image and button instead of the
        // countdown.
        AlarmActivity alarm = launchAlarm(new Intent().putExtra("competition", model).putExtra("is_alarm", "1"));
        View screen = decor(alarm);

        // A server alarm has no countdown, so the remaining time is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.txtremainingtime).getVisibility());
        assertEquals("OPEN OFFER", textOf(screen, R.id.btnredirect));
        ImageView image = screen.findViewById(R.id.imgredirect);
        // The image is downloaded from the server, so the test waits for the drawable before
        // measuring it.
        waitUntil("the ad image", () -> image.getDrawable() != null);
        // The drawable's width must match the served image's 160 pixels.
        assertEquals(160, image.getDrawable().getIntrinsicWidth());
        // The ad container used by contest alarms stays hidden for a server alarm.
        assertEquals(View.GONE, screen.findViewById(R.id.admobcontainer).getVisibility());

        screen.findViewById(R.id.btnredirect).performClick();
        Intent opened = nextStart();
        // The button opens the alarm's redirect URL with an ACTION_VIEW intent rather than the
        // app.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://giveaway.example/flash", opened.getDataString());
    }

    @Test
    public void stickyPushPostsANotificationThatOpensItsUrlAndDeleteRemovesIt() throws Exception {
        // Builds the intent that Firebase Messaging delivers for a topic message: the topic in
        // "from", a JSON string in "data" with id, type and redirect URL, and title, message and
        // image as separate extras.
        Intent created = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/sticky_notification")
                .putExtra("data", "{\"id\":5,\"type\":\"created\",\"redirect_url\":\"https://giveaway.example/new\"}")
                .putExtra("title", "New contests").putExtra("message", "Fresh contests every day.")
                .putExtra("image", server.baseUrl + "/images/sticky.png");
        // startCommand hands the intent to the service with start id 1; posting waits on the image
        // download, hence the wait below.
        Robolectric.buildService(GiveAwayMessageService.class, created).create().startCommand(0, 1);

        waitUntil("the notification", () -> notification("notification", 5) != null);
        Notification posted = notification("notification", 5);
        assertEquals("New contests", title(posted));
        assertEquals("Fresh contests every day.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // EXTRA_PICTURE is set only by the big-picture style, which UIHelper adds when it is given
        // a bitmap, so the image was downloaded and attached.
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intent of the content PendingIntent opens MainActivity carrying the redirect
        // URL.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("https://giveaway.example/new", opens.getStringExtra("redirect_url"));

        // A "deleted" message with the same id must remove the notification posted under it.
        Intent deleted = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/sticky_notification")
                .putExtra("data", "{\"id\":5,\"type\":\"deleted\"}");
        Robolectric.buildService(GiveAwayMessageService.class, deleted).create().startCommand(0, 2);
        // The removal has already happened when startCommand returns.
        assertNull(notification("notification", 5));
        // Nothing reposts it within 300 ms afterwards.
        assertFalse(AppHost.waitFor(300, () -> notification("notification", 5) != null));
    }
}
