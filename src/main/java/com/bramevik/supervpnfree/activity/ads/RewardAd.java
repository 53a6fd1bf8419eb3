/*
 * Keeps one rewarded video ad for the placement id from resources and exposes load, the loaded and
 * loading checks, and show.
 */
package com.bramevik.supervpnfree.activity.ads;

import android.app.Activity;

import com.facebook.ads.RewardedVideoAd;
import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** A rewarded video, shown when the user connects or disconnects. */
public class RewardAd {
    private final RewardedVideoAd ad;
    private boolean loading;

    public RewardAd(Activity activity) {
        ad = new RewardedVideoAd(activity, activity.getString(R.string.facebook_reward));
    }

    public void load() {
        loading = true;
        ad.loadAd();
        // Recomputed right after loadAd: it is false if the SDK already reports the ad loaded, and
        // true otherwise.
        loading = !ad.isAdLoaded();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return ad.isAdLoaded();
    }

    public void show() {
        ad.show();
    }
}
