// Stand-in for Facebook Audience Network (an ad service, not rebuilt): a rewarded video that loads at once, with no
// network; showing it uses it up.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd {
    private boolean loaded;

    /**
     * The context and placement ID are ignored.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        boolean shown = loaded;
        loaded = false;
        return shown;
    }
}
