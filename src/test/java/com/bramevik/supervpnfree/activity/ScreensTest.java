/*
 * Checks MainActivity screens beyond connecting: the forced upgrade dialog and APK download, ads
 * for free accounts only, battery dialogs with their don't-show-again box, prompts at certain
 * launch counts, and the return to checking after a long pause. The helpers either launch twice,
 * so checks run on a later launch, or build a fresh activity and return the newest alert dialog.
 * Server config, preferences, Build values and fields are changed before a launch so that launch
 * sees them.
 */
package com.bramevik.supervpnfree.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bramevik.supervpnfree.AppHost;
import com.bramevik.supervpnfree.activity.drawer.DrawerAdapter;
import com.facebook.ads.AdView;
import com.free.vpn.unblock.anyproxy.fastovpn.R;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

import lib.vpn.core.data.Account;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12-16: upgrade, ads, battery dialogs, launch prompts, coming back after two minutes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppHost {
    /**
     * Launches twice and returns the second controller, so the checks run on a launch after the
     * first.
     */
    private ActivityController<MainActivity> secondLaunch(String device) throws Exception {
        register(device);
        start();
        return start();
    }

    /**
     * Resets the recorded dialog first, so null means this launch showed none rather than an older
     * dialog being returned.
     */
    private AlertDialog launchDialog() {
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpgradeDownloadsTheApkAndAdTextOpensItsLink() throws Exception {
        // versionCode 2 with forceUpdate is expected to count as newer than the installed build.
        // It gives a dialog that can't be cancelled and new-version marks in the title and the
        // About drawer row.
        server.config.getAsJsonObject("versionInfo").addProperty("versionCode", 2);
        server.config.getAsJsonObject("versionInfo").addProperty("forceUpdate", true);
        register("device-u");
        MainActivity main = start().get();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.new_version_title) + " 1.0", shadowOf(upgrade).getTitle().toString());
        assertFalse(shadowOf(upgrade).isCancelable());
        assertTrue(main.getSupportActionBar().getTitle() instanceof Spannable);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The row index adds 1 for the drawer's header, the offset that choose in DrawerTest takes
        // from getHeaderViewsCount.
        assertTrue(((TextView) drawer.getAdapter().getView(1 + DrawerAdapter.POSITION_ABOUT, null, drawer)).getText()
                .toString().endsWith(main.getString(R.string.new_version_mark)));

        upgrade.getButton(BUTTON_POSITIVE).performClick();
        // The download finishes after a delay, so the test waits for the install intent. The
        // server's body for the APK path is text naming that path, which shows which URL was saved
        // to update.apk.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
        assertEquals("apk /download/vpn.apk", new String(Files.readAllBytes(new File(main.getCacheDir(), "update.apk").toPath())));

        main.findViewById(R.id.txtAd).performClick();
        // The ad text opens the promo page URL from the server.
        assertEquals(server.url() + "/promo.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsForFreeUsersOnly() throws Exception {
        MainActivity main = secondLaunch("device-ad").get();
        // Free accounts get a top banner, a visible ad in ad_wrapper and a preloaded rewarded ad,
        // which one connect click uses up.
        assertTrue(((ViewGroup) main.findViewById(R.id.top_ad_wrapper)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.ad_wrapper)).getChildAt(0).getVisibility());
        assertTrue(main.rewardAd.isLoaded());
        main.findViewById(R.id.btnConnectCommon).performClick();
        assertFalse(main.rewardAd.isLoaded());

        // The account is made VIP on the server and locally; a new launch must leave ad_wrapper
        // empty and no rewarded ad loaded.
        server.accounts.get("device-ad").addProperty("vipType", 1);
        settings.setAccount(new Gson().fromJson(server.accounts.get("device-ad"), Account.class));
        MainActivity vip = start().get();
        assertEquals(0, ((ViewGroup) vip.findViewById(R.id.ad_wrapper)).getChildCount());
        assertFalse(vip.rewardAd.isLoaded());
    }

    @Test
    public void batteryDialogsUntilDontShowAgain() throws Exception {
        register("device-b");
        // The manufacturer decides which dialog a launch shows. This one's message names the app,
        // and its button opens a screen in com.miui.powerkeeper.
        ShadowBuild.setManufacturer("Xiaomi");
        AlertDialog oem = launchDialog();
        assertEquals(app.getString(R.string.xiaomi_alert_msg, app.getString(R.string.app_name)), shadowOf(oem).getMessage());
        oem.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.miui.powerkeeper", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        ((CheckBox) ((ViewGroup) shadowOf(oem).getView()).getChildAt(0)).setChecked(true);
        // The box, child 0 of the dialog's view, was ticked after the button press; it must still
        // keep the dialog from the next launch.
        assertNull(launchDialog());

        ShadowBuild.setManufacturer("Google");
        // With another manufacturer, the battery-save dialog shows while the app is not exempt
        // from battery optimizations.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        AlertDialog save = launchDialog();
        assertEquals(app.getString(R.string.battery_save_title), shadowOf(save).getTitle());
        ((CheckBox) ((ViewGroup) shadowOf(save).getView()).getChildAt(0)).setChecked(true);
        assertNull(launchDialog());
    }

    @Test
    public void everyFifthLaunchPrompts() throws Exception {
        register("device-p");
        int[] titles = {R.string.rate_title, R.string.smart_route, R.string.share_to_friend};
        // Stored counts of 4, 9 and 14 give the rate, smart route and share prompts in turn. After
        // each one the test marks the app rated and, from the second on, enables smart route, so
        // earlier prompts no longer apply.
        for (int i = 0; i < 3; i++) {
            // commit writes synchronously, so the activity built next reads the new count.
            app.getSharedPreferences("settings", 0).edit().putInt("launchCount", 4 + 5 * i).commit();
            assertEquals(app.getString(titles[i]), shadowOf(launchDialog()).getTitle());
            settings.setRated(true);
            settings.setSmartRouteEnabled(i > 0);
        }
        // With rated and smart route both set, a stored count of 64 must show no dialog.
        app.getSharedPreferences("settings", 0).edit().putInt("launchCount", 64).commit();
        assertNull(launchDialog());
    }

    @Test
    public void backAfterTwoMinutesChecksAgain() throws Exception {
        ActivityController<MainActivity> controller = secondLaunch("device-t");
        MainActivity main = controller.get();
        main.findViewById(R.id.btnConnectCommon).performClick();
        controller.pause().stop().restart().resume();
        // A short pause keeps the connect panel.
        assertTrue(shown(main, R.id.connectWrapper));
        // Moving lastPauseTime 121000 ms back, just over two minutes, makes the next resume return
        // to the checking layout and hide the connect panel.
        ReflectionHelpers.setField(main, "lastPauseTime", System.currentTimeMillis() - 121000);
        controller.pause().stop().restart().resume();
        assertTrue(shown(main, R.id.checkingLayout));
        assertFalse(shown(main, R.id.connectWrapper));
    }
}
