/*
 * Builds a text box and a send button in code. The trimmed text is posted to the feedback endpoint
 * with the stored account's username and password. The screen closes only after the server reports
 * success. A network failure or a rejected request leaves the text in place, so the user can send
 * it again.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

import lib.vpn.core.api.ApiCallback;
import lib.vpn.core.api.ApiClient;
import lib.vpn.core.api.ApiRequest;
import lib.vpn.core.api.ApiResponse;
import lib.vpn.core.data.Account;
import lib.vpn.core.data.AppSettings;

/** Sends the user's feedback to the API server. */
public class FeedbackActivity extends BaseActivity implements ApiCallback<Object> {
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        input = new EditText(this);
        input.setMinLines(4);
        Button send = new Button(this);
        send.setText(R.string.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }

    private void send() {
        String content = input.getText().toString().trim();
        // Whitespace-only input is empty after the trim and is refused locally, with no request.
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        AppSettings settings = AppSettings.getInstance(this);
        // Relies on an account stored earlier, at registration; its credentials go with every
        // feedback request.
        Account account = settings.getAccount();
        ApiRequest request = new ApiRequest();
        request.setBaseUrl(settings.getApiUrl());
        request.setPath("/api/feedback.json");
        request.addParam("username", account.getUsername());
        request.addParam("password", account.getPassword());
        request.addParam("content", content);
        ApiClient.send(request, this);
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(ApiResponse<Object> response) {
        if (response.isSuccess()) {
            Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Shows the server's own message and keeps the screen open with the text as typed.
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
