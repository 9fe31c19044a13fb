/*
 * Covers the list screens reached from the menu (my contests, earnings and payouts) and the
 * withdraw form, each fed with data placed directly on the stub server. winContestThree sets up a
 * contest that the signed-in user has won. launchAndWaitForRows waits for rows in a named
 * container, and openWithdrawWithWallet and request drive the withdraw form. Other tests check
 * refusals shown as server messages, an unreachable server that must stop paging, and the card
 * each list shows when it is empty.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dramebex.giveaway.activity.CompetitionActivity;
import com.dramebex.giveaway.activity.EarningsActivity;
import com.dramebex.giveaway.activity.MyCompetitionsActivity;
import com.dramebex.giveaway.activity.PayoutsActivity;
import com.dramebex.giveaway.activity.WithdrawActivity;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.UserModel;
import com.dramebex.giveaway.stubserver.ApiServer;
import com.dramebex.giveaway.stubserver.AppHost;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** J11 to J14: my contests, earnings, withdraw and payouts. */
public class ListsTest extends AppTestBase {

    /** The user comments last on contest 3, and it ends: first place, Rs200. */
    private void winContestThree(UserModel user) throws Exception {
        // Joins before commenting; as the only commenter, the user takes first place once the
        // contest ends.
        GiveAwayServer.joinCompetition(String.valueOf(user.id), "3");
        GiveAwayServer.addComment(String.valueOf(user.id), "3", "mine");
        // One millisecond in the past, so the contest counts as ended on any later read.
        server.competition(3).endMillis = System.currentTimeMillis() - 1;
    }

    @Test
    public void myContestsArePagedAndOpenOrShowWinners() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        // These five joins plus contest 3 from winContestThree give six rows.
        for (String id : Arrays.asList("1", "2", "4", "5", "7")) {
            GiveAwayServer.joinCompetition(String.valueOf(me.id), id);
        }
        winContestThree(me);

        ViewGroup rows = launchAndWaitForRows(MyCompetitionsActivity.class, R.id.competitionscontainer, 6);
        // The rows come in contest id order, 1 to 7, even though contest 3 was joined last.
        assertEquals(Arrays.asList("Smartphone Giveaway", "Cash Rush", "Ten Minute Sprint", "Daily Jackpot", "Weekend Bonanza", "Evening Special"),
                rowTexts(rows, R.id.txttagline));
        assertEquals("Completed", textOf(rows.getChildAt(2), R.id.txtremainingtime));
        assertEquals("SHOW WINNERS", textOf(rows.getChildAt(2), R.id.btnjoinnow));
        assertEquals("OPEN", textOf(rows.getChildAt(0), R.id.btnjoinnow));
        // This list shows only the first prize, unlike the full tier text in the home feed.
        assertEquals("Price Rs15000", textOf(rows.getChildAt(0), R.id.txtprice));

        rows.getChildAt(0).findViewById(R.id.btnjoinnow).performClick();
        Intent opened = nextStart();
        assertEquals(CompetitionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, ((CompetitionModel) opened.getSerializableExtra("competition")).id);

        rows.getChildAt(2).findViewById(R.id.btnjoinnow).performClick();
        GiveAwayWinnersDialog winners = shownDialog(GiveAwayWinnersDialog.class);
        assertEquals(Collections.singletonList("Asha Rao"), rowTexts(winners.getWinnersContainer(), R.id.txtwinnername));
        winners.findViewById(R.id.btnopencontest).performClick();
        assertEquals(3, ((CompetitionModel) nextStart().getSerializableExtra("competition")).id);
        // Opening the winners and then the contest neither reloads the list nor adds rows.
        assertEquals(6, rows.getChildCount());
    }

    @Test
    public void earningsListTheUsersWins() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        winContestThree(me);

        ViewGroup rows = launchAndWaitForRows(EarningsActivity.class, R.id.competitionscontainer, 1);
        assertEquals("Ten Minute Sprint", textOf(rows.getChildAt(0), R.id.txtwinnername));
        // Earnings put the contest name in the winner-name view and number the place as
        // Position#N.
        assertEquals("Position#1", textOf(rows.getChildAt(0), R.id.txtposition));
        assertEquals("Price Rs200", textOf(rows.getChildAt(0), R.id.txtprice));
    }

    @Test
    public void listsStopPagingWhenTheServerCannotBeReached() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        // From here every request fails as if the network were down.
        server.unreachable = true;

        for (Class<? extends Activity> screen : Arrays.asList(MyCompetitionsActivity.class, EarningsActivity.class, PayoutsActivity.class)) {
            AppHost.launch(screen, new Intent());
            // Each screen shows the connection alert, and its paging thread must end rather than
            // keep retrying.
            assertEquals("Please check your internet connection.", alertMessage());
            waitUntil("the paging thread to end", () -> !appThreadsRunning());
        }
    }

    @Test
    public void refusalsShowTheServersMessageAndCloseTheSpinner() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        // The server's wallet is lower than the one that the screen shows.
        WithdrawActivity withdraw = openWithdrawWithWallet(200.0);
        // The form still shows 200, so 60 passes its own checks and only the server refuses it
        // with its wallet of 10.
        server.userByEmail("asha@giveaway.example").wallet = 10;
        request(withdraw, "60");
        assertEquals("Insufficient balance", refusalMessage());

        winContestThree(me);
        // One row: contest 3, joined by winContestThree.
        ViewGroup rows = launchAndWaitForRows(MyCompetitionsActivity.class, R.id.competitionscontainer, 1);
        // Waits for paging to end so that the block applies to the click below and not to a page
        // load.
        waitUntil("the paging thread to end", () -> !appThreadsRunning());
        server.blockedEmails.add("asha@giveaway.example");
        rows.getChildAt(0).findViewById(R.id.btnjoinnow).performClick();
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());

        // Each of these screens also reports the block as soon as it is launched.
        AppHost.launch(MyCompetitionsActivity.class, new Intent());
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
        AppHost.launch(PayoutsActivity.class, new Intent());
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
        AppHost.launch(WithdrawActivity.class, new Intent().putExtra("is_history", "0"));
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, refusalMessage());
    }

    @Test
    public void emptyListsShowTheirNoRecordCard() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        assertEquals("No contests", textOf(launchAndWaitForRows(MyCompetitionsActivity.class, R.id.competitionscontainer, 1).getChildAt(0), R.id.txttagline));
        assertEquals("No earnings", textOf(launchAndWaitForRows(EarningsActivity.class, R.id.competitionscontainer, 1).getChildAt(0), R.id.txtposition));
        assertEquals("No payouts", textOf(launchAndWaitForRows(PayoutsActivity.class, R.id.payoutscontainer, 1).getChildAt(0), R.id.txtpaymentid));
    }

    private WithdrawActivity openWithdrawWithWallet(double wallet) {
        server.userByEmail("asha@giveaway.example").wallet = wallet;
        WithdrawActivity withdraw = AppHost.launch(WithdrawActivity.class, new Intent().putExtra("is_history", "0"));
        // The balance text uses the double's string form, so 200.0 shows as "Wallet: Rs.200.0".
        waitUntil("the balance", () -> textOf(decor(withdraw), R.id.txtuserbalance).equals("Wallet: Rs." + wallet));
        return withdraw;
    }

    private static void request(WithdrawActivity withdraw, String amount) {
        ((EditText) withdraw.findViewById(R.id.txtpayamount)).setText(amount);
        ((EditText) withdraw.findViewById(R.id.txtmobile)).setText("9876543210");
        // The submit button is found by its label rather than by id.
        viewWithText(decor(withdraw), "WITHDRAW").performClick();
    }

    @Test
    public void withdrawSendsAValidRequestAndCloses() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        WithdrawActivity withdraw = openWithdrawWithWallet(200.0);
        // 50.0 is the minimum payout taken from the cached config.
        assertEquals("Minimum Payout: Rs.50.0", textOf(decor(withdraw), R.id.txtminimumpayout));

        request(withdraw, "60");
        assertEquals("Your withdrawal request is submitted", closingAlertMessage());
        assertTrue(withdraw.isFinishing());
        ApiServer.Payout payout = server.payouts.get(0);
        assertEquals("60", payout.amount);
        // The form sends PayTM as the pay type.
        assertEquals("PayTM", payout.payType);
        assertEquals("9876543210", payout.mobile);
        // 200 − 60 = 140, both on the server and in the cached user.
        assertEquals(140.0, server.userByEmail("asha@giveaway.example").wallet, 0);
        assertEquals(140.0, AppCache.currentUser.wallet_amount, 0);
    }

    @Test
    public void withdrawRefusesInvalidLowAndUncoveredAmountsButTakesTheMinimum() throws Exception {
        signIn("Asha Rao", "asha@giveaway.example");
        WithdrawActivity withdraw = openWithdrawWithWallet(80.0);

        // Three client-side refusals in turn: not a number, below the 50 minimum and above the 80
        // wallet; none of them reaches the server.
        request(withdraw, "abc");
        assertEquals("Please enter valid payamount", alertMessage());
        request(withdraw, "49.99");
        assertEquals("Amount cannot be less than minimum amount", alertMessage());
        request(withdraw, "80.01");
        assertEquals("Insufficient balance", alertMessage());
        assertTrue(server.payouts.isEmpty());

        // Exactly the minimum is accepted, so the lower limit is inclusive.
        request(withdraw, "50");
        assertEquals("Your withdrawal request is submitted", alertMessage());
        assertEquals("50", server.payouts.get(0).amount);
    }

    @Test
    public void payoutsArePagedNewestFirstWithStatusAndDateOnly() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        server.userByEmail("asha@giveaway.example").wallet = 1000;
        // Six requests for 51 to 56, in that order; only the oldest is given a transaction id.
        for (int amount = 51; amount <= 56; amount++) {
            GiveAwayServer.addWithdraw(String.valueOf(me.id), "GPay", "9876543210", String.valueOf(amount));
        }
        server.payouts.get(0).transactionId = "TXN-51";

        ViewGroup rows = launchAndWaitForRows(PayoutsActivity.class, R.id.payoutscontainer, 6);
        View newest = rows.getChildAt(0);
        // Newest first: 56 at the top and 51 at the bottom.
        assertEquals("Rs.56", textOf(newest, R.id.txtpayamount));
        assertEquals("STATUS: PENDING", textOf(newest, R.id.txtstatus));
        // A pending payout without a transaction id shows an empty id.
        assertEquals("", textOf(newest, R.id.txtpaymentid));
        assertEquals("GPay", textOf(newest, R.id.txtpaytype));
        assertEquals("Mobile: 9876543210", textOf(newest, R.id.txtmobile));
        // The date is shown without a time.
        assertTrue(textOf(newest, R.id.txtpaydate), textOf(newest, R.id.txtpaydate).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("Rs.51", textOf(rows.getChildAt(5), R.id.txtpayamount));
        assertEquals("TXN-51", textOf(rows.getChildAt(5), R.id.txtpaymentid));
    }
}
