/*
 * Builds a form-encoded POST. The URL is the plain concatenation of base URL and path, and the
 * body joins the params in the order they were first added.
 */
package lib.vpn.core.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** A form POST to baseUrl + path. */
public class ApiRequest {
    private String baseUrl;
    private String path;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public void setPath(String path) { this.path = path; }
    public void addParam(String name, String value) { params.put(name, value); }

    public String getUrl() { return baseUrl + path; }

    public String getBody() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Example: adding a="x y" then b=null gives a=x+y&b=. No params give an empty body.
        // Re-adding a name replaces its value but keeps its place.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
