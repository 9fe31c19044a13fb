/*
 * Runs the home screen: it fetches pages of competitions from GiveAwayServer on a worker thread,
 * adds one card per competition, and counts their remaining time down with a one-second Timer.
 * onCreate starts the alarm service and a loader thread. That thread loads page 1, waits a second,
 * runs the spotlight tour on the UI thread, waits again, loads page 2 only if some competitions
 * arrived, and finally builds the alarm intent. Each card's button routes by status and joined
 * flag: ended competitions load winners into a dialog, joined ones open CompetitionActivity, and
 * the rest go through doJoinCompetition. The competitions list and the card views list are filled
 * in the same order and read together by index, while cmpToJoin and cmpToWin carry the clicked
 * model to the worker threads.
 */
package com.dramebex.giveaway.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.AlarmModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.TextConfigModel;
import com.dramebex.giveaway.model.WinnerModel;
import com.dramebex.giveaway.service.GiveAwayAlarmService;
import com.dramebex.giveaway.ui.RoundedRectangle;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.takusemba.spotlight.OnSpotlightStateChangedListener;
import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.shape.Circle;
import com.takusemba.spotlight.target.SimpleTarget;
import com.takusemba.spotlight.target.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends CommonActivity, which supplies showProgressBar, closeProgressBar, doEarnCommentClick and
 * the onUserCommentsRefreshed hook used here; the progress and error helpers are called from
 * worker threads as well as the UI thread.
 */
public class HomeActivity extends CommonActivity {
    private static final String TAG = HomeActivity.class.getName();
    /**
     * Holds the inflated competition cards in load order; the tour reads child 0 as the first
     * card.
     */
    private ViewGroup competitionscontainer;

    private TextView txtwalletamount;
    private TextView txtcommentsleft;

    /**
     * Drives the per-second countdown; created in onCreate and cancelled in onDestroy.
     */
    private Timer tmr;
    /**
     * Every model from every loaded page, in arrival order. It is appended on the loader thread
     * and read on the UI thread by the timer, which is why a synchronized Vector is used; index i
     * is meant to match index i of listcompsviews once its card exists.
     */
    private List<CompetitionModel> competitions = new Vector<>();
    /**
     * Card views in the same order as competitions, appended on the UI thread by
     * displayCompetitions; the timer only touches indexes that already exist here.
     */
    private List<View> listcompsviews = new Vector<>();
    private List<TextView> listtxtremaining = new Vector<>();
    /**
     * Set on every card click, whatever the branch, and read later by doJoinCompetition and the
     * join thread, so it always refers to the most recently clicked card.
     */
    private CompetitionModel cmpToJoin = null;
    /**
     * Page requested by loadCompetitions: 1 for the first fetch, switched to 2 before the second;
     * text_config is only stored while it is 1.
     */
    int currentPageNum = 1;
    /**
     * Filled by loadWinners on a worker thread and read by displayWinners on the UI thread.
     */
    private List<WinnerModel> winners = new Vector<>();
    /**
     * The ended competition whose winners are being loaded; the winners dialog passes it to
     * CompetitionActivity.
     */
    private CompetitionModel cmpToWin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        competitionscontainer = findViewById(R.id.competitionscontainer);
        txtwalletamount = findViewById(R.id.txtwalletamount);
        txtcommentsleft = findViewById(R.id.txtcommentsleft);

        // The alarm service is started on every creation of this screen, not only on the first
        // launch.
        Intent alaramservice = new Intent(getApplicationContext(), GiveAwayAlarmService.class);
        startService(alaramservice);
        // loadCompetitions blocks on the network, so the whole startup sequence runs off the UI
        // thread and posts its UI steps back with runOnUiThread.
        Thread loadcompetitiontread = new Thread() {
            @Override
            public void run() {
                loadCompetitions();

                try {
                    // The pause gives displayCompetitions time to add and lay out the first page's
                    // cards. buildSpotlightTargets measures views with getWidth and getHeight, and
                    // these read zero before layout.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }

                //For spot tour here
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because the tour looks up and measures views.
                        startSpotlightTour();
                    }
                });

                try {
                    // A second page is only requested after the paging delay and only when
                    // competitions is non-empty, so a failed or empty first page stops paging at
                    // one. Page 2's cards are appended below page 1's.
                    Thread.sleep(AppCache.PAGING_TIMER_DELAY);
                } catch (Exception ex) {
                }
                if (competitions.size() > 0) {
                    currentPageNum = 2;
                    loadCompetitions();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread after both loads have finished on this thread.
                        openDummyAlarm();
                    }
                });
            }
        };
        loadcompetitiontread.start();

        // With no signed-in user, an anonymous sign-in is started; both listeners only log, and
        // the result is not awaited before the rest of onCreate runs.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            Log.d(TAG, "fb: currentUser is null");

            Task<AuthResult> auth = FirebaseAuth.getInstance().signInAnonymously();
            auth.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    Log.d(TAG, "fb: auth onComplete");
                }
            });
            auth.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "fb: auth onFailure: " + e.getMessage());
                }
            });

            Log.d(TAG, "fb: auth started");
        } else {
            Log.e(TAG, "fb: currentUser is not null");
        }


        // Ads initialisation is asynchronous; the callback only logs the status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "admob: onInitializationComplete: " + initializationStatus.toString());
            }
        });

        // First tick after 1000 ms, then every 1000 ms. The Timer runs on its own thread, so each
        // tick posts its work to the UI thread, where the views and the models can be changed
        // together.
        tmr = new Timer();
        tmr.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick lowers remaining_ts by one for every competition not yet
                        // ended, so the countdown moves one unit per second.
                        for (int i = 0; i < competitions.size(); i++) {
                            CompetitionModel cmp = competitions.get(i);
                            if (cmp.status.compareTo("ended") == 0) {
                                continue;
                            }
                            // The decrement happens even when the card is not yet shown, so a
                            // model keeps counting from the moment it was parsed.
                            cmp.remaining_ts--;

                            // Models are added on the loader thread before their cards are built
                            // on the UI thread. For example, while page 2 adds models 5 to 9,
                            // listcompsviews may still hold 5 views, so indexes 5 to 9 count down
                            // without touching a view.
                            if (listcompsviews.size() > i) {
                                View v = listcompsviews.get(i);
                                TextView rt = v.findViewById(R.id.txtremainingtime);
                                rt.setText(AppCache.getCountdownTime(cmp.remaining_ts));
                                // Example: remaining_ts of 2 shows 1 on the next tick and 0 on the
                                // one after. At 0 the status becomes "ended", later ticks skip it,
                                // and the card's click now loads winners.
                                if (cmp.remaining_ts <= 0) {
                                    cmp.status = "ended";
                                    competitions.set(i, cmp);

                                    // The button is found again from the card view, so the same
                                    // button the click handler reads its tag from is relabelled.
                                    Button btnj = v.findViewById(R.id.btnjoinnow);
                                    btnj.setText("SHOW WINNERS");
                                    btnj.setBackgroundResource(R.drawable.button_show_winners);
                                }
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);

        //For FCM Services
        handleFirebaseThings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the wallet and comments values from AppCache.currentUser every time the screen
        // comes back to the front.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks; without it the timer thread would keep posting updates
        // for this destroyed screen's views.
        tmr.cancel();
        listtxtremaining.clear();
        listcompsviews.clear();
    }

    @Override
    protected void onUserCommentsRefreshed() {
        Log.d(TAG, "onUserCommentsRefreshed");
        refreshUserInfo();
    }

    public void refreshUserInfo() {
        // Posted to the UI thread because loadCompetitions calls this from the loader thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtwalletamount.setText("Rs " + String.valueOf(AppCache.currentUser.wallet_amount));
                txtcommentsleft.setText(String.valueOf(AppCache.currentUser.comments_left) + " left");
            }
        });
    }

    /**
     * Hands the click to the inherited doEarnCommentClick with false.
     */
    public void earnCommentClick(View v) {
        Log.d(TAG, "earnCommentClick");
        doEarnCommentClick(false);
    }

    public void withdrawClick(View v) {
        Log.d(TAG, "withdrawClick");
        Intent i = new Intent(this, WithdrawActivity.class);
        // The history flag is passed as the string "0", not a boolean.
        i.putExtra("is_history", "0");
        startActivity(i);
    }

    /**
     * This runs on a worker thread because the server call blocks. cmpToJoin must be set before
     * calling it. On success the app subscribes to that competition's topic and opens
     * CompetitionActivity with the model in the "competition" extra. It returns whether the join
     * succeeded.
     */
    public boolean doJoinCompetition() {
        try {
            String userid = String.valueOf(AppCache.currentUser.id);
            String compid = String.valueOf(cmpToJoin.id);

            // The progress bar is shown before the blocking server call and is closed on both the
            // success path and the error path below.
            showProgressBar();
            JSONObject jsonobj = GiveAwayServer.joinCompetition(userid, compid);
            // A refused join, for example of a competition that has just ended, is an error too.
            if (jsonobj.getInt("status") != 200) {
                throw new Exception(jsonobj.getString("msg"));
            }

            closeProgressBar();

            // The app subscribes to the competition's topic only after the server returned status
            // 200.
            subscribeToCompetitionChannel(cmpToJoin);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(HomeActivity.this, CompetitionActivity.class);
                    i.putExtra("competition", cmpToJoin);
                    startActivity(i);
                }
            });
            return true;
        } catch (Exception ex) {
            // Network errors, missing JSON keys and refused joins all end here. The bar is closed
            // first, the message from the exception is shown, and false tells the caller not to
            // mark the model joined.
            closeProgressBar();
            Log.e(TAG, "Exception: " + ex.getMessage());
            UIHelper.errorMessageCommon("Exception", ex.getMessage(), HomeActivity.this);
            return false;
        }
    }

    /**
     * Appends one card per model to the container and never removes cards, so each call adds below
     * what is already there. Views are created on the UI thread because callers run on worker
     * threads.
     */
    public void displayCompetitions(final List<CompetitionModel> cmps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();

                for (int i = 0; i < cmps.size(); i++) {
                    final CompetitionModel cmp = cmps.get(i);

                    View currentlayout = inflater.inflate(R.layout.layout_home_competition, competitionscontainer, false);

                    TextView txtremainingtime = currentlayout.findViewById(R.id.txtremainingtime);
                    // Ended competitions show "Completed" instead of a countdown; ongoing ones
                    // start from their current remaining_ts.
                    if (cmp.status.compareTo("ended") == 0) {
                        txtremainingtime.setText("Completed");
                    } else {
                        txtremainingtime.setText(AppCache.getCountdownTime(cmp.remaining_ts));
                    }
                    TextView txttagline = currentlayout.findViewById(R.id.txttagline);
                    txttagline.setText(cmp.name);

                    TextView txtdescription = currentlayout.findViewById(R.id.txtdescription);
                    txtdescription.setText(cmp.description);

                    TextView txtprice = currentlayout.findViewById(R.id.txtprice);
                    txtprice.setText("Price Rs" + cmp.price);
                    // The text ends up empty, and it stays empty if member_price_json cannot be
                    // parsed, because the catch leaves it unchanged.
                    txtprice.setText("");

                    try {
                        // member_price_json must be a JSON array of objects with member_count and
                        // price_amount. For example,
                        // [{"member_count":"1","price_amount":"500"},{"member_count":"3","price_amount":"100"}]
                        // gives two paragraphs: ordinal(1) + " price of Rs500 for 1 member(s)" and
                        // then ordinal(2) + " price of Rs100 for 3 member(s)", each followed by a
                        // blank line.
                        JSONArray pricearray = new JSONArray(cmp.member_price_json);
                        String pricestr = "";
                        for (int pi = 0; pi < pricearray.length(); pi++) {
                            JSONObject pricejsonobj = pricearray.getJSONObject(pi);
                            String member_count = pricejsonobj.getString("member_count");
                            String price_amount = pricejsonobj.getString("price_amount");

                            pricestr += AppCache.ordinal(pi + 1) + " price of Rs" + price_amount + " for " + member_count + " member(s)";
                            pricestr += "\r\n\r\n";
                        }
                        txtprice.setText(pricestr);
                    } catch (Exception ex) {
                        Log.e(TAG, "Excpetion in member_price_json: " + ex.getMessage());
                    }

                    final Button btnjoinnow = currentlayout.findViewById(R.id.btnjoinnow);
                    // Ended takes priority over joined, so a joined competition that has ended
                    // shows SHOW WINNERS, not OPEN.
                    if (cmp.status.compareTo("ended") == 0) {
                        btnjoinnow.setText("SHOW WINNERS");
                        btnjoinnow.setBackgroundResource(R.drawable.button_show_winners);
                    } else if (cmp.joined.compareTo("1") == 0) {
                        btnjoinnow.setText("OPEN");
                        btnjoinnow.setBackgroundResource(R.drawable.button_open_contest);
                    } else {
                        btnjoinnow.setText("JOIN NOW");
                        btnjoinnow.setBackgroundResource(R.drawable.button_join_now);
                    }

                    // The tag holds the same model object that is stored in competitions, so a
                    // status changed by the timer is what the click sees.
                    btnjoinnow.setTag(cmp);
                    btnjoinnow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "onClick");
                            // The model is read from the tag rather than captured from the loop,
                            // so the click follows any change made to that object.
                            final CompetitionModel cmpmodel = (CompetitionModel) view.getTag();
                            cmpToJoin = cmpmodel;
                            if (cmpmodel.status.compareTo("ended") == 0) {
                                cmpToWin = cmpmodel;
                                // loadWinners does network I/O, so it runs on its own thread and
                                // posts the dialog itself.
                                Thread winnerthread = new Thread() {
                                    @Override
                                    public void run() {
                                        loadWinners();
                                    }
                                };
                                winnerthread.start();
                            } else if (cmpmodel.joined.compareTo("1") == 0) {
                                // Already joined: opens the competition directly without calling
                                // the server.
                                Intent i = new Intent(HomeActivity.this, CompetitionActivity.class);
                                i.putExtra("competition", cmpToJoin);
                                startActivity(i);
                            } else {
                                // The join runs on a new thread. After a successful join the model is
                                // marked joined and the label becomes OPEN, so a second click opens
                                // the competition instead of joining again.
                                final Button btnj = (Button) view;
                                Thread t = new Thread(){
                                    @Override
                                    public void run() {
                                        if (!doJoinCompetition()) {
                                            return;
                                        }

                                        cmpToJoin.joined = "1";

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnj.setText("OPEN");
                                            }
                                        });
                                    }
                                };
                                t.start();
                            }
                        }
                    });

                    // Adding to the container and to listcompsviews in the same loop keeps view
                    // order equal to the order in which loadCompetitions appended the models to
                    // competitions.
                    competitionscontainer.addView(currentlayout);
                    listcompsviews.add(currentlayout);
                }

                // Clears only the temporary list handed over by loadCompetitions; the same models
                // remain in competitions.
                cmps.clear();
            }
        });
    }

    /**
     * Blocking call made from the loader thread. It requests page currentPageNum for the current
     * user, copies server settings into AppCache, updates the user's balance and comments, then
     * appends the parsed competitions and posts their cards.
     */
    public void loadCompetitions() {
        showProgressBar();
        try {
            JSONObject jsonobj = GiveAwayServer.getCompetitions(AppCache.currentUser.id, currentPageNum);
            int status = jsonobj.getInt("status");
            if (status != 200) {
                // A blocked account is stored in LocalStorage through setLoginBlocked(1) as well
                // as being shown to the user.
                if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                    UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, HomeActivity.this);
                    LocalStorage ls = new LocalStorage(getApplicationContext());
                    ls.setLoginBlocked(1);
                } else {
                    String err = jsonobj.getString("msg");
                    UIHelper.errorMessageCommon("Error", err, HomeActivity.this);
                }
                closeProgressBar();
                return;
            }

            // All keys read with get methods are required: a missing one throws JSONException and
            // the whole load ends in the catch with the internet error message.
            JSONObject userjobj = jsonobj.getJSONObject("user");
            JSONObject backconfig = jsonobj.getJSONObject("back_config");
            AppCache.minimumPayoutAmount = backconfig.getDouble("minimum_withdraw_balance");
            AppCache.installAppUrl = backconfig.getString("comment_app_url");
            AppCache.ADMOB_BANNER_ID = backconfig.getString("admob_banner_id");
            AppCache.ADMOB_VIDEO_ID = backconfig.getString("admob_video_id");
            int app_major_version = backconfig.getInt("app_major_version");
            AppCache.installAppComments = backconfig.getString("comment_app_num_comments");
            AppCache.videoWatchComments = backconfig.getString("video_watch_comments");
            AppCache.purchaseComments = "5";
            AppCache.purchaseComments = backconfig.getString("inapp_num_comments");
            AppCache.inappAmount = backconfig.getString("inapp_amount");
            AppCache.supportEmail = backconfig.getString("support_email");
            AppCache.comment_winner_img_url = backconfig.getString("comment_winner_img_url");
            AppCache.comment_never_give_up_img_url = backconfig.getString("comment_never_give_up_img_url");
            // alarm_native_ad_id is the only optional setting; when it is absent, the earlier
            // AppCache value is kept.
            if (backconfig.has("alarm_native_ad_id")) {
                AppCache.ADMOB_NATIVE_AD_ID = backconfig.getString("alarm_native_ad_id");
            }
            // Tour texts are taken only from the first page, so page 2 does not replace them.
            if(currentPageNum == 1) {
                AppCache.textConfig = jsonobj.getJSONArray("text_config");
            }

            // Example: a server major version of 3 against an APP_VERSION of 2 shows the update
            // dialog, and dismissing it finishes this screen. The user and competitions in that
            // response are not parsed.
            if (app_major_version > AppCache.APP_VERSION) {
                //Close app
                UIHelper.msbox2("App version", "Please update to latest version of app", this).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        HomeActivity.this.finish();
                    }
                });
                closeProgressBar();
                return;
            }

            // User values are applied only after the version check passes, then pushed to the
            // header.
            AppCache.currentUser.comments_left = userjobj.getInt("comments_left");
            AppCache.currentUser.wallet_amount = userjobj.getDouble("wallet_amount");
            refreshUserInfo();

            JSONArray jsoncompetitions = jsonobj.getJSONArray("competitions");
            final List<CompetitionModel> tmpcompetitions = new Vector<>();
            for (int i = 0; i < jsoncompetitions.length(); i++) {
                JSONObject compjsonobj = jsoncompetitions.getJSONObject(i);

                CompetitionModel cmpmodel = new CompetitionModel();
                cmpmodel.id = compjsonobj.getInt("id");
                cmpmodel.name = compjsonobj.getString("name");
                cmpmodel.description = compjsonobj.getString("description");
                // The server's end_date string goes into remainingTime, while the countdown runs
                // on remaining_ts.
                cmpmodel.remainingTime = compjsonobj.getString("end_date");
                cmpmodel.price = compjsonobj.getString("price");
                cmpmodel.joined = compjsonobj.getString("joined");
                cmpmodel.status = compjsonobj.getString("status");
                cmpmodel.remaining_ts = compjsonobj.getLong("remaining_ts");
                cmpmodel.member_price_json = compjsonobj.getString("member_price_json");

                // An "ongoing" competition whose time has already run out is shown as ended
                // straight away, with SHOW WINNERS. Any other status is kept as sent.
                if(cmpmodel.remaining_ts <= 0 && cmpmodel.status.compareTo("ongoing") == 0) {
                    cmpmodel.status = "ended";
                }

                // The model goes into competitions here on the loader thread, before its card
                // exists; this gap is what the timer's size check covers.
                competitions.add(cmpmodel);
                tmpcompetitions.add(cmpmodel);
            }

            // Hands only this page's models to the UI thread, so cards from earlier pages are not
            // added twice.
            displayCompetitions(tmpcompetitions);
            closeProgressBar();
        } catch (Exception ex) {
            // Any failure, including a malformed response, is reported as an internet error after
            // closing the progress bar.
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, HomeActivity.this);
        }
    }

    /**
     * Builds the winners dialog on the UI thread with one row per entry in winners, in list order.
     * Its view-contest action closes the dialog and opens CompetitionActivity with cmpToWin.
     */
    public void displayWinners() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GiveAwayWinnersDialog dialog = new GiveAwayWinnersDialog(HomeActivity.this, R.layout.layout_dialog_winners) {
                    @Override
                    public void onViewContestClick(View v) {
                        dismiss();

                        Intent i = new Intent(HomeActivity.this, CompetitionActivity.class);
                        i.putExtra("competition", cmpToWin);
                        startActivity(i);
                    }
                };

                ViewGroup parentview = dialog.getWinnersContainer();
                LayoutInflater inflater = getLayoutInflater();
                for (int i = 0; i < winners.size(); i++) {
                    WinnerModel winner = winners.get(i);

                    View currentlayout = inflater.inflate(R.layout.layout_winner, parentview, false);
                    TextView txtwinnername = currentlayout.findViewById(R.id.txtwinnername);
                    txtwinnername.setText(winner.user_name);

                    TextView txtposition = currentlayout.findViewById(R.id.txtposition);
                    // The position number is turned into text through AppCache.ordinal and shown
                    // before the word Position.
                    txtposition.setText(AppCache.ordinal(winner.position) + " Position");

                    TextView txtprice = currentlayout.findViewById(R.id.txtprice);
                    txtprice.setText("Price Rs" + winner.amount);

                    parentview.addView(currentlayout);
                }

                //Show dialog
                dialog.show();
            }
        });
    }

    /**
     * Blocking call made from the click thread for cmpToWin. It handles error statuses the same
     * way as loadCompetitions, refills winners and then posts the dialog.
     */
    public void loadWinners() {
        showProgressBar();
        try {
            JSONObject jsonobj = GiveAwayServer.getWinners(AppCache.currentUser.id, cmpToWin.id);
            int status = jsonobj.getInt("status");
            if (status != 200) {
                if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                    UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, HomeActivity.this);
                    LocalStorage ls = new LocalStorage(getApplicationContext());
                    ls.setLoginBlocked(1);
                } else {
                    String err = jsonobj.getString("msg");
                    UIHelper.errorMessageCommon("Error", err, HomeActivity.this);
                }
                closeProgressBar();
                return;
            }

            JSONArray winnerarr = jsonobj.getJSONArray("winners");
            // Cleared before refilling so winners of a previously opened competition do not appear
            // in this dialog.
            winners.clear();
            for (int i = 0; i < winnerarr.length(); i++) {
                JSONObject winnerobj = winnerarr.getJSONObject(i);

                WinnerModel winner = new WinnerModel();
                winner.id = winnerobj.getInt("id");
                winner.user_id = winnerobj.getInt("user_id");
                winner.user_name = winnerobj.getString("user_name");
                winner.competition_id = winnerobj.getInt("competition_id");
                winner.amount = winnerobj.getString("amount");
                winner.position = winnerobj.getInt("position");

                winners.add(winner);
            }
            //Hardcoded
            if (winners.size() <= 0) {

                WinnerModel w = new WinnerModel();
                w.id = 1;
                w.user_id = 1;
                w.user_name = "Sample Winner";
                w.competition_id = 2;
                w.amount = "200";
                w.position = 2;

            }

            // Runs only when parsing succeeded; a failed parse shows the internet error and no
            // dialog.
            displayWinners();
            closeProgressBar();
        } catch (Exception ex) {
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, HomeActivity.this);
        }
    }

    /**
     * Fetches the messaging token asynchronously. On success it sends the token to the server and
     * subscribes to the common topics; on failure it logs and does neither.
     */
    private void handleFirebaseThings() {
        Log.d(TAG, "handleFirebaseThings");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "fcm: getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // Log
                        String msg = "fcm: Token received";
                        Log.d(TAG, msg);

                        saveTokenOnServer(token);

                        subscribeToCommonNotifications();
                    }
                });
    }

    /**
     * Subscribes this device to three fixed topics, each with its own completion callback that
     * logs the outcome.
     */
    private void subscribeToCommonNotifications() {
        Log.d(TAG, "subscribeToCommonNotifications");
        FirebaseMessaging.getInstance().subscribeToTopic("giveaway_common")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            //cannot subscribe now
                            Log.e(TAG, "fcm: Error in subscribing to giveaway_common: " + task.getException().getMessage());
                        }

                        Log.d(TAG, "fcm: Subscribed to giveaway_common");
                    }
                });

        FirebaseMessaging.getInstance().subscribeToTopic("sticky_notification")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            //cannot subscribe now
                            Log.e(TAG, "fcm: Error in subscribing to sticky_notification: " + task.getException().getMessage());
                        }

                        Log.d(TAG, "fcm: Subscribed to sticky_notification");
                    }
                });

        FirebaseMessaging.getInstance().subscribeToTopic("giveaway_alarms")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            //cannot subscribe now
                            Log.e(TAG, "fcm: Error in subscribing to giveaway_alarms: " + task.getException().getMessage());
                        }

                        Log.d(TAG, "fcm: Subscribed to giveaway_alarms");
                    }
                });
    }

    /**
     * The topic name is built from the id, so competition 42 becomes "giveaway_comp_42".
     */
    private void subscribeToCompetitionChannel(final CompetitionModel cmp) {
        Log.d(TAG, "subscribeToCompetitionChannel: " + String.valueOf(cmp.id));
        final String channelName = "giveaway_comp_" + String.valueOf(cmp.id);
        FirebaseMessaging.getInstance().subscribeToTopic(channelName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            //cannot subscribe now
                            Log.e(TAG, "fcm: Error in subscribing to " + channelName + ": " + task.getException().getMessage());
                        }

                        Log.d(TAG, "fcm: Subscribed to " + channelName);
                    }
                });
    }

    /**
     * The completion callback runs on the main thread, and saveToken blocks, so the upload moves
     * to its own thread; failures show the internet error message.
     */
    private void saveTokenOnServer(final String tkn) {
        //To a background thread
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    GiveAwayServer.saveToken(String.valueOf(AppCache.currentUser.id), tkn);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, HomeActivity.this);
                }
            }
        };
        t.start();
    }

    /**
     * Runs at most once per install. The "home" flag is set before the tour starts, so closing it
     * early still counts as shown.
     */
    private void startSpotlightTour() {
        LocalStorage ls = new LocalStorage(getApplicationContext());
        if (ls.getTourShown("home") == 1) {
            return;
        }

        // When tour texts have not loaded, it returns without setting the flag, so the tour can
        // still run on a later launch.
        if (AppCache.textConfig == null || AppCache.textConfig.length() <= 0) {
            return;
        }

        ls.setTourShown("home", 1);

        Spotlight.with(this)
                .setOverlayColor(R.color.colorTourBackground)
                .setDuration(1000L)
                .setAnimation(new DecelerateInterpolator(2f))
                .setTargets(buildSpotlightTargets())
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(new OnSpotlightStateChangedListener() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onEnded() {

                    }
                })
                .start();

    }

    /**
     * Builds targets in a fixed order: wallet, earn comment, menu icon, first competition, its
     * join button. Each is added only when AppCache has text config for its key, and the
     * competition targets also need at least one loaded competition.
     */
    private ArrayList<Target> buildSpotlightTargets() {
        ArrayList<Target> targets = new ArrayList<>();
        // This first builder is replaced before each target is built, so no settings carry over
        // from one target to the next.
        SimpleTarget.Builder targetbuilder = new SimpleTarget.Builder(this);

        //Wallet Amount section
        final TextConfigModel twalletcfg = AppCache.getTextConfig("tour_wallet");
        if(twalletcfg != null) {
            // Shape sizes come from the laid-out view; before layout, width and height read zero.
            View walletbtn = findViewById(R.id.btnhomewithdraw);
            int walletbtnwidth = walletbtn.getWidth();
            int walletbtnheight = walletbtn.getHeight();

            targetbuilder = new SimpleTarget.Builder(this);
            targetbuilder.setPoint(walletbtn);
            targetbuilder.setShape(new RoundedRectangle(walletbtnwidth, walletbtnheight, 15f));
            targetbuilder.setTitle(twalletcfg.title)
                    .setDescription(twalletcfg.text)
                    .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                        @Override
                        public void onStarted(SimpleTarget target) {

                        }

                        @Override
                        public void onEnded(SimpleTarget target) {

                        }
                    });
            targets.add(targetbuilder.build());
        }

        //Earn comment section
        final TextConfigModel tearncfg = AppCache.getTextConfig("tour_earncmt");
        if(tearncfg != null) {
            View earncommentbtn = findViewById(R.id.btnhomeearncmt);
            int earncommentwidth = earncommentbtn.getWidth();
            int earncommentheight = earncommentbtn.getHeight();

            targetbuilder = new SimpleTarget.Builder(this);
            targetbuilder.setPoint(earncommentbtn);
            targetbuilder.setShape(new RoundedRectangle(earncommentwidth, earncommentheight, 15f));
            targetbuilder.setTitle(tearncfg.title)
                    .setDescription(tearncfg.text)
                    .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                        @Override
                        public void onStarted(SimpleTarget target) {

                        }

                        @Override
                        public void onEnded(SimpleTarget target) {

                        }
                    });
            targets.add(targetbuilder.build());
        }

        //Menu Icon section
        final TextConfigModel tmenuiconcfg = AppCache.getTextConfig("tour_menu_icon");
        if(tmenuiconcfg != null) {
            View navmenuicon = findViewById(R.id.navmenuicon);
            targetbuilder = new SimpleTarget.Builder(this);
            targetbuilder.setPoint(navmenuicon);
            // The menu icon is highlighted with a circle of radius 70 rather than a shape sized to
            // the view.
            targetbuilder.setShape(new Circle(70f));
            targetbuilder.setTitle(tmenuiconcfg.title)
                    .setDescription(tmenuiconcfg.text)
                    .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                        @Override
                        public void onStarted(SimpleTarget target) {

                        }

                        @Override
                        public void onEnded(SimpleTarget target) {

                        }
                    });
            targets.add(targetbuilder.build());
        }

        //Competitions
        if (competitions.size() > 0) {
            //Whole competition section
            final TextConfigModel compc = AppCache.getTextConfig("tour_competition");
            if(compc != null) {
                // Child 0 of the container is the first card added, from page 1.
                View firstcomp = competitionscontainer.getChildAt(0);
                View firstcompscroller = firstcomp.findViewById(R.id.scrollercompetition);
                int firstcompscrollerwidth = firstcompscroller.getWidth();
                int firstcompscrollerheight = firstcompscroller.getHeight();
                targetbuilder = new SimpleTarget.Builder(this);
                targetbuilder.setPoint(firstcompscroller);
                targetbuilder.setShape(new RoundedRectangle(firstcompscrollerwidth, firstcompscrollerheight, 15f));
                targetbuilder.setTitle(compc.title)
                        .setDescription(compc.text)
                        .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                            @Override
                            public void onStarted(SimpleTarget target) {

                            }

                            @Override
                            public void onEnded(SimpleTarget target) {

                            }
                        });
                targets.add(targetbuilder.build());
            }

            //Competition join button
            final TextConfigModel compjc = AppCache.getTextConfig("tour_comp_join");
            if(compjc != null) {
                View firstcomp = competitionscontainer.getChildAt(0);
                View firstcompjoinbtn = firstcomp.findViewById(R.id.btnjoinnow);
                // 20 is added to each dimension so the highlight is larger than the button: a 200
                // by 60 button gets a 220 by 80 rounded rectangle.
                int firstcompjoinbtnwidth = 20 + firstcompjoinbtn.getWidth();
                int firstcompjoinbtnheight = 20 + firstcompjoinbtn.getHeight();
                targetbuilder = new SimpleTarget.Builder(this);
                targetbuilder.setPoint(firstcompjoinbtn);
                targetbuilder.setShape(new RoundedRectangle(firstcompjoinbtnwidth, firstcompjoinbtnheight, 15f));
                targetbuilder.setTitle(compjc.title)
                        .setDescription(compjc.text)
                        .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                            @Override
                            public void onStarted(SimpleTarget target) {

                            }

                            @Override
                            public void onEnded(SimpleTarget target) {

                            }
                        });
                targets.add(targetbuilder.build());
            }
        }

        return targets;
    }

    /**
     * Fills an AlarmModel with fixed values, a countdown of 55, and puts it into an AlarmActivity
     * intent under the same "competition" extra key the home cards use.
     */
    private void openDummyAlarm() {
        AlarmModel cmp = new AlarmModel();
        cmp.button_text = "dummy";
        cmp.ad_image = "";
        cmp.redirect_url = "";
        cmp.id = 1;
        cmp.description = "hello world dummy";
        cmp.name = "dummy alamr";
        cmp.remaining_ts = 55;

        // The intent is prepared but not started
        Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
        // The action ends in the current time in milliseconds, so each call gives an intent with a
        // different action.
        intent.setAction("giveaway_ala_action_" + String.valueOf(new Date().getTime()));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context,
        // which is the context this intent is built with.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("competition", cmp);
        intent.putExtra("is_alarm", "1");
    }
}
