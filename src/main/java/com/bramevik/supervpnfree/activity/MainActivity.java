/*
 * Runs the app's main screen. It first plays a timed splash, then a checking layout, then either a
 * continue button or the connect panel. During that sequence it loads the stored account and the
 * server list from the API into AppSettings. It binds to VpnStateService and redraws the connect
 * button and status text whenever the service reports a state change. It also handles Google
 * sign-in, Play Billing purchase recovery, ads for free accounts (vipType 0), a countdown of the
 * VIP expiry and the side drawer. onCreate must find a stored Account, otherwise it hands off to
 * AutoRegisterActivity, because nearly every method here dereferences settings.getAccount()
 * without a null check.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.free.vpn.unblock.anyproxy.fastovpn.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bramevik.supervpnfree.activity.ads.BannerAd;
import com.bramevik.supervpnfree.activity.ads.RewardAd;
import com.bramevik.supervpnfree.activity.billing.BillingManager;
import com.bramevik.supervpnfree.activity.drawer.DrawerAdapter;
import com.bramevik.supervpnfree.activity.drawer.MenuActionListener;
import com.bramevik.supervpnfree.activity.ui.ConnectButton;
import com.bramevik.supervpnfree.logic.CharonVpnService;
import com.bramevik.supervpnfree.logic.VpnStateService;
import lib.image.loader.ImageLoader;
import lib.vpn.core.api.ApiCallback;
import lib.vpn.core.api.ApiClient;
import lib.vpn.core.api.ApiRequest;
import lib.vpn.core.api.ApiResponse;
import lib.vpn.core.data.Account;
import lib.vpn.core.data.AppSettings;
import lib.vpn.core.data.Server;
import lib.vpn.core.data.ServerConfig;
import lib.vpn.core.data.VersionInfo;
import lib.vpn.core.util.ChannelUtil;
import lib.vpn.core.util.DeviceUtil;
import lib.vpn.core.util.FlagUtil;
import lib.vpn.core.util.LogUtil;
import lib.vpn.core.util.StringUtil;
import lib.vpn.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Implements MenuActionListener so that the DrawerAdapter built in initDrawer can call back into
 * onShareClicked and onRateClicked.
 */
public class MainActivity extends BaseActivity implements MenuActionListener {
    private DrawerLayout drawerLayout;

    /**
     * The startup views are shown in this order: splashLayout, then checkingLayout, then
     * checkingContinueLayout or connectWrapper; splashRunnable and checkingRunnable drive the
     * switches.
     */
    private View splashLayout;
    private View checkingLayout;
    private View checkingContinueLayout;
    private Button checkingContinueButton;
    private ActionBarDrawerToggle drawerToggle;

    private ListView leftDrawer;

    private View headerLoginWrapper;
    private View headerLogoutWrapper;
    private SignInButton signInBtn;
    private TextView headerUsernameTxt;
    private TextView headerVipStatusTxt;
    private TextView headerVipTimeTxt;
    private TextView headerSignOutTxt;
    private ImageView headerIcon;
    private TextView headerRecoverTxt;
    /**
     * hasNewVersion writes the new-version flag into this adapter, so initDrawer must create it
     * before the first updateTitle or showCheckingStep call.
     */
    DrawerAdapter drawerAdapter;

    /**
     * Exactly one of these three wrappers is visible at a time; showLoadingLayout, showRetryLayout
     * and showMainLayout each set all three together.
     */
    private LinearLayout loadingWrapper;
    private LinearLayout mainWrapper;
    private LinearLayout retryWrapper;
    private View connectWrapper;

    private GoogleSignInClient mGoogleSignInClient;

    private ProgressDialog loadingDialog;

    /**
     * Wrapped as a synchronized list; syncServers replaces its contents from each location
     * response, and getSelectedServer, updateServerFlag and getFlagResource read it.
     */
    private List<Server> serverList = Collections.synchronizedList(new ArrayList<Server>());

    /**
     * Assigned from the AppSettings singleton at the start of onCreate; almost every method reads
     * it, so none of them may run before onCreate.
     */
    AppSettings settings;
    private ImageView flagImage;
    private TextView countryText;

    private TextView statusText;

    private TextView smartRouteStatusText;
    private TextView vipStatusTxt;
    TextView vipTimerText;

    private ConnectButton connectButton;

    private LinearLayout selectLocationLayout;
    private Button purchaseButton;

    private AdView topAd;
    private BannerAd bannerAd;
    RewardAd rewardAd;
    private TextView adText;
    private TextView noticeText;
    private View smartRouteWrapper;
    private View noticeWrapper;

    /**
     * Server id handed to CharonVpnService in reconnect; startVpnConnection fills it from
     * getSelectedServer just before connecting.
     */
    private String selectedServer;

    AlertDialog batterySaveDialog;
    AlertDialog batteryDialog;
    private AlertDialog shareDialog;
    private AlertDialog rateDialog;
    private AlertDialog upgradeDialog;
    private AlertDialog smartRouteDialog;
    private AlertDialog buyDialog;

    private ViewGroup topAdWrapper;
    private ViewGroup adWrapper;

    /**
     * Reset only in onCreate; once the continue layout has been shown, later passes through
     * showCheckingContinue skip straight to the connect panel.
     */
    private boolean checkingShown = false;

    /**
     * Filled by updateRetryLimits: free accounts take the server-supplied values, all other VIP
     * types get fixed values.
     */
    int reconnectDelay = 0;
    int maxRetries = 0;

    BillingManager billingManager;

    /**
     * Stays true until the end of the first onStart, so the onStart that directly follows onCreate
     * does not replay the checking step the splash timer is already heading for.
     */
    private boolean firstStart = false;

    /**
     * Set at the very end of onDestroy; showLoading checks it so no progress dialog is opened on a
     * destroyed activity.
     */
    private boolean destroyed;

    private int launchCount = -1;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so each caller
     * except refreshVpnState checks it first.
     */
    VpnStateService vpnService;

    private int connectedColor;
    private int disconnectedColor;
    private Animation connectAnimation;
    /**
     * Created when the activity is constructed, so it posts to the main thread; the splash,
     * checking and VIP timers and the delayed UI updates all share it.
     */
    Handler handler = new Handler();
    /**
     * Set right after bindService so that onDestroy unbinds only when a bind was made; it stays
     * false when onCreate redirects to registration.
     */
    private boolean vpnServiceBound;
    private final ServiceConnection vpnServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The state is drawn once before the listener is added, so the screen matches the
            // service even if no change event follows.
            vpnService = ((VpnStateService.LocalBinder) binder).getService();
            refreshVpnState();
            vpnService.registerListener(vpnStateListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregisters before dropping the reference so the service no longer calls into this
            // activity after the process connection is lost.
            if (vpnService != null) {
                vpnService.unregisterListener(vpnStateListener);
                vpnService = null;
            }
        }
    };

    VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {
        @Override
        public void vpnStateChanged() {
            // Every service notification re-reads the full state rather than carrying a delta, so
            // missed events cannot leave the screen stale.
            refreshVpnState();
        }
    };

    private BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {

        @Override
        public void onQuerySkuOk() {
        }

        // On a successful payment the account is reloaded with loadAccount(false): the main layout
        // stays visible and the location request runs without a retry screen on failure.
        @Override
        public void onPaymentUpdate(String token, boolean result) {
            if (result) {
                loadAccount(false);
            }
        }

        @Override
        public void onQueryPurchaseOk(@Nullable List<Purchase> purchaseList) {
            // Closes the loading dialog opened by queryPurchases before showing the outcome.
            hideProgress();
            if (purchaseList == null || purchaseList.size() == 0) {
                Toast.makeText(MainActivity.this, R.string.purchase_not_found, Toast.LENGTH_SHORT).show();
            } else {
                // Builds sku#orderId#token entries joined by semicolons; two purchases give
                // "s1#o1#t1;s2#o2#t2", which applyRecovery sends to the server as purchaseList.
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (Purchase purchase : purchaseList) {
                    if (!first) {
                        sb.append(";");
                    }
                    sb.append(purchase.getSku()).append("#")
                            .append(purchase.getOrderId()).append("#")
                            .append(purchase.getPurchaseToken());
                    first = false;
                }
                // The Purchase objects travel along with the string so that
                // RecoverPurchaseCallback can consume each one once the server accepts the
                // recovery.
                applyRecovery(purchaseList, sb.toString());
            }
        }

        @Override
        public void onQueryPurchaseFailed() {
            Toast.makeText(MainActivity.this, R.string.purchase_not_found, Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    };
    /**
     * Wall-clock millisecond stamps that the splash and checking runnables compare against to
     * guarantee a minimum display time.
     */
    long splashStartTime = 0;
    long checkingStartTime = 0;
    Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            // startSplashTimer first fires this 150 ms after the stamp, so interval is about 150
            // and the runnable re-posts itself for the remaining 850 ms before moving on.
            long now = Calendar.getInstance().getTimeInMillis();
            final long SPLASH_LAYOUT_DURATION = 1000;
            long interval = now - splashStartTime;
            if (interval >= SPLASH_LAYOUT_DURATION) {
                // 等待时间足够
                showCheckingStep();
            } else {
                handler.postDelayed(splashRunnable, SPLASH_LAYOUT_DURATION - interval);
            }
        }
    };
    Runnable checkingRunnable = new Runnable() {
        @Override
        public void run() {
            // startCheckingTimer posts this after 50 ms; with interval 50 it waits another 950 ms,
            // so the checking layout stays up for at least one second.
            long now = Calendar.getInstance().getTimeInMillis();
            final long CHECKING_LAYOUT_DURATION = 1000;
            long interval = now - checkingStartTime;
            if (interval >= CHECKING_LAYOUT_DURATION) {
                showCheckingContinue();
            } else {
                handler.postDelayed(checkingRunnable, CHECKING_LAYOUT_DURATION - interval);
            }
        }
    };

    /**
     * Stamped by recordRewardPause when a reward ad is shown; onStart replays the checking step
     * only when more than 120000 ms have passed since this time.
     */
    private long lastPauseTime = 0L;

    /**
     * Builds the drawer header and wires the recover link; initDrawer calls it before
     * leftDrawer.setAdapter, because older platform versions require header views to be added
     * before an adapter is set.
     */
    private void initDrawerHeader() {
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View headerView = inflater.inflate(R.layout.drawer_header, null);
        headerIcon = headerView.findViewById(R.id.header_icon2);
        headerRecoverTxt = headerView.findViewById(R.id.headerRecoverTxt);
        headerRecoverTxt.setVisibility(View.VISIBLE);
        headerRecoverTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a Google sign-in the link starts sign-in with openPurchase true, which
                // leads to ProductActivity; signed-in users instead have their Play purchases
                // queried so they can be recovered.
                if (!settings.getAccount().isSignedIn()) {
                    checkPurchaseAndSignIn(true);
                } else {
                    queryPurchases();
                }
            }
        });
        leftDrawer.addHeaderView(headerView);
    }

    // [START configure_signin]
    private void initSignIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        signInBtn = findViewById(R.id.signInBtn);
        // Passes openPurchase false, so sign-in returns through request code 111 and does not open
        // the product page afterwards.
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPurchaseAndSignIn(false);
            }
        });

        // These views belong to the activity layout, not to the header inflated in
        // initDrawerHeader, so they are found with the activity's findViewById.
        headerSignOutTxt = findViewById(R.id.signOutTxt);
        headerSignOutTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOutGoogle();
            }
        });

        headerLoginWrapper = findViewById(R.id.header_login_wrapper);
        headerLogoutWrapper = findViewById(R.id.header_logout_wrapper);
        headerUsernameTxt = findViewById(R.id.headerUsernameTxt);
        headerVipStatusTxt = findViewById(R.id.headerVipStatusTxt);
        headerVipTimeTxt = findViewById(R.id.headerVipTimeTxt);

        // The ID token is requested for the server client id because signInWithGoogle sends
        // acct.getIdToken() to the API; without requestIdToken that token would not be issued.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail().requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // headerIcon must already be set by initDrawerHeader for the avatar to load, which is why
        // onCreate calls initDrawer before initSignIn.
        Account account = settings.getAccount();
        updateAccountView(account);
    }
    // [END configure_signin]
    private boolean hasNewVersion() {
        // Compares the installed versionCode with the VersionInfo stored from the last location
        // response; installed 20 and stored 21 gives true. Either way the result is pushed into
        // drawerAdapter. Any exception, such as a missing package entry, leaves the result false.
        boolean flag = false;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int versionCode = pi.versionCode;
            VersionInfo versionInfo = settings.getVersionInfo();
            if ((versionInfo != null) && (versionInfo.getVersionCode() > versionCode)) {
                flag = true;
                drawerAdapter.setNewVersion(flag);
            } else {
                drawerAdapter.setNewVersion(flag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Handles the API reply to a Google sign-in; openPurchase records whether the product page
     * should open once the account is stored.
     */
    private class SignInCallback implements ApiCallback<Account> {
        private boolean openPurchase;
        public SignInCallback(boolean openPurchase) {
            this.openPurchase = openPurchase;
        }
        @Override
        public void onFailure() {
            // Network failure only closes the dialog; the stored account and header stay as they
            // were.
            Toast.makeText(MainActivity.this, R.string.network_error_retry, Toast.LENGTH_LONG).show();
            hideProgress();
        }

        @Override
        public void onResponse(ApiResponse<Account> response) {
            if (response.isSuccess()) {
                // The returned account replaces the stored one before anything else runs, since
                // queryPurchases and loadAccount both read it from settings.
                settings.setAccount(response.getData());
                Account acct = response.getData();

                // 检查订阅中或者试用中的订单，并且恢复
                if (acct.hasPendingPurchase()) {
                    queryPurchases();
                }

                // Reloads with a location refresh so the VIP status, header and server list
                // reflect the signed-in account.
                loadAccount(true);
                if (openPurchase) {
                    Activity activity = getHostActivity();
                    Intent intent = new Intent(activity, ProductActivity.class);
                    // Request code 106; onActivityResult reloads the account when ProductActivity
                    // returns RESULT_OK.
                    startActivityForResult(intent, 106);
                }
            } else {
                Toast.makeText(MainActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }
    }

    /**
     * Returns silently when no local account exists. Otherwise it opens the loading dialog, which
     * SignInCallback closes, and sends the device account's credentials together with the Google
     * ID token so the server can link the two.
     */
    private void signInWithGoogle(GoogleSignInAccount acct, boolean openPurchase) {
        Account myAccount = settings.getAccount();
        if (myAccount == null) {
            return;
        }

        showLoading();

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setBaseUrl(settings.getApiUrl());
        apiRequest.setPath("/api/googleSignIn.json");
        apiRequest.addParam("username", myAccount.getUsername());
        apiRequest.addParam("password", myAccount.getPassword());
        apiRequest.addParam("idToken", acct.getIdToken());
        apiRequest.addParam("platform", "a");
        apiRequest.addParam("channel", ChannelUtil.getChannel(this));
        apiRequest.addParam("alias", ChannelUtil.getAlias(this));
        apiRequest.addParam("appVersionCode", String.valueOf(DeviceUtil.getVersionCode(this)));
        ApiClient.send(apiRequest, new SignInCallback(openPurchase));
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean openPurchase) {
        try {
            // Closes the dialog opened in startGoogleSignIn before the API request opens its own
            // in signInWithGoogle.
            hideProgress();
            // getResult throws ApiException when Google sign-in failed or was cancelled, which
            // routes to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            if (account != null) {
                signInWithGoogle(account, openPurchase);

                // The avatar URL is stored synchronously, before the API reply arrives, so the
                // updateAccountView run by the following loadAccount can already show it.
                if (account.getPhotoUrl() != null) {
                    settings.setAvatarUrl(account.getPhotoUrl().toString());
                }
            } else {
                updateAccountView(settings.getAccount());
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            LogUtil.log("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(MainActivity.this, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
            updateAccountView(settings.getAccount());
        }
    }

    /**
     * Opens any URL with ACTION_VIEW; when no app handles it, the user gets a toast instead of a
     * crash.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(it);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the server list and remote configuration. The refresh flag decides whether a
     * failure replaces the screen with the retry layout or leaves the current layout alone.
     */
    class LocationLoadCallback implements ApiCallback<ServerConfig> {

        private boolean refresh;
        public LocationLoadCallback(boolean refresh) {
            this.refresh = refresh;
        }
        @Override
        public void onFailure() {
            if (refresh) {
                showRetry();
            }
        }

        /**
         * The retry button requests again with refresh true, so repeated failures keep showing the
         * retry layout until one succeeds.
         */
        private void showRetry() {
            showRetryLayout();
            Button retryBtn = findViewById(R.id.btn_retry);
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadingLayout();
                    loadLocation(true);
                }
            });
        }

        /**
         * Merges the new list into serverList. A server that matches an existing entry keeps its
         * existing object, updated with the new id, flag, name, host and port; other fields on
         * that object stay as they were. The order follows the response, and entries missing from
         * it are dropped: old [A,B] with new [B',C] becomes [B updated, C].
         */
        private void syncServers(List<Server> newServerList) {
            List<Server> newServers = new ArrayList<Server>();

            for (Server newServer : newServerList) {
                Server existServer = findServer(newServer);

                if (existServer != null) {
                    existServer.setId(newServer.getId());
                    existServer.setFlag(newServer.getFlag());
                    existServer.setName(newServer.getName());
                    existServer.setHost(newServer.getHost());
                    existServer.setPort(newServer.getPort());
                    newServers.add(existServer);
                } else {
                    // 不存在
                    newServers.add(newServer);
                }
            }
            // 更新ServerList
            serverList.clear();
            serverList.addAll(newServers);
            // Persists the merged list; onResponse then stores it again through saveServerCache.
            settings.setServers(serverList);
        }
        @Override
        public void onResponse(ApiResponse<ServerConfig> response) {
            // A reply that arrives after the account was removed is ignored entirely.
            Account account = settings.getAccount();
            if (account == null) {
                return;
            }

            if (response.isSuccess()) {
                ServerConfig config = response.getData();
                // Servers are merged before the flag and menu refresh so that both read the new
                // list.
                syncServers(config.getServers());
                settings.saveServerCache(serverList);
                updateServerFlag();
                invalidateOptionsMenu();

                // Stored before updateTitle and showUpgradeDialog below, which both read this
                // VersionInfo.
                settings.setVersionInfo(config.getVersionInfo());

                // Ad switches saved here only take effect the next time initTopAd, initBannerAd or
                // initRewardAd runs.
                settings.setRewardAdEnabled(config.isRewardAdEnabled());

                settings.setBannerAdEnabled(config.isBannerAdEnabled());

                settings.setTopAdEnabled(config.isTopAdEnabled());

                settings.setAdLink(config.getAdLink());
                settings.setAdDescription(config.getAdDescription());

                settings.setReconnectDelay(config.getReconnectDelay());
                settings.setPurchaseEnabled(config.isPurchaseEnabled());
                // Later API requests use this base URL, so the server can move the client to
                // another endpoint.
                settings.setApiUrl(config.getApiUrl());

                settings.setStartOnlyMode(config.isStartOnlyMode());
                settings.setMaxRetries(config.getMaxRetries());
                settings.setLocationRefreshNeeded(config.isLocationRefreshNeeded());
                settings.setDefaultServerId(config.getDefaultServerId());

                // updateTitle highlights the title when the stored version is newer;
                // showUpgradeDialog does nothing if this activity has already shown the dialog
                // once.
                updateTitle();
                showUpgradeDialog();

                showMainLayout();

                String notice = config.getNotice();
                // A non-empty notice slides the banner down; an empty or missing one hides it.
                if (notice != null && notice.length() > 0) {
                    noticeText.setText(notice);

                    noticeWrapper.setVisibility(View.VISIBLE);
                    Animation animDown = AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_down);
                    noticeWrapper.startAnimation(animDown);
                } else {
                    noticeWrapper.setVisibility(View.GONE);
                }

                updateAdText();
            } else {
                // A rejected response is treated like a network failure: the retry layout appears
                // only when refresh was requested.
                if (refresh) {
                    showRetry();
                }
            }
        }
    }

    /**
     * Keeps a RewardAd that is still loading or already loaded, so the call from onStart does not
     * throw away a pending ad. Otherwise it always creates a fresh instance, even when it will not
     * be loaded; startVpnConnection and disconnectVpn call rewardAd.isLoaded and rely on this
     * having run in onCreate.
     */
    final void initRewardAd() {
        if (rewardAd != null && (rewardAd.isLoading() || rewardAd.isLoaded())) {
            return;
        }
        Account acct = settings.getAccount();

        rewardAd = new RewardAd(this);

        if (settings.isRewardAdEnabled() && acct.getVipType() == 0) {
            rewardAd.load();
        }
    }

    /**
     * adWrapper must already be found, which is why onCreate looks it up before calling this; the
     * banner loads only for free accounts with banner ads enabled.
     */
    private void initBannerAd() {
        bannerAd = new BannerAd(this, adWrapper);
        Account acct = settings.getAccount();

        if (settings.isBannerAdEnabled() && acct.getVipType() == 0) {
            bannerAd.load();
        }
    }

    /**
     * The AdView is created only for free accounts with top ads enabled, so topAd stays null
     * otherwise; it is added to topAdWrapper before loading. showConnectPanel later hides the
     * wrapper.
     */
    private void initTopAd() {
        Account acct = settings.getAccount();
        if (settings.isTopAdEnabled() && acct.getVipType() == 0) {
            topAd = new AdView(this,
                    getResources().getString(R.string.facebook_top_1),
                    AdSize.BANNER_HEIGHT_50);

            topAdWrapper.addView(topAd);

            topAd.loadAd();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 103) {
            // Request 103 is the VPN consent screen launched in startVpnConnection; once it is
            // granted, startVpnConnection runs again and VpnService.prepare now returns null, so
            // the connection starts.
            if (resultCode == RESULT_OK) {
                startVpnConnection();
            }
        } else if (requestCode == 104) {
            updateTitle();
        } else if (requestCode == 105) {
            // Request 105 also reloads the account with a location refresh, while 104 only redraws
            // the title.
            updateTitle();
            loadAccount(true);
        } else if (requestCode == 106) {
            if (resultCode == RESULT_OK) {
                loadAccount(true);
            }
        } else if (requestCode == 107) {
            if (resultCode == RESULT_OK) {
                // Request 107 restarts this activity on top of a cleared stack when the result is
                // OK, so all state is rebuilt from onCreate.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        } else if (requestCode == 110) {
            onSmartRouteReturn();
        } else if (requestCode == 108) {
            // Request 108 comes from SmartRouteActivity, opened from the smart-route dialog or the
            // smart-route row.
            Toast.makeText(this, R.string.smart_return_msg, Toast.LENGTH_SHORT).show();
            onSmartRouteReturn();
        } else if (requestCode == 109) {
            // Request 109 returns from LocationActivity; invalidating the menu makes
            // onCreateOptionsMenu redraw the flag icon for the new selection.
            invalidateOptionsMenu();
        } else if (requestCode == 111) {
            // Requests 111 and 112 are the two Google sign-in flows; only 112 opens the product
            // page after the account is linked.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, false);
        } else if (requestCode == 112) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, true);
        }
    }

    /**
     * Sends a single purchase's token, product id and order id along with both sets of
     * credentials; PaymentCallback consumes the purchase only after the server accepts it.
     */
    private void applyGooglePayment(final Purchase purchase) {
        Account account = settings.getAccount();
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setBaseUrl(settings.getApiUrl());
        apiRequest.setPath("/api/payment/applyGooglePayment.json");
        apiRequest.addParam("username", account.getUsername());
        apiRequest.addParam("password", account.getPassword());
        apiRequest.addParam("signInUsername", account.getSignInUsername());
        apiRequest.addParam("signInPassword", account.getSignInPassword());
        apiRequest.addParam("token", purchase.getPurchaseToken());
        apiRequest.addParam("productId", purchase.getSku());
        apiRequest.addParam("orderId", purchase.getOrderId());


        ApiClient.send(apiRequest, new PaymentCallback(purchase));
    }
    /**
     * Handles the server's reply to a purchase recovery; it holds the Purchase list so that each
     * purchase can be consumed after a successful reply.
     */
    class RecoverPurchaseCallback implements ApiCallback<Account> {
        private List<Purchase> purchases;
        public RecoverPurchaseCallback(List<Purchase> purchases) {
            this.purchases = purchases;
        }
        @Override
        public void onFailure() {
            Toast.makeText(MainActivity.this, R.string.recover_apply_error, Toast.LENGTH_LONG).show();
            hideProgress();
        }

        @Override
        public void onResponse(ApiResponse<Account> response) {
            // The dialog from applyRecovery is closed before either outcome is shown.
            hideProgress();
            if (!response.isSuccess()) {
                showToast(R.string.recover_apply_error);
            } else {
                // Purchases are consumed only after the server has credited them, so a failed
                // reply leaves them unconsumed and a later recovery can still find them.
                for (Purchase purchase : purchases) {
                    billingManager.consumePurchase(purchase.getPurchaseToken());
                }

                Account account = response.getData();
                settings.setAccount(account);
                showToast(R.string.recover_success);

                // refresh ui
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadAccount(true);
                    }
                });
            }
        }
    }

    /**
     * purchaseList is the semicolon-joined string built in onQueryPurchaseOk; the loading dialog
     * is closed by RecoverPurchaseCallback.
     */
    private void applyRecovery(List<Purchase> purchases, String purchaseList) {
        showLoading();

        Account account = settings.getAccount();
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setBaseUrl(settings.getApiUrl());
        apiRequest.setPath("/api/payment/applyRecoverPayment.json");
        apiRequest.addParam("username", account.getUsername());
        apiRequest.addParam("password", account.getPassword());
        apiRequest.addParam("signInUsername", account.getSignInUsername());
        apiRequest.addParam("signInPassword", account.getSignInPassword());
        apiRequest.addParam("purchaseList", purchaseList);

        ApiClient.send(apiRequest, new RecoverPurchaseCallback(purchases));
    }

    /**
     * Like RecoverPurchaseCallback, but for one purchase: it consumes it, stores the returned
     * account and reloads.
     */
    private class PaymentCallback implements ApiCallback<Account> {
        private Purchase purchase;
        public  PaymentCallback(Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        public void onFailure() {
            Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
            hideProgress();
        }

        @Override
        public void onResponse(ApiResponse<Account> result) {
            hideProgress();
            if (!result.isSuccess()) {
                Toast.makeText(MainActivity.this, R.string.payment_apply_error, Toast.LENGTH_LONG).show();
            } else {
                billingManager.consumePurchase(this.purchase.getPurchaseToken());
                Account account = result.getData();
                settings.setAccount(account);
                Toast.makeText(MainActivity.this, R.string.payment_success, Toast.LENGTH_LONG).show();

                loadAccount(true);
            }
        }
    }
    /**
     * Shows the connecting state immediately; the flag update is posted, and CharonVpnService
     * receives the selected server id as KEY_SERVER_ID.
     */
    private void reconnect() {
        showConnecting();
        updateSelectedServer(selectedServer);
        startService(new Intent(this, CharonVpnService.class).putExtra(CharonVpnService.KEY_SERVER_ID, selectedServer));
    }
    /**
     * Returns false in every case, so the highlighted title in updateTitle depends only on
     * hasNewVersion.
     */
    private boolean hasStaleAccount() {
        if (settings.getAccount() == null) {
        }
        return false;
    }
    /**
     * Uses a bold title coloured with text_new_version_indicator when a newer version is stored,
     * and a plain app name otherwise; it also refreshes the drawer's new-version flag through
     * hasNewVersion.
     */
    private void updateTitle() {
        boolean hasNewVersion = hasNewVersion();
        boolean hasStaleAccount = hasStaleAccount();

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            CharSequence newTitle = null;
            if (hasNewVersion || hasStaleAccount) {
                actionbar.setTitle(getString(R.string.app_name));
                Spannable spannable = new SpannableString(getString(R.string.app_name));
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_new_version_indicator)),
                        0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD),
                        0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                newTitle = spannable;
            } else {
                newTitle = getString(R.string.app_name);
            }
            actionbar.setTitle(newTitle);
        }
    }
    /**
     * Returns the element of serverList equal to the given server under List.indexOf, so matching
     * follows Server.equals; it returns null when there is no match.
     */
    private Server findServer(Server server) {
        int index = serverList.indexOf(server);

        if (index != -1) {
            return serverList.get(index);
        }

        return  null;
    }
    /**
     * Shows the sign-in prompt when no Google account is linked; otherwise shows the avatar,
     * display name and tier: vipType 0 is free with no date, 2 is trial, and any other value is
     * full VIP, both of which show the expiry date.
     */
    private void updateAccountView(Account account) {
        if (account == null || !account.isSignedIn()) {
            headerLoginWrapper.setVisibility(View.VISIBLE);
            headerLogoutWrapper.setVisibility(View.GONE);

        } else {
            headerLoginWrapper.setVisibility(View.GONE);
            headerLogoutWrapper.setVisibility(View.VISIBLE);
            String iconUrl = settings.getAvatarUrl();
            if (StringUtil.isNotEmpty(iconUrl) && headerIcon != null) {
                ImageLoader.with(this).load(iconUrl).into(headerIcon);
            }
            if (account.getVipType() == 0) {
                headerUsernameTxt.setText(account.getDisplayName());
                headerVipStatusTxt.setText(R.string.vip_status_free);
                headerVipTimeTxt.setVisibility(View.GONE);
            } else if (account.getVipType() == 2) {
                headerUsernameTxt.setText(account.getDisplayName());
                headerVipStatusTxt.setText(R.string.vip_status_vip_trial);
                headerVipTimeTxt.setVisibility(View.VISIBLE);
                headerVipTimeTxt.setText(account.getVipExpireDate());
            } else {
                headerUsernameTxt.setText(account.getDisplayName());
                headerVipStatusTxt.setText(R.string.vip_status_vip);
                headerVipTimeTxt.setVisibility(View.VISIBLE);
                headerVipTimeTxt.setText(account.getVipExpireDate());
            }

        }
    }
    /**
     * Lowercases the manufacturer and tests it against the same substrings that showBatteryDialog
     * branches on, so these devices get the manufacturer-specific dialog instead of the standard
     * battery-optimization one.
     */
    private boolean isRestrictiveOem() {
        String brand = DeviceUtil.getManufacturer().toLowerCase();

        boolean restrictive =  brand.contains("huawei")
                || brand.contains("xiaomi")
                || brand.contains("vivo")
                || brand.contains("oppo")
                || brand.contains("samsung");
        return restrictive;
    }
    /**
     * Posted rather than run inline, so the field and views change on the main thread after the
     * current call returns.
     */
    private void updateSelectedServer(final String serverName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectedServer = serverName;
                updateServerFlag();
                updateAdText();
            }
        });
    }
    private void updateRetryLimits(Account acct) {
        // A free account with a server reconnect delay of 5000 keeps 5000; trial (2) or VIP
        // accounts always get 1500 and 10 retries.
        reconnectDelay = (acct.getVipType() == 0) ? settings.getReconnectDelay() : 1500;
        maxRetries = (acct.getVipType() == 0) ? settings.getMaxRetries() : 10;
    }
    /**
     * Opens the loading dialog, which handleSignInResult closes; the request code (112 or 111)
     * carries openPurchase through the activity result.
     */
    private void startGoogleSignIn(boolean openPurchase) {
        showLoading();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, openPurchase? 112 : 111);
    }

    // Signed-in users go straight to the product page, others sign in first
    private void checkPurchaseAndSignIn(boolean openPurchase) {
        // Assumes a stored account, which onCreate guarantees by redirecting when none exists.
        if (settings.getAccount().isSignedIn()) {
            startActivityForResult(new Intent(this, ProductActivity.class), 106);
        } else {
            startGoogleSignIn(openPurchase);
        }
    }

    /**
     * After Google sign-out completes, it resets loginType to 0 and clears signInUsername but
     * keeps the device username and password, then shows the sign-in prompt again.
     */
    final void signOutGoogle() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Account account = settings.getAccount();
                        account.setLoginType(0);
                        account.setSignInUsername("");
                        settings.setAccount(account);
                        updateAccountView(account);
                    }
                });
    }

    /**
     * Reads the same AppSettings singleton as the settings field. With refresh it shows the
     * loading layout until LocationLoadCallback switches it; without, it shows the main layout at
     * once. Does nothing when no account is stored.
     */
    private void loadAccount(boolean loadLocation) {
        AppSettings appSettings = AppSettings.getInstance(this);
        Account account = appSettings.getAccount();
        if (account != null) {
            updateVipStatus(account);

            if (loadLocation) {
                showLoadingLayout();
            } else {
                showMainLayout();
            }

            // The flag becomes LocationLoadCallback's refresh value, so only refreshing loads can
            // land on the retry layout.
            loadLocation(loadLocation);
        }
    }

    /**
     * Shows the ad line only when both description and link are non-empty; a tap passes the link
     * to handleUrl.
     */
    private void updateAdText() {
        final String adDescription = settings.getAdDescription();
        final String adLink = settings.getAdLink();

        if (StringUtil.isNotEmpty(adDescription) && StringUtil.isNotEmpty(adLink)) {
            adText.setVisibility(View.VISIBLE);
            adText.setText(adDescription);
            adText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUrl(adLink);
                }
            });
        } else {
            adText.setVisibility(View.GONE);
        }
    }
    /**
     * Empty URLs are ignored; any URL containing ".apk" is downloaded with ApkDownloadTask, and
     * everything else opens through openUrl.
     */
    private void handleUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }

        if (url.contains(".apk")) {
            new ApkDownloadTask(this, url).start();
        } else {
            this.openUrl(url);
        }
    }

    private void showToast(int resId) {
        showToast(resId, Toast.LENGTH_LONG);
    }

    private void showToast(int resId, int duration) {
        Toast.makeText(this, resId, duration).show();
    }

    /**
     * Sends the device and sign-in credentials, login type and app identity; the loadLocation flag
     * decides the callback's retry behaviour.
     */
    private void loadLocation(final boolean loadLocation) {
        Account account = settings.getAccount();
        if (account == null) {
            return;
        }

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setBaseUrl(settings.getApiUrl());
        apiRequest.setPath("/api/location.json");
        apiRequest.addParam("username", account.getUsername());
        apiRequest.addParam("password", account.getPassword());
        apiRequest.addParam("signInUsername", account.getSignInUsername());
        apiRequest.addParam("signInPassword", account.getSignInPassword());
        apiRequest.addParam("loginType", "" + account.getLoginType());
        apiRequest.addParam("platform", "a");
        apiRequest.addParam("channel", ChannelUtil.getChannel(this));
        apiRequest.addParam("alias", ChannelUtil.getAlias(this));
        apiRequest.addParam("appVersionCode", String.valueOf(DeviceUtil.getVersionCode(this)));
        apiRequest.addParam("sign", ChannelUtil.getSign(this));
        apiRequest.addParam("localGeo", ChannelUtil.getLocalGeo(this));
        ApiClient.send(apiRequest, new LocationLoadCallback(loadLocation));
    }
    /**
     * Runs only when getSelectedServer finds some server. It matches on the stored selected server
     * name rather than the id and takes the first server with that name for the country text and
     * flag.
     */
    private void updateServerFlag() {
        if (getSelectedServer() != null) {
            String location = settings.getSelectedServerName();
            for (Server server : serverList) {
                String name = server.getName();

                if (name.equals(location)) {
                    countryText.setText(name);
                    String flagName = server.getFlag();

                    flagImage.setImageDrawable(FlagUtil.getFlagDrawable(flagName));
                    break;
                }
            }
        }
    }
    /**
     * Skips when the app is already exempt from battery optimization or the user has opted out.
     * The checkbox saves the opt-out as soon as it is toggled, and the dialog cannot be dismissed
     * without pressing the button.
     */
    private void showBatterySaveDialog() {
        if (!needsBatteryOptimizationOff()) {
            return;
        }

        boolean alerted = settings.isBatterySaveAlertDisabled();

        if (alerted) {
            return;
        }

        // Only one instance is kept; an earlier dialog is dismissed before the field is
        // overwritten.
        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.battery_save_title);
        builder.setMessage(R.string.battery_save_msg);

        CheckBox checkbox = new AppCompatCheckBox(this);
        checkbox.setText(R.string.battery_save_dont_show_again);
        checkbox.setLeft(20);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                settings.setBatterySaveAlertDisabled(isChecked);
            }
        });

        RelativeLayout container = new RelativeLayout(this);
        container.setPadding(50, 50, 0, 0);
        container.addView(checkbox);

        builder.setView(container);
        builder.setPositiveButton(R.string.battery_save_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                batterySaveDialog.dismiss();
                batterySaveDialog = null;

                // Tries the direct per-app exemption request first and falls back to the general
                // optimization settings list; if neither resolves, the dialog just closes.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivitySafely(intent);
                } else {
                    Intent settingsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    if (settingsIntent.resolveActivity(getPackageManager()) != null) {
                        startActivitySafely(settingsIntent);
                    }
                }
            }
        });
        builder.setCancelable(false);
        batterySaveDialog = builder.show();
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and turns any launch failure, such as a missing or non-exported
     * component, into a toast.
     */
    private void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.battery_save_error, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Chooses a manufacturer-specific settings component and message by substring of the
     * lowercased manufacturer; the first branch also picks its component by whether the platform
     * is Android O or later. Unknown manufacturers get the generic settings action and the default
     * message.
     */
    private void showBatteryDialog() {
        if (batteryDialog != null) {
            batteryDialog.dismiss();
            batteryDialog = null;
        }

        boolean alert = settings.isOemBatteryAlertDisabled();
        if (!alert) {
            String deviceType = DeviceUtil.getManufacturer().toLowerCase();

            String componentClassName = null;
            String packageName = null;
            int msgKey = R.string.battery_save_msg;
            if (deviceType.contains("huawei")) {
                // huawei
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    componentClassName = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                } else {
                    componentClassName = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                }
                packageName = "com.huawei.systemmanager";
                msgKey = R.string.hua_wei_alert_msg;
            } else if (deviceType.contains("xiaomi")) {
                // 小米
                componentClassName = "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity";
                packageName = "com.miui.powerkeeper";
                msgKey = R.string.xiaomi_alert_msg;
            } else if (deviceType.contains("vivo")) {
                // vivo
                componentClassName = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
                packageName = "com.iqoo.secure";
                msgKey = R.string.vivo_alert_msg;
            } else if (deviceType.contains("oppo")) {
                // oppo
                componentClassName = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                packageName ="com.coloros.oppoguardelf";
                msgKey = R.string.oppo_alert_msg;
            } else if (deviceType.contains("samsung")) {
                // 三星
                componentClassName = "com.samsung.android.sm.ui.ram.AutoRunActivity";
                packageName = "com.samsung.android.sm_cn";
                msgKey = R.string.samsung_alert_msg;
            }

            Intent intent = new Intent();
            // packageName stays null only when no manufacturer matched, and in that case
            // componentClassName is null too, so the generic action is used.
            if (packageName != null) {
                intent.setClassName(packageName, componentClassName);
            } else {
                intent.setAction("android.settings.SETTINGS");
            }

            CheckBox cb = new AppCompatCheckBox(this);
            cb.setText(R.string.battery_alert_dont_show_again);
            cb.setLeft(20);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setOemBatteryAlertDisabled(isChecked);
                }
            });
            RelativeLayout container = new RelativeLayout(this);
            container.setPadding(50, 50, 0, 0);
            container.addView(cb);

            // The message resource receives the app name as its format argument; the chosen intent
            // is launched by HuaWeiAlertListener through startActivitySafely.
            batteryDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.hua_wei_alert_title)
                    .setMessage(String.format(getString(msgKey), getString(R.string.app_name)))
                    .setView(container)
                    .setPositiveButton(R.string.hua_wei_go_set,
                            new HuaWeiAlertListener(intent))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Starts CharonVpnService with KEY_FAKE_MODE set; unlike reconnect, no server id is attached.
     */
    final void startFakeMode() {
        Activity activity = getHostActivity();
        Intent intent = new Intent(activity, CharonVpnService.class);
        intent.putExtra("KEY_FAKE_MODE", true);
        startService(intent);
    }

    /**
     * Used by toggleConnection in start-only mode: the service is started with KEY_START_ONLY and
     * without a server id or a VPN consent check here.
     */
    private void startVpnService() {
        Activity activity = getHostActivity();
        Intent vpnIntent = new Intent(activity, CharonVpnService.class);
        vpnIntent.putExtra("KEY_START_ONLY", true);
        startService(vpnIntent);
    }


    /**
     * Shows the reward ad only for a loaded ad on a free account, and stamps lastPauseTime first
     * so that returning within 120 seconds does not replay the checking step in onStart.
     */
    final void recordRewardPause() {
        // 播放激励广告后记录时间
        if (rewardAd != null && rewardAd.isLoaded() && settings.getAccount().getVipType() == 0) {
            lastPauseTime = Calendar.getInstance().getTimeInMillis();
            rewardAd.show();
        }
    }

    /**
     * Only one progress dialog exists at a time: an open one is dismissed before a new,
     * indeterminate and non-cancelable one is shown.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (destroyed) {
            return;
        }

        loadingDialog = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.loading), true, false);

    }
    final void hideProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    /**
     * Only hides; when purchases are enabled the views keep whatever visibility they already have.
     */
    private void updatePurchaseVisibility() {
        if (!settings.isPurchaseEnabled()) {
            if(purchaseWrapper != null) purchaseWrapper.setVisibility(View.GONE);
            if (purchaseButton != null) purchaseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Also called from onStart when returning after a while. It clears the pending splash runnable
     * so the splash timer cannot fire again, shows the checking layout with the connect panel
     * hidden, checks for an upgrade 50 ms later and starts the checking timer.
     */
    final void showCheckingStep() {
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.show();
        }

        splashLayout.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        handler.removeCallbacks(splashRunnable);


        checkingLayout.setVisibility(View.VISIBLE);
        connectWrapper.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasNewVersion()) {
                    showUpgradeDialog();
                }
            }
        }, 50);

        startCheckingTimer();
    }

    /**
     * Shows at most once per activity instance because of upgradeShown, and only when
     * hasNewVersion finds a newer stored version. A forced update makes the dialog non-cancelable,
     * although its cancel button still closes it.
     */
    private void showUpgradeDialog() {
        if (upgradeShown) {
            return;
        }

        boolean shouldUpgrade = hasNewVersion();
        if (!shouldUpgrade) {
            return;
        } else {
            if (upgradeDialog != null) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }

            final VersionInfo versionInfo = settings.getVersionInfo();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.new_version_title) + " " +
                    versionInfo.getVersionName()).setMessage(versionInfo.getDescription());
            alert.setPositiveButton(R.string.upgrade,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Download URLs containing ".apk" are fetched in-app with
                            // ApkDownloadTask; others open externally through openUrl.
                            String url = versionInfo.getDownloadUrl();

                            if (url.contains(".apk")) {
                                new ApkDownloadTask(MainActivity.this,
                                        url).start();
                            } else {
                                openUrl(url);
                            }
                        }
                    });
            alert.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            if (versionInfo.isForceUpdate()) {
                // 强制升级
                alert.setCancelable(false);
            }

            upgradeDialog = alert.show();

            upgradeShown = true;
        }
    }
    /**
     * Hides the connect panel and replace it with continue button
     */
    final void showCheckingContinue() {
        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.show();
        }

        splashLayout.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);

        // Both timers are cleared so a late splash or checking callback cannot switch the layout
        // back.
        handler.removeCallbacks(splashRunnable);
        handler.removeCallbacks(checkingRunnable);

        // Accounts with vipType 1, or a repeat pass in the same activity instance, go straight to
        // the connect panel; everyone else sees the continue button once.
        if (settings.getAccount().getVipType() == 1 || checkingShown) {
            showConnectPanel();
        } else {
            checkingLayout.setVisibility(View.GONE);
            checkingContinueLayout.setVisibility(View.VISIBLE);
            connectWrapper.setVisibility(View.GONE);

            checkingShown = true;

            checkingContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConnectPanel();
                }
            });
        }
    }

    /**
     * Hides the top ad along with both checking layouts when the connect button appears.
     */
    final void showConnectPanel() {
        topAdWrapper.setVisibility(View.GONE);
        checkingLayout.setVisibility(View.GONE);
        checkingContinueLayout.setVisibility(View.GONE);
        connectWrapper.setVisibility(View.VISIBLE);
    }


    final  void toggleConnection() {
        // In start-only mode the service is started directly and the button shows connecting; the
        // post 2500 ms later only matters if the animation was stopped meanwhile, because
        // startConnectAnimation does nothing while already animating.
        if (settings.isStartOnlyMode()) {
            startVpnService();
            showConnecting();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startConnectAnimation();
                }
            }, 2500);
            return;
        }
        // Outside start-only mode the connection needs a stored account and goes through the VPN
        // consent check in startVpnConnection.
        if (settings.getAccount() == null) {
            return;
        }
        startVpnConnection();
    }
    /**
     * Returns this activity; Intents built from it behave the same as those built with
     * MainActivity.this.
     */
    final Activity getHostActivity() {
        return this;
    }
    /**
     * Expects vpnService to be bound: callers are onServiceConnected, the state listener, and
     * onStart after a non-null check.
     */
    final void refreshVpnState() {
        // The smart-route label follows the saved setting, not the live connection.
        if (settings.isSmartRouteEnabled()) {
            smartRouteStatusText.setText(R.string.smart_route_on);
            smartRouteStatusText.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
        } else {
            smartRouteStatusText.setText(R.string.smart_route_off);
            smartRouteStatusText.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
        }

        VpnStateService.State state = vpnService.getState();
        VpnStateService.ErrorState error = vpnService.getErrorState();

        // Each service state maps to one button appearance and click behaviour; unlisted states
        // leave the button unchanged.
        switch (state) {
            case DISABLED:
                showIdle();
                break;
            case CONNECTING:
                showConnecting();
                break;
            case CONNECTED:
                showConnected(vpnService.isUsingSmartRoute());
                break;
            case DISCONNECTING:
                showDisconnecting();
                break;
            default:
                break;
        }

        // Any error disconnects and shows the error state first. VIP_EXPIRED and PURCHASE_REQUIRED
        // then clear the service's error, and the latter also offers the buy dialog. GENERIC_ERROR
        // stays set and only shows a toast when the last stored error reports a TUN device
        // failure.
        if (error != VpnStateService.ErrorState.NO_ERROR) {
            showError();

            if (error == VpnStateService.ErrorState.VIP_EXPIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
            } else if (error == VpnStateService.ErrorState.PURCHASE_REQUIRED) {
                if (vpnService != null) {
                    vpnService.clearErrorState();
                }
                showBuyDialog();
            } else if (error == VpnStateService.ErrorState.GENERIC_ERROR) {
                String errorMessage = ChannelUtil.getLastError(this);
                if (errorMessage != null && errorMessage.contains("failed to build TUN device")) {
                    Toast.makeText(this, R.string.tun_error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    /**
     * Returns while a buy dialog is still showing, so repeated state callbacks cannot stack
     * dialogs; the buy button runs the sign-in-then-purchase flow.
     */
    private void showBuyDialog() {
        if (buyDialog != null && buyDialog.isShowing()) {
            return;
        }

        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.buy).setMessage(R.string.vip_timer_free);
        builder.setPositiveButton(R.string.buy_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPurchaseAndSignIn(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        buyDialog = builder.show();
    }
    /**
     * Like showBuyDialog, it keeps a single instance; the set button opens SmartRouteActivity with
     * request code 108.
     */
    private void showSmartRouteDialog() {
        if (smartRouteDialog != null && smartRouteDialog.isShowing()) {
            return;
        }

        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.smart_route).setMessage(R.string.smart_route_message);
        builder.setPositiveButton(R.string.smart_route_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getHostActivity();
                Intent intent = new Intent(activity, SmartRouteActivity.class);
                startActivityForResult(intent, 108);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        smartRouteDialog = builder.show();
    }
    private void onSmartRouteReturn() {
    }

    /**
     * connectAnimating prevents restarting an animation already running; onCreate set the
     * animation to repeat indefinitely, so only stopConnectAnimation ends it.
     */
    private void startConnectAnimation() {
        if (!connectAnimating) {
            connectAnimating = true;
            connectButton.startAnimation(connectAnimation);
        }
    }
    /**
     * Resolves the server, then asks VpnService.prepare whether consent is needed. A returned
     * Intent means the user must approve, and onActivityResult 103 calls this method again. A null
     * return means consent is already granted, so a loaded reward ad is shown and the connection
     * starts.
     */
    private void startVpnConnection() {
        selectedServer = getSelectedServer();
        if (selectedServer != null) {
            Intent vpn = null;

            try {
                // An exception from prepare is treated as the device lacking VPN support.
                vpn = VpnService.prepare(this);
            } catch (Exception e) {
                Toast toast = Toast.makeText(this, R.string.error_vpn_support,
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            if (vpn != null) {
                try {
                    startActivityForResult(vpn, 103);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                }
            } else {
                if(rewardAd.isLoaded()) {
                    recordRewardPause();
                }
                reconnect();
            }
        } else {
            // No server is available only when serverList is empty, for example before the first
            // location response.
            Toast toast = Toast.makeText(this, R.string.select_location_first,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Set by showUpgradeDialog and never reset, so a new upgrade dialog needs a new activity
     * instance.
     */
    private boolean upgradeShown = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private View purchaseWrapper;

    /**
     * Read from the configuration in onCreate and logged.
     */
    private int screenHeightDp;

    private void showLoadingLayout() {
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);
    }

    private void showRetryLayout() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.VISIBLE);
        mainWrapper.setVisibility(View.GONE);
    }

    private void showMainLayout() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Updates retry limits, the drawer header and the main status together. Free accounts get the
     * fixed free text and the countdown is cancelled; trial and VIP accounts start a countdown to
     * the expiry time.
     */
    private void updateVipStatus(Account account) {
        updateRetryLimits(account);
        updateAccountView(account);

        if (account.getVipType() == 0) {
            vipStatusTxt.setText(R.string.vip_status_free);
            vipTimerText.setText(R.string.vip_timer_free);
            cancelVipTimer();
        } else {
            if (account.getVipType() == 2) {
                vipStatusTxt.setText(R.string.vip_status_vip_trial);
            } else {
                vipStatusTxt.setText(R.string.vip_status_vip);
            }

            startVipTimer(account.getVipExpireTime());
        }

    }

    private void cancelVipTimer() {
        handler.removeCallbacks(vipTimerRunnable);
    }
    /**
     * timerBase is the expiry time and currentTime the running "now", both in seconds as given by
     * TimeUtil.currentTimeSeconds and getVipExpireTime.
     */
    long timerBase = 0;
    long currentTime = 0;

    /**
     * Reads the clock once and then advances currentTime by one each tick. Removing pending
     * callbacks before posting keeps exactly one chain running, and the re-read on each onResume
     * corrects for time spent paused.
     */
    private void startVipTimer(long expireTime) {
        timerBase = expireTime;
        currentTime = TimeUtil.currentTimeSeconds();
        handler.removeCallbacks(vipTimerRunnable);
        handler.post(vipTimerRunnable);
    }
    private Runnable vipTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // 3725 seconds left gives 1 hour, 125 % 60... that is, 3725 / 3600 = 1, 3725 % 3600 /
            // 60 = 2 and 3725 % 60 = 5, shown as "01:02:05"; hours are not wrapped, so 90000 shows
            // "25:00:00".
            long interval = timerBase - currentTime;
            if (interval > 0) {
                vipTimerText.setText(String.format("%02d:%02d:%02d", interval / 3600, interval % 3600 / 60, interval % 60));
                currentTime += 1;
                handler.postDelayed(vipTimerRunnable, 1000);
            } else {
                // Once the expiry is reached the timeout text is shown and the runnable stops
                // posting itself.
                vipTimerText.setText(R.string.vip_timer_timeout);
            }
        }
    };

    /**
     * Guards startConnectAnimation so that repeated connecting or disconnecting states do not
     * restart the animation.
     */
    private boolean connectAnimating = false;

    private void stopConnectAnimation() {
        connectAnimating = false;
        connectButton.clearAnimation();
    }

    /**
     * The click listener is removed so taps do nothing while a connection is being set up.
     */
    private void showConnecting() {
        statusText.setText(R.string.vpn_connecting);
        statusText.setTextColor(disconnectedColor);
        connectButton.setConnecting();
        startConnectAnimation();
        connectButton.setOnClickListener(null);
    }

    /**
     * In the connected state a tap disconnects, showing a loaded reward ad first.
     */
    private void showConnected(boolean smartRoute) {
        statusText.setText(R.string.vpn_connected);
        statusText.setTextColor(connectedColor);

        stopConnectAnimation();
        connectButton.setConnected();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectVpn();
            }
        });
    }

    /**
     * As in showConnecting, taps are disabled until the service reaches a settled state.
     */
    private void showDisconnecting() {
        statusText.setText(R.string.vpn_disconnecting);
        statusText.setTextColor(disconnectedColor);

        connectButton.setDisconnecting();
        startConnectAnimation();

        connectButton.setOnClickListener(null);
    }

    /**
     * In the idle state a tap runs toggleConnection, which decides between start-only mode and a
     * full connection.
     */
    private void showIdle() {
        statusText.setText(R.string.vpn_idle);
        statusText.setTextColor(disconnectedColor);

        stopConnectAnimation();

        connectButton.setIdle();
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleConnection();
            }
        });
    }

    private void showError() {
        // Disconnects before drawing the error so the service does not stay half-connected; a tap
        // then retries through toggleConnection.
        if (vpnService != null) {
            vpnService.disconnect();
        }

        statusText.setText(R.string.vpn_error);
        statusText.setTextColor(disconnectedColor);
        stopConnectAnimation();
        connectButton.setError();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConnection();
            }
        });
    }

    /**
     * Unlike updateServerFlag, it matches the selected server by id; the loop does not break, so
     * the last server with that id supplies the flag name.
     */
    private int getFlagResource() {
        String currentLocation = getSelectedServer();

        String filename = "";
        if (currentLocation != null) {
            for (Server server : serverList) {
                if (server.getId().equals(currentLocation)) {
                    filename = server.getFlag();
                }
            }
        }

        return  FlagUtil.getFlagResId(filename);
    }

    /**
     * Does nothing before initBilling has run at the end of onCreate. The loading dialog it opens
     * is closed by billingListener's query callbacks.
     */
    final void queryPurchases() {
        if (billingManager != null) {
            showLoading();
            billingManager.queryPurchases();
        }
    }

    private void initBilling() {

        // All billing results arrive through billingListener, which reports payments and purchase
        // queries back into this activity.
        billingManager = new BillingManager(this, billingListener);
    }

    /**
     * Header views count as list rows, so click positions are shifted down by getHeaderViewsCount
     * before they are compared with DrawerAdapter's positions.
     */
    private void initDrawer() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        leftDrawer = findViewById(R.id.left_drawer);
        initDrawerHeader();
        drawerAdapter = new DrawerAdapter(this);
        drawerAdapter.setMenuActionListener(this);
        leftDrawer.setAdapter(drawerAdapter);
        leftDrawer.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With one header, the first menu row arrives as 1 and becomes 0; a tap on the
                // header itself becomes negative.
                position -= leftDrawer.getHeaderViewsCount();

                if (position < DrawerAdapter.MENU_ITEM_COUNT) {
                    Intent intent = null;
                    switch (position) {
                        case DrawerAdapter.POSITION_PURCHASE_HISTORY:
                            intent = new Intent(MainActivity.this, PurchaseHistoryActivity.class);
                            startActivity(intent);
                            break;
                        case DrawerAdapter.POSITION_FEEDBACK:
                            intent = new Intent(MainActivity.this, FeedbackActivity.class);

                            startActivity(intent);
                            break;
                        case DrawerAdapter.POSITION_HELP:
                            intent = new Intent(MainActivity.this, HelpActivity.class);

                            startActivity(intent);
                            break;
                        case DrawerAdapter.POSITION_SHARE:
                            // Share and rate close the drawer first so their dialog is not shown
                            // behind it; the other entries open their own activities.
                            drawerLayout.closeDrawer(leftDrawer);
                            showShareDialog();
                            break;
                        case DrawerAdapter.POSITION_RATE:
                            drawerLayout.closeDrawer(leftDrawer);
                            showRateDialog();
                            break;
                        case DrawerAdapter.POSITION_ABOUT:
                            intent = new Intent(MainActivity.this, AboutActivity.class);

                            startActivity(intent);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are reset here because they are read by later lifecycle calls on this same
        // instance.
        destroyed = false;
        firstStart = true;
        settings = AppSettings.getInstance(this);
        checkingShown = false;
        Account account = settings.getAccount();
        // Without a stored account the device id is handed to AutoRegisterActivity and this
        // activity finishes before any view is bound; onDestroy still runs and finds nothing to
        // release.
        if (account == null) {
            String udid = DeviceUtil.getDeviceId(this);
            Intent intent = new Intent(this, AutoRegisterActivity.class);
            intent.putExtra("I_USERNAME", udid);
            startActivity(intent);
            finish();
            return;
        } else {
            updateRetryLimits(account);
        }

        setContentView(R.layout.main_activity);
        drawerLayout = findViewById(R.id.drawerLayout);
        splashLayout = findViewById(R.id.splashLayout);
        checkingLayout = findViewById(R.id.checkingLayout);
        checkingContinueLayout = findViewById(R.id.checkingContinueLayout);
        checkingContinueButton = findViewById(R.id.btnCheckingContinue);
        // The action bar stays hidden during the splash; showCheckingStep and showCheckingContinue
        // show it again.
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        screenHeightDp = configuration.screenHeightDp;
        LogUtil.log("screenHeight:" + screenHeightDp);
        // Defaults are written only on the very first run and the flag keeps them from being
        // overwritten later.
        if (!settings.isInitialized()) {

            settings.initDefaults();
            settings.setInitialized();
        }

        connectAnimation = AnimationUtils.loadAnimation(this, R.anim.connect_loading);
        // Infinite repeat means the connect animation runs until stopConnectAnimation clears it.
        connectAnimation.setRepeatCount(Animation.INFINITE);

        connectedColor = getResources().getColor(R.color.main_status_on);
        disconnectedColor = getResources().getColor(R.color.main_status_off);

        // initDrawer must come before initSignIn so headerIcon exists when the account header is
        // drawn.
        initDrawer();
        initSignIn();
        loadingWrapper = findViewById(R.id.loading_wrapper);
        mainWrapper = findViewById(R.id.main_wrapper);
        retryWrapper = findViewById(R.id.retry_wrapper);
        connectWrapper = findViewById(R.id.connectWrapper);
        flagImage = findViewById(R.id.imgActionFlag);
        countryText = findViewById(R.id.textCountry);
        statusText = findViewById(R.id.textStatus);
        smartRouteStatusText = findViewById(R.id.smartRouteStatus);
        vipStatusTxt = findViewById(R.id.vipStatusTxt);
        vipTimerText = findViewById(R.id.vipTimerTxt);
        connectButton = findViewById(R.id.btnConnectCommon);
        // The views that updateVipStatus writes are bound just above; this first load uses the
        // stored refresh flag, while the second call below decides by whether a server id has been
        // saved.
        loadAccount(settings.isLocationRefreshNeeded());
        selectLocationLayout = findViewById(R.id.selectLocation);
        selectLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getHostActivity();
                Intent intent = new Intent(activity, LocationActivity.class);
                startActivity(intent);
            }
        });
        // The location row is hidden, so the server is changed through the flag menu item instead.
        selectLocationLayout.setVisibility(View.GONE);
        purchaseButton = findViewById(R.id.btnPurchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPurchaseAndSignIn(true);
            }
        });
        noticeText = findViewById(R.id.txtNotice);
        noticeWrapper = findViewById(R.id.txtNoticeWrapper);

        if (!settings.isPurchaseEnabled()) {
            purchaseButton.setVisibility(View.GONE);
        }
        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Activity activity = MainActivity.this;
                Intent intent = new Intent(activity, SmartRouteActivity.class);

                startActivityForResult(intent, 108);
            }
        });
        onSmartRouteReturn();
        // Prompts on every fifth launch count up to 60 (0, 5, …, 60), showing at most one dialog
        // per launch: rate if not rated, else smart route on Lollipop or later if it is off, else
        // share if not shared.
        launchCount = settings.getLaunchCount();
        if (launchCount <= 60 && launchCount % 5 == 0) {
            boolean prompted = false;
            if (!settings.isRated()) {
                prompted = true;
                showRateDialog();
            }
            if (!prompted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && !settings.isSmartRouteEnabled()) {
                prompted = true;
                showSmartRouteDialog();
            }
            if (!prompted && !settings.isShared()) {
                showShareDialog();
            }
        }

        // The ad wrappers must be found before initTopAd and initBannerAd use them.
        topAdWrapper = findViewById(R.id.top_ad_wrapper);
        adWrapper = findViewById(R.id.ad_wrapper);
        adText = findViewById(R.id.txtAd);

        initTopAd();
        initBannerAd();
        initRewardAd();

        updateAdText();
        loadAccount(settings.getSelectedServerId() == null);

        updateTitle();
        showUpgradeDialog();

        // show battery dialog
        if (isRestrictiveOem()) {
            showBatteryDialog();
        } else {
            showBatterySaveDialog();
        }


        // The service is started with INIT_SHOW_NOTIFY and then bound through the application
        // context; onDestroy unbinds through the same context.
        Context context = getApplicationContext();

        Intent service = new Intent(context, VpnStateService.class);
        service.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
        context.startService(service);

        Intent intent = new Intent(context, VpnStateService.class);
        context.bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);
        vpnServiceBound = true;

        updatePurchaseVisibility();

        // Starts the splash, checking and continue sequence; nothing is shown on the connect panel
        // until it finishes.
        startSplashTimer();

        // Created last, so a queryPurchases call made during the earlier steps finds
        // billingManager null and does nothing.
        initBilling();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state.
        drawerToggle.syncState();
    }
    /**
     * Returns true below Android M and when the PowerManager query fails, so the battery dialog is
     * offered in those cases too.
     */
    private boolean needsBatteryOptimizationOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                return !pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem menuFlag = menu.findItem(R.id.menu_flag);
        if (menuFlag != null) {
            // The flag icon follows getFlagResource; invalidateOptionsMenu after a location load
            // or a location change rebuilds the menu to refresh it.
            menuFlag.setIcon(getFlagResource());
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == R.id.menu_flag) {
            // Changing location is allowed only while the VPN is fully disabled; nothing happens
            // at all before the service is bound.
            if (vpnService != null) {
                if (vpnService.getState() == VpnStateService.State.DISABLED) {
                    startActivityForResult(new Intent(this, LocationActivity.class), 109);
                } else {
                    Toast.makeText(this, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
                }
            }

        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the VIP countdown from a fresh clock reading; onPause cancels it so it does not
        // tick in the background.
        updateVipStatus(settings.getAccount());
    }
    @Override
    protected void onPause() {
        super.onPause();
        cancelVipTimer();
    }
    /**
     * Start the timer for splash screen
     */
    private void  startSplashTimer() {
        // The first check happens after 150 ms; splashRunnable then waits until a full second has
        // passed.
        splashStartTime = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(splashRunnable, 150);
    }

    /**
     * Start a timer before showing the continue or connect button
     */
    private void startCheckingTimer() {
        // The first check happens after 50 ms, and checkingRunnable waits out the rest of its
        // one-second minimum.
        checkingStartTime = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(checkingRunnable, 50);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped on the start right after onCreate. Later, lastPauseTime of 0 means any return
        // replays the checking step, unless a reward ad was shown within the last 120 seconds.
        if (!firstStart && Calendar.getInstance().getTimeInMillis() - lastPauseTime > 120000L) {
            initRewardAd();
            showCheckingStep();
        }
        // On the first start the binding has usually not completed yet, so registration happens in
        // onServiceConnected instead.
        if (vpnService != null) {
            vpnService.registerListener(vpnStateListener);
            refreshVpnState();
        }
        updateServerFlag();
        // Cleared at the end so only later starts can replay the checking step.
        firstStart = false;
    }

    /**
     * Also runs after the redirect in onCreate, where no ads, dialogs or binding exist, so every
     * release step is guarded by a null or flag check. Dialogs are dismissed so no window outlives
     * the activity.
     */
    @Override
    protected void onDestroy() {
        if (topAd != null) topAd.destroy();
        if(bannerAd != null) bannerAd.destroy();

        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }

        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }

        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }

        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        if (batterySaveDialog != null) {
            batterySaveDialog.dismiss();
            batterySaveDialog = null;
        }

        if (batteryDialog != null) {
            batteryDialog.dismiss();
            batteryDialog = null;
        }

        hideProgress();

        super.onDestroy();

        if (vpnService != null) {
            vpnService.unregisterListener(vpnStateListener);
        }
        // Unbinding uses the application context because that is the context bindService was
        // called on.
        if (vpnServiceBound) {
            Context context = getApplicationContext();
            context.unbindService(vpnServiceConnection);
        }


        destroyed = true;
    }
    /**
     * Shows a loaded reward ad before asking the service to disconnect; the service call is
     * skipped when it is not bound.
     */
    final void disconnectVpn() {
        if(rewardAd.isLoaded()) {
            recordRewardPause();
        }
        if (vpnService != null) {
            vpnService.disconnect();
        }
    }

    @Override
    public void onShareClicked() {
        showShareDialog();
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRateClicked() {
        showRateDialog();
    }

    /**
     * Holds the intent chosen in showBatteryDialog and launches it through startActivitySafely, so
     * a component missing on the device only shows a toast.
     */
    class HuaWeiAlertListener implements DialogInterface.OnClickListener {
        private Intent intent;


        public HuaWeiAlertListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivitySafely(this.intent);
        }
    }
    /**
     * Shares share_content as plain text through a chooser; unlike showRateDialog, it does not
     * record that the user has shared.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_to_friend).setMessage(R.string.share_msg);
        builder.setCancelable(false);

        final String shareContent = getString(R.string.share_content);

        builder.setPositiveButton(R.string.menu_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        shareDialog = builder.show();
    }
    /**
     * Marks the app as rated before opening the store, so the launch-count prompt in onCreate
     * stops offering this dialog.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title).setMessage(R.string.rate_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.menu_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                settings.setRated(true);

                openMarket();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        rateDialog = builder.show();
    }

    /**
     * Tries the store app's scheme first, then the store's web page, and shows a toast only when
     * neither can be opened.
     */
    final void openMarket() {

        try {
            String packageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns the stored server id if serverList contains a probe Server carrying only that id, so
     * the match depends on how Server.equals compares. Otherwise it returns the first server's id,
     * and null for an empty list: a stored "x" with servers [a,b] gives "a".
     */
    private String getSelectedServer() {
        String location = settings.getSelectedServerId();

        Server server = new Server();
        server.setId(location);
        if (serverList.contains(server)) {
            return location;
        } else {
            if (serverList.size() > 0) {
                return serverList.get(0).getId();
            }
        }
        return null;
    }
}
