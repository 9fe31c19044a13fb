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

/**
 * Lists the user's payouts. Pages are loaded by a background loop until a page is empty or the
 * server returns an error status.
 */
public class PayoutsActivity extends CommonActivity {

    private static final String TAG = PayoutsActivity.class.getName();

    private ViewGroup payoutscontainer;
    private List<PayoutModel> payouts = new Vector<PayoutModel>();
    private int currentPageNum = 1;

    private volatile boolean canLoadPageData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payouts);
        payoutscontainer = findViewById(R.id.payoutscontainer);

        // Fetches page currentPageNum, pauses for AppCache.PAGING_TIMER_DELAY, then moves to the
        // next page. Runs off the UI thread because loadPayouts does network I/O.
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

    public void addNoRecordCard() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = PayoutsActivity.this.getLayoutInflater();
                View thisView = inflater.inflate(R.layout.layout_payout, payoutscontainer, false);

                TextView e1 = thisView.findViewById(R.id.txtpaymentid);
                e1.setText("No payouts");

                TextView e2 = thisView.findViewById(R.id.txtstatus);
                e2.setText("");

                TextView e3 = thisView.findViewById(R.id.txtpayamount);
                e3.setText("");

                TextView e5 = thisView.findViewById(R.id.txtpaydate);
                e5.setText("");

                payoutscontainer.addView(thisView);
            }
        });
    }

    /**
     * An empty list ends paging, and on page 1 it also shows the "No payouts" card. Card building
     * is posted to the UI thread.
     */
    public void displayPayouts(final List<PayoutModel> cmps) {

        if (! (cmps.size() > 0)) {
            if (currentPageNum == 1) {
                addNoRecordCard();
            }

            this.canLoadPageData = false;
            return;
        }

        this.runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = PayoutsActivity.this.getLayoutInflater();


                for (int i = 0; i < cmps.size(); i++) {

                    final PayoutModel cmp = cmps.get(i);

                    View thisView = inflater.inflate(R.layout.layout_payout, payoutscontainer, false);

                    final TextView e1 = thisView.findViewById(R.id.txtpaymentid);
                    // A null id leaves the layout's default text. loadPayouts has already turned
                    // the text "null" into "".
                    if (cmp.transaction_id != null) {
                        e1.setText(cmp.transaction_id);
                    }

                    TextView e2 = thisView.findViewById(R.id.txtstatus);
                    // For example, a status of "pending" is shown as "STATUS: PENDING".
                    e2.setText("STATUS: " + cmp.status.toUpperCase());

                    TextView e3 = thisView.findViewById(R.id.txtpayamount);
                    e3.setText("Rs." + cmp.payout_amount);

                    TextView e4 = thisView.findViewById(R.id.txtpaytype);
                    e4.setText(cmp.pay_type);

                    TextView e41 = thisView.findViewById(R.id.txtmobile);
                    e41.setText("Mobile: " + cmp.mobile);

                    TextView e5 = thisView.findViewById(R.id.txtpaydate);
                    String sdate = cmp.payout_dt;
                    // Keeps only the text before the first space, so a date and time separated by
                    // a space shows just the date. A value with no space is shown whole.
                    sdate = sdate.split(" ")[0];

                    e5.setText(sdate);

                    payoutscontainer.addView(thisView);
                }

                // Clears only the per-page list; payouts still holds the models.
                cmps.clear();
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

                if (status == 401) {
                    UIHelper.errorMessageCommon("Error", "Your account is blocked, please contact support team", this);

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
            AppCache.currentUser.comments_left = juser.getInt("comments_left");
            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

            JSONArray jarr = response.getJSONArray("payouts");

            List<PayoutModel> cmps = new Vector<PayoutModel>();

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jbtemp = jarr.getJSONObject(i);

                PayoutModel cmp = new PayoutModel();
                cmp.id = jbtemp.getInt("id");
                cmp.user_id = jbtemp.getInt("user_id");
                cmp.status = jbtemp.getString("status");
                cmp.payout_dt = jbtemp.getString("payout_dt");
                cmp.pay_comments = jbtemp.getString("pay_comments");
                cmp.payout_amount = jbtemp.getString("payout_amount");
                cmp.pay_type = jbtemp.getString("pay_type");
                cmp.mobile = jbtemp.getString("mobile");
                // On Android, org.json's getString returns a JSON null as the text "null". That
                // text is mapped to "" so the card shows nothing.
                cmp.transaction_id = jbtemp.getString("transaction_id");

                if (cmp.transaction_id != null
                        && cmp.transaction_id.compareTo("null") == 0) {

                    cmp.transaction_id = "";
                }

                // payouts accumulates models across all pages.
                payouts.add(cmp);
                cmps.add(cmp);
            }

            displayPayouts(cmps);

            closeProgressBar();
        }
        catch (Exception ex) {
            canLoadPageData = false;
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", "Please check your internet connection.", this);
        }

    }
}
