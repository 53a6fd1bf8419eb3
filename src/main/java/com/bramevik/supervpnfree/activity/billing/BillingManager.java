/*
 * Owns one BillingClient for the activity and registers itself as its purchase listener. purchase
 * launches the Play flow, and Play answers in onPurchasesUpdated. That method sends each returned
 * purchase, with the stored account's credentials, to the server's applyGooglePayment endpoint.
 * When the server accepts, the purchase is consumed, the returned account replaces the stored one
 * and the listener hears success; every failure path also ends in onPaymentUpdate. queryPurchases
 * answers synchronously through the same listener.
 */
package com.bramevik.supervpnfree.activity.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import lib.vpn.core.api.ApiCallback;
import lib.vpn.core.api.ApiClient;
import lib.vpn.core.api.ApiRequest;
import lib.vpn.core.api.ApiResponse;
import lib.vpn.core.data.Account;
import lib.vpn.core.data.AppSettings;
import lib.vpn.core.util.LogUtil;

/** Buys VIP products with Play billing and applies each purchase to the account on the API server. */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * onPaymentUpdate carries the purchase token, or null when Play itself returned no purchase,
     * plus whether the purchase ended up applied.
     */
    public interface BillingListener {
        void onQuerySkuOk();

        void onPaymentUpdate(String token, boolean result);

        void onQueryPurchaseOk(@Nullable List<Purchase> purchaseList);

        void onQueryPurchaseFailed();
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient client;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // This object receives the purchase results of every flow launched through this client.
        client = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public void purchase(String productId) {
        // Only the INAPP type is used here, so these products are one-time purchases.
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(productId)
                .setType(BillingClient.SkuType.INAPP).build());
    }

    public void queryPurchases() {
        // Only an OK code passes the list on, and even then the list may be null or empty, which
        // the listener must handle.
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            listener.onQueryPurchaseOk(result.getPurchasesList());
        } else {
            listener.onQueryPurchaseFailed();
        }
    }

    public void consumePurchase(String purchaseToken) {
        // Consuming lets the same product be bought again; the result is only logged, so a failed
        // consume is not retried here.
        client.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                LogUtil.log("consume " + token + ": " + responseCode);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // A cancel, an error or a missing list is reported once, with a null token.
        if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
            listener.onPaymentUpdate(null, false);
            return;
        }
        // Each purchase gets its own server call and later its own onPaymentUpdate, so one update
        // can produce several results for the listener.
        for (Purchase purchase : purchases) {
            applyPayment(purchase);
        }
    }

    private void applyPayment(final Purchase purchase) {
        final AppSettings settings = AppSettings.getInstance(activity);
        Account account = settings.getAccount();
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(settings.getApiUrl());
        request.setPath("/api/payment/applyGooglePayment.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("signInUsername", account.getSignInUsername());
        request.addParam("signInPassword", account.getSignInPassword());
        request.addParam("token", purchase.getPurchaseToken());
        request.addParam("productId", purchase.getSku());
        request.addParam("orderId", purchase.getOrderId());
        // The callback keeps the token, so the outcome can be tied to this purchase and the
        // purchase consumed.
        ApiClient.send(request, new PaymentCallback(settings, purchase.getPurchaseToken()));
    }

    private class PaymentCallback implements ApiCallback<Account> {
        private final AppSettings settings;
        private final String token;

        PaymentCallback(AppSettings settings, String token) {
            this.settings = settings;
            this.token = token;
        }

        @Override
        public void onFailure() {
            listener.onPaymentUpdate(token, false);
        }

        @Override
        public void onResponse(ApiResponse<Account> response) {
            if (response.isSuccess()) {
                // Consumed only after the server accepted it, so a purchase that was not applied
                // stays with Play and still appears in queryPurchases.
                consumePurchase(token);
                settings.setAccount(response.getData());
            }
            // Reported on both outcomes with the token, which lets ProductActivity tell a server
            // failure from a billing failure.
            listener.onPaymentUpdate(token, response.isSuccess());
        }
    }
}
