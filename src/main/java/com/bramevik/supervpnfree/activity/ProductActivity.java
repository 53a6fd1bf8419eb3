/*
 * Lists the product ids from the vip_products array and starts a Play billing flow for the tapped
 * one. BillingManager reports back through onPaymentUpdate. On success it shows a toast, sets
 * RESULT_OK and closes; on failure the list stays open for another try. The query callbacks are
 * required by the listener interface and do nothing here.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.bramevik.supervpnfree.activity.billing.BillingManager;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.util.List;

/** Lists the VIP products and buys the chosen one; returns RESULT_OK once a purchase is applied. */
public class ProductActivity extends BaseActivity implements BillingManager.BillingListener {
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(this, this);
        // The row text is the raw product id, and the same string is passed to the billing flow.
        final String[] products = getResources().getStringArray(R.array.vip_products);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, products));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                billingManager.purchase(products[position]);
            }
        });
        setContentView(list);
    }

    @Override
    public void onQuerySkuOk() {
    }

    @Override
    public void onPaymentUpdate(String token, boolean result) {
        if (result) {
            Toast.makeText(this, R.string.payment_success, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else {
            // BillingManager passes a null token only when Play returned no completed purchase. A
            // non-null token means Play returned the purchase but the API call failed or was
            // refused, which gets its own message.
            Toast.makeText(this, token == null ? R.string.purchase_failed : R.string.payment_apply_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onQueryPurchaseOk(@Nullable List<Purchase> purchaseList) {
    }

    @Override
    public void onQueryPurchaseFailed() {
    }
}
