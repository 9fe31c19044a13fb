/*
 * Shows the user's payout history one page at a time. A background thread calls loadPayouts in a
 * loop. Each call fetches a page from GiveAwayServer, parses it into PayoutModel objects, appends
 * them to payouts and passes the page to displayPayouts, which inflates one card per payout on the
 * UI thread. Paging stops through canLoadPageData when a request fails, a page is empty or the
 * activity is destroyed.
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
import com.dramebex.giveaway.model.PayoutModel;
import com.dramebex.giveaway.ui.UIHelper;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayoutsActivity extends CommonActivity {

    private static final String TAG = PayoutsActivity.class.getName();

    private ViewGroup payoutscontainer;
    /**
     * All payouts received across pages, in arrival order; only the per-page lists are used for
     * rendering.
     */
    private List<PayoutModel> payouts = new Vector<PayoutModel>();
    /**
     * Page asked for next. The paging thread raises it after each load and pause, so requests go
     * to pages 1, 2, 3 until paging stops.
     */
    private int currentPageNum = 1;

    /**
     * Read by the paging thread and written both there and in onDestroy, hence volatile.
     */
    private volatile boolean canLoadPageData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payouts);
        payoutscontainer = findViewById(R.id.payoutscontainer);

        // After a load clears the flag, the thread still sleeps PAGING_TIMER_DELAY and bumps the
        // page once more before the loop test exits.
        Thread th = new Thread() {
            @Override
            public void run() {

                while (canLoadPageData) {
                    loadPayouts();

                    try {
                        Thread.sleep(AppCache.PAGING_TIMER_DELAY);
                    }
                    catch (Exception ex) { }

                    currentPageNum += 1;
                }
            }
        };
        th.start();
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
     * Placeholder card in the payout layout, with "No payouts" in the id field and the other
     * fields it sets left blank.
     */
    public void addNoRecordCard() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = PayoutsActivity.this.getLayoutInflater();
                View thisView = inflater.inflate(R.layout.layout_payout, payoutscontainer, false);

                TextView txtpaymentid = thisView.findViewById(R.id.txtpaymentid);
                txtpaymentid.setText("No payouts");

                TextView txtstatus = thisView.findViewById(R.id.txtstatus);
                txtstatus.setText("");

                TextView txtpayamount = thisView.findViewById(R.id.txtpayamount);
                txtpayamount.setText("");

                TextView txtpaydate = thisView.findViewById(R.id.txtpaydate);
                txtpaydate.setText("");

                payoutscontainer.addView(thisView);
            }
        });
    }

    public void displayPayouts(final List<PayoutModel> pagepayouts) {

        // An empty page ends paging. The placeholder appears only if page 1 is empty, so a list
        // that simply runs out on a later page gets no extra card.
        if (pagepayouts.size() <= 0) {
            if (currentPageNum == 1) {
                addNoRecordCard();
            }

            this.canLoadPageData = false;
            return;
        }

        // Runs from the paging thread, so card building is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = PayoutsActivity.this.getLayoutInflater();


                for (int i = 0; i < pagepayouts.size(); i++) {

                    final PayoutModel payout = pagepayouts.get(i);

                    View thisView = inflater.inflate(R.layout.layout_payout, payoutscontainer, false);

                    final TextView txtpaymentid = thisView.findViewById(R.id.txtpaymentid);
                    // The null check keeps the layout's own text when there is no id; loadPayouts
                    // has already turned the text "null" into an empty string.
                    if (payout.transaction_id != null) {
                        txtpaymentid.setText(payout.transaction_id);
                    }

                    TextView txtstatus = thisView.findViewById(R.id.txtstatus);
                    txtstatus.setText("STATUS: " + payout.status.toUpperCase());

                    TextView txtpayamount = thisView.findViewById(R.id.txtpayamount);
                    txtpayamount.setText("Rs." + payout.payout_amount);

                    TextView txtpaytype = thisView.findViewById(R.id.txtpaytype);
                    txtpaytype.setText(payout.pay_type);

                    TextView txtmobile = thisView.findViewById(R.id.txtmobile);
                    txtmobile.setText("Mobile: " + payout.mobile);

                    TextView txtpaydate = thisView.findViewById(R.id.txtpaydate);
                    String sdate = payout.payout_dt;
                    // Keeps only the text before the first space, so a date followed by a time
                    // shows just the date; a value with no space is shown whole.
                    sdate = sdate.split(" ")[0];

                    txtpaydate.setText(sdate);

                    payoutscontainer.addView(thisView);
                }

                // The page list is dropped after rendering; the models remain in payouts.
                pagepayouts.clear();
            }
        });
    }

    /**
     * Fetches one page. Any status other than 200 stops paging, and 401 also marks the login as
     * blocked. Exceptions show a connection message and also stop paging.
     */
    public void loadPayouts() {

        showProgressBar();

        try {
            JSONObject response = GiveAwayServer.getPayouts(AppCache.currentUser.id, currentPageNum);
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
            // A successful page also refreshes the cached user's comment count and wallet balance.
            AppCache.currentUser.comments_left = juser.getInt("comments_left");
            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

            JSONArray jarr = response.getJSONArray("payouts");

            List<PayoutModel> pagepayouts = new Vector<PayoutModel>();

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jpayout = jarr.getJSONObject(i);

                PayoutModel payout = new PayoutModel();
                payout.id = jpayout.getInt("id");
                payout.user_id = jpayout.getInt("user_id");
                payout.status = jpayout.getString("status");
                payout.payout_dt = jpayout.getString("payout_dt");
                payout.pay_comments = jpayout.getString("pay_comments");
                payout.payout_amount = jpayout.getString("payout_amount");
                payout.pay_type = jpayout.getString("pay_type");
                payout.mobile = jpayout.getString("mobile");
                payout.transaction_id = jpayout.getString("transaction_id");

                // A transaction_id that reads as the text "null" becomes empty, so the card shows
                // nothing rather than that word.
                if (payout.transaction_id != null
                        && payout.transaction_id.compareTo("null") == 0) {

                    payout.transaction_id = "";
                }

                // Each payout goes into the running list and into this page's list, and only the
                // page list is rendered.
                payouts.add(payout);
                pagepayouts.add(payout);
            }

            displayPayouts(pagepayouts);

            closeProgressBar();
        }
        catch (Exception ex) {
            canLoadPageData = false;
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }

    }
}
