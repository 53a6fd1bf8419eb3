/*
 * Shows the help string resource in a padded text view created in code; there is no layout file
 * and no interaction.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.help_text);
        setContentView(text);
    }
}
