/*
 * Reports facts about the installed build: the channel from manifest meta-data, the package name,
 * the signing certificate fingerprint and the locale's country. It also keeps a last-error string
 * in its own vpn_state preferences file, separate from AppSettings.
 */
package lib.vpn.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Locale;

public class ChannelUtil {
    private static final String PREFS = "vpn_state";

    /** The distribution channel, from the manifest's CHANNEL meta-data. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("CHANNEL") != null) {
                return info.metaData.getString("CHANNEL");
            }
        } catch (Exception e) {
            LogUtil.log("channel: " + e);
        }
        // Also returned when the meta-data is missing or the package lookup throws.
        return "official";
    }

    public static String getAlias(Context context) {
        return context.getPackageName();
    }

    /** SHA-1 of the app's signing certificate, in hex; empty when unsigned. */
    public static String getSign(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Only the first signature is hashed, and any exception gives an empty string as well.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                // Writes two lowercase hex digits per byte, so a byte of -1 gives ff and a full
                // digest is 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalGeo(Context context) {
        // Lowercased with Locale.US so the result doesn't depend on the device language; empty
        // when the locale has no country.
        return context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
    }

    public static String getLastError(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lastError", null);
    }

    public static void setLastError(Context context, String error) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lastError", error).apply();
    }
}
