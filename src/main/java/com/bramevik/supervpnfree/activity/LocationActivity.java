/*
 * Builds a list from the servers in settings, each row showing the server name with its flag icon
 * on the left. Tapping a row stores that server's id as the selected one, returns RESULT_OK and
 * closes. The caller then reads the new selection from settings, not from the result intent.
 */
package com.bramevik.supervpnfree.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import lib.vpn.core.data.AppSettings;
import lib.vpn.core.data.Server;
import lib.vpn.core.util.FlagUtil;

/** Lists the servers of the last server config; the chosen one becomes the selected server. */
public class LocationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppSettings settings = AppSettings.getInstance(this);
        final List<Server> servers = settings.getServers();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<Server>(this, android.R.layout.simple_list_item_1, servers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses simple_list_item_1, whose root is a
                // TextView. Its default text comes from Server.toString(), so it is replaced with
                // the name.
                TextView row = (TextView) super.getView(position, convertView, parent);
                Server server = getItem(position);
                row.setText(server.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(FlagUtil.getFlagResId(server.getFlag()), 0, 0, 0);
                row.setCompoundDrawablePadding(24);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same list backs the adapter, so the position maps straight to the tapped
                // server.
                settings.setSelectedServerId(servers.get(position).getId());
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }
}
