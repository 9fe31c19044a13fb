/*
 * Shows the signed-in user's earnings as a list of cards that is filled one page at a time. A
 * background thread started in onCreate calls loadCompetitions, sleeps for
 * AppCache.PAGING_TIMER_DELAY, then advances currentPageNum. It repeats until canLoadPageData is
 * cleared. That happens on an empty page, a non-200 status, any exception, or onDestroy. Each page
 * is parsed into WinnerModel objects, which are appended to winners and passed to
 * displayCompetitions. displayCompetitions inflates one card per entry on the UI thread, and an
 * empty first page yields a single "No earnings" card.
 */
package com.dramebex.giveaway.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.model.WinnerModel;
import com.dramebex.giveaway.ui.UIHelper;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarningsActivity extends CommonActivity {
    private static final String TAG=EarningsActivity.class.getName();

    /**
     * Accumulates every parsed entry across all pages loaded so far.
     */
    private List<WinnerModel> winners = new Vector<WinnerModel>();
    private ViewGroup competitionscontainer;

    /**
     * Pages are numbered from 1; displayCompetitions compares against 1 to tell a user with no
     * earnings apart from paging past the last page.
     */
    private int currentPageNum = 1;
    /**
     * Volatile so the paging thread sees the false written by onDestroy or by the error paths
     * without extra locking.
     */
    private volatile boolean canLoadPageData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        competitionscontainer = findViewById(R.id.competitionscontainer);

        // Order per pass is load, sleep, increment. Example: page 1 loads, then after the delay
        // page 2 loads, and so on. A pass that clears the flag still increments once before the
        // loop test ends the thread.
        Thread dataThread = new Thread() {
            public void run() {
                while (canLoadPageData) {
                    loadCompetitions();
                    try {
                        // An interrupted sleep is ignored and paging simply goes on to the next
                        // page.
                        Thread.sleep(AppCache.PAGING_TIMER_DELAY);
                    } catch (Exception e) {
                    }
                    currentPageNum++;
                }
            }
        };

        dataThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the paging loop, so it stops loading pages for this activity once it is destroyed.
        canLoadPageData = false;
    }

    /**
     * Reuses the winner card layout with name and price blanked. It is posted to the UI thread
     * because it is reached from the paging thread.
     */
    public void addNoRecordCard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getLayoutInflater().inflate(R.layout.layout_winner, competitionscontainer, false);
                TextView txtwinnername = view.findViewById(R.id.txtwinnername);
                txtwinnername.setText("");

                TextView txtposition = view.findViewById(R.id.txtposition);
                txtposition.setText("No earnings");

                TextView txtprice = view.findViewById(R.id.txtprice);
                txtprice.setText("");

                competitionscontainer.addView(view);
            }
        });
    }

    public void displayCompetitions(final List<WinnerModel> cmps) {
        // Example: page 1 empty means no earnings, so one placeholder card is shown; page 3 empty
        // after two full pages adds nothing. In both cases paging stops.
        if (cmps.size() <= 0) {
            if (currentPageNum == 1) {
                //no records
                addNoRecordCard();
            }
            canLoadPageData = false;
            return;
        }

        // Views may only be changed on the UI thread, so the cards are built in a posted Runnable
        // that runs after this method returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LayoutInflater inflater = getLayoutInflater();
                for (int i = 0; i < cmps.size(); i++) {
                    WinnerModel cm = cmps.get(i);
                    final View view = inflater.inflate(R.layout.layout_winner, competitionscontainer, false);

                    TextView txtwinnername = view.findViewById(R.id.txtwinnername);
                    txtwinnername.setText(cm.competition_name);

                    TextView txtposition = view.findViewById(R.id.txtposition);
                    // Example: position 2 is shown as "Position#2".
                    txtposition.setText("Position#" + String.valueOf(cm.position));

                    TextView txtearnings = view.findViewById(R.id.txtprice);
                    // amount is shown as the exact string the server sent, with no number
                    // formatting.
                    txtearnings.setText("Price Rs" + cm.amount);

                    competitionscontainer.addView(view);
                }

                // Empties only this page's list after rendering; the same objects stay referenced
                // from winners.
                cmps.clear();
            }
        });
    }

    /**
     * Runs on the paging thread and blocks on the network request for currentPageNum of
     * AppCache.currentUser.id.
     */
    public void loadCompetitions() {
        showProgressBar();

        try {
            JSONObject jobj=GiveAwayServer.getEarnings(AppCache.currentUser.id,currentPageNum);
            int status=jobj.getInt("status");
            // Any non-200 status ends paging. The blocked status also stores the login-blocked
            // flag, which MainActivity checks on the next launch to drop the saved user.
            if(status!=200){
                canLoadPageData=false;
                if(status==AppCache.ACCOUNT_BLOCKED_STATUS){
                    UIHelper.errorMessageCommon("Error",AppCache.ACCOUNT_BLOCKED_MSG,this);
                    LocalStorage dm=new LocalStorage(getApplicationContext());
                    dm.setLoginBlocked(1);
                }
                else {
                    UIHelper.errorMessageCommon("Error", jobj.getString("msg"), this);
                }
                closeProgressBar();
                return;
            }
            // Each entry must carry all seven keys read below. A missing key throws, and the catch
            // then stops paging and shows the internet error message.
            JSONArray competitions = jobj.getJSONArray("earnings");
            List<WinnerModel> pagewinners = new Vector<WinnerModel>();
            for (int i = 0; i < competitions.length(); i++) {
                JSONObject jearning = competitions.getJSONObject(i);
                WinnerModel winner = new WinnerModel();
                winner.id = jearning.getInt("id");
                winner.user_id = jearning.getInt("user_id");
                winner.user_name = jearning.getString("user_name");
                winner.competition_id = jearning.getInt("competition_id");
                winner.amount = jearning.getString("amount");
                winner.position = jearning.getInt("position");
                winner.competition_name = jearning.getString("competition_name");


                // winners keeps every page loaded so far, while pagewinners holds only this page
                // for display.
                winners.add(winner);
                pagewinners.add(winner);
            }

            displayCompetitions(pagewinners);

            closeProgressBar();
        } catch (Exception e) {
            // Every failure here, including malformed JSON, is reported with the same internet
            // error message.
            canLoadPageData=false;
            closeProgressBar();
            UIHelper.errorMessageCommon("Error",AppCache.INTERNET_ERROR_MSG,this);
        }
    }
}
