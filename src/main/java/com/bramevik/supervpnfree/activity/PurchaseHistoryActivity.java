/*
 * Queries Play billing for in-app purchases while it is being created and lists each one as its
 * product id and order id, one per line. A null or empty list is treated the same as a failed
 * query and shows the not-found message.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.bramevik.supervpnfree.activity.billing.BillingManager;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.util.List;

/** The purchases that Play billing still holds for this device. */
public class PurchaseHistoryActivity extends BaseActivity implements BillingManager.BillingListener {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
        // The manager is not kept: queryPurchases answers synchronously through this activity's
        // listener methods before onCreate returns.
        new BillingManager(this, this).queryPurchases();
    }

    @Override
    public void onQuerySkuOk() {
    }

    @Override
    public void onPaymentUpdate(String token, boolean result) {
    }

    @Override
    public void onQueryPurchaseOk(@Nullable List<Purchase> purchaseList) {
        if (purchaseList == null || purchaseList.isEmpty()) {
            onQueryPurchaseFailed();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Purchase purchase : purchaseList) {
            // Two spaces separate the product id from the order id.
            sb.append(purchase.getSku()).append("  ").append(purchase.getOrderId()).append('\n');
        }
        text.setText(sb);
    }

    @Override
    public void onQueryPurchaseFailed() {
        text.setText(R.string.purchase_not_found);
    }
}
