/*
 * Shows a single checkbox preset from the stored smart-route flag; the first toggle saves the new
 * value, returns RESULT_OK and closes.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

import lib.vpn.core.data.AppSettings;

/** Turns smart route on or off and returns. */
public class SmartRouteActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppSettings settings = AppSettings.getInstance(this);
        CheckBox box = new CheckBox(this);
        box.setText(R.string.smart_route_message);
        // Preset before the listener is attached, so setting the initial value does not trigger a
        // save and finish.
        box.setChecked(settings.isSmartRouteEnabled());
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSmartRouteEnabled(isChecked);
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(box);
    }
}
