// Stand-in for Google Play Billing (a billing service, not rebuilt): only the members the app calls.
// It answers unpaid: a billing flow finds a purchase only when a test's own call to addPurchase has paid for that
// product on this device; consuming a purchase removes it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<Context, List<Purchase>>();
    private final List<Purchase> owned;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.owned = owned(context);
        this.listener = listener;
    }

    private static synchronized List<Purchase> owned(Context context) {
        Context app = context.getApplicationContext();
        if (!OWNED.containsKey(app)) OWNED.put(app, Collections.synchronizedList(new ArrayList<Purchase>()));
        return OWNED.get(app);
    }

    /** For tests only: the user of this device has paid for the product. */
    public static Purchase addPurchase(Context context, String sku) {
        Purchase purchase = new Purchase(sku, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString());
        owned(context).add(purchase);
        return purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    /**
     * This stub shows no purchase screen, unlike Play Billing. The listener is called on the main
     * looper with USER_CANCELED unless addPurchase already stored that SKU.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> paid = new ArrayList<Purchase>();
        for (Purchase purchase : queryPurchases(params.getType()).getPurchasesList()) {
            if (purchase.getSku().equals(params.getSku())) paid.add(purchase);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(paid.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK,
                        paid.isEmpty() ? null : paid);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>(owned));
    }

    /**
     * Every token gets OK in this stub, even one that is not owned, unlike Play Billing, which
     * reports an error for an item the user doesn't own.
     */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        synchronized (owned) {
            for (Purchase purchase : new ArrayList<Purchase>(owned)) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) owned.remove(purchase);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
            }
        });
    }
}
