// Backend replacement: a stand-in server for the app's backend hosts, eBay sign-in, storage and live query feed.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    public static volatile long authTokenLifetimeMillis = 3_600_000L;
    public static volatile long refreshTokenLifetimeMillis = 30L * 24 * 3_600_000L;
    public static volatile long ebayTokenLifetimeMillis = 2 * 3_600_000L;
    public static volatile long jobReadyMillis = 3000L;
    public static volatile boolean paymentsPaid = false;

    static final Object LOCK = new Object();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RND = new SecureRandom();
    static final String MEDIA = "https://media.cardapp.example/public/";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static HttpServer server;
    private static ExecutorService pool;
    private static String base;

    static final class User {
        String id, email, passwordHash, salt, fullName, username, profilePicture, signupType, subId = "";
        int cardsLeft, signIns;
        boolean notifications = true;
    }

    static final class Session {
        final String uid, refresh;
        final long expires;
        Session(String uid, String refresh, long expires) { this.uid = uid; this.refresh = refresh; this.expires = expires; }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> emails = new HashMap<>();
    static final Map<String, Session> authTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    static final Map<String, String[]> otps = new HashMap<>();
    static final Map<String, Long> otpVerified = new HashMap<>();
    static final Map<String, String> lastOtps = new HashMap<>();
    static final Map<String, String[]> ebayUsers = new HashMap<>();
    static final Map<String, Session> ebayCodes = new HashMap<>(), ebayAccess = new HashMap<>(), ebayRefresh = new HashMap<>();
    static final Map<String, JsonObject> drafts = new LinkedHashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static final List<JsonObject> events = new ArrayList<>();

    private BackendServer() {}

    public static synchronized String start() {
        if (server != null) return base;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", BackendServer::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        base = null;
    }

    public static void reset() {
        synchronized (LOCK) {
            users.clear(); emails.clear(); authTokens.clear(); refreshTokens.clear(); otps.clear(); otpVerified.clear();
            lastOtps.clear(); ebayUsers.clear(); ebayCodes.clear(); ebayAccess.clear(); ebayRefresh.clear(); drafts.clear();
            files.clear(); events.clear();
            Cards.reset();
            Market.reset();
        }
    }

    public static String lastOtp(String email) {
        synchronized (LOCK) {
            return lastOtps.get(email == null ? "" : email.trim().toLowerCase());
        }
    }

    public static void setBreakLive(String objectId, boolean live) {
        synchronized (LOCK) {
            JsonObject b = Market.breaks.get(objectId);
            if (b == null) throw new IllegalArgumentException("No live break " + objectId);
            Market.setLive(b, live);
        }
    }

    public static void main(String[] args) {
        System.out.println(start());
    }

    // ---- HTTP plumbing ----

    static final class Fail extends RuntimeException {
        final int status, code;
        final boolean ebay;
        Fail(int status, int code, String message, boolean ebay) { super(message); this.status = status; this.code = code; this.ebay = ebay; }
    }

    static Fail fail(int status, int code, String message) { return new Fail(status, code, message, false); }

    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    static final class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(JsonElement json) { body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8); }
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static final class Req {
        final String method, host, route;
        final Map<String, String> q = new HashMap<>();
        final Headers h;
        final byte[] body;
        final List<String> p = new ArrayList<>();
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            String m = ex.getRequestMethod().toUpperCase();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = override != null ? override.toUpperCase() : m;
            String path = ex.getRequestURI().getPath();
            while (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
            path = path.startsWith("/") ? path.substring(1) : path;
            route = path;
            host = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            h = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        String header(String name) { String v = h.getFirst(name); return v == null ? "" : v.trim(); }

        boolean is(String m, String pattern) {
            if (!method.equals(m)) return false;
            String[] a = route.split("/"), b = pattern.split("/");
            boolean rest = pattern.endsWith("/**");
            if (rest ? a.length < b.length : a.length != b.length) return false;
            List<String> got = new ArrayList<>();
            for (int i = 0; i < b.length; i++) {
                if (b[i].equals("**")) { got.add(String.join("/", Arrays.copyOfRange(a, i, a.length))); break; }
                if (b[i].equals("*")) got.add(a[i]);
                else if (!b[i].equals(a[i])) return false;
            }
            p.clear();
            p.addAll(got);
            return true;
        }

        JsonObject json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw fail(400, 400, "Invalid JSON body");
                }
            }
            return json;
        }

        String s(String k) { return str(json(), k); }

        String need(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw fail(400, 400, k + " is required");
            return v.trim();
        }

        int num(String k, int def) {
            JsonElement e = json().get(k);
            try {
                return e == null || e.isJsonNull() ? def : e.getAsInt();
            } catch (RuntimeException x) {
                throw fail(400, 400, k + " must be a number");
            }
        }

        Part part(String name) {
            String ct = header("Content-Type");
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (!ct.toLowerCase().startsWith("multipart/form-data") || !bm.find()) throw fail(400, 400, "multipart/form-data expected");
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int i = indexOf(body, delim, 0);
            while (i >= 0) {
                int start = i + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, hEnd < 0 ? start : hEnd);
                if (hEnd < 0 || next < 0) break;
                String heads = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
                Part pt = new Part();
                pt.name = group(heads, "name=\"([^\"]*)\"");
                pt.filename = group(heads, "filename=\"([^\"]*)\"");
                pt.type = group(heads, "(?i)content-type:\\s*([^\\r\\n]+)");
                int end = next - 2;
                pt.data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, end));
                if (name.equals(pt.name)) return pt;
                i = next;
            }
            throw fail(400, 400, "File part '" + name + "' is missing");
        }

        private static String group(String s, String re) {
            Matcher m = Pattern.compile(re).matcher(s);
            return m.find() ? m.group(1).trim() : null;
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    private static void serve(HttpExchange ex) {
        try {
            Resp r;
            try {
                Req q = new Req(ex);
                synchronized (LOCK) {
                    r = route(q);
                }
            } catch (Fail f) {
                JsonObject body = f.ebay
                        ? o("errors", arr(o("errorId", f.code, "domain", "API", "category", "REQUEST", "message", f.getMessage(), "longMessage", f.getMessage())))
                        : o("success", false, "error", o("errorCode", f.code, "errorMessage", f.getMessage()));
                r = new Resp(body);
                r.status = f.status;
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Resp(o("success", false, "error", o("errorCode", 500, "errorMessage", "Internal server error")));
                r.status = 500;
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private static Resp route(Req r) {
        Resp x = core(r);
        if (x == null) x = Cards.handle(r);
        if (x == null) x = Market.handle(r);
        if (x == null) throw fail(404, 404, "No such endpoint: " + r.method + " /" + r.route);
        return x;
    }

    // ---- JSON helpers ----

    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof List) { JsonArray a = new JsonArray(); for (Object e : (List<?>) v) a.add(j(e)); return a; }
        return new JsonPrimitive(v.toString());
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Object... items) { JsonArray a = new JsonArray(); for (Object e : items) a.add(j(e)); return a; }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Resp ok(Object... kv) {
        JsonObject o = o(kv);
        o.addProperty("success", true);
        return new Resp(o);
    }

    static String now() { return ISO.format(Instant.now()); }

    static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String objectId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 10; i++) s.append(abc.charAt(RND.nextInt(abc.length())));
        return s.toString();
    }

    static String sha256(String s) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", x));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void event(String op, String className, JsonObject object) {
        events.add(o("seq", events.size() + 1, "op", op, "className", className, "object", object.deepCopy()));
    }

    // ---- users and sessions ----

    static JsonObject userJson(User u) {
        return o("id", u.id, "email", u.email, "fullName", u.fullName, "username", u.username, "profilePicture", u.profilePicture,
                "signupType", u.signupType, "role", "user", "firstSignin", u.signIns <= 1, "settings", o("notifications", u.notifications));
    }

    static JsonObject publicUser(User u) {
        return o("id", u.id, "fullName", u.fullName, "username", u.username, "profilePicture", u.profilePicture);
    }

    static String displayName(User u) {
        return u.username != null ? u.username : u.fullName != null ? u.fullName : u.email;
    }

    static User user(Req r) {
        Session s = authTokens.get(r.header("x-auth-token"));
        User u = s == null ? null : users.get(s.uid);
        if (u == null) throw fail(401, 106, "Your session has expired, please sign in again.");
        if (System.currentTimeMillis() > s.expires) throw fail(401, 101, "Auth token expired");
        return u;
    }

    private static Resp signedIn(User u, String message) {
        u.signIns++;
        String refresh = hex(32), auth = hex(32);
        long t = System.currentTimeMillis();
        refreshTokens.put(refresh, new Session(u.id, refresh, t + refreshTokenLifetimeMillis));
        authTokens.put(auth, new Session(u.id, refresh, t + authTokenLifetimeMillis));
        return ok("message", message, "data", o("user", userJson(u))).header("x-auth-token", auth).header("x-refresh-token", refresh);
    }

    private static User createUser(String email, String password, String fullName, String signupType) {
        User u = new User();
        u.id = hex(12);
        u.email = email;
        u.fullName = fullName;
        u.signupType = signupType;
        if (password != null) setPassword(u, password);
        users.put(u.id, u);
        emails.put(email.toLowerCase(), u.id);
        return u;
    }

    private static void setPassword(User u, String password) {
        if (password.length() < 6) throw fail(400, 400, "Password must be at least 6 characters long");
        u.salt = hex(16);
        u.passwordHash = sha256(u.salt + password);
    }

    private static String email(Req r) {
        String e = r.need("email").toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, 400, "Please enter a valid email address");
        return e;
    }

    private static User byEmail(String email) { String id = emails.get(email); return id == null ? null : users.get(id); }

    private static Resp socialSignIn(String email, String fullName, String type) {
        User u = byEmail(email);
        if (u == null) u = createUser(email, null, fullName, type);
        return signedIn(u, "Signed in successfully");
    }

    private static void checkUsername(User u, String name) {
        if (!name.matches("[A-Za-z0-9._]{3,30}")) throw fail(400, 400, "Username must be 3-30 letters, digits, dots or underscores");
        for (User o : users.values())
            if (o != u && name.equalsIgnoreCase(o.username)) throw fail(409, 409, "This username is already taken");
        u.username = name;
    }

    private static void endSessions(String uid, String refresh) {
        authTokens.values().removeIf(s -> s.uid.equals(uid) && (refresh == null || refresh.equals(s.refresh)));
        refreshTokens.values().removeIf(s -> s.uid.equals(uid) && (refresh == null || refresh.equals(s.refresh)));
    }

    static String store(String folder, User u, Part part, String defExt) {
        String fn = part.filename == null ? "" : part.filename;
        String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : defExt;
        String key = folder + "/" + u.id + "_" + System.currentTimeMillis() + ext;
        files.put(key, part.data);
        return key;
    }

    private static Resp core(Req r) {
        String ebayName;
        if (r.is("PUT", "storage/public/**")) {
            files.put(r.p.get(0), r.body);
            return new Resp(o("key", r.p.get(0)));
        }
        if (r.method.equals("GET") && r.route.matches("[^/]+/public/.+")) {
            byte[] b = files.get(r.route.substring(r.route.indexOf("/public/") + 8));
            if (b == null) return new Resp(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            String type = URLConnection.guessContentTypeFromName(r.route);
            return new Resp(200, type != null ? type : "application/octet-stream", b);
        }
        if (r.is("GET", "livequery/events")) {
            long after;
            try {
                after = Long.parseLong(r.q.getOrDefault("after", "0"));
            } catch (NumberFormatException e) {
                throw fail(400, 400, "after must be a number");
            }
            String cls = r.q.get("className");
            JsonArray out = new JsonArray();
            for (JsonObject e : events)
                if (e.get("seq").getAsLong() > after && (cls == null || cls.equals(str(e, "className")))) out.add(e.deepCopy());
            return new Resp(o("events", out));
        }

        // auth and user
        if (r.is("POST", "api.cardservice.example/user/register-user")) {
            String email = email(r);
            if (byEmail(email) != null) throw fail(409, 409, "An account with this email already exists");
            String password = r.need("password");
            User u = createUser(email, password, r.s("fullName"), "in_app");
            return signedIn(u, "Account created successfully");
        }
        if (r.is("POST", "api.cardservice.example/authenticate/sign-in-user")) {
            User u = byEmail(email(r));
            String password = r.need("password");
            if (u == null || u.passwordHash == null || !u.passwordHash.equals(sha256(u.salt + password)))
                throw fail(401, 401, "Invalid email or password");
            return signedIn(u, "Signed in successfully");
        }
        if (r.is("POST", "api.cardservice.example/authenticate/sign-in-with-facebook")) {
            r.need("token");
            return socialSignIn(email(r), null, "facebook");
        }
        if (r.is("POST", "api.cardservice.example/authenticate/sign-in-with-twitter")) {
            r.need("token");
            r.need("twitterId");
            return socialSignIn(email(r), null, "twitter");
        }
        if (r.is("POST", "api.cardservice.example/authenticate/sign-in-with-ebay")) {
            Session s = ebaySession(r.header("ebay-access-token"));
            if (s == null) throw fail(401, 401, "Your eBay session is invalid, please sign in with eBay again");
            String email = r.s("email") != null ? email(r) : ebayUsers.get(s.uid)[1];
            return socialSignIn(email, r.s("fullName"), "ebay");
        }
        if (r.is("GET", "api.cardgrader.example/auth-token/renew-auth-token")) {
            Session s = refreshTokens.get(r.header("x-refresh-token"));
            if (s == null || users.get(s.uid) == null || System.currentTimeMillis() > s.expires)
                throw fail(401, 106, "Your session has expired, please sign in again.");
            String auth = hex(32);
            authTokens.put(auth, new Session(s.uid, s.refresh, System.currentTimeMillis() + authTokenLifetimeMillis));
            return ok("message", "Token renewed").header("x-auth-token", auth).header("x-refresh-token", s.refresh);
        }
        if (r.is("POST", "api.cardservice.example/user/generate-otp")) {
            String email = email(r);
            if (byEmail(email) == null) throw fail(404, 404, "No account found with this email");
            String code = String.format("%06d", RND.nextInt(1_000_000));
            otps.put(email, new String[]{code, String.valueOf(System.currentTimeMillis() + 600_000L)});
            lastOtps.put(email, code);
            System.out.println("OTP for " + email + ": " + code);
            return ok("message", "An OTP has been sent to your email");
        }
        if (r.is("POST", "api.cardservice.example/user/verify-otp")) {
            String email = email(r);
            String[] otp = otps.get(email);
            if (otp == null || System.currentTimeMillis() > Long.parseLong(otp[1])) throw fail(400, 400, "The OTP has expired, please request a new one");
            if (!otp[0].equals(r.need("otp"))) throw fail(400, 400, "Invalid OTP");
            otps.remove(email);
            otpVerified.put(email, System.currentTimeMillis() + 600_000L);
            return ok("message", "OTP verified");
        }
        if (r.is("POST", "api.cardservice.example/user/new-password")) {
            String email = email(r);
            Long until = otpVerified.get(email);
            User u = byEmail(email);
            if (u == null || until == null || System.currentTimeMillis() > until) throw fail(403, 403, "Please verify the OTP sent to your email first");
            setPassword(u, r.need("newPassword"));
            otpVerified.remove(email);
            endSessions(u.id, null);
            return ok("message", "Your password has been reset");
        }
        if (r.is("GET", "api.cardservice.example/user/user-details")) return ok("data", o("user", userJson(user(r))));
        if (r.is("POST", "api.cardservice.example/user/add-update-username")) {
            User u = user(r);
            checkUsername(u, r.need("username"));
            return ok("message", "Username updated", "data", o("user", userJson(u)));
        }
        if (r.is("PATCH", "api.cardservice.example/user/update-info")) {
            User u = user(r);
            if (r.s("username") != null) checkUsername(u, r.need("username"));
            if (r.s("fullName") != null) u.fullName = r.need("fullName");
            if (r.s("profilePicture") != null) u.profilePicture = r.need("profilePicture");
            return ok("message", "Profile updated", "data", o("user", userJson(u)));
        }
        if (r.is("POST", "api.cardservice.example/user/v1/add-update-profile-picture")) {
            User u = user(r);
            if (r.header("Content-Type").toLowerCase().startsWith("multipart/")) u.profilePicture = store("profilePic", u, r.part("profilePicture"), ".jpg");
            else u.profilePicture = r.need("imageUrl");
            return ok("message", "Profile picture updated", "data", o("user", userJson(u)));
        }
        if (r.is("POST", "api.cardservice.example/user/change-password")) {
            User u = user(r);
            String old = r.need("oldPassword");
            if (u.passwordHash == null || !u.passwordHash.equals(sha256(u.salt + old))) throw fail(400, 400, "Your old password is incorrect");
            setPassword(u, r.need("newPassword"));
            return ok("message", "Password changed");
        }
        if (r.is("GET", "api.cardservice.example/user/notification-settings")) return ok("data", o("notifications", user(r).notifications));
        if (r.is("POST", "api.cardservice.example/user/toggle-notification-settings")) {
            User u = user(r);
            u.notifications = !u.notifications;
            return ok("message", "Notification settings updated", "data", o("notifications", u.notifications));
        }
        if (r.is("POST", "api.cardservice.example/authenticate/sign-out")) {
            User u = user(r);
            endSessions(u.id, authTokens.get(r.header("x-auth-token")).refresh);
            return ok("message", "Signed out");
        }
        if (r.is("DELETE", "api.cardservice.example/user/delete-account")) {
            User u = user(r);
            endSessions(u.id, null);
            users.remove(u.id);
            emails.remove(u.email.toLowerCase());
            Cards.forget(u.id);
            return ok("message", "Your account has been deleted");
        }

        // eBay sign-in service
        if (r.is("GET", "auth.ebay.com/oauth2/authorize")) {
            String name = r.q.getOrDefault("username", "").trim(), email = r.q.getOrDefault("email", "").trim().toLowerCase();
            if (!"code".equals(r.q.get("response_type"))) throw new Fail(400, 400, "response_type must be code", true);
            if (r.q.containsKey("decline")) return new Resp(302, "text/plain", new byte[0]).header("Location",
                    "https://signin.ebay.com/ws/eBayISAPI.dll?ThirdPartyAuthSucessFailure&isAuthSuccessful=false&error=access_denied");
            // Any username with an email containing @ is signed in here with no password, and
            // client_id, redirect_uri and scope are never read. The real eBay authorize endpoint
            // requires the client and redirect details and the account's own credentials.
            if (name.isEmpty() || !email.contains("@")) {
                StringBuilder hidden = new StringBuilder();
                r.q.forEach((k, v) -> { if (!List.of("username", "email", "firstName", "lastName").contains(k))
                    hidden.append("<input type=hidden name=\"").append(k).append("\" value=\"").append(v.replace("\"", "&quot;")).append("\">"); });
                String page = "<html><body><form method=get>" + hidden + "<input name=username placeholder=Username>"
                        + "<input name=email placeholder=Email><input name=firstName placeholder='First name' required><input name=lastName placeholder='Last name' required>"
                        + "<button type=submit>Sign in</button><button type=submit name=decline value=1 formnovalidate>Decline</button></form></body></html>";
                return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
            String[] known = ebayUsers.get(name);
            if (known != null && !known[1].equals(email)) throw new Fail(401, 1001, "Wrong eBay account details", true);
            ebayUsers.put(name, new String[]{name, email, known != null ? known[2] : hex(8),
                    r.q.getOrDefault("firstName", known != null ? known[3] : name), r.q.getOrDefault("lastName", known != null ? known[4] : null)});
            String code = "v1." + hex(24);
            ebayCodes.put(code, new Session(name, null, System.currentTimeMillis() + 299_000L));
            Resp x = new Resp(302, "text/plain", new byte[0]);
            return x.header("Location", "https://signin.ebay.com/ws/eBayISAPI.dll?ThirdPartyAuthSucessFailure&isAuthSuccessful=true&code="
                    + code + "&expires_in=299");
        }
        if (r.is("GET", "signin.ebay.com/ws/eBayISAPI.dll"))
            return new Resp(200, "text/html; charset=utf-8", "<html><body>eBay sign-in complete.</body></html>".getBytes(StandardCharsets.UTF_8));
        if (r.is("GET", "api.cardservice.example/ebay/ebay-get-oauth")) {
            Session c = ebayCodes.remove(r.q.getOrDefault("code", ""));
            if (c == null || System.currentTimeMillis() > c.expires) throw fail(400, 400, "Invalid or expired eBay authorization code");
            String access = "v1.i." + hex(32), refresh = "v1.r." + hex(32);
            ebayAccess.put(access, new Session(c.uid, refresh, System.currentTimeMillis() + ebayTokenLifetimeMillis));
            // The refresh token is given no expiry here, whereas eBay user refresh tokens do
            // expire.
            ebayRefresh.put(refresh, new Session(c.uid, refresh, Long.MAX_VALUE));
            return ok("message", "eBay account linked").header("ebay-access-token", access).header("ebay-refresh-token", refresh);
        }
        if (r.is("GET", "api.cardgrader.example/ebay/ebay-refresh-token")) {
            Session s = ebayRefresh.get(r.header("ebay-refresh-token"));
            if (s == null) throw fail(401, 401, "Your eBay session has ended, please sign in with eBay again");
            String access = "v1.i." + hex(32);
            ebayAccess.put(access, new Session(s.uid, s.refresh, System.currentTimeMillis() + ebayTokenLifetimeMillis));
            return ok("data", o("access_token", access, "expires_in", ebayTokenLifetimeMillis / 1000, "token_type", "User Access Token"));
        }
        if (r.is("GET", "apiz.ebay.com/commerce/identity/v1/user")) {
            String[] eu = ebayUsers.get(ebayUser(r).uid);
            return new Resp(o("userId", eu[2], "username", eu[0], "accountType", "INDIVIDUAL", "registrationMarketplaceId", "EBAY_US",
                    "status", "CONFIRMED", "individualAccount", o("email", eu[1], "firstName", eu[3], "lastName", eu[4])));
        }
        if (r.is("POST", "api.sandbox.ebay.com/sell/listing/v1_beta/item_draft")) {
            Session s = ebayUser(r);
            JsonObject product = r.json().has("product") && r.json().get("product").isJsonObject() ? r.json().getAsJsonObject("product") : null;
            if (product == null || str(product, "title") == null) throw new Fail(400, 25709, "product.title is required", true);
            String id = String.valueOf(100_000_000_000L + (RND.nextLong() & 0xFFFFFFFFFL) % 900_000_000_000L);
            JsonObject d = o("itemDraftId", id, "sellFlowNativeUri", "ebay://sell/draft/" + id,
                    "sellFlowUrl", "https://www.sandbox.ebay.com/sl/list?draftId=" + id);
            JsonObject stored = d.deepCopy();
            stored.addProperty("ebayUser", s.uid);
            stored.add("product", product);
            drafts.put(id, stored);
            Resp x = new Resp(d);
            x.status = 201;
            return x;
        }
        return null;
    }

    private static Session ebaySession(String token) {
        Session s = ebayAccess.get(token);
        return s == null || System.currentTimeMillis() > s.expires ? null : s;
    }

    private static Session ebayUser(Req r) {
        String a = r.header("Authorization");
        Session s = ebaySession(a.startsWith("Bearer ") ? a.substring(7).trim() : "");
        if (s == null) throw new Fail(401, 1001, "Invalid access token", true);
        return s;
    }
}
