/*
 * Update details parsed by Gson and kept by AppSettings as JSON under versionInfo; the fields
 * can't be changed after parsing.
 */
package lib.vpn.core.data;

public class VersionInfo {
    private int versionCode;
    private String versionName;
    private String description;
    private String downloadUrl;
    private boolean forceUpdate;

    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public String getDescription() { return description; }
    public String getDownloadUrl() { return downloadUrl; }
    public boolean isForceUpdate() { return forceUpdate; }
}
