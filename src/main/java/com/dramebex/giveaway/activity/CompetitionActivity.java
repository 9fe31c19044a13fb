/*
 * Runs the screen for a single competition: a live comment feed, a countdown, and the
 * end-of-competition and winners UI. Existing comments are fetched once from GiveAwayServer on a
 * worker thread, and comments that other users post later arrive through a Firestore snapshot
 * listener on the "comments" collection. A one-second timer counts remaining_ts down on the UI
 * thread, plays a sound once near the end and, at zero, disables input and sends a final comment
 * built from whatever text is in the box. Sending goes through doAddComment: the server call runs
 * on a new thread, the cached user's counters are updated, the row is shown locally and the
 * comment is then written to Firestore for other clients. A one-time spotlight tour runs after the
 * comments load, and its end loads a rewarded video ad, which is shown as soon as it loads.
 */
package com.dramebex.giveaway.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.CommentsListAdapter;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.dialog.GiveAwayCompetitionEndDialog;
import com.dramebex.giveaway.dialog.GiveAwayWinnersDialog;
import com.dramebex.giveaway.model.CommentModel;
import com.dramebex.giveaway.model.CompetitionModel;
import com.dramebex.giveaway.model.TextConfigModel;
import com.dramebex.giveaway.model.WinnerModel;
import com.dramebex.giveaway.ui.RoundedRectangle;
import com.dramebex.giveaway.ui.UIHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.takusemba.spotlight.OnSpotlightStateChangedListener;
import com.takusemba.spotlight.OnTargetStateChangedListener;
import com.takusemba.spotlight.Spotlight;
import com.takusemba.spotlight.shape.Circle;
import com.takusemba.spotlight.target.SimpleTarget;
import com.takusemba.spotlight.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a Serializable CompetitionModel under the intent extra "competition". The activity changes
 * that object in place: the timer decrements its remaining_ts each second, and every "is it over"
 * check here reads status "ended" or remaining_ts <= 0.
 */
public class CompetitionActivity extends CommonActivity {
    private static final String TAG = CompetitionActivity.class.getName();
    private CompetitionModel competition;

    private ListView listcomments;
    private TextView txtcommentsleft;
    private TextView txtcompetitionname;
    private TextView txtremainingtime;
    private EditText txtcomment;

    /**
     * This list is changed on the UI thread (loadComments posts its changes there, Firestore
     * callbacks arrive there) and read by the adapter. Every change must be followed by
     * notifyDataSetChanged.
     */
    private List<CommentModel> comments = new Vector<>();
    private CommentsListAdapter adapter = null;

    /**
     * Shared Firestore handle. The same "comments" collection is both written by doAddComment and
     * listened to in onCreate, so one device's write reaches the other devices' listeners.
     */
    FirebaseFirestore fireDb = FirebaseFirestore.getInstance();
    /**
     * The first snapshot reports every existing document for this competition as ADDED. Those rows
     * already came from loadComments, so they are skipped while this flag is true. An error event
     * returns before the flag is cleared, so the next successful snapshot still counts as the
     * first.
     */
    boolean firstFireStoreEvent = true;
    private ListenerRegistration commentsListener;

    /**
     * Threshold in seconds for the hurry-up sound. With 20, the tick that takes remaining_ts from
     * 21 to 20 plays it, because 20 <= 20.
     */
    int secondsBeforeAudio = 20;

    /**
     * Makes the hurry-up sound play at most once per activity instance, even though every later
     * tick also satisfies the threshold.
     */
    boolean hurryUpSoundPlayed = false;
    /**
     * Fixed-rate countdown timer. It is cancelled when the competition ends and in onDestroy, so
     * no tick runs against destroyed views.
     */
    private Timer tmr;

    /**
     * Assigned only in loadRewardedVideoAd; its listener shows the ad as soon as it finishes
     * loading.
     */
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Spacing of the ad rows that loadComments inserts into the comment list.
     */
    private int adAfterEveryComment = 10;
    /**
     * Send guard. While it is true, doAddComment returns at once, so a second tap, or the timer's
     * final send, is dropped while a request is in flight.
     */
    private boolean sendingComment = false;

    /**
     * Filled by loadWinners on a worker thread and read by displayWinners inside its UI-thread
     * runnable.
     */
    private List<WinnerModel> winners = new Vector<>();
    /**
     * The competition whose winners are fetched, and the one the winners dialog reopens when "view
     * contest" is pressed.
     */
    private CompetitionModel cmpToWin = null;

    /**
     * When true, every rewarded-ad callback shows a toast as well as logging.
     */
    private boolean showTheToasts = false;

    /**
     * Wires the views, builds the adapter over the shared comments list and starts three
     * independent flows: the server load on a worker thread, the countdown timer and the Firestore
     * listener. Their callbacks all change the list or the views on the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_competition);

        // Everything below reads competition.status directly, so the extra must be present with a
        // non-null status or the compareTo calls throw.
        competition = (CompetitionModel)getIntent().getSerializableExtra("competition");
        listcomments = findViewById(R.id.listcomments);
        txtcommentsleft = findViewById(R.id.txtcommentsleft);
        txtcompetitionname = findViewById(R.id.txtcompetitionname);
        txtremainingtime = findViewById(R.id.txtremainingtime);
        txtcomment = findViewById(R.id.txtcomment);

        findViewById(R.id.btnsendcomment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommentClick(v);
            }
        });

        txtcomment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_NONE triggers a send. Returning true consumes every editor
                // action, including those that do not send.
                if  (actionId == EditorInfo.IME_ACTION_NONE) {
                    sendCommentClick(null);
                }
                return true;
            }
        });

        // Hide the keep-last-comment hint once the competition is over
        if (competition.status.compareTo("ended") == 0 || competition.remaining_ts <= 0) {
            hideKeepLastComment();
        }

        // Swaps the input box and send button for the end container when the competition is
        // already over. The timer calls it again at the moment the countdown reaches zero.
        hideCommentBoxIfNeeded();

        // The adapter holds a reference to the same comments list, not a copy, so every add
        // elsewhere must be followed by notifyDataSetChanged before the ListView sees it.
        adapter = new CommentsListAdapter(CompetitionActivity.this, R.layout.layout_competition_comment, comments);
        listcomments.setAdapter(adapter);

        LocalStorage localStorage = new LocalStorage(CompetitionActivity.this.getApplicationContext());
        // A tour flag of 1 means the tour has already run, so the ad is loaded right away.
        // Otherwise the ad waits until startSpotlightTour's onEnded.
        if (localStorage.getTourShown("competition") == 1) {
            loadRewardedVideoAd();
        }

        // loadComments makes a blocking network call, so it runs off the UI thread and posts its
        // list changes back.
        Thread thread = new Thread(){
            @Override
            public void run() {
                loadComments();
            }
        };
        thread.start();

        // Shows the starting time immediately, because the first timer tick only fires after 50
        // ms.
        txtremainingtime.setText(AppCache.getCountdownTime(competition.remaining_ts));
        tmr = new Timer();
        // The first run is after 50 ms, then every 1000 ms. Each tick posts its work to the UI
        // thread, so remaining_ts and the views are only touched there.
        tmr.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                CompetitionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the status is already "ended", the tick stops the timer without
                        // decrementing and without sending the final comment.
                        if (competition.status.compareTo("ended") == 0) {
                            txtremainingtime.setText("COMPLETED");
                            txtcomment.setEnabled(false);
                            tmr.cancel();
                            hideKeepLastComment();
                            hideCommentBoxIfNeeded();
                        } else {
                            // One second per tick. For example, at 1 the tick makes it 0 and takes
                            // the completion branch. At 21 it makes it 20 and plays the sound.
                            competition.remaining_ts = competition.remaining_ts - 1;
                            if (competition.remaining_ts <= 0) {
                                txtremainingtime.setText("COMPLETED");
                                txtcomment.setEnabled(false);
                                tmr.cancel();
                                hideKeepLastComment();
                                hideCommentBoxIfNeeded();
                                // Sends the current box text with no text requirement. If the box
                                // is empty, the empty comment lands in doAddComment's
                                // status-700-or-empty branch, which shows the server's msg in the
                                // competition end dialog.
                                doAddComment(false);
                            } else {
                                txtremainingtime.setText(AppCache.getCountdownTime(competition.remaining_ts));
                                if (!hurryUpSoundPlayed && competition.remaining_ts <= secondsBeforeAudio) {
                                    try {
                                        // MediaPlayer.create returns null when it cannot create a
                                        // player. The resulting exception on mp.start is caught
                                        // below and only logged.
                                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.hurryup);
                                        mp.start();
                                        hurryUpSoundPlayed = true;
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Exception in play hurryup file: " + ex.getMessage());
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, 50, 1000);

        // Filters on this competition's id only. Callbacks are delivered on the main thread, which
        // is why the handler can touch the list and the views directly.
        commentsListener = fireDb.collection("comments").whereEqualTo("competition_id", competition.id)
            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        Log.d(TAG, "firedb: onEvent");
                        if (e != null) {
                            Log.e(TAG, "firedb: Listen failed.", e);
                            return;
                        }

                        int docsCount = 0;
                        // When e is null the snapshot is non-null. Only the changes since the
                        // previous snapshot are walked, not the whole result set.
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            Log.d(TAG, "firedb: " + dc.getDocument().getData());

                            switch (dc.getType()) {
                                case ADDED:
                                    Log.d(TAG, "firedb: New comment: " + dc.getDocument().getData());
                                    if (!firstFireStoreEvent) {
                                        Map<String, Object> jdata = dc.getDocument().getData();
                                        CommentModel rowdata = new CommentModel();
                                        // The Firestore field is converted through toString and
                                        // parsed, so it works whether it was stored as a number or
                                        // as a string.
                                        rowdata.user_id = Integer.parseInt(jdata.get("user_id").toString());
                                        rowdata.comment_text = jdata.get("comment_text").toString();
                                        rowdata.profile_pic_url = jdata.get("profile_pic_url").toString();
                                        rowdata.user_name = jdata.get("user_name").toString();

                                        // Skips this user's own comments. doAddComment has already
                                        // shown them locally before writing them to Firestore, so
                                        // without this check they would appear twice.
                                        if (rowdata.user_id != AppCache.currentUser.id) {
                                            CompetitionActivity.this.displayAddedComment(rowdata);
                                            CompetitionActivity.this.setCommentsHelpText();
                                        }
                                    }
                                    break;
                                case MODIFIED:
                                    Log.d(TAG, "firedb: Modified comment: " + dc.getDocument().getData());
                                    break;
                                case REMOVED:
                                    Log.d(TAG, "firedb: Removed comment: " + dc.getDocument().getData());
                                    break;
                            }
                            // Counts every change type, not only ADDED. The total is only logged.
                            docsCount++;
                        }

                        Log.d(TAG, "firedb: docsCount: " + String.valueOf(docsCount));
                        // Cleared after the first successful snapshot, whatever it contained, so
                        // every later ADDED change is displayed.
                        if (firstFireStoreEvent) {
                            firstFireStoreEvent = false;
                        }
                    }
                });

        // The keyboard is forced open only while the status is not "ended".
        if (competition.status.compareTo("ended") == 0) {
            // Competition end
            txtcomment.setEnabled(false);
        } else {
            // Competition running
            // Show the keyboard
            handleKeyboardSettings();
        }
    }

    /**
     * Re-reads AppCache.currentUser.comments_left every time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled and the comments listener removed so neither touches this
        // activity's views after it is destroyed.
        tmr.cancel();
        // Detaches the Firestore listener so later snapshots no longer reach this instance.
        commentsListener.remove();
    }

    private void hideKeepLastComment() {
        findViewById(R.id.keepcommentlastcontainer).setVisibility(View.GONE);
    }

    /**
     * Picks the help image from whoever wrote the last row. A last row with user_id 0, or with the
     * current user's id, gets the winner image. Any other author gets the never-give-up image, and
     * so does an empty list. The help container is hidden once the competition is over.
     */
    private void setCommentsHelpText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View viewTxtHelpContainer = findViewById(R.id.helptextcontainer);
                ImageView imgTxtHelp = viewTxtHelpContainer.findViewById(R.id.imghelptext);

                if (competition.status.compareTo("ended") == 0 || competition.remaining_ts <= 0) {
                    viewTxtHelpContainer.setVisibility(View.GONE);
                } else {
                    // Check who wrote the latest comment
                    if (comments.size() > 0) {
                        int uid = comments.get(comments.size() - 1).user_id;
                        Log.d(TAG, "uid: " + String.valueOf(uid) + "," + String.valueOf(AppCache.currentUser.id));
                        if (uid == 0 || uid == AppCache.currentUser.id) {
                            // Load the image from server
                            if (AppCache.commentWinnerBmp == null) {
                                imgTxtHelp.setImageResource(R.drawable.winner_cup);
                                new CompetitionActivity.LoadBackgroundImageTask("winner", imgTxtHelp, CompetitionActivity.this).start();
                            } else {
                                imgTxtHelp.setImageBitmap(AppCache.commentWinnerBmp);
                            }
                        } else {
                            // Load the image from server
                            if (AppCache.commentNeverGiveUpBmp == null) {
                                imgTxtHelp.setImageResource(R.drawable.never_give_up);
                                new CompetitionActivity.LoadBackgroundImageTask("giveup", imgTxtHelp, CompetitionActivity.this).start();
                            } else {
                                imgTxtHelp.setImageBitmap(AppCache.commentNeverGiveUpBmp);
                            }
                        }
                    } else {
                        imgTxtHelp.setImageResource(R.drawable.never_give_up);
                    }
                    viewTxtHelpContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Superclass hook; here it only refreshes the comments-left label.
     */
    @Override
    protected void onUserCommentsRefreshed() {
        Log.d(TAG, "onUserCommentsRefreshed");
        refreshUserInfo();
    }

    /**
     * Posts to the UI thread, so worker threads such as doAddComment's send thread can call it.
     */
    public void refreshUserInfo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (txtcommentsleft != null) {
                    txtcommentsleft.setText(String.valueOf(AppCache.currentUser.comments_left) + " CMT left");
                }
                txtcompetitionname.setText(competition.name);
            }
        });
    }

    /**
     * Posts doEarnCommentClick(true), from the superclass, to the UI thread.
     */
    public void showNoCommentsLeft() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doEarnCommentClick(true);
            }
        });
    }

    /**
     * Checks the cached counter before any network call. Zero or a negative count goes to the earn
     * path instead of sending.
     */
    public void sendCommentClick(View v) {
        Log.d(TAG, "sendCommentClick");

        if (AppCache.currentUser.comments_left <= 0) {
            showNoCommentsLeft();
        } else {
            doAddComment(true);
        }
    }

    public void earnCommentClick(View v) {
        Log.d(TAG, "earnCommentClick");
        doEarnCommentClick(false);
    }

    /**
     * Builds a row from the cached current user. This row does not set user_id. The list add
     * happens on the caller's thread and the adapter refresh is posted. In this file the only
     * caller runs on the UI thread.
     */
    public void displayAddedComment(final String commentText) {
        final CommentModel comment = new CommentModel();
        comment.id = 0;
        comment.user_name = AppCache.currentUser.name;
        comment.profile_pic_url = AppCache.currentUser.profile_pic_url;
        comment.comment_text = commentText;
        comment.competition_id = competition.id;
        comment.image = null;
        comments.add(comment);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Scrolls to the newest row, which is the last index: getCount() - 1.
                listcomments.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Used for Firestore rows from other users, which arrive already built with their user_id set.
     */
    public void displayAddedComment(CommentModel model) {
        comments.add(model);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                listcomments.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Only refreshes and scrolls. loadComments has already added the rows on the UI thread.
     */
    public void displayComments() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                listcomments.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Ad rows have empty text and competition_id 0. An index of -1 appends; any other index
     * inserts at that position. Each call posts its own adapter refresh.
     */
    public void addAdComment(int index) {
        final CommentModel comment = new CommentModel();
        comment.id = 0;
        comment.user_name = AppCache.currentUser.name;
        comment.profile_pic_url = AppCache.currentUser.profile_pic_url;
        comment.comment_text = "";
        comment.competition_id = 0;
        comment.image = null;
        if (index == -1) {
            comments.add(comment);
        } else {
            comments.add(index, comment);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                listcomments.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Runs on a worker thread. The rows are parsed into a separate list here, and only the
     * runnable posted below adds them to the shared list. Any missing JSON key throws and ends in
     * the catch.
     */
    public void loadComments() {
        try {
            JSONObject result = GiveAwayServer.getComments(AppCache.currentUser.id, competition.id);
            int status = result.getInt("status");
            // 200 means success. The account-blocked status is handled next, and any other status
            // shows the server's msg.
            if (status == 200) {
                // Fill in the listview
                JSONArray jcomments = result.getJSONArray("comments");
                final List<CommentModel> loadedComments = new Vector<>();
                for (int i = 0; i < jcomments.length(); i++) {
                    JSONObject jcomment = jcomments.getJSONObject(i);
                    CommentModel commentModel = new CommentModel();
                    commentModel.id = jcomment.getInt("id");
                    commentModel.user_id = jcomment.getInt("user_id");
                    commentModel.competition_id = jcomment.getInt("competition_id");
                    commentModel.comment_text = jcomment.getString("comment_text");
                    commentModel.comment_dt = jcomment.getString("comment_dt");
                    commentModel.user_name = jcomment.getString("user_name");
                    commentModel.profile_pic_url = jcomment.getString("profile_pic_url");
                    loadedComments.add(commentModel);
                }
                // The adapter reads this list during layout, so the list changes on the UI thread
                // only, each change followed by its notifyDataSetChanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        comments.addAll(loadedComments);
                        displayComments();

                        // Must run after addAll, because it reads the last row to choose the help
                        // image.
                        setCommentsHelpText();

                        // Create ad entry each ten row
                        if (comments.size() == adAfterEveryComment) {
                            // Ad with only one row
                            addAdComment(-1);
                        } else if (comments.size() > adAfterEveryComment) {
                            // counter is 1-based and comments.size() is re-read each pass while
                            // inserts make the list grow. With 25 comments, counter 10 inserts at
                            // index 10 (size becomes 26), counter 20 inserts at index 20 (size
                            // 27), and the loop ends at counter 27. So two ad rows are added.
                            // Exactly 10 comments took the single-append branch above.
                            int counter = 1;
                            for (int i =0; i < comments.size(); i++) {
                                if (counter % adAfterEveryComment == 0) {
                                    addAdComment(counter);
                                }
                                counter++;
                            }
                        }

                        // Posted again, so the tour starts after the adapter refreshes already
                        // queued by displayComments and addAdComment.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startSpotlightTour();
                            }
                        });
                    }
                });
            } else if(status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                // Display an alert and block the user
                UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, this);
                // Persists the blocked flag locally in addition to showing the alert.
                LocalStorage localStorage = new LocalStorage(getApplicationContext());
                localStorage.setLoginBlocked(1);
            } else {
                UIHelper.errorMessageCommon("Error", result.getString("msg"), this);
            }
        } catch (Exception ex) {
            // Any failure, JSON parsing errors included, is shown as the internet error message.
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }
    }

    /**
     * Toggles between the input controls and the end container. Each call in the ended case sets a
     * new click listener on the winners button, replacing the previous one.
     */
    private void hideCommentBoxIfNeeded() {
        View viewCompetitionEnd = findViewById(R.id.competitionendcontainer);
        View viewSendButton = findViewById(R.id.btnsendcomment);
        if (competition.status.compareTo("ended") == 0 || competition.remaining_ts <= 0) {
            // Competition end

            txtcomment.setVisibility(View.GONE);
            viewSendButton.setVisibility(View.GONE);
            viewCompetitionEnd.setVisibility(View.VISIBLE);

            Button btnshowwinners = viewCompetitionEnd.findViewById(R.id.btnshowwinners);
            btnshowwinners.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the winner
                    cmpToWin = competition;
                    // Emptied before the background load, so a dialog never shows rows left over
                    // from an earlier fetch.
                    winners.clear();

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            loadWinners();
                        }
                    };
                    thread.start();
                }
            });
        } else {
            // Competition running
            txtcomment.setVisibility(View.VISIBLE);
            viewSendButton.setVisibility(View.VISIBLE);
            viewCompetitionEnd.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on every call and inflates one row per winner. Its "view contest" action
     * starts a new CompetitionActivity for cmpToWin, which the winners button sets to this
     * screen's competition.
     */
    public void displayWinners() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GiveAwayWinnersDialog dialog = new GiveAwayWinnersDialog(CompetitionActivity.this, R.layout.layout_dialog_winners) {
                    @Override
                    public void onViewContestClick(View v) {
                        dismiss();
                        Intent intmcompetition = new Intent(CompetitionActivity.this, CompetitionActivity.class);
                        intmcompetition.putExtra("competition", cmpToWin);
                        startActivity(intmcompetition);
                    }
                };

                ViewGroup dlgwinners = dialog.getWinnersContainer();
                LayoutInflater inflater = CompetitionActivity.this.getLayoutInflater();

                for (int i = 0; i < winners.size(); i++) {
                    final WinnerModel winner = winners.get(i);
                    // Inflated with attachToRoot false so the container's layout params apply. The
                    // row is then added explicitly.
                    View viewWinner = inflater.inflate(R.layout.layout_winner, dlgwinners, false);
                    TextView txtwinnername = viewWinner.findViewById(R.id.txtwinnername);
                    txtwinnername.setText(winner.user_name);

                    TextView txtposition = viewWinner.findViewById(R.id.txtposition);
                    // AppCache.ordinal formats the position number before " Position" is appended.
                    txtposition.setText(AppCache.ordinal(winner.position) + " Position");

                    TextView txtprice = viewWinner.findViewById(R.id.txtprice);
                    txtprice.setText("Price Rs" + winner.amount);

                    dlgwinners.addView(viewWinner);
                }

                dialog.show();
            }
        });
    }

    /**
     * Runs on a worker thread started by the winners button. Each branch below closes the progress
     * bar opened here.
     */
    public void loadWinners() {
        showProgressBar();
        try {
            JSONObject result = GiveAwayServer.getWinners(AppCache.currentUser.id, cmpToWin.id);
            int status = result.getInt("status");
            if (status == 200) {
                JSONArray jwinners = result.getJSONArray("winners");
                // Cleared again just before refilling, so the list holds only this response's
                // rows.
                winners.clear();
                for (int i = 0; i < jwinners.length(); i++) {
                    JSONObject jwinner = jwinners.getJSONObject(i);
                    WinnerModel winner = new WinnerModel();
                    winner.id = jwinner.getInt("id");
                    winner.user_id = jwinner.getInt("user_id");
                    winner.user_name = jwinner.getString("user_name");
                    winner.competition_id = jwinner.getInt("competition_id");
                    winner.amount = jwinner.getString("amount");
                    winner.position = jwinner.getInt("position");
                    winners.add(winner);
                }
                // displayWinners posts its own work to the UI thread, so calling it from this
                // worker thread is fine.
                displayWinners();
                closeProgressBar();
            } else if(status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                // Display an alert and block the user
                closeProgressBar();
                UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, this);
                LocalStorage localStorage = new LocalStorage(getApplicationContext());
                localStorage.setLoginBlocked(1);
            } else {
                closeProgressBar();
                UIHelper.errorMessageCommon("Error", result.getString("msg"), this);
            }
        } catch (Exception ex) {
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }
    }

    /**
     * requireCommentText is true for user sends and false for the timer's final send, which is
     * allowed to be empty. The input is disabled until the send thread re-enables it or ends the
     * competition.
     */
    public void doAddComment(final boolean requireCommentText) {
        if (sendingComment) {
            return;
        }

        // Trimmed before both the emptiness check and the send, so text of only spaces counts as
        // "".
        final String commentText = txtcomment.getText().toString().trim();
        if (requireCommentText) {
            if (commentText.compareTo("") == 0) {
                UIHelper.makeLongToast("Please enter message", CompetitionActivity.this);
                return;
            }
        }

        // Set on the UI thread before the worker starts, so a tap arriving during the request hits
        // the guard above.
        sendingComment = true;
        txtcomment.setEnabled(false);

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject result = GiveAwayServer.addComment(String.valueOf(AppCache.currentUser.id), String.valueOf(competition.id), commentText);

                    CompetitionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on every server response, whatever its status. It only fails to
                            // run when addComment throws.
                            hideKeepLastComment();
                        }
                    });

                    int status = result.getInt("status");
                    // Status 700 or an empty comment shows the server's msg in the end dialog
                    // instead of adding a row. Both paths update the cached counters from the
                    // returned user object.
                    if (status == 200 || status == 700) {
                        // Status 700 (competition ended) and an empty comment take this branch. An
                        // empty comment is sent when the countdown reaches zero and the box is
                        // empty. The server's msg is then shown in the competition end dialog
                        // instead of being added to the list.
                        if (status == 700 || commentText.compareTo("") == 0) {
                            final String msg = result.getString("msg");

                            CompetitionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Competition end
                                    txtcomment.setText("");
                                    txtcomment.setEnabled(false);

                                    GiveAwayCompetitionEndDialog dialog = new GiveAwayCompetitionEndDialog(CompetitionActivity.this, R.layout.layout_dialog_competition_ended) {
                                        @Override
                                        public void onClick(View v) {
                                            dismiss();
                                        }
                                    };

                                    dialog.getMessageTextView().setText(msg);

                                    // A case-insensitive check on the message prefix: a msg
                                    // starting with "Congratu" shows the gift image, and any other
                                    // msg hides it.
                                    if (msg.toLowerCase().startsWith("congratu")) {
                                        dialog.setGiftImageVisible(true);
                                    } else {
                                        dialog.setGiftImageVisible(false);
                                    }

                                    dialog.show();
                                }
                            });

                            // Read on the worker thread while the dialog runnable may already be
                            // running. A missing "user" object throws into the catch below.
                            JSONObject juser = result.getJSONObject("user");

                            // Update the comments left
                            AppCache.currentUser.comments_left = juser.getInt("comments_left");
                            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");
                        } else {
                            // Successful send of real text: the server's comments_left and
                            // wallet_amount replace the cached values before the label is
                            // refreshed.
                            JSONObject juser = result.getJSONObject("user");
                            // Update the comments left
                            AppCache.currentUser.comments_left = juser.getInt("comments_left");
                            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

                            // Add the comment to the list
                            if (commentText.compareTo("") != 0) {
                                final CommentModel comment = new CommentModel();
                                comment.id = 0;
                                comment.comment_text = commentText;
                                comment.user_name = AppCache.currentUser.name;
                                comment.competition_id = competition.id;
                                comment.user_id = AppCache.currentUser.id;
                                comment.comment_dt = "";

                                CompetitionActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Adds the local row on the UI thread, clears the box,
                                        // re-enables it and reopens the keyboard for the next
                                        // comment.
                                        displayAddedComment(commentText);

                                        // Reset the comment text
                                        txtcomment.setText("");
                                        txtcomment.setEnabled(true);
                                        CompetitionActivity.showKeyboardFrom(CompetitionActivity.this, txtcomment);
                                    }
                                });

                                // Both calls post their own UI work, so they are safe to call from
                                // this worker thread.
                                CompetitionActivity.this.setCommentsHelpText();
                                CompetitionActivity.this.refreshUserInfo();
                                // Cleared before the Firestore write, so the next send can start
                                // while that write is still pending.
                                sendingComment = false;

                                // Add it to firedb
                                Map<String, Object> commentdata = new HashMap<>();
                                // These keys must match the ones the snapshot listener reads.
                                // user_id also lets this device's listener skip its own comment.
                                commentdata.put("user_id", AppCache.currentUser.id);
                                commentdata.put("competition_id", competition.id);
                                commentdata.put("comment_text", commentText);
                                commentdata.put("user_name", AppCache.currentUser.name);
                                commentdata.put("profile_pic_url", AppCache.currentUser.profile_pic_url);

                                // Asynchronous write. A failure is only logged: the row is already
                                // in the local list, but other clients will not receive it.
                                fireDb.collection("comments").add(commentdata)
                                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                            @Override
                                            public void onSuccess(DocumentReference documentReference) {
                                                Log.d(TAG, "firedb: DocumentSnapshot added with ID: " + documentReference.getId());
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.e(TAG, "firedb: Error adding document", e);
                                            }
                                        });
                            } else {
                                sendingComment = false;
                            }
                        }
                    } else if(status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                        // Display an alert and block the user
                        UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, CompetitionActivity.this);
                        // Sets the same persisted blocked flag as loadComments does.
                        LocalStorage localStorage = new LocalStorage(CompetitionActivity.this.getApplicationContext());
                        localStorage.setLoginBlocked(1);
                    } else {
                        // Any other status frees the guard, re-enables the input and shows the
                        // server's msg.
                        sendingComment = false;
                        CompetitionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtcomment.setEnabled(true);
                            }
                        });
                        UIHelper.errorMessageCommon("Error", result.getString("msg"), CompetitionActivity.this);
                    }
                } catch (Exception ex) {
                    // Any exception frees the guard, shows the internet error and re-enables the
                    // input on the UI thread.
                    sendingComment = false;
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, CompetitionActivity.this);

                    CompetitionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtcomment.setEnabled(true);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Registers the listener and then starts a load. Because onRewardedVideoAdLoaded calls show(),
     * each call here ends in the ad being displayed, unless loading fails. Both the loaded and the
     * failed callbacks close the progress bar.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d(TAG, "admob: onRewardedVideoAdLoaded");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdLoaded", CompetitionActivity.this);
                }

                closeProgressBar();

                // Shown at once when loaded. No further user action is needed.
                mRewardedVideoAd.show();
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Log.d(TAG, "admob: onRewardedVideoAdOpened");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdOpened", CompetitionActivity.this);
                }
            }

            @Override
            public void onRewardedVideoStarted() {
                Log.d(TAG, "admob: onRewardedVideoStarted");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoStarted", CompetitionActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Log.e(TAG, "admob: onRewardedVideoAdClosed");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdClosed", CompetitionActivity.this);
                }
            }

            // Only logs. No comment credit is granted in this file when the reward fires.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                Log.d(TAG, "admob: onRewarded");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewarded", CompetitionActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Log.e(TAG, "admob: onRewardedVideoAdLeftApplication");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdLeftApplication", CompetitionActivity.this);
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.e(TAG, "admob: onRewardedVideoAdFailedToLoad: " + String.valueOf(errorCode));
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoAdFailedToLoad: " + String.valueOf(errorCode), CompetitionActivity.this);
                }
                closeProgressBar();
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d(TAG, "admob: onRewardedVideoCompleted");
                if (showTheToasts) {
                    UIHelper.makeLongToast("onRewardedVideoCompleted", CompetitionActivity.this);
                }
            }
        });

        // The debug flag switches the load between the test ad unit and the live ad unit from
        // AppCache.
        if (AppCache.ADMOB_IS_DEBUG) {
            mRewardedVideoAd.loadAd(AppCache.ADMOB_TEST_VIDEO_ID, new AdRequest.Builder().build());
        } else {
            mRewardedVideoAd.loadAd(AppCache.ADMOB_VIDEO_ID, new AdRequest.Builder().build());
        }
    }

    private void handleKeyboardSettings() {
        Log.d(TAG, "handleKeyboardSettings");
        // Force the keyboard to show
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the soft keyboard even though no view has requested focus for
            // input.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            Log.e(TAG, "kb: Exception: " + ex.getMessage());
        }
    }

    /**
     * Runs at most once per install. The tour flag is written before the tour starts, so an
     * interrupted tour is not repeated. The tour is skipped entirely, without setting the flag,
     * when the text config is null or empty.
     */
    private void startSpotlightTour() {
        LocalStorage localStorage = new LocalStorage(CompetitionActivity.this.getApplicationContext());
        if (localStorage.getTourShown("competition") == 1) {
            return;
        }

        if (AppCache.textConfig != null && AppCache.textConfig.length() > 0) {
            // Display the spotlight tour
            localStorage.setTourShown("competition", 1);

            // Targets are built from the current view sizes. The overlay closes on an outside
            // touch.
            Spotlight.with(CompetitionActivity.this)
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
                            // Open the rewarded video ad
                            CompetitionActivity.this.loadRewardedVideoAd();

                            // Refresh this screen
                            CompetitionActivity.this.adapter.notifyDataSetChanged();
                        }
                    })
                    .start();
        }
    }

    /**
     * Returns zero, one or two targets, in this order: the comment box, then the earn button. Each
     * is included only when its text config key exists.
     */
    private ArrayList<Target> buildSpotlightTargets() {
        ArrayList<Target> targets = new ArrayList<>();
        SimpleTarget.Builder builder = new SimpleTarget.Builder(CompetitionActivity.this);

        // Write a comment tutorial
        TextConfigModel textConfigModel = AppCache.getTextConfig("tour_comp_comment");
        if (textConfigModel != null) {
            builder.setPoint(txtcomment);

            // A 10 px margin around the box. For example, a 300x48 box gives a 310x58 rectangle
            // with corner radius 15.
            int width = txtcomment.getWidth() + 10;
            int height = txtcomment.getHeight() + 10;
            RoundedRectangle shape = new RoundedRectangle(width, height, 15);
            builder.setShape(shape);

            builder.setTitle(textConfigModel.title)
                    .setDescription(textConfigModel.text)
                    .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                        @Override
                        public void onStarted(SimpleTarget target) {
                        }

                        @Override
                        public void onEnded(SimpleTarget target) {
                        }
                    });

            targets.add(builder.build());
        }

        // Earn comment tutorial
        TextConfigModel textConfigModelEarnCmt = AppCache.getTextConfig("tour_comp_earncmt");
        if (textConfigModelEarnCmt != null) {
            // A fresh builder, so the second target inherits nothing set on the first one.
            builder = new SimpleTarget.Builder(CompetitionActivity.this);
            builder.setPoint(findViewById(R.id.btncompearncomment));

            builder.setShape(new Circle(120f));
            builder.setTitle(textConfigModelEarnCmt.title)
                    .setDescription(textConfigModelEarnCmt.text)
                    .setOnSpotlightStartedListener(new OnTargetStateChangedListener<SimpleTarget>() {
                        @Override
                        public void onStarted(SimpleTarget target) {
                        }

                        @Override
                        public void onEnded(SimpleTarget target) {
                        }
                    });

            targets.add(builder.build());
        }

        return targets;
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
     */
    public static void showKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    // Thread that loads the help text images
    private class LoadBackgroundImageTask extends Thread {
        /**
         * Shadows the activity's TAG, so logs from this thread carry the nested class name.
         */
        private final String TAG = LoadBackgroundImageTask.class.getName();
        String url;
        String type;
        ImageView imgview;
        Context ctx;

        /**
         * type "winner" picks the winner image URL. Any other value, such as "giveup", picks the
         * never-give-up URL. The URL is captured here, not when the thread runs.
         */
        public LoadBackgroundImageTask(final String type, final ImageView imgview, Context ctx) {
            this.ctx = ctx;
            this.type = type;
            if (this.type.compareTo("winner") == 0) {
                url = AppCache.comment_winner_img_url;
            } else {
                url = AppCache.comment_never_give_up_img_url;
            }
            this.imgview = imgview;
        }

        @Override
        public void run() {
            String imageUrl = this.url;
            Log.d(TAG, "imageUrl: " + imageUrl);

            // An empty URL skips the download. The placeholder drawable stays and the cache
            // remains null.
            if (imageUrl.compareTo("") == 0) {
                Log.e(TAG, "imageUrl is empty");
            } else {
                try {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream input = connection.getInputStream();

                    // decodeStream returns null for data it cannot decode. In that case the cache
                    // stays null, the image view is cleared, and the next setCommentsHelpText
                    // starts another download.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (type.compareTo("winner") == 0) {
                        AppCache.commentWinnerBmp = bitmap;
                    } else {
                        AppCache.commentNeverGiveUpBmp = bitmap;
                    }

                    // The cache is written on this worker thread, and the ImageView is only
                    // updated in the runnable posted to the UI thread.
                    CompetitionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type.compareTo("winner") == 0) {
                                imgview.setImageBitmap(AppCache.commentWinnerBmp);
                            } else {
                                imgview.setImageBitmap(AppCache.commentNeverGiveUpBmp);
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
