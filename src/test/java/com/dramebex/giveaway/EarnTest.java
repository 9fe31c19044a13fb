/*
 * Checks the three ways the earn-comments dialog grants comments to one signed-in user: a rewarded
 * video, an in-app purchase and installing a partner app. Each test signs in, opens home, waits
 * for the feed and then clicks one dialog button, using openEarnDialog for that shared path.
 * Results are read from the stub server through serverComments. The user starts at 5 comments, so
 * every expectation is a change from that number: a video adds 3, a purchase adds 20, and 10 added
 * on the server shows on home once it resumes.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dramebex.giveaway.activity.EarnCmtActivity;
import com.dramebex.giveaway.activity.HomeActivity;
import com.dramebex.giveaway.dialog.GiveAwayCustomDialog;
import com.dramebex.giveaway.dialog.GiveAwayEarnCmtDialog;
import com.dramebex.giveaway.stubserver.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J15 to J17: the three ways of the earn-comments dialog. */
public class EarnTest extends AppTestBase {

    /**
     * Reads the count from the stub server rather than from the screen, so it shows what the app
     * reported back, whether or not any view has refreshed yet.
     */
    private int serverComments() {
        return server.userByEmail("asha@giveaway.example").commentsLeft;
    }

    private static GiveAwayEarnCmtDialog openEarnDialog(Activity home) {
        ViewGroup rows = home.findViewById(R.id.competitionscontainer);
        // Five rows is the feed's first page, so home has finished its first load before the earn
        // button is clicked.
        waitUntil("the feed", () -> rows.getChildCount() >= 5);
        home.findViewById(R.id.btnhomeearncmt).performClick();
        return shownDialog(GiveAwayEarnCmtDialog.class);
    }

    @Test
    public void watchingTheRewardedVideoEarnsComments() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        GiveAwayEarnCmtDialog earn = openEarnDialog(AppHost.launch(HomeActivity.class, new Intent()));
        // The label joins its two parts with CRLF, and the 3 here matches the jump from 5 to 8
        // checked below.
        assertEquals("WATCH VIDEO\r\n(3 COMMENTS)", ((TextView) earn.findViewById(R.id.btnwatchvideo)).getText().toString());
        earn.findViewById(R.id.btnwatchvideo).performClick();

        // Picks up the activity that the click started, waiting at most WAIT for it.
        Activity video = AppHost.followStart(WAIT);
        assertTrue(video instanceof EarnCmtActivity);
        // Polled because the reward reaches the server some time after the click: 5 starting
        // comments plus 3 for the video gives 8.
        waitUntil("the server's comments", () -> serverComments() == 8);
        waitUntil("the toast", () -> "You have now 8 comments".equals(ShadowToast.getTextOfLatestToast()));
        // The video screen finishes itself once the reward has been granted and announced.
        assertTrue(video.isFinishing());
    }

    @Test
    public void aVideoThatFailsAsksToTryAgain() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // Clearing the cached video unit id is what makes the video fail to load in this test.
        AppCache.ADMOB_VIDEO_ID = "";
        Activity video = AppHost.launch(EarnCmtActivity.class, new Intent());

        GiveAwayCustomDialog failed = shownDialog(GiveAwayCustomDialog.class);
        assertEquals("Please try again", ((TextView) failed.rootView.findViewById(R.id.txtmsg)).getText().toString());
        failed.rootView.findViewById(R.id.btndialog).performClick();
        assertTrue(video.isFinishing());
        // The count stays at the starting 5, so a failed video grants nothing.
        assertEquals(5, serverComments());
    }

    @Test
    public void purchaseEarnsCommentsOnlyOncePaid() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        Activity home = AppHost.launch(HomeActivity.class, new Intent());
        openEarnDialog(home).findViewById(R.id.btnpurchase).performClick();
        // With no product configured in the billing stub, the product query comes back empty, the
        // app shows this toast and no comments are added.
        waitUntil("no product", () -> "skuDetails is empty onSkuDetailsResponse".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, serverComments());

        // Arms the billing stub so that the next purchase of this product succeeds at this price.
        BillingClient.payForNextPurchase("giveaway_comments", "Rs 10");
        openEarnDialog(home).findViewById(R.id.btnpurchase).performClick();
        // 5 + 20 for the purchase gives 25 on the server, and the home counter must follow it.
        waitUntil("the server's comments", () -> serverComments() == 25);
        waitUntil("the home counter", () -> textOf(decor(home), R.id.txtcommentsleft).equals("25 left"));
    }

    @Test
    public void installingTheAppOpensItsReferrerUrlAndRefreshesOnReturn() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // A controller is used instead of AppHost.launch so the same home instance can be taken
        // through pause and resume below.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        openEarnDialog(home).findViewById(R.id.btninstallapp).performClick();

        Intent install = nextStart();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The referrer is the URL-encoded query via=giveaway&emailid=<user's email>, which ties
        // the install to this account.
        assertEquals("market://details?id=com.example.partnerapp&referrer=via%3Dgiveaway%26emailid%3Dasha%40giveaway.example",
                install.getDataString());

        // Credits the install reward directly on the server, as if it came in while the user was
        // in the store.
        server.userByEmail("asha@giveaway.example").commentsLeft += 10;
        // A full background-and-return cycle; the return makes home reload the user, so the
        // counter shows 5 + 10 = 15.
        controller.pause().stop().restart().start().resume();
        waitUntil("the refreshed counter", () -> textOf(decor(home), R.id.txtcommentsleft).equals("15 left"));

        // Back from the store with the account blocked meanwhile.
        openEarnDialog(home).findViewById(R.id.btninstallapp).performClick();
        // Consumes the store intent, whose content was already checked above.
        nextStart();
        server.blockedEmails.add("asha@giveaway.example");
        controller.pause().stop().restart().start().resume();
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
        // Tears down the activity held by the controller.
        controller.pause().stop().destroy();
    }
}
