/*
 * Sends the device id from the intent to the register endpoint, together with the platform tag,
 * the channel and the version code. It then stores the returned account and replaces itself with
 * MainActivity. The only view is a retry button. It is disabled while a request is in flight and
 * enabled again on a network failure or an unsuccessful response, so the user can only resend once
 * the previous attempt has ended.
 */
package com.bramevik.supervpnfree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

import lib.vpn.core.api.ApiCallback;
import lib.vpn.core.api.ApiClient;
import lib.vpn.core.api.ApiRequest;
import lib.vpn.core.api.ApiResponse;
import lib.vpn.core.data.Account;
import lib.vpn.core.data.AppSettings;
import lib.vpn.core.util.ChannelUtil;
import lib.vpn.core.util.DeviceUtil;

/** First launch: registers the device id (extra I_USERNAME) as an account, stores it and opens MainActivity. */
public class AutoRegisterActivity extends BaseActivity implements ApiCallback<Account> {
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        setContentView(retryButton);
        // Registration starts at once; the button only matters after a failure.
        register();
    }

    private void register() {
        // Disabled before sending, so a tap cannot send a duplicate request while one is pending.
        retryButton.setEnabled(false);
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(AppSettings.getInstance(this).getApiUrl());
        request.setPath("/api/register.json");
        request.addParam("username", getIntent().getStringExtra("I_USERNAME"));
        request.addParam("platform", "a");
        request.addParam("channel", ChannelUtil.getChannel(this));
        request.addParam("appVersionCode", String.valueOf(DeviceUtil.getVersionCode(this)));
        ApiClient.send(request, this);
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
        retryButton.setEnabled(true);
    }

    @Override
    public void onResponse(ApiResponse<Account> response) {
        if (!response.isSuccess()) {
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            retryButton.setEnabled(true);
            return;
        }
        // The account is saved before MainActivity starts, so MainActivity can read it from
        // settings.
        AppSettings.getInstance(this).setAccount(response.getData());
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back does not return to
        // registration.
        finish();
    }
}
