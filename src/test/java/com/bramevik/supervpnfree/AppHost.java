/*
 * Base class for Robolectric tests. Before each test it starts an ApiServer, points the stored API
 * URL at it and creates one VpnStateService whose binder answers bindService; after each test it
 * stops the server. Robolectric queues started services instead of running them, so waitFor idles
 * the main looper and delivers those intents itself. The other helpers move activities through
 * their lifecycle the way the system would.
 */
package com.bramevik.supervpnfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import com.bramevik.supervpnfree.activity.AutoRegisterActivity;
import com.bramevik.supervpnfree.activity.MainActivity;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import lib.vpn.core.data.AppSettings;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** Plays the system's part for the app: the API stand-in on loopback, the bound VpnStateService, started services. */
public abstract class AppHost {
    protected ApiServer server;
    protected Application app;
    protected VpnStateService vpnState;
    protected AppSettings settings;

    @Before
    public void startHost() throws Exception {
        server = new ApiServer().start(0);
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(app);
        // AppSettings instances share one preferences file, so the app's own instances read this
        // URL.
        settings.setApiUrl(server.url());
        vpnState = Robolectric.buildService(VpnStateService.class).create().get();
        // Any bindService to VpnStateService gets this instance's binder, so the test and the app
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                vpnState.onBind(null));
        // A null prepare result means VPN permission is already granted, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null);
        // Reports the app as exempt from battery optimizations.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Idles the main looper, running the started services, until the condition holds (at most 15 s). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles 50 ms of looper time, runs the queued services and checks the
        // condition. It then sleeps 10 ms of real time so background threads can progress; the 15
        // s deadline is also real time.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            // The condition is checked only after one idle round, even when it already holds.
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    private void runStartedServices() {
        // Drains the whole queue. Each CharonVpnService intent gets a newly built service, and
        // every other intent goes to the single vpnState, whatever class it names.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                Robolectric.buildService(CharonVpnService.class, intent).create().startCommand(0, 1);
            } else {
                vpnState.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** The first launch's registration, as MainActivity starts it. */
    protected void register(String deviceId) throws InterruptedException {
        Robolectric.buildActivity(AutoRegisterActivity.class,
                new Intent(app, AutoRegisterActivity.class).putExtra("I_USERNAME", deviceId)).setup();
        waitFor(() -> settings.getAccount() != null);
        // Clearing the started activities leaves later lookups seeing only what the test itself
        // triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Launches MainActivity and walks it to the connect panel. */
    protected ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Either panel can appear first. When the continue layout shows, its button is clicked,
        // and start returns without waiting for the connect panel.
        waitFor(() -> shown(main, R.id.main_wrapper) && (shown(main, R.id.checkingContinueLayout) || shown(main, R.id.connectWrapper)));
        if (shown(main, R.id.checkingContinueLayout)) main.findViewById(R.id.btnCheckingContinue).performClick();
        return controller;
    }

    /** Builds the screen that the caller started for a result, after stopping the caller as the system does. */
    protected <T extends Activity> T screenFor(ActivityController<?> caller, Class<T> type) {
        Intent intent = shadowOf((Activity) caller.get()).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The caller is paused and stopped before the new screen is built from the same intent, so
        // the intent's extras reach it.
        caller.pause().stop();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the screen's result back and brings the caller to the front again. */
    protected void returnTo(ActivityController<?> caller, Activity screen) {
        // The screen's own intent serves as the request intent, which Robolectric matches to find
        // the original request code.
        shadowOf((Activity) caller.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        caller.restart().resume();
    }

    /** The view that a screen set as its content. */
    protected static View content(Activity screen) {
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static boolean shown(MainActivity main, int id) {
        // Looks only at the view's own visibility, not at its parents'.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
