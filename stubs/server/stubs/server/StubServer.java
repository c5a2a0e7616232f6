/*
 * STAND-IN for the app's backend REST server. This is NOT the real backend: it is a small local
 * server for development and tests that answers every route of utils/retrofit/ApiService.kt from
 * in-memory state (lost on restart).
 *
 * Start:  java -cp <gson-2.8.9.jar>:<classes> stubs.server.StubServer [port=8099] [bind=127.0.0.1]
 * Tests:  StubServer s = StubServer.start(0); ... s.baseUrl() ... s.stop();
 *
 * Conventions: mounted at the host root; JSON names are the app's model field
 * names; business errors are HTTP 200 with code != 200 and status false; hard auth failures are
 * HTTP 401. Authorization is the raw access token ("Bearer <token>" is accepted too). keys and
 * app/ads answer HTTP 200 {code:401} when no valid token is sent. DELETE bodies are read.
 *
 * E-mail signups (any login_type other than "google"/"fb") start UNVERIFIED: login answers code 403 with a
 * message containing "Verify your email". Registration prints a verification link to stdout:
 *     GET <base>verify?email=<email>&token=<token>
 * Opening it verifies the account (the pending tokens are also in table("verifications")).
 * Google/Facebook signups are verified at once; registering again with a known social account
 * logs in. Password reset: POST password/forgot prints a 6-digit token to stdout (also in
 * table("reset_tokens")), valid for one hour; POST password/reset {token,password} checks it.
 *
 * Seeded: a verified guest account guest.user@mail.example / GUEST_PASSWORD_PLACEHOLDER (as in
 * AppConstants.GuestUserAndTerm), the demo user demo@mail.example / DemoPass123, a few sample
 * students, local mentors and mentors (no usable password), and the reference data in Seed.java.
 * No one is premium: membership starts only through POST subscription (an access key is always refused).
 *
 * Objects: path-style S3 on the same port (PUT/GET/HEAD /<bucket>/<key>, plain or
 * aws-chunked bodies, ETag = hex MD5, multipart upload calls). Generated images live in bucket
 * "assets"; every image URL the server makes starts with the base URL the request came in on, except
 * service_img_url, a path the app puts after its own base URL.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The stand-in server: HTTP plumbing, the object store and read-only views of the state. */
public final class StubServer {
    public static final int DEFAULT_PORT = 8099;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api = new Api();
    private final ObjectStore store = new ObjectStore();
    private final Set<String> reserved;

    private StubServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        reserved = api.reservedSegments();
        api.uploads = (bucket, key, data, contentType, base) -> {
            store.put(bucket, key, data, contentType);
            return base + bucket + "/" + key;
        };
        seedAssets();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) {
        return start("127.0.0.1", port);
    }

    /** Starts on host:port, e.g. "0.0.0.0" so that a device on the network can reach it. */
    public static StubServer start(String host, int port) {
        try {
            return new StubServer(host, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The user with this e-mail or username as the server holds it (derived fields applied, no password), or null. */
    public JsonObject user(String emailOrUsername) {
        synchronized (api) {
            JsonObject u = api.findUser(emailOrUsername);
            return u == null ? null : publicUser(u);
        }
    }

    /** A copy of one state table, e.g. users, posts, comments, notifications, feedback; see tableNames(). */
    public JsonArray table(String name) {
        synchronized (api) {
            Map<String, JsonObject> rows = api.tables.get(name);
            if (rows == null) throw new IllegalArgumentException("Unknown table " + name + "; known: " + tableNames());
            JsonArray out = new JsonArray();
            for (JsonObject row : rows.values()) out.add(name.equals("users") ? publicUser(row) : row.deepCopy());
            return out;
        }
    }

    public Set<String> tableNames() {
        synchronized (api) {
            return new TreeSet<>(api.tables.keySet());
        }
    }

    /** The bytes stored under bucket/key in the object store, or null. */
    public byte[] object(String bucket, String key) {
        ObjectStore.Obj o = store.get(bucket, key);
        return o == null ? null : o.data.clone();
    }

    private JsonObject publicUser(JsonObject u) {
        JsonObject v = api.derived(u, null);
        v.remove("pw");
        return v;
    }

    private void seedAssets() {
        int[] colours = {0x4F8FE6, 0x3CB371, 0xF2A541, 0xE5625E, 0x8E6CCF, 0x2BB3B1, 0xD4A017, 0x6B8E23,
            0xC0587E, 0x5D7B9D};
        for (int i = 1; i <= Seed.SERVICES.length; i++) {
            store.put("assets", "services/" + i + ".png", ObjectStore.png(96, 96, colours[i % colours.length]), null);
        }
        for (int i = 1; i <= Seed.ADS.length; i++) {
            store.put("assets", "ads/" + i + ".png", ObjectStore.png(320, 120, colours[(i + 3) % colours.length]),
                null);
        }
        for (int i = 1; i <= Seed.UNIVERSITIES.length; i++) {
            store.put("assets", "universities/" + i + ".png", ObjectStore.png(96, 96, colours[(i + 6) % colours.length]),
                null);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        URI uri = ex.getRequestURI();
        ObjectStore.Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            List<String> seg = segments(uri.getRawPath());
            Map<String, String> q = query(uri.getRawQuery());
            Headers h = ex.getRequestHeaders();
            if (store.claims(method, seg, q, reserved)) {
                reply = store.serve(method, seg, q, h, body);
            } else if (seg.isEmpty()) {
                reply = json(200, Json.obj("code", 200, "status", true,
                    "message", "Stand-in backend server (not the real one)", "routes", api.routes.size()));
            } else {
                reply = callApi(method, seg, q, h, body, base(ex));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reply = json(500, Json.msg(500, "Internal error: " + t));
        }
        try {
            write(ex, reply, method.equals("HEAD"));
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
        System.out.println("[stub] " + method + " " + uri.getRawPath() + " -> " + reply.status);
    }

    private ObjectStore.Reply callApi(String method, List<String> seg, Map<String, String> q, Headers h, byte[] body,
                                      String base) throws Exception {
        Api.Req r = new Api.Req();
        r.method = method;
        r.seg = seg;
        r.q = q;
        r.raw = body;
        r.contentType = h.getFirst("Content-Type");
        r.token = token(h.getFirst("Authorization"));
        r.base = base;
        JsonElement out;
        int status = 200;
        try {
            synchronized (api) {
                out = api.dispatch(r);
            }
        } catch (Api.Fail f) {
            status = f.http;
            out = f.body;
        }
        return json(status, out);
    }

    static String token(String header) {
        if (header == null) return null;
        String t = header.trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7)) t = t.substring(7).trim();
        return t.isEmpty() || t.startsWith("AWS4-") ? null : t;
    }

    /** The base URL as the client addressed this server (Host header), so returned URLs stay reachable. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-\\[\\]:]+")) return baseUrl();
        return "http://" + host + "/";
    }

    private static ObjectStore.Reply json(int status, JsonElement body) {
        return new ObjectStore.Reply(status, "application/json; charset=utf-8",
            body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, ObjectStore.Reply reply, boolean head) throws IOException {
        Headers out = ex.getResponseHeaders();
        for (Map.Entry<String, String> e : reply.headers.entrySet()) out.set(e.getKey(), e.getValue());
        if (head || reply.status == 204) {
            if (head) out.set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
            return;
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Non-empty path segments, percent-decoded ('+' stays '+'). */
    static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : (rawPath == null ? "" : rawPath).split("/")) {
            if (!s.isEmpty()) out.add(decode(s.replace("+", "%2B")));
        }
        return out;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        StubServer server = start(host, port);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }));
        System.out.println("[stub] stand-in backend listening on " + host + ":" + server.port() + " ("
            + server.baseUrl() + ", " + server.api.routes.size() + " routes). Guest: " + Api.GUEST_EMAIL
            + ", demo: " + Api.DEMO_EMAIL + " / " + Api.DEMO_PASSWORD);
        done.await();
    }
}
