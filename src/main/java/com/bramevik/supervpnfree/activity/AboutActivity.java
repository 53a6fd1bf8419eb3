/*
 * Builds one padded text view in code, with no layout file, showing the app name and, on a second
 * line, the installed version name.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** The app's name and version. */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the package lookup throws, so the version line is still shown, with an
        // empty value.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
        setContentView(text);
    }
}
