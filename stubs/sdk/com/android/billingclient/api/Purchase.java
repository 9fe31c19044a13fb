/*
 * Stand-in for the Play Billing Library, which cannot reach a store here. It connects, but lists
 * no product and completes no purchase: the user is unpaid. Only a test may call
 * BillingClient.payForNextPurchase, which lists that product and pays for its next purchase; the
 * flow then reports the purchase, and consuming it succeeds once.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;

    Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
