/*
 * Binds to VpnStateService on creation and handles each start command by picking a server id and
 * looking the server up in settings. It then logs in through VpnEngine on a background thread,
 * retrying on IOException up to the configured count. The engine's result string is posted back to
 * the main thread and turned into CONNECTED or an error state. Start commands that arrive before
 * the binding completes are parked in pending and replayed once the binding is connected; only the
 * latest one is kept.
 */
package com.bramevik.supervpnfree.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import charon.VpnEngine;

import java.io.IOException;

import lib.vpn.core.data.Account;
import lib.vpn.core.data.AppSettings;
import lib.vpn.core.data.Server;
import lib.vpn.core.util.ChannelUtil;

/**
 * The VpnService: connects to the chosen server (KEY_SERVER_ID; with KEY_START_ONLY the selected or default one) with
 * the stored account through the VPN engine and reports each step to VpnStateService.
 */
public class CharonVpnService extends VpnService {
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    public static final String KEY_SERVER_ID = "KEY_SERVER_ID";
    private final Handler main = new Handler(Looper.getMainLooper());
    private VpnStateService stateService;
    /**
     * Holds only the most recent early start command; an earlier one is overwritten.
     */
    private Intent pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            stateService = ((VpnStateService.LocalBinder) binder).getService();
            if (pending != null) {
                // Replays a start that arrived before stateService was available, then clears it
                // so it runs once.
                connect(pending);
                pending = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // bindService completes asynchronously, so a start command may arrive while
            // stateService is still null.
            if (stateService == null) {
                pending = intent;
            } else {
                connect(intent);
            }
        }
        // NOT_STICKY: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void connect(Intent intent) {
        AppSettings settings = AppSettings.getInstance(this);
        // With KEY_START_ONLY the stored selection wins and KEY_SERVER_ID is ignored.
        final String serverId = intent.getBooleanExtra(KEY_START_ONLY, false) ? settings.getSelectedServerId()
                : intent.getStringExtra(KEY_SERVER_ID);
        final Server server = settings.findServer(serverId);
        final Account account = settings.getAccount();
        final int reconnectDelay = settings.getReconnectDelay();
        final int maxRetries = settings.getMaxRetries();
        // Sets CONNECTING and clears any earlier error before the thread starts; report later
        // accepts a result only in this state.
        stateService.startConnecting(settings.isSmartRouteEnabled());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept if findServer returned null: the loop body never runs, and this text ends
                // as a generic error.
                String result = "unknown server " + serverId;
                // attempt counts failed tries: with maxRetries 2, a server that is never reachable
                // gets 3 login calls with 2 sleeps of reconnectDelay milliseconds between them;
                // with maxRetries 0 it gets one call.
                for (int attempt = 0; server != null; attempt++) {
                    try {
                        result = VpnEngine.login(server.getHost(), server.getPort(), account.getUsername(),
                                account.getPassword());
                        // Any returned string ends the loop, including refusals such as
                        // VIP_EXPIRED; only an IOException leads to a retry.
                        break;
                    } catch (IOException e) {
                        result = "server unreachable: " + e.getMessage();
                        if (attempt >= maxRetries) break;
                        try {
                            Thread.sleep(reconnectDelay);
                        } catch (InterruptedException ignored) {
                            // An interrupt ends the retries, keeping the last unreachable message.
                            break;
                        }
                    }
                }
                final String outcome = result;
                // Posted to the main looper, so state changes and listener calls happen on the
                // main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        report(outcome);
                    }
                });
            }
        }).start();
    }

    private void report(String outcome) {
        // Drops the result if the user disconnected or another state was set in the meantime, so a
        // late login cannot mark a cancelled connection as connected.
        if (stateService == null || stateService.getState() != VpnStateService.State.CONNECTING) {
            return;
        }
        if (VpnEngine.UP.equals(outcome)) {
            stateService.setState(VpnStateService.State.CONNECTED);
        } else if ("VIP_EXPIRED".equals(outcome)) {
            stateService.setError(VpnStateService.ErrorState.VIP_EXPIRED);
        } else if ("PURCHASE_REQUIRED".equals(outcome)) {
            stateService.setError(VpnStateService.ErrorState.PURCHASE_REQUIRED);
        } else {
            // Only the unrecognised outcome text is stored through ChannelUtil; the known codes
            // map to their own error states.
            ChannelUtil.setLastError(this, outcome);
            stateService.setError(VpnStateService.ErrorState.GENERIC_ERROR);
        }
    }
}
