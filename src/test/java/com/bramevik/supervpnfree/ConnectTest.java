/*
 * Drives MainActivity's connect button under Robolectric and checks the status text, the VPN
 * state, the notification and the logins the server records. Each test registers a device account,
 * launches the main screen through helpers from AppHost and clicks btnConnectCommon. It then waits
 * on vpnState until the asynchronous connect or disconnect settles before asserting. The cases
 * cover the VPN permission prompt, dropping the state-service binding on destroy, having no server
 * to select, start-only mode, an unreachable server, a VIP-only server and an expired VIP account.
 */
package com.bramevik.supervpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.logic.VpnStateService.ErrorState;
import com.bramevik.supervpnfree.logic.VpnStateService.State;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Job 4: connect and disconnect through the connect button. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppHost {
    /**
     * Registers the device, optionally selects a server id, and returns the started MainActivity.
     * With null the default selection stays, and the first test shows that it logs in to us1.
     */
    private MainActivity launch(String serverId) throws Exception {
        register("device-c");
        if (serverId != null) settings.setSelectedServerId(serverId);
        return start().get();
    }

    /**
     * Reads the status label; tests compare it with string resources rather than literals, so they
     * hold across locales.
     */
    private String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textStatus)).getText().toString();
    }

    @Test
    public void connectAfterPermissionThenDisconnect() throws Exception {
        MainActivity main = launch(null);
        // A non-null prepare result makes VpnService.prepare report that user consent is needed,
        // so the click must start this intent for a result instead of connecting.
        Intent prompt = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(prompt);
        main.findViewById(R.id.btnConnectCommon).performClick();
        assertEquals(prompt, shadowOf(main).getNextStartedActivityForResult().intent);
        // Cleared before RESULT_OK is delivered, so any later prepare call in the result path
        // reports consent as granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, null);
        // Connecting shows as soon as the result arrives; CONNECTED comes later from the service,
        // hence the wait.
        assertEquals(main.getString(R.string.vpn_connecting), status(main));
        waitFor(() -> vpnState.getState() == State.CONNECTED);
        assertEquals(main.getString(R.string.vpn_connected), status(main));
        // The server records each login as server id and username, so this shows that us1 and the
        // registered device name were used.
        assertEquals("us1:device-c", server.logins.get(0));
        // The connected state must also reach notification 1, not just the screen.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(main.getString(R.string.vpn_connected),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentText());

        // The same button toggles: a click while connected starts a disconnect, shown as
        // disconnecting until the state reaches DISABLED and the label returns to idle.
        main.findViewById(R.id.btnConnectCommon).performClick();
        assertEquals(main.getString(R.string.vpn_disconnecting), status(main));
        waitFor(() -> vpnState.getState() == State.DISABLED);
        assertEquals(main.getString(R.string.vpn_idle), status(main));
    }

    @Test
    public void closedScreensLetGoOfTheStateService() throws Exception {
        register("device-d");
        // A screen set up and then destroyed must leave no bound service connection on the
        // application.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        ActivityController<MainActivity> controller = start();
        TextView status = controller.get().findViewById(R.id.textStatus);
        controller.pause().stop().destroy();
        // After the second screen is destroyed, a state change from clearing the error must no
        // longer update its status view: the text is blanked and must stay blank.
        status.setText("");
        vpnState.clearErrorState();
        assertEquals("", status.getText().toString());
    }

    @Test
    public void noServerGivesToast() throws Exception {
        register("device-n");
        // Port 1 on localhost refuses connections, so no server list loads and no location can be
        // chosen; after continuing, the connect click must only toast and start no service.
        settings.setApiUrl("http://localhost:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(main, R.id.checkingContinueLayout));
        main.findViewById(R.id.btnCheckingContinue).performClick();
        main.findViewById(R.id.btnConnectCommon).performClick();
        assertEquals(main.getString(R.string.select_location_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void startOnlyModeConnects() throws Exception {
        // Only the server config differs from a default launch; the same click must still reach
        // CONNECTED.
        server.config.addProperty("startOnlyMode", true);
        MainActivity main = launch(null);
        main.findViewById(R.id.btnConnectCommon).performClick();
        waitFor(() -> vpnState.getState() == State.CONNECTED);
        assertEquals(main.getString(R.string.vpn_connected), status(main));
    }

    @Test
    public void unreachableServerShowsError() throws Exception {
        // The test expects server gb1 to fail. The failure must show as GENERIC_ERROR, the error
        // label and a last-error text containing unreachable.
        MainActivity main = launch("gb1");
        main.findViewById(R.id.btnConnectCommon).performClick();
        waitFor(() -> vpnState.getErrorState() == ErrorState.GENERIC_ERROR);
        assertEquals(main.getString(R.string.vpn_error), status(main));
        assertTrue(lib.vpn.core.util.ChannelUtil.getLastError(app).contains("unreachable"));
    }

    @Test
    public void vipOnlyServerAsksToBuy() throws Exception {
        // jp1 is expected to be VIP-only: a free account's click must open the buy dialog and
        // leave the error state at NO_ERROR.
        MainActivity main = launch("jp1");
        main.findViewById(R.id.btnConnectCommon).performClick();
        // The dialog appears after a delay, so the wait checks both that it is showing and that
        // its title is the buy string.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(main.getString(R.string.buy)));
        assertEquals(ErrorState.NO_ERROR, vpnState.getErrorState());
    }

    @Test
    public void expiredVipIsClearedToIdle() throws Exception {
        // The listener is registered before launch and records every error state, because
        // VIP_EXPIRED does not last: the final asserts show it is cleared to NO_ERROR once the
        // state is DISABLED.
        List<ErrorState> errors = new ArrayList<>();
        vpnState.registerListener(() -> errors.add(vpnState.getErrorState()));
        MainActivity main = launch(null);
        // The server account turns VIP only after launch, with an expiry time of 1000, far below
        // any current clock value, so the expiry is found when connecting.
        server.accounts.get("device-c").addProperty("vipType", 1);
        server.accounts.get("device-c").addProperty("vipExpireTime", 1000L);
        main.findViewById(R.id.btnConnectCommon).performClick();
        waitFor(() -> errors.contains(ErrorState.VIP_EXPIRED) && vpnState.getState() == State.DISABLED);
        assertEquals(ErrorState.NO_ERROR, vpnState.getErrorState());
        assertEquals(main.getString(R.string.vpn_idle), status(main));
        // No login reached the server, so the expiry stopped the connect before the tunnel login.
        assertTrue(server.logins.isEmpty());
    }
}
