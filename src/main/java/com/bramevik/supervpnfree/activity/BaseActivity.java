/*
 * Shared base for the app's activities: each subclass's onCreate calls FlagUtil.init before it
 * builds its own views.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lib.vpn.core.util.FlagUtil;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlagUtil.init(this);
    }
}
