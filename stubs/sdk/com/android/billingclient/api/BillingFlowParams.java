/*
 * Stand-in for the Play Billing Library, which cannot reach a store here. It connects, but lists
 * no product and completes no purchase: the user is unpaid. Only a test may call
 * BillingClient.payForNextPurchase, which lists that product and pays for its next purchase; the
 * flow then reports the purchase, and consuming it succeeds once.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
