/*
 * Robolectric tests of CompetitionActivity: the comment list built from the server's comments and
 * from live Firestore documents, sending a comment, refusals, the end-of-contest dialogs and the
 * first-run tour. Each test signs users in through the app's API calls, seeds comments on the
 * server, opens the screen for a server contest with a chosen number of seconds left and then
 * waits on the comment adapter's count, because loading runs on the app's threads. Live comments
 * are injected by writing Firestore documents with the field names the screen reads, as another
 * user's device would.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dramebex.giveaway.activity.CompetitionActivity;
import com.dramebex.giveaway.dialog.GiveAwayCompetitionEndDialog;
import com.dramebex.giveaway.dialog.GiveAwayEarnCmtDialog;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.CommentModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.stubserver.AppHost;
import com.google.android.gms.ads.AdView;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J8, J9, J10 and the competition tour of J23. */
public class CompetitionTest extends AppTestBase {

    /**
     * Only id, name and remaining time go into the model; remainingSeconds drives the screen's
     * countdown independently of the server's end time, which tests change separately.
     */
    private CompetitionActivity open(int id, long remainingSeconds) {
        CompetitionModel competition = new CompetitionModel();
        competition.id = id;
        competition.name = server.competition(id).name;
        competition.remaining_ts = remainingSeconds;
        return AppHost.launch(CompetitionActivity.class, new Intent().putExtra("competition", competition));
    }

    private static ListView list(CompetitionActivity activity) {
        return activity.findViewById(R.id.listcomments);
    }

    private static CommentModel item(CompetitionActivity activity, int position) {
        // Positions count ad rows too, so they are not the same as comment numbers once an ad row
        // has appeared.
        return (CommentModel) list(activity).getAdapter().getItem(position);
    }

    /**
     * Uses the field names the screen reads back, as the user_name assertion in the first test
     * shows.
     */
    private static Map<String, Object> firestoreComment(UserModel user, int competitionId, String text) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("user_id", user.id);
        comment.put("competition_id", competitionId);
        comment.put("comment_text", text);
        comment.put("user_name", user.name);
        comment.put("profile_pic_url", "");
        return comment;
    }

    @Test
    public void showsServerCommentsWithAnAdEveryTenAndOtherUsersLiveComments() throws Exception {
        UserModel other = signIn("Bina Das", "bina@giveaway.example");
        // The last user signed in becomes the current one; the first stays on the server to write
        // other comments.
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        // Nineteen comments need more than the allowance a new user starts with, which the last
        // assertion of this test shows is five.
        server.userByEmail("bina@giveaway.example").commentsLeft = 30;
        for (int i = 1; i <= 19; i++) {
            GiveAwayServer.addComment(String.valueOf(other.id), "1", "comment " + i);
        }
        // As the home feed stores it:
        AppCache.comment_never_give_up_img_url = server.backConfig.getString("comment_never_give_up_img_url");
        CompetitionActivity activity = open(1, 3600);

        // An ad row at rows 10 and 20 of the list.
        waitUntil("19 comments and 2 ads", () -> list(activity).getAdapter().getCount() == 21);
        assertEquals("comment 10", item(activity, 9).comment_text);
        // View type 1 is the ad row type.
        assertEquals(1, list(activity).getAdapter().getItemViewType(10));
        assertEquals("comment 19", item(activity, 19).comment_text);
        assertEquals(1, list(activity).getAdapter().getItemViewType(20));
        // No alert means the load was not refused.
        assertNull(latestAlert());
        // Rendering the ad row must put an AdView first in its container.
        View ad = list(activity).getAdapter().getView(10, null, list(activity));
        assertTrue(((ViewGroup) ad.findViewById(R.id.admobContainer)).getChildAt(0) instanceof AdView);

        FirebaseFirestore.getInstance().collection("comments").add(firestoreComment(other, 1, "live from Bina"));
        // A live comment is appended after the loaded ones and the trailing ad, at row 21.
        waitUntil("the live comment", () -> list(activity).getAdapter().getCount() == 22);
        assertEquals("live from Bina", item(activity, 21).comment_text);
        assertEquals("Bina Das", item(activity, 21).user_name);
        // Bina wrote the last comment: the never-give-up picture is fetched and shown.
        ImageView help = activity.findViewById(R.id.imghelptext);
        // The identity check ties the shown image to the cached bitmap rather than to any
        // drawable.
        waitUntil("the help image", () -> AppCache.commentNeverGiveUpBmp != null && help.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) help.getDrawable()).getBitmap() == AppCache.commentNeverGiveUpBmp);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helptextcontainer).getVisibility());

        // me is the same object as AppCache.currentUser, so an unchanged count shows that loading
        // and others' comments spent nothing.
        assertEquals(5, me.comments_left);
    }

    /** Until then, the screen takes Firestore's comments for the ones that it loads itself. */
    private static void waitForFirstSnapshot(CompetitionActivity activity) {
        // Reads the screen's private flag by reflection and waits until it turns false.
        waitUntil("the first snapshot", () -> !(boolean) ReflectionHelpers.getField(activity, "firstFireStoreEvent"));
    }

    @Test
    public void loadedCommentsJoinALiveOneOnlyOnTheUiThread() throws Exception {
        UserModel other = signIn("Bina Das", "bina@giveaway.example");
        for (int i = 1; i <= 3; i++) {
            GiveAwayServer.addComment(String.valueOf(other.id), "2", "comment " + i);
        }
        signIn("Asha Rao", "asha@giveaway.example");
        CompetitionActivity activity;
        // The server answers the comments load only after the lock is let go.
        synchronized (server) {
            activity = open(2, 1800);
            waitForFirstSnapshot(activity);
            FirebaseFirestore.getInstance().collection("comments").add(firestoreComment(other, 2, "live from Bina"));
            // The live comment arrives while the server is still holding the comments load, so it
            // is the only row.
            waitUntil("the live comment", () -> list(activity).getAdapter().getCount() == 1);
        }
        // The load ends while the UI thread waits; a layout then must find the rows that it was told of.
        while (appThreadsRunning()) {
            Thread.sleep(20);
        }
        // ListView's layoutChildren throws IllegalStateException when the adapter's count differs
        // from what it was last notified of, so calling it proves the loaded rows were added on
        // the UI thread.
        ReflectionHelpers.callInstanceMethod(list(activity), "layoutChildren");
        // 1 live comment + 3 loaded = 4 rows; the live comment keeps row 0 and the loaded ones
        // follow it.
        waitUntil("the loaded comments", () -> list(activity).getAdapter().getCount() == 4);
        assertEquals("comment 1", item(activity, 1).comment_text);
    }

    @Test
    public void aClosedScreenNoLongerHearsLiveComments() throws Exception {
        UserModel other = signIn("Bina Das", "bina@giveaway.example");
        signIn("Asha Rao", "asha@giveaway.example");
        CompetitionActivity activity = open(2, 1800);
        waitForFirstSnapshot(activity);
        AppHost.destroyAll();
        FirebaseFirestore.getInstance().collection("comments").add(firestoreComment(other, 2, "after closing"));
        ShadowLooper.idleMainLooper();
        // After destroy the screen's listener is gone, so the document added above never reaches
        // the list.
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void sendingACommentSpendsOneShowsItAndWritesItToFirestore() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        List<Map<String, Object>> written = new ArrayList<>();
        // A listener of the test's own on contest 2 collects the data of every document change, so
        // the test can see what the screen writes.
        FirebaseFirestore.getInstance().collection("comments").whereEqualTo("competition_id", 2)
                .addSnapshotListener((snapshot, error) -> {
                    for (DocumentChange change : snapshot.getDocumentChanges()) {
                        written.add(change.getDocument().getData());
                    }
                });
        CompetitionActivity activity = open(2, 1800);
        // nanoTime makes the text unique, so a document left from another run cannot match it.
        String text = "mine at " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.txtcomment)).setText(text);
        activity.findViewById(R.id.btnsendcomment).performClick();

        // Sending spends one comment: 5 - 1 leaves "4 CMT left".
        waitUntil("4 comments left", () -> textOf(decor(activity), R.id.txtcommentsleft).equals("4 CMT left"));
        assertEquals(text, server.competition(2).comments.get(0).text);
        assertEquals(4, server.userByEmail("asha@giveaway.example").commentsLeft);
        waitUntil("the row", () -> list(activity).getAdapter().getCount() == 1);
        assertEquals(text, item(activity, 0).comment_text);
        // Matches both the text and the sender, so only the document this send wrote counts.
        waitUntil("the Firestore document", () -> written.stream().anyMatch(doc -> text.equals(doc.get("comment_text"))
                && Integer.valueOf(me.id).equals(doc.get("user_id"))));
    }

    @Test
    public void emptyTextNoCommentsLeftAndARefusalDoNotSend() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        CompetitionActivity activity = open(2, 1800);
        EditText box = activity.findViewById(R.id.txtcomment);

        // Text of spaces only counts as empty and gets the toast, not a request.
        box.setText("   ");
        activity.findViewById(R.id.btnsendcomment).performClick();
        waitUntil("the toast", () -> "Please enter message".equals(ShadowToast.getTextOfLatestToast()));

        // An end time 1 ms in the past makes the server refuse while the screen's 1800 s countdown
        // still runs, so the refusal comes from the server.
        server.competition(2).endMillis = System.currentTimeMillis() - 1;
        box.setText("too late");
        activity.findViewById(R.id.btnsendcomment).performClick();
        assertEquals("This contest has ended", alertMessage());
        // The box is disabled while a send is under way and enabled again after the refusal.
        waitUntil("the comment box back", box::isEnabled);

        // With no comments left locally, the screen shows the earn-comments dialog before
        // contacting the server.
        AppCache.currentUser.comments_left = 0;
        activity.findViewById(R.id.btnsendcomment).performClick();
        GiveAwayEarnCmtDialog earn = shownDialog(GiveAwayEarnCmtDialog.class);
        assertNotNull(viewWithText(earn.rootView, "You have no comments left"));
        // None of the three attempts left a comment on the server.
        assertTrue(server.competition(2).comments.isEmpty());
    }

    @Test
    public void countdownEndSendsEmptyCommentShowsCongratulationsAndWinners() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        GiveAwayServer.addComment(String.valueOf(me.id), "1", "last word");
        // The server's end is 2.5 s away while the screen counts 2 s, so the screen ends first.
        server.competition(1).endMillis = System.currentTimeMillis() + 2500;
        CompetitionActivity activity = open(1, 2);

        // The signed-in user wrote the last comment, so the end dialog congratulates them and
        // shows the gift.
        GiveAwayCompetitionEndDialog end = shownDialog(GiveAwayCompetitionEndDialog.class);
        assertTrue(end.getMessageTextView().getText().toString().startsWith("Congratulations"));
        assertEquals(View.VISIBLE, end.rootView.findViewById(R.id.imggift).getVisibility());
        assertEquals("COMPLETED", textOf(decor(activity), R.id.txtremainingtime));
        assertEquals(View.GONE, activity.findViewById(R.id.txtcomment).getVisibility());
        // The server still holds only the one comment.
        assertEquals(1, server.competition(1).comments.size());
        end.rootView.findViewById(R.id.btndialog).performClick();

        // Winners are asked for only once the server's own end time has passed.
        waitUntil("the server's end", () -> server.competition(1).ended(System.currentTimeMillis()));
        activity.findViewById(R.id.btnshowwinners).performClick();
        GiveAwayWinnersDialog winners = shownDialog(GiveAwayWinnersDialog.class);
        // The first row of winners is the signed-in user in first position.
        assertEquals("Asha Rao", textOf(winners.getWinnersContainer().getChildAt(0), R.id.txtwinnername));
        assertEquals("1st Position", textOf(winners.getWinnersContainer().getChildAt(0), R.id.txtposition));
        assertEquals("Price Rs15000", textOf(winners.getWinnersContainer().getChildAt(0), R.id.txtprice));
    }

    @Test
    public void endWithoutWinningHidesTheGift() throws Exception {
        UserModel other = signIn("Bina Das", "bina@giveaway.example");
        // Another user writes the last comment in contest 3, and one second is left on the
        // screen's countdown.
        GiveAwayServer.addComment(String.valueOf(other.id), "3", "mine");
        signIn("Asha Rao", "asha@giveaway.example");
        open(3, 1);

        GiveAwayCompetitionEndDialog end = shownDialog(GiveAwayCompetitionEndDialog.class);
        assertTrue(end.getMessageTextView().getText().toString().startsWith("The contest is over"));
        // Without a win the gift image is hidden.
        assertEquals(View.GONE, end.rootView.findViewById(R.id.imggift).getVisibility());
    }

    @Test
    public void tourShowsOnceThenPlaysTheRewardedVideo() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        // As the home feed stores them:
        JSONObject feed = GiveAwayServer.getCompetitions(me.id, 1);
        // Copies the text config and video id from the feed as the home feed does, since the tour
        // and the rewarded video read them from AppCache.
        AppCache.textConfig = feed.getJSONArray("text_config");
        AppCache.ADMOB_VIDEO_ID = feed.getJSONObject("back_config").getString("admob_video_id");
        // 80000 seconds left keeps the countdown from ending during the test.
        CompetitionActivity activity = open(4, 80000);
        View decor = decor(activity);
        String comment = "Comment\nThe last comment when time runs out wins.";

        waitUntil("the tour", () -> viewWithText(decor, comment) != null);
        // The tour step's text sits directly in the overlay that takes the touches.
        View overlay = (View) viewWithText(decor, comment).getParent();
        // The first touch moves the tour to its second step.
        touch(overlay);
        assertNotNull(viewWithText(decor, "Out of comments?\nEarn more comments here."));
        touch(overlay);
        // The second touch ends the tour and takes the overlay off the screen.
        assertNull(overlay.getParent());
        // The stored count of 1 for "competition" keeps the tour from showing again.
        assertEquals(1, new LocalStorage(RuntimeEnvironment.getApplication()).getTourShown("competition"));
        // The rewarded video's completion is logged under the activity's class name.
        waitUntil("the rewarded video", () -> ShadowLog.getLogsForTag(CompetitionActivity.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("admob: onRewardedVideoCompleted")));
    }
}
