/*
 * Stand-in for the Play Billing Library, which cannot reach a store here. It connects, but lists
 * no product and completes no purchase: the user is unpaid. Only a test may call
 * BillingClient.payForNextPurchase, which lists that product and pays for its next purchase; the
 * flow then reports the purchase, and consuming it succeeds once.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
