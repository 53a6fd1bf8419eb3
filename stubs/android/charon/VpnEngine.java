// Stand-in for the native IKEv2 daemon and its TUN device, which can't run here: it logs in at the VPN server's
// host:port with the account's credentials and reports whether the tunnel would be up.
package charon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class VpnEngine {
    public static final String UP = "OK";

    /** Returns UP, or the server's reason for refusing; throws IOException when the server can't be reached. */
    public static String login(String host, int port, String username, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, "/login").openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        InputStream in = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        return body.toString("UTF-8").trim();
    }
}
