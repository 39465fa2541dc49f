package com.melnevex.buffet.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement of the app's remote services (a stand-in, on the test class path only). One HTTP server on
 * 127.0.0.1 serves every service under its own first path segment (see SERVICES); the app is pointed at it by the
 * debug service-URL table that ServiceUrls reads (serviceUrlsPref()). State lives in memory: Accounts holds users,
 * sessions, libraries and sync data; Catalog holds the titles read from stubs/server/data; Content makes the files.
 * JSON replies use the envelope {"apiVersion","data"}; errors are {"error":{"code","message","reason"}}.
 */
public class LocalServer {

    /** service prefix -> debug key of ServiceUrls (type 2 = custom URL); null: no setting, a host in the code. */
    public static final String[][] SERVICES = {
            {"catalog", "key_debug_url_catalog_service"}, {"userapi", "key_debug_url_userapi_service"},
            {"content", "key_debug_url_content_api_service"}, {"accounts", "key_debug_url_account_service"},
            {"library", "key_debug_url_userlibrary_service"}, {"message", "key_debug_url_messageapi_service"},
            {"payredeem", "key_debug_url_payment_redeem_googleplay"}, {"paycenter", "key_debug_url_payment_center_service"},
            {"auuser", "key_debug_url_auuserapi_service"}, {"audiocatalog", "key_debug_url_audiocatalog_service"},
            {"report", "key_debug_url_report_problem_service"}, {"log", "key_debug_url_log_api_service"},
            {"analytic", "key_debug_url_analytic_service"}, {"bookservice", "key_debug_url_bookservice_service"},
            {"store", "key_debug_url_store_service"}, {"shopv4", "key_debug_url_shopv4_service"},
            {"omise", "key_debug_url_payment_omise_service"}, {"counter", "key_debug_url_payment_counterservice_service"},
            {"paysbuy", "key_debug_url_payment_paysbuy_service"}, {"2c2p", "key_debug_url_2c2p_payment_service"},
            {"shelf", null}, {"members", null}, {"catalogdev", null}, {"tracker", null}, {"files", null}};

    static final Gson GSON = new Gson();
    private static HttpServer server;
    private static String baseUrl;
    static Catalog catalog;
    static Accounts accounts;
    static Content content;
    private static final List<Route> ROUTES = new ArrayList<>();
    /** every request seen, newest last (method, path, query): tests and the tracker read it */
    static final List<String> LOG = new ArrayList<>();

    /** Starts the server once (127.0.0.1, a free port) and returns its base URL, ending in "/". */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        try {
            File data = dataDir();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            catalog = new Catalog(data);
            accounts = new Accounts();
            content = new Content(data);
            if (ROUTES.isEmpty()) Routes.register();
            server.createContext("/", LocalServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "local-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return baseUrl;
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("local server did not start", e);
        }
    }

    /** Runs the server alone (for curl): prints the base URL and the service-URL preference, then serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        System.out.println(serviceUrlsPref());
        Thread.currentThread().join();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        baseUrl = null;
    }

    /** Forgets all users, sessions and libraries (the catalog stays). */
    public static synchronized void reset() {
        accounts = new Accounts();
        LOG.clear();
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** The base URL of one service, e.g. url("catalog") = http://127.0.0.1:port/catalog/. */
    public static String url(String service) {
        return start() + service + "/";
    }

    /**
     * The value of the default SharedPreferences key "pref_switch_service_url_gson_info" that ServiceUrls reads:
     * a map of debug key -> {key, serviceType: 2 (custom), customUrl, secure}, one entry per service.
     */
    public static String serviceUrlsPref() {
        JsonObject map = new JsonObject();
        for (String[] s : SERVICES) {
            if (s[1] == null) continue;
            map.add(s[1], J.o("key", s[1], "serviceType", 2, "customUrl", url(s[0]), "secure", false));
        }
        return map.toString();
    }

    /** Requests seen so far, as "METHOD /path?query". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(LOG);
    }

    static File dataDir() {
        String p = System.getProperty("server.data");
        if (p != null) return new File(p);
        File f = new File("stubs/server/data");
        if (f.isDirectory()) return f;
        try {
            File c = new File(LocalServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File d = c; d != null; d = d.getParentFile()) {
                File g = new File(d, "stubs/server/data");
                if (g.isDirectory()) return g;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalStateException("stubs/server/data not found (set -Dserver.data)");
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Route {
        final String method, service;
        final Pattern path;
        final Handler handler;

        Route(String method, String service, String path, Handler handler) {
            this.method = method;
            this.service = service;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** method: GET, POST, PUT, DELETE or * ; services: one prefix or several joined by "|". */
    static void on(String method, String services, String path, Handler h) {
        for (String s : services.split("\\|")) ROUTES.add(new Route(method, s, path, h));
    }

    /** An HTTP error with the error body. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code, reason;

        Fail(int status, String code, String reason, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.reason = reason;
        }
    }

    static Fail fail(int status, String reason, String message) {
        return new Fail(status, String.valueOf(status), reason, message);
    }

    /** A raw reply (files, XML, plain text). */
    static final class Raw {
        final int status;
        final byte[] body;
        final String type;

        Raw(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static final class Req {
        String method, service, path, query, body;
        byte[] bytes;
        Matcher m;
        Map<String, String> q = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();
        String remote;
        private JsonObject json;

        String g(int i) {
            return m.group(i);
        }

        String q(String k) {
            return q.get(k);
        }

        int qi(String k, int d) {
            try {
                return Integer.parseInt(q.get(k).trim());
            } catch (Exception e) {
                return d;
            }
        }

        String header(String k) {
            return headers.get(k.toLowerCase());
        }

        /** The body as JSON (an empty object when there is none); a form body becomes an object of strings. */
        JsonObject json() {
            if (json != null) return json;
            json = new JsonObject();
            if (body == null || body.trim().isEmpty()) return json;
            String b = body.trim();
            if (b.startsWith("{")) {
                try {
                    json = new JsonParser().parse(b).getAsJsonObject();
                } catch (Exception ignored) {
                }
            } else {
                for (Map.Entry<String, String> e : parseQuery(b).entrySet()) json.addProperty(e.getKey(), e.getValue());
            }
            return json;
        }

        /** A body field, looked up case-insensitively (the app sends both userName and UserName styles). */
        String field(String k) {
            for (Map.Entry<String, JsonElement> e : json().entrySet())
                if (e.getKey().equalsIgnoreCase(k) && e.getValue().isJsonPrimitive()) return e.getValue().getAsString();
            return null;
        }

        /** The token of the Authorization header (Token token="..."), else of an accessToken field/parameter. */
        String token() {
            String a = header("Authorization");
            if (a != null) {
                Matcher t = Pattern.compile("token=\"?([^\"]+)\"?").matcher(a);
                if (t.find()) return t.group(1);
                if (a.startsWith("Bearer ")) return a.substring(7).trim();
            }
            if (q("accessToken") != null) return q("accessToken");
            return field("accessToken");
        }
    }

    private static void handle(HttpExchange ex) {
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            String raw = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            r.query = ex.getRequestURI().getRawQuery();
            r.q = parseQuery(r.query);
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
                if (!h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            r.bytes = readAll(ex.getRequestBody());
            r.body = new String(r.bytes, StandardCharsets.UTF_8);
            r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
            String p = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = p.indexOf('/');
            r.service = slash < 0 ? p : p.substring(0, slash);
            r.path = decode(slash < 0 ? "" : p.substring(slash + 1));
            if (r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            synchronized (LocalServer.class) {
                LOG.add(r.method + " /" + p + (r.query == null ? "" : "?" + r.query));
            }
            Object out = null;
            boolean pathKnown = false;
            for (Route route : ROUTES) {
                if (!route.service.equals(r.service)) continue;
                Matcher m = route.path.matcher(r.path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method.equals("*") && !route.method.equals(r.method)
                        && !(route.method.equals("GET") && r.method.equals("HEAD"))) continue;
                r.m = m;
                synchronized (LocalServer.class) {
                    out = route.handler.handle(r);
                }
                send(ex, r, out);
                return;
            }
            if (pathKnown) throw fail(405, "MethodNotAllowed", r.method + " not allowed on /" + p);
            throw fail(404, "NotFound", "no endpoint /" + p);
        } catch (Fail f) {
            JsonObject err = J.o("error", J.o("code", f.code, "message", f.getMessage(), "reason", f.reason));
            respond(ex, f.status, err.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", r);
        } catch (Throwable t) {
            t.printStackTrace();
            JsonObject err = J.o("error", J.o("code", "500", "message", String.valueOf(t), "reason", "InternalError"));
            respond(ex, 500, err.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", r);
        }
    }

    private static void send(HttpExchange ex, Req r, Object out) {
        if (out instanceof Raw) {
            Raw raw = (Raw) out;
            // a file asked from a byte on (the chapter downloader resuming: "Range: bytes=N-") gets that part
            Matcher range = raw.status == 200 && r.header("Range") != null
                    ? Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.header("Range").trim()) : null;
            if (range != null && range.matches()) {
                int len = raw.body.length;
                long from = Long.parseLong(range.group(1));
                if (from >= len) {
                    ex.getResponseHeaders().add("Content-Range", "bytes */" + len);
                    respond(ex, 416, new byte[0], raw.type, r);
                    return;
                }
                int to = range.group(2).isEmpty() ? len - 1 : (int) Math.min(Long.parseLong(range.group(2)), len - 1);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + len);
                respond(ex, 206, java.util.Arrays.copyOfRange(raw.body, (int) from, to + 1), raw.type, r);
                return;
            }
            respond(ex, raw.status, raw.body, raw.type, r);
            return;
        }
        JsonElement data = out == null ? JsonNull.INSTANCE : out instanceof JsonElement ? (JsonElement) out : GSON.toJsonTree(out);
        JsonObject env = J.o("apiVersion", "1.0", "data", data);
        byte[] b = env.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("ETag", "\"" + sha256(env.toString()).substring(0, 16) + "\"");
        respond(ex, 200, b, "application/json; charset=utf-8", r);
    }

    private static void respond(HttpExchange ex, int status, byte[] body, String type, Req r) {
        try {
            ex.getResponseHeaders().add("Content-Type", type);
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON building helpers. */
    static final class J {
        static JsonObject o(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
            return o;
        }

        static JsonArray a(Iterable<?> items) {
            JsonArray a = new JsonArray();
            for (Object x : items) a.add(el(x));
            return a;
        }

        static JsonObject items(Iterable<?> items) {
            return o("items", a(items));
        }

        static JsonElement el(Object v) {
            if (v == null) return JsonNull.INSTANCE;
            if (v instanceof JsonElement) return (JsonElement) v;
            if (v instanceof String) return new JsonPrimitive((String) v);
            if (v instanceof Number) return new JsonPrimitive((Number) v);
            if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
            if (v instanceof Iterable) return a((Iterable<?>) v);
            return GSON.toJsonTree(v);
        }

        static String s(JsonObject o, String k) {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        static String s(JsonObject o, String k, String d) {
            String v = s(o, k);
            return v == null ? d : v;
        }

        static int i(JsonObject o, String k, int d) {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? d : e.getAsInt();
        }

        static double d(JsonObject o, String k, double d) {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? d : e.getAsDouble();
        }

        static boolean b(JsonObject o, String k) {
            JsonElement e = o == null ? null : o.get(k);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        static List<String> strings(JsonObject o, String k) {
            List<String> l = new ArrayList<>();
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
            return l;
        }
    }
}
