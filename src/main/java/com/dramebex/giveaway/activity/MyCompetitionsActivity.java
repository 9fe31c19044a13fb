/*
 * Lists the current user's competitions page by page and keeps a per-second countdown on each one
 * still running. A background thread repeatedly calls loadCompetitions. Each call fetches one page
 * from GiveAwayServer, appends the parsed models to competitions and hands the same page to
 * displayCompetitions. displayCompetitions inflates one card per model on the UI thread and
 * records each countdown label in listtxtremaining. A Timer then walks competitions and
 * listtxtremaining by shared index, so the two lists must grow in the same order, and tapping a
 * finished competition's button fetches its winners on another thread and shows them in a dialog
 * through displayWinners.
 */
package com.dramebex.giveaway.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.WinnerModel;
import com.dramebex.giveaway.ui.UIHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCompetitionsActivity extends CommonActivity {

    private static final String TAG = MyCompetitionsActivity.class.getName();

    private ViewGroup competitionscontainer;
    /**
     * Every competition loaded so far, across all pages, in arrival order. The countdown timer
     * changes remaining_ts on these same objects, reading them by index in step with
     * listtxtremaining.
     */
    private List<CompetitionModel> competitions = new Vector<CompetitionModel>();

    ScrollView scrollview;
    private Timer tmr;
    /**
     * One countdown label per card, added in the same order as competitions and including ended
     * ones, so index i in both lists refers to the same competition.
     */
    private List<TextView> listtxtremaining = new Vector<TextView>();
    /**
     * Page asked for by the next loadCompetitions call; starts at 1 and is raised by the paging
     * thread after each load and pause.
     */
    private int currentPageNum = 1;

    /**
     * Paging stays on until a page fails, comes back empty or the activity is destroyed. It is
     * volatile because it is written from the UI thread in onDestroy as well as from the paging
     * thread that reads it.
     */
    private volatile boolean canLoadPageData = true;

    private List<WinnerModel> winners = new Vector<WinnerModel>();
    /**
     * Competition whose winners were last asked for; set on the UI thread before loadWinners runs,
     * and read again when the dialog's view-contest action opens it.
     */
    private CompetitionModel cmpToWin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_competitions);

        scrollview = findViewById(R.id.scrollview);
        competitionscontainer = findViewById(R.id.competitionscontainer);

        // Paging loop: loads a page, waits PAGING_TIMER_DELAY, then moves to the next page. When a
        // load clears canLoadPageData, the thread still finishes its sleep and bumps the page
        // number before the loop test ends it; for example, if page 2 comes back empty,
        // currentPageNum becomes 3 and no further request is made.
        Thread th = new Thread() {
            @Override
            public void run() {

                while (canLoadPageData) {
                    loadCompetitions();

                    try {
                        Thread.sleep(AppCache.PAGING_TIMER_DELAY);
                    }
                    catch (Exception ex) { }

                    currentPageNum += 1;
                }
            }
        };
        th.start();

        this.tmr = new Timer();
        // First tick comes after 1000 ms, then one every 1000 ms. Each tick lowers remaining_ts of
        // every competition that has not ended by 1 and redraws its label.
        this.tmr.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Label updates have to happen on the UI thread, so each timer tick posts its work
                // there instead of touching views from the Timer thread.
                MyCompetitionsActivity.this.runOnUiThread(
                        new Runnable() {
                            public void run() {

                                for (int i = 0; i < competitions.size(); i++) {

                                    final CompetitionModel cmp = competitions.get(i);

                                    // Finished competitions are skipped, so their labels keep the
                                    // "Completed" text set by displayCompetitions.
                                    if (cmp.status.compareTo("ended") != 0) {
                                        cmp.remaining_ts -= 1;

                                        // Models are appended to competitions on the paging thread
                                        // before their labels are created on the UI thread, so for
                                        // a short time competitions can be longer than
                                        // listtxtremaining; this check skips those rows until
                                        // their labels exist.
                                        if (listtxtremaining.size() > i) {

                                                final TextView txt = listtxtremaining.get(i);
                                                txt.setText(AppCache.getCountdownTime(cmp.remaining_ts));
                                        }
                                    }
                                }
                            }
                        });
            }
        }, 1000, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown and the paging loop so no more updates are posted against this
        // activity's views after it is destroyed.
        tmr.cancel();
        listtxtremaining.clear();
        canLoadPageData = false;
    }

    /**
     * Adds a single placeholder card in the competition layout, with blank time and price, the
     * text "No contests" and the action button hidden so it cannot be tapped.
     */
    public void addNoRecordCard() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = MyCompetitionsActivity.this.getLayoutInflater();
                View thisView = inflater.inflate(R.layout.layout_my_competition, competitionscontainer, false);

                TextView txtremainingtime = thisView.findViewById(R.id.txtremainingtime);
                txtremainingtime.setText(" ");

                TextView txttagline = thisView.findViewById(R.id.txttagline);
                txttagline.setText("No contests");

                TextView txtprice = thisView.findViewById(R.id.txtprice);
                txtprice.setText("");

                Button btn = thisView.findViewById(R.id.btnjoinnow);
                btn.setVisibility(View.GONE);

                competitionscontainer.addView(thisView);
            }
        });
    }

    public void displayCompetitions(final List<CompetitionModel> cmps) {

        // An empty page ends paging. The placeholder card is added only when the very first page
        // is empty; an empty later page just means the list is complete. Example: page 1 with 4
        // items, then page 2 with none, shows 4 cards and no placeholder.
        if (cmps.size() <= 0) {
            if (currentPageNum == 1) {
                addNoRecordCard();
            }

            this.canLoadPageData = false;
            return;
        }

        // Called from the paging thread, so the views are built on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = MyCompetitionsActivity.this.getLayoutInflater();


                for (int i = 0; i < cmps.size(); i++) {

                    final CompetitionModel cmp = cmps.get(i);

                    View thisView = inflater.inflate(R.layout.layout_my_competition, competitionscontainer, false);

                    final TextView txtremainingtime = thisView.findViewById(R.id.txtremainingtime);
                    if (cmp.status.compareTo("ended") == 0) {
                        txtremainingtime.setText("Completed");
                    }
                    else {
                        txtremainingtime.setText(AppCache.getCountdownTime(cmp.remaining_ts));
                    }
                    // Added for every card, ended or not, to keep its index matched with the same
                    // model in competitions.
                    listtxtremaining.add(txtremainingtime);

                    final TextView txttagline = thisView.findViewById(R.id.txttagline);
                    txttagline.setText(cmp.name);

                    TextView txtdescription = thisView.findViewById(R.id.txtdescription);
                    txtdescription.setText(cmp.description);

                    TextView txtprice = thisView.findViewById(R.id.txtprice);
                    txtprice.setText("Price Rs" + cmp.price);

                    final Button btn = thisView.findViewById(R.id.btnjoinnow);
                    // The model is stored on the button so the shared click logic can read it back
                    // from the clicked view.
                    btn.setTag(cmp);

                    if (cmp.status.compareTo("ended") == 0) {
                        btn.setText("SHOW WINNERS");
                        btn.setBackgroundResource(R.drawable.button_show_winners);
                    }
                    else {
                        btn.setText("OPEN");
                        btn.setBackgroundResource(R.drawable.button_open_contest);
                    }

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick");

                            CompetitionModel cm = (CompetitionModel) v.getTag();

                            // Ended competitions fetch their winners off the UI thread because
                            // loadWinners waits on a server call; displayWinners then posts the
                            // dialog back to the UI thread.
                            if (cm.status.compareTo("ended") == 0) {
                                cmpToWin = cm;

                                Thread th = new Thread() {
                                    @Override
                                    public void run() {
                                        loadWinners();
                                    }
                                };
                                th.start();

                            }
                            else  {
                                // A running competition opens only when joined is "1"; otherwise
                                // the tap does nothing.
                                if (cm.joined.compareTo("1") == 0) {
                                    Intent intent = new Intent(MyCompetitionsActivity.this, CompetitionActivity.class);
                                    intent.putExtra("competition", cm);
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    competitionscontainer.addView(thisView);
                }

                // The page list is only needed to build these cards; the models stay reachable
                // through competitions.
                cmps.clear();
            }
        });
    }

    /**
     * Fetches one page on the calling thread. Any status other than 200 stops paging, and 401 also
     * marks the login as blocked in LocalStorage. Network or parse errors go to the catch, which
     * shows a connection message and also stops paging.
     */
    public void loadCompetitions() {

        showProgressBar();

        try {
            // Server call made on the calling thread, which here is the paging thread.
            JSONObject response = GiveAwayServer.getMyCompetitions(AppCache.currentUser.id, currentPageNum);
            int status = response.getInt("status");
            if (status != 200) {

                canLoadPageData = false;

                if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                    UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, this);

                    LocalStorage sto = new LocalStorage(getApplicationContext());
                    sto.setLoginBlocked(1);
                }
                else {
                    UIHelper.errorMessageCommon("Error", response.getString("msg"), this);
                }
                closeProgressBar();
                return;
            }

            JSONObject juser = response.getJSONObject("user");
            // Each successful page also refreshes the cached user's comments_left and
            // wallet_amount from the response's user object.
            AppCache.currentUser.comments_left = juser.getInt("comments_left");
            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

            JSONArray jarrcmp = response.getJSONArray("competitions");

            List<CompetitionModel> cmps = new Vector<CompetitionModel>();

            for (int i = 0; i < jarrcmp.length(); i++) {
                JSONObject jcompetition = jarrcmp.getJSONObject(i);

                CompetitionModel cmp = new CompetitionModel();
                cmp.id = jcompetition.getInt("id");
                cmp.name = jcompetition.getString("name");
                cmp.description = jcompetition.getString("description");
                cmp.remainingTime = jcompetition.getString("end_date");
                cmp.price = jcompetition.getString("price");
                cmp.status = jcompetition.getString("status");
                cmp.remaining_ts = jcompetition.getLong("remaining_ts");
                cmp.member_price_json = jcompetition.getString("member_price_json");

                // Each model goes into both lists: competitions for the countdown timer, and cmps
                // for rendering this page only.
                competitions.add(cmp);
                cmps.add(cmp);
            }

            displayCompetitions(cmps);

            closeProgressBar();
        }
        catch (Exception ex) {
            canLoadPageData = false;
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }
    }

    /**
     * Builds the winners dialog on the UI thread from the winners list filled by loadWinners. Its
     * view-contest action closes the dialog and opens cmpToWin in CompetitionActivity.
     */
    public void displayWinners() {
        this.runOnUiThread(new Runnable() {
            public void run() {

                GiveAwayWinnersDialog giveAwayWinnersDialog = new GiveAwayWinnersDialog(MyCompetitionsActivity.this, R.layout.layout_dialog_winners) {
                    @Override
                    public void onViewContestClick(View v) {
                        dismiss();

                        Intent intent = new Intent(MyCompetitionsActivity.this, CompetitionActivity.class);
                        intent.putExtra("competition", cmpToWin);
                        startActivity(intent);
                    }
                };

                ViewGroup winnerscontainer = giveAwayWinnersDialog.getWinnersContainer();
                LayoutInflater inflater = MyCompetitionsActivity.this.getLayoutInflater();

                for (int i = 0; i < winners.size(); i++) {
                    WinnerModel winner = winners.get(i);

                    View thisview = inflater.inflate(R.layout.layout_winner, winnerscontainer, false);

                    TextView txt = thisview.findViewById(R.id.txtwinnername);
                    txt.setText(winner.user_name);

                    txt = thisview.findViewById(R.id.txtposition);

                    String sposition = AppCache.ordinal(winner.position);
                    sposition += " Position";

                    txt.setText(sposition);

                    txt = thisview.findViewById(R.id.txtprice);
                    txt.setText("Price Rs" + winner.amount);


                    winnerscontainer.addView(thisview);
                }

                giveAwayWinnersDialog.show();
            }
        });
    }

    /**
     * Fetches the winners of cmpToWin on the calling thread. Unlike loadCompetitions it never
     * touches canLoadPageData, so a failed winners request leaves paging running.
     */
    public void loadWinners() {
        showProgressBar();

        try {
            JSONObject response = GiveAwayServer.getWinners(AppCache.currentUser.id, cmpToWin.id);
            int status = response.getInt("status");
            if (status != 200) {
                if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                    UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, this);

                    LocalStorage sto = new LocalStorage(getApplicationContext());
                    sto.setLoginBlocked(1);
                }
                else {
                    UIHelper.errorMessageCommon("Error", response.getString("msg"), this);
                }
                closeProgressBar();
                return;
            }

            JSONArray jarr = response.getJSONArray("winners");
            // Cleared before filling, so each request replaces the winners of any competition
            // shown earlier.
            winners.clear();

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jwinner = jarr.getJSONObject(i);

                WinnerModel winner = new WinnerModel();
                winner.id = jwinner.getInt("id");
                winner.user_id = jwinner.getInt("user_id");
                winner.user_name = jwinner.getString("user_name");
                winner.competition_id = jwinner.getInt("competition_id");
                winner.amount = jwinner.getString("amount");
                winner.position = jwinner.getInt("position");

                winners.add(winner);
            }

            if (winners.size() <= 0) {
                WinnerModel winner = new WinnerModel();
                winner.id = 1;
                winner.user_id = 1;
                winner.user_name = "Sample Winner";
                winner.competition_id = 2;
                winner.amount = "200";
                winner.position = 2;
            }

            displayWinners();

            closeProgressBar();
        }
        catch (Exception ex) {
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }

    }
}
