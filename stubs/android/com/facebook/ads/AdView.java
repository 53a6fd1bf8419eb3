// Stand-in for Facebook Audience Network (an ad service, not rebuilt): a plain placeholder banner that loads at once,
// with no network.
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final AdSize size;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.size = size;
        setVisibility(GONE);
    }

    public void loadAd() {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(0xFF000000);
        setBackgroundColor(0xFFFFCC80);
        setHeight((int) (size.heightDp * getResources().getDisplayMetrics().density));
        setVisibility(VISIBLE);
    }

    /**
     * Only hides the banner; the library's destroy releases the ad.
     */
    public void destroy() {
        setVisibility(GONE);
    }
}
