/*
 * Stand-in for the Play Billing Library, which cannot reach a store here. It connects, but lists
 * no product and completes no purchase: the user is unpaid. Only a test may call
 * BillingClient.payForNextPurchase, which lists that product and pays for its next purchase; the
 * flow then reports the purchase, and consuming it succeeds once.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** The product a test has paid for, not yet bought; null while the user is unpaid. */
    private static SkuDetails paidProduct;
    private static final Set<String> unconsumedTokens = Collections.synchronizedSet(new HashSet<String>());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: lists this product and pays for its next purchase. */
    public static void payForNextPurchase(String sku, String price) {
        paidProduct = new SkuDetails(sku, price);
    }

    /**
     * The context is ignored here; the Play Billing client is bound to it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK on the main looper and never calls onBillingServiceDisconnected, whereas
     * the Play Billing client can report a failed setup or a lost connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        SkuDetails product = paidProduct;
        if (product != null && SkuType.INAPP.equals(params.type) && params.skus.contains(product.getSku())) {
            found.add(product);
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (paidProduct != null && paidProduct.getSku().equals(params.skuDetails.getSku())) {
                Purchase purchase = new Purchase(UUID.randomUUID().toString());
                unconsumedTokens.add(purchase.getPurchaseToken());
                purchases.add(purchase);
                paidProduct = null;
            }
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (purchases.isEmpty()) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final int code = unconsumedTokens.remove(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Records nothing here; in the Play Billing Library this enables support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
