/*
 * Wraps the private settings preferences file. Flags, strings and ints live under fixed keys,
 * while the account, server list and version info are stored as Gson JSON strings and rebuilt on
 * each read. Every write goes through apply(), so later reads see it at once while the disk write
 * happens in the background. getInstance builds a new wrapper on each call, so instances share
 * state only through the file.
 */
package lib.vpn.core.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.free.vpn.unblock.anyproxy.fastovpn.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import lib.vpn.core.util.StringUtil;

/** The app's settings, account and last server config, kept in SharedPreferences. */
public class AppSettings {
    private static final Gson GSON = new Gson();
    private final SharedPreferences prefs;
    /**
     * Returned by getApiUrl whenever no apiUrl key has been stored.
     */
    private final String defaultApiUrl;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        defaultApiUrl = context.getString(R.string.default_api_url);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    private boolean flag(String key) { return prefs.getBoolean(key, false); }
    private void flag(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    /**
     * Writing null passes a null string, which removes the key, so the matching read returns null
     * again.
     */
    private void putJson(String key, Object value) { put(key, value == null ? null : GSON.toJson(value)); }
    /**
     * A missing key reads as null and Gson turns that into a null object, so getAccount and
     * getVersionInfo return null until something is stored.
     */
    private <T> T json(String key, Class<T> type) { return GSON.fromJson(prefs.getString(key, null), type); }

    public Account getAccount() { return json("account", Account.class); }
    public void setAccount(Account account) { putJson("account", account); }
    public String getApiUrl() { return prefs.getString("apiUrl", defaultApiUrl); }
    /**
     * Null or empty URLs are ignored, so a caller passing a config with no apiUrl keeps the
     * previous value.
     */
    public void setApiUrl(String url) { if (StringUtil.isNotEmpty(url)) put("apiUrl", url); }

    public List<Server> getServers() {
        // The anonymous TypeToken keeps the List<Server> element type that erasure would drop.
        // With no stored list, an empty, writable list comes back.
        List<Server> servers = GSON.fromJson(prefs.getString("servers", null), new TypeToken<List<Server>>() {}.getType());
        return servers == null ? new ArrayList<Server>() : servers;
    }
    /**
     * Copies the list before serializing; saveServerCache below makes the same write.
     */
    public void setServers(List<Server> servers) { putJson("servers", new ArrayList<Server>(servers)); }
    public void saveServerCache(List<Server> servers) { setServers(servers); }

    public VersionInfo getVersionInfo() { return json("versionInfo", VersionInfo.class); }
    public void setVersionInfo(VersionInfo info) { putJson("versionInfo", info); }
    public boolean isRewardAdEnabled() { return flag("rewardAd"); }
    public void setRewardAdEnabled(boolean enabled) { flag("rewardAd", enabled); }
    public boolean isBannerAdEnabled() { return flag("bannerAd"); }
    public void setBannerAdEnabled(boolean enabled) { flag("bannerAd", enabled); }
    public boolean isTopAdEnabled() { return flag("topAd"); }
    public void setTopAdEnabled(boolean enabled) { flag("topAd", enabled); }
    public String getAdLink() { return prefs.getString("adLink", null); }
    public void setAdLink(String link) { put("adLink", link); }
    public String getAdDescription() { return prefs.getString("adDescription", null); }
    public void setAdDescription(String description) { put("adDescription", description); }
    /**
     * Both read 0 until a setter stores a value, for example through initDefaults.
     */
    public int getReconnectDelay() { return prefs.getInt("reconnectDelay", 0); }
    public void setReconnectDelay(int delay) { put("reconnectDelay", delay); }
    public int getMaxRetries() { return prefs.getInt("maxRetries", 0); }
    public void setMaxRetries(int retries) { put("maxRetries", retries); }
    public boolean isPurchaseEnabled() { return flag("purchaseEnabled"); }
    public void setPurchaseEnabled(boolean enabled) { flag("purchaseEnabled", enabled); }
    public boolean isStartOnlyMode() { return flag("startOnly"); }
    public void setStartOnlyMode(boolean startOnly) { flag("startOnly", startOnly); }
    public boolean isLocationRefreshNeeded() { return flag("locationRefresh"); }
    public void setLocationRefreshNeeded(boolean needed) { flag("locationRefresh", needed); }
    public void setDefaultServerId(String id) { put("defaultServerId", id); }

    /** The server the user chose, else the config's default server. */
    public String getSelectedServerId() { return prefs.getString("selectedServerId", prefs.getString("defaultServerId", null)); }
    public void setSelectedServerId(String id) { put("selectedServerId", id); }

    /** The name of the selected server; like MainActivity, the first server when none is selected yet. */
    public String getSelectedServerName() {
        List<Server> servers = getServers();
        // A null or unknown id matches nothing, so the next line falls back to the first server.
        Server selected = findServer(servers, getSelectedServerId());
        if (selected == null && !servers.isEmpty()) selected = servers.get(0);
        return selected == null ? null : selected.getName();
    }

    public Server findServer(String id) {
        return findServer(getServers(), id);
    }

    /**
     * Linear search by exact id; returns null when nothing matches or the list is empty.
     */
    private static Server findServer(List<Server> servers, String id) {
        for (Server server : servers) {
            if (server.getId().equals(id)) {
                return server;
            }
        }
        return null;
    }

    public boolean isSmartRouteEnabled() { return flag("smartRoute"); }
    public void setSmartRouteEnabled(boolean enabled) { flag("smartRoute", enabled); }
    public String getAvatarUrl() { return prefs.getString("avatarUrl", null); }
    public void setAvatarUrl(String url) { put("avatarUrl", url); }
    public boolean isBatterySaveAlertDisabled() { return flag("batterySaveAlertOff"); }
    public void setBatterySaveAlertDisabled(boolean disabled) { flag("batterySaveAlertOff", disabled); }
    public boolean isOemBatteryAlertDisabled() { return flag("oemBatteryAlertOff"); }
    public void setOemBatteryAlertDisabled(boolean disabled) { flag("oemBatteryAlertOff", disabled); }
    public boolean isRated() { return flag("rated"); }
    public void setRated(boolean rated) { flag("rated", rated); }
    public boolean isShared() { return flag("shared"); }
    /**
     * Only setInitialized writes this flag, and only ever to true.
     */
    public boolean isInitialized() { return flag("initialized"); }
    public void setInitialized() { flag("initialized", true); }

    /**
     * Seeds values that differ from the read defaults: purchase and location refresh on, reconnect
     * delay 3000 and max retries 3.
     */
    public void initDefaults() {
        setPurchaseEnabled(true);
        setLocationRefreshNeeded(true);
        setReconnectDelay(3000);
        setMaxRetries(3);
    }

    /** Counts this launch and returns how many launches there have been. */
    public int getLaunchCount() {
        // Every call counts as a launch: a stored 4 becomes 5, which is saved and returned. A
        // second call in the same launch would count it twice.
        int count = prefs.getInt("launchCount", 0) + 1;
        put("launchCount", count);
        return count;
    }
}
