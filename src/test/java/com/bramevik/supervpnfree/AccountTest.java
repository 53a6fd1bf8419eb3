/*
 * Drives MainActivity end to end. Each test calls signIn(), which registers device-a, walks to the
 * connect panel and answers the sign-in request with a canned OK result. The tests then check the
 * screen, the ApiServer's account record and the stored Account. They use AppHost's waitFor
 * because API calls and image loads run on background threads.
 */
package com.bramevik.supervpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.activity.ProductActivity;
import com.free.vpn.unblock.anyproxy.fastovpn.R;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-10: Google sign-in, buying VIP, recovering purchases, the VIP status. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Reads a TextView of the main screen; main is set only by signIn.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void signIn() throws Exception {
        register("device-a");
        controller = start();
        main = controller.get();
        main.findViewById(R.id.signInBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, intent.getAction());
        // Answers the very intent the click started, after checking it carries the sign-in action.
        // The photo URL points at the test server, so the header avatar loads over loopback.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-1")
                .putExtra("email", "ann@example.com").putExtra("displayName", "Ann").putExtra("photoUrl", server.url() + "/a.png"));
        // Waits for both the stored account and the header switch, since the server call finishes
        // off the main thread.
        waitFor(() -> settings.getAccount().isSignedIn() && shown(main, R.id.header_logout_wrapper));
    }

    /**
     * Builds drawer row 0 anew with no recycled view, so each call reflects the current state and
     * clicks reach the adapter's fresh views.
     */
    private View header(int id) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        return drawer.getAdapter().getView(0, null, drawer).findViewById(id);
    }

    @Test
    public void signInLinksTheAccountAndSignOutUndoesIt() throws Exception {
        signIn();
        assertEquals("Ann", text(R.id.headerUsernameTxt));
        assertEquals(main.getString(R.string.vip_status_free), text(R.id.headerVipStatusTxt));
        assertEquals("g-1", server.accounts.get("device-a").get("googleId").getAsString());
        waitFor(() -> ((ImageView) header(R.id.header_icon2)).getDrawable() != null);

        main.findViewById(R.id.signOutTxt).performClick();
        assertTrue(shown(main, R.id.header_login_wrapper));
        assertFalse(settings.getAccount().isSignedIn());

        main.findViewById(R.id.signInBtn).performClick();
        // A cancelled sign-in has to leave the app signed out and show the failure toast.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.google_sign_in_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingIsUnpaidUntilPaidThenVipCountsDown() throws Exception {
        signIn();
        main.findViewById(R.id.btnPurchase).performClick();
        ProductActivity products = screenFor(controller, ProductActivity.class);
        // With no purchase available, buying the first product fails and the account stays free.
        shadowOf((ListView) content(products)).performItemClick(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(products.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, settings.getAccount().getVipType());

        // After a purchase is added, the same click completes and the product screen finishes;
        // returnTo then hands its result to main.
        BillingClient.addPurchase(app, "vip_month");
        shadowOf((ListView) content(products)).performItemClick(0);
        waitFor(products::isFinishing);
        returnTo(controller, products);
        waitFor(() -> text(R.id.vipStatusTxt).equals(main.getString(R.string.vip_status_vip)));
        String countdown = text(R.id.vipTimerTxt);
        // The timer shows hours, minutes and seconds, with a three-digit hour starting with 7.
        // Waiting for the text to change shows that it counts.
        assertTrue(countdown, countdown.matches("7\\d\\d:\\d\\d:\\d\\d"));
        waitFor(() -> !text(R.id.vipTimerTxt).equals(countdown));
        // A fresh client's query finds no purchases left after the successful buy.
        assertTrue(BillingClient.newBuilder(app).setListener(null).build().queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    @Test
    public void recoverWithNoneThenFailingThenWithOne() throws Exception {
        signIn();
        header(R.id.headerRecoverTxt).performClick();
        // Checked with no waitFor, so with no purchases this toast has to appear during the click
        // itself.
        assertEquals(main.getString(R.string.purchase_not_found), ShadowToast.getTextOfLatestToast());

        BillingClient.addPurchase(app, "vip_year");
        // Loopback port 1 makes the recovery request fail. The error toast has to appear and the
        // progress dialog has to be dismissed.
        settings.setApiUrl("http://localhost:1");
        header(R.id.headerRecoverTxt).performClick();
        waitFor(() -> main.getString(R.string.recover_apply_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the server's URL restored, recovery succeeds and stores vipType 1 with a nonzero
        // expiry.
        settings.setApiUrl(server.url());
        header(R.id.headerRecoverTxt).performClick();
        waitFor(() -> main.getString(R.string.recover_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, settings.getAccount().getVipType());
        assertNotEquals(0, settings.getAccount().getVipExpireTime());
    }
}
