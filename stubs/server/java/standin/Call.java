// Stand-in back end helper: one HTTP request to the stand-in server (decoded path, query, form,
// headers, body) and the reply it sends. It stands in for the web frameworks of the app's servers.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {
    static final Gson GSON = new Gson();

    final String method;
    /** Decoded path segments after the service prefix, e.g. [event, 1001]. */
    final List<String> path = new ArrayList<String>();
    final Map<String, String> query;
    final Map<String, String> form;
    final String body;
    final HttpExchange exchange;
    /** The server's own address as the client reached it, e.g. http://127.0.0.1:8080 */
    final String base;

    Call(HttpExchange ex, int port) throws java.io.IOException {
        exchange = ex;
        method = ex.getRequestMethod();
        String prefix = ex.getHttpContext().getPath();
        String raw = ex.getRequestURI().getRawPath().substring(prefix.length());
        for (String s : raw.split("/"))
            if (!s.isEmpty()) path.add(decode(s.replace("+", "%2B")));
        query = parse(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(body) : new LinkedHashMap<String, String>();
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port);
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Path as one string after the prefix, e.g. "event/1001/relatedEvents". */
    String route() {
        StringBuilder sb = new StringBuilder();
        for (String s : path) sb.append(sb.length() == 0 ? "" : "/").append(s);
        return sb.toString();
    }

    String seg(int i) {
        return i < path.size() ? path.get(i) : null;
    }

    String q(String name) {
        return query.get(name);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The token part of "Authorization: <type> <token>", or null. */
    String bearer() {
        String a = header("Authorization");
        if (a == null) return null;
        int i = a.indexOf(' ');
        return i < 0 ? null : a.substring(i + 1).trim();
    }

    JsonObject json() {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "en" for a language value starting with en (the app sends en-US), else "tr". */
    static String lang(String value) {
        return value != null && value.toLowerCase().startsWith("en") ? "en" : "tr";
    }

    /** Ordered map from key/value pairs, the shape every JSON reply is built from. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Object o) {
        return json(200, o);
    }

    static Reply notFound() {
        return json(404, obj("Message", "Not found"));
    }

    static Reply unauthorized() {
        return json(401, obj("Message", "Authorization has been denied for this request."));
    }
}
