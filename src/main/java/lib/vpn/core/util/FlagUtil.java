/*
 * init must run before the lookups, since they use the stored application context.
 */
package lib.vpn.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

/** Maps a server's flag name ("us") to its drawable, flag_us; unknown names get flag_default. */
public class FlagUtil {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getFlagResId(String flag) {
        // Example: "US" looks up flag_us. getIdentifier answers 0 for a missing name, and a null
        // or empty flag skips the lookup; both end on flag_default.
        int id = StringUtil.isEmpty(flag) ? 0 : appContext.getResources().getIdentifier("flag_" + flag.toLowerCase(),
                "drawable", appContext.getPackageName());
        return id != 0 ? id : R.drawable.flag_default;
    }

    public static Drawable getFlagDrawable(String flag) {
        return appContext.getResources().getDrawable(getFlagResId(flag));
    }
}
