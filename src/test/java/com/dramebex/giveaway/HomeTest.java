/*
 * Exercises the home screen against the stub server: the two-page contest feed with live
 * countdowns, the wallet and comment counters, the config values cached in AppCache, the version
 * gate, joining and its refusals, the winners dialog, the slide menu, push and ad setup, and the
 * one-time tour. Most tests sign in, launch HomeActivity through launchHomeAndWaitForRows and wait
 * for a row count: 5 for page one, 7 once page two has arrived. They then read views by id or by
 * text. Started screens are checked as intents taken from nextStart and are not run. Server state
 * is changed directly between steps to force each case.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dramebex.giveaway.activity.CompetitionActivity;
import com.dramebex.giveaway.activity.EarningsActivity;
import com.dramebex.giveaway.activity.HomeActivity;
import com.dramebex.giveaway.activity.LoginActivity;
import com.dramebex.giveaway.activity.MyCompetitionsActivity;
import com.dramebex.giveaway.activity.PayoutsActivity;
import com.dramebex.giveaway.activity.WithdrawActivity;
import com.dramebex.giveaway.dialog.GiveAwayEarnCmtDialog;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.stubserver.AppHost;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J5, J6, J7, J18, J22 and J23 on the home screen. */
public class HomeTest extends AppTestBase {

    /**
     * Launches home and blocks until the contest container holds the given number of rows.
     */
    private static ViewGroup launchHomeAndWaitForRows(int rows) {
        return launchAndWaitForRows(HomeActivity.class, R.id.competitionscontainer, rows);
    }

    @Test
    public void feedShowsBothPagesWithCountdownsWalletAndCachedConfig() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        ViewGroup rows = launchHomeAndWaitForRows(5);
        View home = rows.getRootView();
        // A fresh sign-in starts with an empty wallet and 5 comments.
        assertEquals("Rs 0.0", textOf(home, R.id.txtwalletamount));
        assertEquals("5 left", textOf(home, R.id.txtcommentsleft));
        assertEquals(Arrays.asList("Smartphone Giveaway", "Cash Rush", "Ten Minute Sprint", "Daily Jackpot", "Weekend Bonanza"),
                rowTexts(rows, R.id.txttagline));
        // Each prize tier is one line followed by a blank line, all with CRLF breaks.
        assertEquals("1st price of Rs15000 for 1 member(s)\r\n\r\n2nd price of Rs500 for 2 member(s)\r\n\r\n",
                textOf(rows.getChildAt(0), R.id.txtprice));
        assertEquals("JOIN NOW", textOf(rows.getChildAt(0), R.id.btnjoinnow));
        String firstCountdown = textOf(rows.getChildAt(0), R.id.txtremainingtime);
        // Contest 1 ends about two hours from now; the seconds are left open because they depend
        // on how long loading took.
        assertTrue(firstCountdown, firstCountdown.matches("1hrs 59mins \\d+secs left"));

        // Page two adds two completed contests and brings the feed to 7 rows.
        waitUntil("page 2", () -> rows.getChildCount() == 7);
        assertEquals("Completed", textOf(rows.getChildAt(5), R.id.txtremainingtime));
        assertEquals("SHOW WINNERS", textOf(rows.getChildAt(5), R.id.btnjoinnow));
        // Shows that the countdown keeps ticking after the first render.
        waitUntil("a countdown tick", () -> !firstCountdown.equals(textOf(rows.getChildAt(0), R.id.txtremainingtime)));

        // These values come from the config the feed loaded into AppCache; the winner image URL is
        // built from the server's base URL.
        assertEquals(50.0, AppCache.minimumPayoutAmount, 0);
        assertEquals("support@giveaway.example", AppCache.supportEmail);
        assertEquals("video-unit-1", AppCache.ADMOB_VIDEO_ID);
        assertEquals("native-unit-1", AppCache.ADMOB_NATIVE_AD_ID);
        assertEquals("20", AppCache.purchaseComments);
        assertEquals(server.baseUrl + "/images/winner.png", AppCache.comment_winner_img_url);
        assertEquals("Your wallet", AppCache.getTextConfig("tour_wallet").title);
    }

    @Test
    public void newerAppMajorVersionAsksForUpdateAndClosesHome() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // A major version one above the app's own triggers the update path.
        server.backConfig.put("app_major_version", AppCache.APP_VERSION + 1);
        HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());

        assertEquals("Please update to latest version of app", closingAlertMessage());
        // No rows at all: the feed is not filled once an update is required.
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.competitionscontainer)).getChildCount());
        assertTrue(home.isFinishing());
    }

    @Test
    public void ongoingCompetitionWithNoTimeLeftShowsAsEnded() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        ViewGroup rows;
        // The server answers only after the lock is let go: then less than a second is left.
        synchronized (server) {
            HomeActivity home = AppHost.launch(HomeActivity.class, new Intent());
            rows = home.findViewById(R.id.competitionscontainer);
            // Gives the feed request time to reach the server and block on the lock.
            SystemClock.sleep(300);
            server.competition(1).endMillis = System.currentTimeMillis() + 800;
        }
        ViewGroup container = rows;
        waitUntil("page 1", () -> container.getChildCount() >= 5);
        // A contest with less than a second left is shown as completed rather than as a countdown.
        assertEquals("Completed", textOf(container.getChildAt(0), R.id.txtremainingtime));
        assertEquals("SHOW WINNERS", textOf(container.getChildAt(0), R.id.btnjoinnow));
    }

    @Test
    public void joinSubscribesToTopicOpensCompetitionAndTurnsButtonOpen() throws Exception {
        UserModel user = signIn("Asha Rao", "asha@giveaway.example");
        ViewGroup rows = launchHomeAndWaitForRows(5);
        Button join = rows.getChildAt(0).findViewById(R.id.btnjoinnow);
        join.performClick();

        Intent opened = nextStart();
        // The join click opens the contest screen, passing contest 1 as a serializable extra.
        assertEquals(CompetitionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, ((CompetitionModel) opened.getSerializableExtra("competition")).id);
        // Joining is recorded on the server and subscribes to the contest's own topic,
        // giveaway_comp_<id>.
        assertTrue(server.competition(1).members.contains(user.id));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("giveaway_comp_1"));
        // The button is relabelled only after the join has gone through.
        waitUntil("OPEN", () -> join.getText().toString().equals("OPEN"));
    }

    @Test
    public void countdownsLoseOneSecondEachSecond() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        View row = launchHomeAndWaitForRows(5).getChildAt(0);
        String loaded = textOf(row, R.id.txtremainingtime);
        // Waiting for one tick first means the baseline is read just after a tick.
        waitUntil("a countdown tick", () -> !loaded.equals(textOf(row, R.id.txtremainingtime)));
        int ticked = secondsLeft(textOf(row, R.id.txtremainingtime));
        // After 4.5 s, draining the main looper runs the pending ticks; the extra half second
        // leaves slack for the four-tick check.
        Thread.sleep(4500);
        ShadowLooper.idleMainLooper();
        // Compared as total seconds so that a minute or hour rollover does not matter.
        assertTrue(ticked - secondsLeft(textOf(row, R.id.txtremainingtime)) >= 4);
    }

    /** The seconds of a countdown such as "1hrs 59mins 58secs left". */
    private static int secondsLeft(String countdown) {
        // Turns hours, minutes and seconds into one total: "1hrs 59mins 58secs left" gives 3600 +
        // 3540 + 58 = 7198.
        Matcher parts = Pattern.compile("(\\d+)hrs (\\d+)mins (\\d+)secs left").matcher(countdown);
        // Fails with the countdown text itself as the message when the format does not match.
        assertTrue(countdown, parts.matches());
        return Integer.parseInt(parts.group(1)) * 3600 + Integer.parseInt(parts.group(2)) * 60 + Integer.parseInt(parts.group(3));
    }

    @Test
    public void refusalsShowTheServersMessageCloseTheSpinnerAndJoinNothing() throws Exception {
        UserModel user = signIn("Asha Rao", "asha@giveaway.example");
        ViewGroup rows = launchHomeAndWaitForRows(7);
        // Contest 3 ends on the server after the feed showed it.
        server.competition(3).endMillis = System.currentTimeMillis() - 1;
        Button join = rows.getChildAt(2).findViewById(R.id.btnjoinnow);
        join.performClick();
        // The join is refused with the server's own message, shown as it is.
        assertEquals("This contest has ended", refusalMessage());
        // The checks below mean something only once the join thread has stopped.
        waitUntil("the join thread to end", () -> !appThreadsRunning());
        // After a refusal the button keeps JOIN NOW, no screen is started and the server lists no
        // membership.
        assertEquals("JOIN NOW", join.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(server.competition(3).members.contains(user.id));

        // A blocked account gets the fixed blocked message from a join and again from a fresh
        // launch of home.
        server.blockedEmails.add("asha@giveaway.example");
        rows.getChildAt(5).findViewById(R.id.btnjoinnow).performClick();
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
        AppHost.launch(HomeActivity.class, new Intent());
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
    }

    @Test
    public void endedCompetitionShowsWinnersThatOpenTheContest() throws Exception {
        UserModel first = signIn("Asha Rao", "asha@giveaway.example");
        UserModel last = signIn("Bina Das", "bina@giveaway.example");
        // Both users comment on contest 3, Bina last; the winners below put Bina first.
        GiveAwayServer.addComment(String.valueOf(first.id), "3", "mine");
        GiveAwayServer.addComment(String.valueOf(last.id), "3", "no, mine");
        // Ending contest 3 on the server turns its row button into SHOW WINNERS.
        server.competition(3).endMillis = System.currentTimeMillis() - 1;

        ViewGroup rows = launchHomeAndWaitForRows(5);
        rows.getChildAt(2).findViewById(R.id.btnjoinnow).performClick();

        GiveAwayWinnersDialog dialog = shownDialog(GiveAwayWinnersDialog.class);
        ViewGroup winners = dialog.getWinnersContainer();
        assertEquals(Arrays.asList("Bina Das", "Asha Rao"), rowTexts(winners, R.id.txtwinnername));
        assertEquals(Arrays.asList("1st Position", "2nd Position"), rowTexts(winners, R.id.txtposition));
        // Contest 3 pays Rs200 for first place and Rs100 for second.
        assertEquals(Arrays.asList("Price Rs200", "Price Rs100"), rowTexts(winners, R.id.txtprice));
        // No button that nothing handles: Back and VIEW CONTEST close it.
        assertNull(dialog.findViewById(R.id.btndialog));

        // VIEW CONTEST opens the same contest, id 3.
        dialog.findViewById(R.id.btnopencontest).performClick();
        Intent opened = nextStart();
        assertEquals(CompetitionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, ((CompetitionModel) opened.getSerializableExtra("competition")).id);
    }

    @Test
    public void slideMenuOpensEachScreenAndLogsOut() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // Both pages first: the feed's thread posts refreshUserInfo, which reads the user that
        // Logout clears.
        ViewGroup rows = launchHomeAndWaitForRows(7);
        View home = rows.getRootView();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View slider = home.findViewById(R.id.layoutSlider);
        home.findViewById(R.id.navmenuicon).performClick();
        // computeScroll moves the drawer's slide forward so that its open state can settle during
        // the wait.
        waitUntil("the drawer", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(slider);
        });
        // The drawer header shows the signed-in user's name.
        assertEquals("Asha Rao", textOf(home, R.id.txtuserprofilename));

        assertEquals(MyCompetitionsActivity.class.getName(), clickSlide(home, "My contests").getComponent().getClassName());
        assertEquals(EarningsActivity.class.getName(), clickSlide(home, "Earnings").getComponent().getClassName());
        Intent withdraw = clickSlide(home, "Withdraw");
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        // The menu opens the withdraw form with is_history "0", the same extra that the list tests
        // use for the form.
        assertEquals("0", withdraw.getStringExtra("is_history"));
        assertEquals(PayoutsActivity.class.getName(), clickSlide(home, "Payout history").getComponent().getClassName());
        Intent mail = clickSlide(home, "Support");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Support builds a mailto from the support address cached from config, with a URL-encoded
        // subject.
        assertEquals("mailto:support@giveaway.example?subject=GiveAway%20Support", mail.getDataString());

        // Earn comments opens a dialog rather than a screen, so it is clicked directly instead of
        // through clickSlide.
        viewWithText(home, "Earn comments").performClick();
        assertNotNull(shownDialog(GiveAwayEarnCmtDialog.class).findViewById(R.id.btnwatchvideo));

        Intent login = clickSlide(home, "Logout");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Back from the login screen finds no screen that needs the user.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout clears the user both from AppCache and from local storage.
        assertNull(AppCache.currentUser);
        assertNull(new LocalStorage(RuntimeEnvironment.getApplication()).getCurrentUser());
    }

    /**
     * Clicks a menu entry found by its text and returns the intent it started.
     */
    private static Intent clickSlide(View home, String item) {
        viewWithText(home, item).performClick();
        return nextStart();
    }

    @Test
    public void savesPushTokenSubscribesTopicsSignsInAnonymouslyAndStartsAds() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        launchHomeAndWaitForRows(5);
        // The token comes from the Firebase instance-id stub and must reach this user's record on
        // the server.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitUntil("the token on the server", () -> token.equals(server.userByEmail("asha@giveaway.example").token));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(
                Arrays.asList("giveaway_common", "sticky_notification", "giveaway_alarms")));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Ad start-up is detected by the log line that home writes under its class name.
        waitUntil("ads initialised", () -> ShadowLog.getLogsForTag(HomeActivity.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("admob: onInitializationComplete")));
    }

    @Test
    public void tourShowsEachTargetOnceThenNeverAgain() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        ViewGroup rows = launchHomeAndWaitForRows(5);
        View decor = rows.getRootView();
        String wallet = "Your wallet\nYour winnings collect here. Withdraw them any time.";
        waitUntil("the tour", () -> viewWithText(decor, wallet) != null);
        // The tour is stored as shown for "home" as soon as its first tip appears.
        assertEquals(1, new LocalStorage(RuntimeEnvironment.getApplication()).getTourShown("home"));

        // The overlay is the tip text's parent; each touch moves the tour on to its next target.
        View overlay = (View) viewWithText(decor, wallet).getParent();
        touch(overlay);
        assertNotNull(viewWithText(decor, "Earn comments\nWatch a video, buy or install an app to get more comments."));
        // Four more touches pass the remaining targets, after which the overlay has removed itself
        // from the view tree.
        for (int i = 0; i < 4; i++) {
            touch(overlay);
        }
        assertNull(overlay.getParent());

        View again = launchHomeAndWaitForRows(5).getRootView();
        // A second launch waits 2 s and expects no tour, because the stored flag is now set.
        assertFalse(AppHost.waitFor(2000, () -> viewWithText(again, wallet) != null));
    }
}
