/*
 * Wraps an Audience Network banner in a container supplied by the caller. load first tears down
 * any previous banner, so the wrapper holds at most one banner, and destroy removes and releases
 * it.
 */
package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** The bottom banner, shown in its wrapper once loaded. */
public class BannerAd {
    private final Activity activity;
    private final ViewGroup wrapper;
    private AdView adView;

    public BannerAd(Activity activity, ViewGroup wrapper) {
        this.activity = activity;
        this.wrapper = wrapper;
    }

    public void load() {
        destroy();
        adView = new AdView(activity, activity.getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);
        // Added before loadAd, so the view is already in the wrapper while the ad loads.
        wrapper.addView(adView);
        adView.loadAd();
    }

    public void destroy() {
        if (adView != null) {
            wrapper.removeView(adView);
            adView.destroy();
            // Cleared, so a second destroy, including the one at the start of load, does nothing.
            adView = null;
        }
    }
}
