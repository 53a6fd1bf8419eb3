/*
 * Unix time in whole seconds, truncated: 1999 ms gives 1.
 */
package lib.vpn.core.util;

public class TimeUtil {
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
