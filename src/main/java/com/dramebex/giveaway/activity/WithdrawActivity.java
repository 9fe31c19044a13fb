/*
 * Lets the user request a withdrawal from their wallet. On create it fills the pay-type spinner
 * and, on a background thread, fetches payouts page 1 only to refresh the cached user balance and
 * to read the server's minimum withdrawal into minPayAmount; refreshUserInfo then shows both. A
 * withdraw tap checks the typed amount against minPayAmount and the cached wallet balance before
 * doAddWithdraw sends the request on its own thread. On success the cached user is updated, and
 * dismissing the confirmation closes the activity.
 */
package com.dramebex.giveaway.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dramebex.giveaway.AppCache;
import com.dramebex.giveaway.GiveAwayServer;
import com.dramebex.giveaway.LocalStorage;
import com.dramebex.giveaway.R;
import com.dramebex.giveaway.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WithdrawActivity extends CommonActivity {

    private static final String TAG = WithdrawActivity.class.getName();

    private TextView txtuserbalance;

    private EditText txtpayamount;
    private TextView txtminimumpayout;

    private EditText txtmobile;

    private Spinner spinnerpaytype;

    /**
     * Starts from the app-wide default and is replaced by the server's minimum_withdraw_balance
     * once loadPayouts succeeds; until then, and after a failed load, doWithdrawClick checks
     * against the default.
     */
    private double minPayAmount = AppCache.minimumPayoutAmount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        txtpayamount = findViewById(R.id.txtpayamount);
        txtmobile = findViewById(R.id.txtmobile);

        spinnerpaytype = findViewById(R.id.spinnerpaytype);

        txtminimumpayout = findViewById(R.id.txtminimumpayout);
        txtuserbalance = findViewById(R.id.txtuserbalance);

        // Pay-type choices. The selected item's text is sent as the pay type in doAddWithdraw, and
        // the first one is selected by default.
        List<String> list = new ArrayList<String>();
        list.add("PayTM");
        list.add("GPay");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerpaytype.setAdapter(dataAdapter);
        spinnerpaytype.setSelection(0);

        // The server call runs off the UI thread; its results reach the screen through
        // refreshUserInfo.
        Thread th = new Thread() {
            @Override
            public void run() {
                loadPayouts();
            }
        };
        th.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws from cached values each time the screen comes back, whether or not a fresh
        // server load has finished.
        refreshUserInfo();
    }

    public void refreshUserInfo() {
        // Called from background threads too, so the label updates are posted to the UI thread.
        this.runOnUiThread(new Runnable() {

            public void run() {
                txtuserbalance.setText("Wallet: Rs." + String.valueOf(AppCache.currentUser.wallet_amount));
                txtminimumpayout.setText("Minimum Payout: Rs." + String.valueOf(minPayAmount));
            }
        });
    }

    public void loadPayouts() {

        showProgressBar();

        try {
            // Always asks for page 1; only the user and back_config parts of the response are used
            // here.
            JSONObject response = GiveAwayServer.getPayouts(AppCache.currentUser.id, 1);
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

            JSONObject juser = response.getJSONObject("user");

            JSONObject jconfig = response.getJSONObject("back_config");
            // Read before the user fields are copied, so a response without back_config leaves the
            // cached balance unchanged and falls into the catch.
            minPayAmount = jconfig.getDouble("minimum_withdraw_balance");

            AppCache.currentUser.comments_left = juser.getInt("comments_left");
            AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

            refreshUserInfo();

            response.getJSONArray("payouts");

            closeProgressBar();
        }
        catch (Exception ex) {
            closeProgressBar();
            UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, this);
        }
    }

    public void doWithdrawClick(View v) {

        Log.d(TAG, "doWithdrawClick");

        double payamount = 0;

        try {
            // Empty or non-numeric text throws here and is reported as an invalid amount.
            payamount = Double.valueOf(txtpayamount.getText().toString());
        }
        catch (Exception ex) {
            UIHelper.errorMessageCommon("Error", "Please enter valid payamount", this);
            return;
        }

        // Both bounds are inclusive: with a minimum of 100 and a wallet of 250, amounts of 100 and
        // 250 pass, while 99 and 251 are rejected.
        if (payamount < minPayAmount) {
            UIHelper.errorMessageCommon("Error", "Amount cannot be less than minimum amount", this);
            return;
        }

        if (payamount > AppCache.currentUser.wallet_amount) {
            UIHelper.errorMessageCommon("Error", "Insufficient balance", this);
            return;
        }

        doAddWithdraw();
    }

    public void doAddWithdraw() {

        // Field and spinner values are read on the calling thread and kept in finals before the
        // request thread starts. The amount is sent as the typed text, not as the parsed number.
        final String payAmount = txtpayamount.getText().toString();
        final String mobile = txtmobile.getText().toString();

        final String payType = spinnerpaytype.getSelectedItem().toString();
        Log.d(TAG, "payType: " + payType);

        Thread th = new Thread() {
            @Override
            public void run() {
                showProgressBar();

                try {
                    JSONObject response = GiveAwayServer.addWithdraw(String.valueOf(AppCache.currentUser.id), payType, mobile, payAmount);
                    int status = response.getInt("status");
                    if (status != 200) {
                        if (status == AppCache.ACCOUNT_BLOCKED_STATUS) {
                            UIHelper.errorMessageCommon("Error", AppCache.ACCOUNT_BLOCKED_MSG, WithdrawActivity.this);

                            LocalStorage sto = new LocalStorage(getApplicationContext());
                            sto.setLoginBlocked(1);
                        }
                        else {
                            UIHelper.errorMessageCommon("Error", response.getString("msg"), WithdrawActivity.this);
                        }

                        closeProgressBar();
                        return;
                    }

                    // Success replaces the cached balance with the server's value, which
                    // refreshUserInfo then shows.
                    JSONObject juser = response.getJSONObject("user");
                    AppCache.currentUser.comments_left = juser.getInt("comments_left");
                    AppCache.currentUser.wallet_amount = juser.getDouble("wallet_amount");

                    closeProgressBar();
                    refreshUserInfo();

                    JSONObject jpayout = response.getJSONObject("payout");

                    // Closing the success message clears the amount field and finishes the
                    // activity, returning to the previous screen.
                    UIHelper.msbox2("Success", "Your withdrawal request is submitted", WithdrawActivity.this)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            txtpayamount.setText("");

                            WithdrawActivity.this.finish();
                        }
                    });
                }
                catch (Exception ex) {
                    closeProgressBar();
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    UIHelper.errorMessageCommon("Error", AppCache.INTERNET_ERROR_MSG, WithdrawActivity.this);
                }
            }
        };
        th.start();
    }

    public void payoutHistoryClick(View v) {
        Log.d(TAG, "payoutHistoryClick");

        // Opens the full paged payout list.
        Intent intent = new Intent(this, PayoutsActivity.class);
        startActivity(intent);
    }
}
