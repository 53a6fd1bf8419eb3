// Stand-in for Google Play Billing (a billing service, not rebuilt): only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String purchaseToken;

    /**
     * Package-private and built from three plain values, unlike the library's Purchase, which is
     * built from purchase JSON and a signature.
     */
    Purchase(String sku, String orderId, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public String getPurchaseToken() { return purchaseToken; }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() { return responseCode; }
        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
