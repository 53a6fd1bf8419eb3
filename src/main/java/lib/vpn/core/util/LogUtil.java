/*
 * Writes every message at debug level to logcat under the tag vpn.
 */
package lib.vpn.core.util;

import android.util.Log;

public class LogUtil {
    public static void log(String message) {
        Log.d("vpn", message);
    }
}
