/*
 * Follows MainActivity's launch sequence: the redirect to registration when no account exists, the
 * splash, checking and continue layouts, and VIP accounts skipping continue. It also covers
 * loading the server config, with a retry when the API can't be reached. Each stage appears after
 * a delay or a network call, so tests poll visibility with AppHost's shown and waitFor.
 */
package com.bramevik.supervpnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramevik.supervpnfree.activity.AutoRegisterActivity;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.free.vpn.unblock.anyproxy.fastovpn.R;
import com.google.gson.Gson;

import java.net.ServerSocket;

import lib.vpn.core.data.Account;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3: first launch, the start sequence, the server config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {
    @Test
    public void firstLaunchRegistersTheDevice() throws Exception {
        // No register call here: without an account, create alone must send the user to
        // AutoRegisterActivity and finish MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoRegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The registration screen is built from the very intent MainActivity sent, so the username
        // it registers is the I_USERNAME extra read below.
        AutoRegisterActivity activity = Robolectric.buildActivity(AutoRegisterActivity.class, register).setup().get();
        waitFor(() -> settings.getAccount() != null);
        String username = register.getStringExtra("I_USERNAME");
        assertEquals(username, settings.getAccount().getUsername());
        // The locally saved password must match the one the server stored under that username, and
        // registration then returns to MainActivity.
        assertEquals(settings.getAccount().getPassword(), server.accounts.get(username).get("password").getAsString());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashCheckingContinueThenConnectPanel() throws Exception {
        register("device-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash shows right after setup with the action bar hidden; the bar appears together
        // with the checking layout.
        assertTrue(shown(main, R.id.splashLayout));
        assertFalse(main.getSupportActionBar().isShowing());
        waitFor(() -> shown(main, R.id.checkingLayout));
        assertTrue(main.getSupportActionBar().isShowing());
        assertFalse(shown(main, R.id.splashLayout));
        waitFor(() -> shown(main, R.id.checkingContinueLayout));
        // The connect panel stays hidden until a free user taps continue.
        assertFalse(shown(main, R.id.connectWrapper));
        main.findViewById(R.id.btnCheckingContinue).performClick();
        assertTrue(shown(main, R.id.connectWrapper));
        assertFalse(shown(main, R.id.checkingContinueLayout));
    }

    @Test
    public void vipSkipsContinue() throws Exception {
        register("device-2");
        server.accounts.get("device-2").addProperty("vipType", 1);
        // The VIP flag is set on the server account and copied into settings, so the stored
        // account is already VIP at launch.
        settings.setAccount(new Gson().fromJson(server.accounts.get("device-2"), Account.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(main, R.id.connectWrapper));
        assertFalse(shown(main, R.id.checkingContinueLayout));
    }

    @Test
    public void serverConfigIsShownAndFailureOffersRetry() throws Exception {
        register("device-3");
        // Port 0 binds a free port. Closing the socket at the end of the try leaves nothing
        // listening there, so the API call is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            settings.setApiUrl("http://127.0.0.1:" + closed.getLocalPort());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(main, R.id.retry_wrapper));
        assertFalse(shown(main, R.id.main_wrapper));

        // Points back at the working server before retry, so the retry must fetch again rather
        // than keep the failure.
        settings.setApiUrl(server.url());
        main.findViewById(R.id.btn_retry).performClick();
        waitFor(() -> shown(main, R.id.main_wrapper));
        // The first server in the config is United States with the us flag. The config's notice is
        // shown, and all four servers are stored.
        assertEquals("United States", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
        ImageView flag = main.findViewById(R.id.imgActionFlag);
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertTrue(shown(main, R.id.txtNoticeWrapper));
        assertEquals(server.config.get("notice").getAsString(), ((TextView) main.findViewById(R.id.txtNotice)).getText().toString());
        assertEquals(4, settings.getServers().size());
    }
}
