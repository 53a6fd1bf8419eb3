/*
 * Holds the VPN state and error, and is reached in-process through LocalBinder. CharonVpnService
 * drives CONNECTING, CONNECTED and the errors through the package-private setters. Screens read
 * the state, register listeners, and can disconnect or clear the error. Every change goes through
 * changed, which refreshes the notification and then calls each listener. The notification appears
 * only after a start intent that carries INIT_SHOW_NOTIFY.
 */
package com.bramevik.supervpnfree.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.util.ArrayList;
import java.util.List;

/** Holds the VPN's state and error, tells its listeners of each change and, once asked, shows it in a notification. */
public class VpnStateService extends Service {
    public static final String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";
    private static final String CHANNEL = "vpn_state";

    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, VIP_EXPIRED, PURCHASE_REQUIRED, GENERIC_ERROR }

    public interface VpnStateListener {
        void vpnStateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new ArrayList<VpnStateListener>();
    /**
     * Created without a looper argument, so it posts to the thread that builds the service, the
     * main thread for a service.
     */
    private final Handler handler = new Handler();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private boolean usingSmartRoute;
    private boolean showNotify;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false)) {
            showNotify = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels are required from Android O on; creating one that already
                // exists again is harmless.
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            updateNotification();
        }
        // STICKY: the system may restart the service with a null intent, which the check above
        // ignores, leaving the notification off.
        return START_STICKY;
    }

    public void registerListener(VpnStateListener listener) {
        // A duplicate is ignored, so a listener registered twice is still called once per change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() { return state; }

    public ErrorState getErrorState() { return errorState; }

    public boolean isUsingSmartRoute() { return usingSmartRoute; }

    /** A connection starts: any earlier error is dropped. */
    void startConnecting(boolean smartRoute) {
        usingSmartRoute = smartRoute;
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
    }

    void setState(State state) {
        this.state = state;
        changed();
    }

    /** The connection failed: the VPN is down with this error. */
    void setError(ErrorState error) {
        errorState = error;
        // The error is set first and the state second, so the notification and listeners already
        // see the error when the state changes to DISABLED.
        setState(State.DISABLED);
    }

    public void clearErrorState() {
        errorState = ErrorState.NO_ERROR;
        changed();
    }

    public void disconnect() {
        // Nothing to do when already down; otherwise DISCONNECTING is shown first.
        if (state == State.DISABLED) {
            return;
        }
        setState(State.DISCONNECTING);
        stopService(new Intent(this, CharonVpnService.class));
        // DISABLED is posted, not set at once, so listeners see DISCONNECTING for one main-loop
        // turn. Because the state is no longer CONNECTING, a login result that arrives later is
        // dropped by CharonVpnService.report.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(State.DISABLED);
            }
        });
    }

    private void changed() {
        updateNotification();
        // Iterates over a copy, so a listener may unregister itself during its callback.
        for (VpnStateListener listener : new ArrayList<VpnStateListener>(listeners)) {
            listener.vpnStateChanged();
        }
    }

    private void updateNotification() {
        if (!showNotify) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Order of checks: connected, connecting, disconnecting, and then, for DISABLED, the error
        // text if errorState is set, otherwise idle.
        int text = state == State.CONNECTED ? R.string.vpn_connected : state == State.CONNECTING ? R.string.vpn_connecting
                : state == State.DISCONNECTING ? R.string.vpn_disconnecting
                : errorState != ErrorState.NO_ERROR ? R.string.vpn_error : R.string.vpn_idle;
        // The fixed id 1 makes each call replace the same notification; ongoing keeps the user
        // from swiping it away.
        manager.notify(1, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(text)).setOngoing(true).build());
    }
}
