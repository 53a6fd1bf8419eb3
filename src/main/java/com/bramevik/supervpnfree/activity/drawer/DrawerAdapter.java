/*
 * A fixed six-entry menu for a drawer. The POSITION_ constants index both the TITLES array and the
 * list rows. getView builds plain padded text views and appends a mark to the about entry while
 * newVersion is set. setNewVersion redraws the list at once.
 */
package com.bramevik.supervpnfree.activity.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** The drawer's menu; "about" is marked when a newer version is out. */
public class DrawerAdapter extends BaseAdapter {
    public static final int POSITION_PURCHASE_HISTORY = 0;
    public static final int POSITION_FEEDBACK = 1;
    public static final int POSITION_HELP = 2;
    public static final int POSITION_SHARE = 3;
    public static final int POSITION_RATE = 4;
    public static final int POSITION_ABOUT = 5;
    /**
     * Must equal TITLES.length, because getItem and getView index TITLES by position without a
     * bounds check.
     */
    public static final int MENU_ITEM_COUNT = 6;
    /**
     * The order must match the POSITION_ constants; index 5 is the about entry that can carry the
     * new-version mark.
     */
    private static final int[] TITLES = {R.string.menu_purchase_history, R.string.menu_feedback, R.string.menu_help,
            R.string.menu_share, R.string.menu_rate, R.string.menu_about};

    private final Context context;
    private boolean newVersion;
    private MenuActionListener menuActionListener;

    public DrawerAdapter(Context context) {
        this.context = context;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
        // Makes the list call getView again, so the mark appears or disappears at once.
        notifyDataSetChanged();
    }

    public void setMenuActionListener(MenuActionListener listener) {
        this.menuActionListener = listener;
    }

    @Override
    public int getCount() {
        return MENU_ITEM_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the POSITION_ constants can be compared with either one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView. Padding and size are set on every
        // call, so new views get them too.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(32, 24, 32, 24);
        view.setTextSize(16);
        String title = context.getString(TITLES[position]);
        if (position == POSITION_ABOUT && newVersion) {
            title += " " + context.getString(R.string.new_version_mark);
        }
        view.setText(title);
        return view;
    }
}
