/*
 * Walks the navigation drawer of MainActivity, clicking each entry by its DrawerAdapter position.
 * The started intent is checked and built into its activity; share and rate show a dialog instead,
 * which is answered. Purchase history reads the billing client and feedback posts to the server.
 * Back first closes an open drawer without finishing the activity.
 */
package com.bramevik.supervpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.bramevik.supervpnfree.AppHost;
import com.bramevik.supervpnfree.activity.drawer.DrawerAdapter;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the drawer's screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppHost {
    /**
     * Set by each test before choose or open is used.
     */
    private MainActivity main;

    /**
     * Adapter positions leave out list headers, so the header count is added to get the ListView
     * row. It returns the next started intent, or null when the entry only shows a dialog.
     */
    private Intent choose(int position) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).performItemClick(position + drawer.getHeaderViewsCount());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Checks that the intent targets the expected class, then sets up that activity from the same
     * intent, so its extras carry over.
     */
    private <T extends android.app.Activity> T open(int position, Class<T> type) {
        Intent intent = choose(position);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void screensOfTheDrawer() throws Exception {
        register("device-d");
        main = start().get();
        PurchaseHistoryActivity history = open(DrawerAdapter.POSITION_PURCHASE_HISTORY, PurchaseHistoryActivity.class);
        // With no purchases, the history screen is only a not-found text; after addPurchase, a
        // newly opened screen lists the SKU first.
        assertEquals(main.getString(R.string.purchase_not_found), ((TextView) content(history)).getText().toString());
        BillingClient.addPurchase(app, "vip_month");
        history = open(DrawerAdapter.POSITION_PURCHASE_HISTORY, PurchaseHistoryActivity.class);
        assertTrue(((TextView) content(history)).getText().toString().startsWith("vip_month"));

        FeedbackActivity feedback = open(DrawerAdapter.POSITION_FEEDBACK, FeedbackActivity.class);
        ViewGroup form = (ViewGroup) content(feedback);
        // Child 1 of the form is the send button and child 0 the text box; sending empty text only
        // shows a toast.
        form.getChildAt(1).performClick();
        assertEquals(main.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) form.getChildAt(0)).setText("Fast enough");
        form.getChildAt(1).performClick();
        // Sending text finishes the screen, and the server records it prefixed with the device
        // username.
        waitFor(feedback::isFinishing);
        assertEquals("device-d: Fast enough", server.feedback.get(0));

        assertEquals(main.getString(R.string.help_text), ((TextView) content(open(DrawerAdapter.POSITION_HELP, HelpActivity.class))).getText().toString());
        // The About text is expected to end with 1.0.
        assertTrue(((TextView) content(open(DrawerAdapter.POSITION_ABOUT, AboutActivity.class))).getText().toString().endsWith("1.0"));

        DrawerLayout drawerLayout = main.findViewById(R.id.drawerLayout);
        // Opened without animation so the drawer is fully open at once; back must close it rather
        // than finish the activity.
        drawerLayout.openDrawer(Gravity.START, false);
        main.onBackPressed();
        waitFor(() -> {
            // Steps the drawer's settling on each poll so the close can complete before it is
            // checked.
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerOpen(Gravity.START);
        });
        assertFalse(main.isFinishing());
    }

    @Test
    public void shareAndRate() throws Exception {
        register("device-r");
        main = start().get();
        // Share starts nothing at first and shows a dialog; its positive button then starts a
        // chooser wrapping the share intent.
        assertEquals(null, choose(DrawerAdapter.POSITION_SHARE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their click through a handler message, so the looper is
        // idled before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        choose(DrawerAdapter.POSITION_RATE);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rate_title), shadowOf(rate).getTitle());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting rate marks the app as rated and opens the market URI for this package.
        assertTrue(settings.isRated());
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent that nothing resolves throw, which sends
        // openMarket down its failure path and its toast.
        shadowOf(app).checkActivities(true);
        main.openMarket();
        assertEquals(main.getString(R.string.can_not_launch_market), ShadowToast.getTextOfLatestToast());
    }
}
