/*
 * Checks that choosing a location or turning on smart route in its own screen changes the main
 * screen and the connection that follows. Each test opens the child activity from MainActivity,
 * drives it until it finishes and hands it back through AppHost's screenFor and returnTo. It then
 * waits for the connect panel and connects.
 */
package com.bramevik.supervpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.supervpnfree.activity.LocationActivity;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.activity.SmartRouteActivity;
import com.bramevik.supervpnfree.logic.VpnStateService.State;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6: choosing a location and smart route. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppHost {
    @Test
    public void chosenLocationIsShownAndUsed() throws Exception {
        register("device-l");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        LocationActivity location = screenFor(controller, LocationActivity.class);
        // Row 1 is expected to be Germany, server de1; choosing a row finishes the screen at once.
        shadowOf((ListView) content(location)).performItemClick(1);
        assertTrue(location.isFinishing());
        // Only after the finished screen is handed back do the main screen's country text, flag
        // icon and connect panel change.
        returnTo(controller, location);
        waitFor(() -> shown(main, R.id.connectWrapper));

        assertEquals("Germany", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
        assertEquals(R.drawable.flag_de, shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.menu_flag).getIcon()).getCreatedFromResId());
        main.findViewById(R.id.btnConnectCommon).performClick();
        waitFor(() -> vpnState.getState() == State.CONNECTED);
        // The login uses the chosen server de1, not the default us1.
        assertEquals("de1:device-l", server.logins.get(0));

        // While connected the location can't be changed; the menu item only shows the
        // disconnect_first toast.
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smartRouteIsShownAndUsed() throws Exception {
        register("device-s");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        TextView status = main.findViewById(R.id.smartRouteStatus);
        // Smart route starts off for a newly registered device.
        assertEquals(main.getString(R.string.smart_route_off), status.getText().toString());
        main.findViewById(R.id.smartRouteWrapper).performClick();
        SmartRouteActivity smartRoute = screenFor(controller, SmartRouteActivity.class);
        // Clicking the content view is expected to turn smart route on and finish the screen. On
        // return, the main screen shows smart_return_msg and updates the status view it already
        // holds.
        content(smartRoute).performClick();
        assertTrue(smartRoute.isFinishing());
        returnTo(controller, smartRoute);
        assertEquals(main.getString(R.string.smart_return_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.smart_route_on), status.getText().toString());

        waitFor(() -> shown(main, R.id.connectWrapper));
        main.findViewById(R.id.btnConnectCommon).performClick();
        waitFor(() -> vpnState.getState() == State.CONNECTED);
        // The connection made afterwards must use the smart route setting.
        assertTrue(vpnState.isUsingSmartRoute());
    }
}
