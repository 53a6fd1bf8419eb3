// Stand-in for Google Play Billing (a billing service, not rebuilt): only the members the app calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
