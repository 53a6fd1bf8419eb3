// Stand-in for the app's API server and its VPN servers, which can't be had: a small HTTP server on loopback with
// accounts in memory and its server list, products and settings in stubs/server/data.json.
// Run alone: java apiserver.ApiServer [port] (default 8080, the app's default API URL).
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ApiServer {
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<String, JsonObject>();
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    /** "serverId:username" of each VPN login that was let in. */
    public final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
    /** The settings that /api/location.json answers with; tests may change them. */
    public JsonObject config;
    private JsonObject data;
    private final Map<String, String> usedTokens = new ConcurrentHashMap<String, String>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private String base;

    public static void main(String[] args) throws IOException {
        System.out.println("API stand-in at " + new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    public ApiServer start(int port) throws IOException {
        HttpServer api = listen(port);
        base = "http://" + api.getAddress().getAddress().getHostAddress() + ":" + api.getAddress().getPort();
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8).replace("{base}", base)).getAsJsonObject();
        config = data.getAsJsonObject("config");
        for (JsonElement e : data.getAsJsonArray("servers")) {
            final JsonObject server = e.getAsJsonObject();
            server.addProperty("host", api.getAddress().getAddress().getHostAddress());
            if (server.get("down").getAsBoolean()) {
                try (ServerSocket closed = new ServerSocket(0)) {
                    server.addProperty("port", closed.getLocalPort());
                }
                continue;
            }
            HttpServer vpn = listen(0);
            server.addProperty("port", vpn.getAddress().getPort());
            vpn.createContext("/login", exchange -> reply(exchange, vpnLogin(server, form(exchange))));
        }
        api.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".png") || path.endsWith(".apk")) {
                send(exchange, 200, path.endsWith(".png") ? image() : ("apk " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, handle(path, form(exchange)));
            }
        });
        return this;
    }

    public String url() {
        return base;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    private HttpServer listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
        servers.add(server);
        return server;
    }

    private Object handle(String path, Map<String, String> p) {
        if (path.equals("/api/register.json")) {
            String username = p.get("username");
            if (username == null || username.isEmpty() || accounts.containsKey(username)) return fail("cannot register");
            JsonObject account = new JsonObject();
            account.addProperty("username", username);
            account.addProperty("password", UUID.randomUUID().toString());
            account.addProperty("loginType", 0);
            account.addProperty("vipType", 0);
            accounts.put(username, account);
            return ok(account);
        }
        JsonObject account = accounts.get(String.valueOf(p.get("username")));
        if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
            return fail("invalid account");
        }
        switch (path) {
            case "/api/location.json":
                JsonObject answer = config.deepCopy();
                answer.add("servers", data.get("servers"));
                return ok(answer);
            case "/api/googleSignIn.json":
                String[] token = String.valueOf(p.get("idToken")).split("\\.");
                if (token.length < 2) return fail("invalid id token");
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                account.addProperty("loginType", 1);
                account.addProperty("googleId", claims.get("sub").getAsString());
                account.addProperty("signInUsername", claims.get("email").getAsString());
                account.addProperty("signInPassword", UUID.randomUUID().toString());
                account.addProperty("displayName", claims.get("name").getAsString());
                return ok(account);
            case "/api/payment/applyGooglePayment.json":
                return apply(account, p.get("productId"), p.get("token")) ? ok(account) : fail("payment not valid");
            case "/api/payment/applyRecoverPayment.json":
                boolean recovered = false;
                for (String purchase : String.valueOf(p.get("purchaseList")).split(";")) {
                    String[] parts = purchase.split("#");
                    recovered |= parts.length == 3 && apply(account, parts[0], parts[2]);
                }
                return recovered ? ok(account) : fail("nothing to recover");
            case "/api/feedback.json":
                String content = p.get("content");
                if (content == null || content.trim().isEmpty()) return fail("empty feedback");
                feedback.add(account.get("username").getAsString() + ": " + content);
                return ok(null);
            default:
                return fail("no such api: " + path);
        }
    }

    /** Grants the product's days once per purchase token; a token this account already used is accepted again. */
    private synchronized boolean apply(JsonObject account, String productId, String token) {
        JsonElement days = data.getAsJsonObject("products").get(String.valueOf(productId));
        String username = account.get("username").getAsString();
        if (days == null || token == null || token.isEmpty()) return false;
        String owner = usedTokens.putIfAbsent(token, username);
        if (owner != null) return owner.equals(username);
        long now = System.currentTimeMillis() / 1000;
        long expire = Math.max(now, account.has("vipExpireTime") ? account.get("vipExpireTime").getAsLong() : 0)
                + days.getAsLong() * 86400;
        account.addProperty("vipType", 1);
        account.addProperty("vipExpireTime", expire);
        account.addProperty("vipExpireDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(expire * 1000)));
        return true;
    }

    private Object vpnLogin(JsonObject server, Map<String, String> p) {
        JsonObject account = accounts.get(String.valueOf(p.get("username")));
        if (account == null || !account.get("password").getAsString().equals(p.get("password"))) return "AUTH_FAILED";
        int vipType = account.get("vipType").getAsInt();
        if (vipType != 0 && account.get("vipExpireTime").getAsLong() < System.currentTimeMillis() / 1000) {
            return "VIP_EXPIRED";
        }
        if (vipType == 0 && server.get("vipOnly").getAsBoolean()) return "PURCHASE_REQUIRED";
        logins.add(server.get("id").getAsString() + ":" + account.get("username").getAsString());
        return "OK";
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("success", true);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> r = new HashMap<String, Object>();
        r.put("success", false);
        r.put("message", message);
        return r;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** A JSON answer, or a VPN login's plain answer: 200 "OK", else 403 with the reason. */
    private static void reply(HttpExchange exchange, Object answer) throws IOException {
        if (answer instanceof String) {
            send(exchange, "OK".equals(answer) ? 200 : 403, ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An avatar: a plain 64x64 square. */
    private static byte[] image() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x43A047);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
