/*
 * AppSettings keeps this as Gson JSON under the account key, and Gson sets the fields from
 * matching JSON names. Only signInUsername and loginType can be changed afterwards, so any other
 * change needs a newly parsed object.
 */
package lib.vpn.core.data;

/** The app's account on the API server; loginType 1 = linked to a Google account; vipType 0 free, 1 VIP, 2 trial. */
public class Account {
    private String username;
    private String password;
    private String signInUsername;
    private String signInPassword;
    private int loginType;
    private String displayName;
    private int vipType;
    private long vipExpireTime;
    private String vipExpireDate;
    private boolean pendingPurchase;

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getSignInUsername() { return signInUsername; }
    public void setSignInUsername(String signInUsername) { this.signInUsername = signInUsername; }
    public String getSignInPassword() { return signInPassword; }
    public int getLoginType() { return loginType; }
    public void setLoginType(int loginType) { this.loginType = loginType; }
    /**
     * Any nonzero loginType counts as signed in, not just 1.
     */
    public boolean isSignedIn() { return loginType != 0; }
    public String getDisplayName() { return displayName; }
    public int getVipType() { return vipType; }
    public long getVipExpireTime() { return vipExpireTime; }
    public String getVipExpireDate() { return vipExpireDate; }
    public boolean hasPendingPurchase() { return pendingPurchase; }
}
