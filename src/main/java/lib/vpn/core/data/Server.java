/*
 * A server record filled by Gson or by the setters. Equality and hashing use only the id, so lists
 * and sets treat servers with the same id as one.
 */
package lib.vpn.core.data;

/** A VPN server; two servers are the same server when their ids are equal. */
public class Server {
    private String id;
    private String flag;
    private String name;
    private String host;
    private int port;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFlag() { return flag; }
    public void setFlag(String flag) { this.flag = flag; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Server && id != null && id.equals(((Server) o).id);
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
