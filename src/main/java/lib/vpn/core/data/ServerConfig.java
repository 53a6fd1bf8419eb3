/*
 * Gson parses the reply into these fields by name, and each setting here has a matching setter in
 * AppSettings for copying values one by one. Fields missing from the JSON keep Java defaults:
 * false, 0 or null.
 */
package lib.vpn.core.data;

import java.util.ArrayList;
import java.util.List;

/** What /api/location.json answers: the servers and the app's remote settings. */
public class ServerConfig {
    /**
     * Starts as an empty list, so a reply without a servers key still iterates; an explicit JSON
     * null replaces it with null.
     */
    private List<Server> servers = new ArrayList<Server>();
    private VersionInfo versionInfo;
    private boolean rewardAdEnabled;
    private boolean bannerAdEnabled;
    private boolean topAdEnabled;
    private String adLink;
    private String adDescription;
    private int reconnectDelay;
    private int maxRetries;
    private boolean purchaseEnabled;
    private String apiUrl;
    private boolean startOnlyMode;
    private boolean locationRefreshNeeded;
    private String defaultServerId;
    private String notice;

    public List<Server> getServers() { return servers; }
    public VersionInfo getVersionInfo() { return versionInfo; }
    public boolean isRewardAdEnabled() { return rewardAdEnabled; }
    public boolean isBannerAdEnabled() { return bannerAdEnabled; }
    public boolean isTopAdEnabled() { return topAdEnabled; }
    public String getAdLink() { return adLink; }
    public String getAdDescription() { return adDescription; }
    public int getReconnectDelay() { return reconnectDelay; }
    public int getMaxRetries() { return maxRetries; }
    public boolean isPurchaseEnabled() { return purchaseEnabled; }
    public String getApiUrl() { return apiUrl; }
    public boolean isStartOnlyMode() { return startOnlyMode; }
    public boolean isLocationRefreshNeeded() { return locationRefreshNeeded; }
    public String getDefaultServerId() { return defaultServerId; }
    public String getNotice() { return notice; }
}
