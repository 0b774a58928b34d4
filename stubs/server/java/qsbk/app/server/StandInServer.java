package qsbk.app.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: a small working server on 127.0.0.1 with every path of
 * qsbk.app.core.net.ApiUrls, the upload host that NormalUpload posts files to ("/upload"), the files
 * it stores ("/files/..."), and the live-room websocket (RoomSocket). State lives in memory (Store),
 * seeded from seed.json. Run: StandInServer [port]; tests call start(0) and point ApiUrls at
 * "http://127.0.0.1:" + port.
 */
public class StandInServer {

    /** Request header that carries the signed-in user's token. */
    static final String TOKEN_HEADER = "qbtoken";

    interface Api {
        /** Returns a JsonObject (sent as JSON) or a String (sent as an HTML page). */
        Object call(Req r);
    }

    static final class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Req {
        final String method;
        final Map<String, String> p;
        final long[] args;
        final Store s;
        final long uid;
        final String token;
        final Map<String, byte[]> files;

        Req(String method, Map<String, String> p, long[] args, Store s, String token, Map<String, byte[]> files) {
            this.method = method;
            this.p = p;
            this.args = args;
            this.s = s;
            this.token = token;
            Long id = token == null ? null : s.tokens.get(token);
            this.uid = id == null ? 0 : id;
            this.files = files;
        }

        boolean post() {
            return "POST".equals(method);
        }

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        long num(String k, long def) {
            try {
                return Long.parseLong(str(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The signed-in user's id; a call that needs one fails without it: -401 with no token, -402 with one this server does not know. */
        long me() {
            if (uid == 0 && token != null) throw new Err(-402, "Your login is no longer valid, please log in again");
            if (uid == 0) throw new Err(-401, "Please log in first");
            return uid;
        }
    }

    private static final class Route {
        final Pattern path;
        final Api api;

        Route(Pattern path, Api api) {
            this.path = path;
            this.api = api;
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static Store store;
    private static HttpServer http;
    private static RoomSocket ws;

    /** Serves the url's path (its domain is dropped; each %d/%s matches one path part). */
    static void on(String url, Api api) {
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        StringBuilder re = new StringBuilder();
        for (String part : path.split("%[ds]", -1)) {
            if (re.length() > 0 || path.startsWith("%")) re.append("([^/]+)");
            re.append(Pattern.quote(part));
        }
        routes.add(new Route(Pattern.compile(re.toString()), api));
    }

    public static synchronized int start(int port) throws IOException {
        stop();
        routes.clear();
        store = new Store();
        AccountApi.register();
        FeedApi.register();
        LiveApi.register();
        on("http://files/upload", StandInServer::upload);
        on("http://files/files/%s", r -> r.s.files.get(r.p.get("_path")));
        on("http://pages/share/%s/%d", r -> {
            JsonObject o = (r.s.videos.containsKey(r.args[1]) ? r.s.videos : r.s.rooms).get(r.args[1]);
            return o == null ? null : page(Store.str(o, o.has("title") ? "title" : "content"), "Shared from the app");
        });
        ws = new RoomSocket(store);
        ws.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", StandInServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        int bound = http.getAddress().getPort();
        store.base = "http://127.0.0.1:" + bound;
        ws.awaitStart();
        return bound;
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (ws != null) ws.close();
        http = null;
        ws = null;
    }

    /** The websocket address of a live room. */
    public static String wsUrl(long roomId) {
        return "ws://127.0.0.1:" + ws.getPort() + "/room/" + roomId;
    }

    /** The last code sent by "SMS" to a phone number (the stand-in sends no SMS). */
    public static String smsCode(String phone) {
        synchronized (store) {
            return store.codes.get(phone);
        }
    }

    /** The hot feed's first page as a signed-out viewer gets it, id to text, in order (read-only, for tests). */
    public static Map<Long, String> hotFeed() {
        synchronized (store) {
            Map<Long, String> page = new java.util.LinkedHashMap<>();
            store.feed(0, v -> true, Store.NEWEST).stream().limit(FeedApi.PAGE).forEach(v -> page.put(Store.num(v, "id"), Store.str(v, "content")));
            return page;
        }
    }

    /** A new video by the author, a copy of their first one with this text, as their upload adds it; its id. */
    public static long publish(long author, String content) {
        synchronized (store) {
            JsonObject v = store.videos.values().stream().filter(o -> Store.num(o, "author") == author).findFirst().get().deepCopy();
            long id = store.newId();
            Store.put(v, "id", id);
            Store.put(v, "content", content);
            Store.put(v, "created_at", System.currentTimeMillis() / 1000);
            store.videos.put(id, v);
            return id;
        }
    }

    /** Whether the user likes the video, and how many likes it has. */
    public static boolean likes(long user, long video) {
        synchronized (store) {
            return store.likes.contains(Store.pair(user, video));
        }
    }

    public static long likeCount(long video) {
        synchronized (store) {
            return store.count(store.likes, video, false);
        }
    }

    /** The texts of a video's comments, oldest first, each as "author id: text". */
    public static List<String> comments(long video) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.comments.getOrDefault(video, new ArrayList<>()).forEach(c -> out.add(Store.num(c, "author") + ": " + Store.str(c, "content")));
            return out;
        }
    }

    /** Whether user a follows user b. */
    public static boolean follows(long a, long b) {
        synchronized (store) {
            return store.following(a, b);
        }
    }

    /** The user a login token was given to, 0 for none (read-only, for tests). */
    public static long userOfToken(String token) {
        synchronized (store) {
            Long id = token == null ? null : store.tokens.get(token);
            return id == null ? 0 : id;
        }
    }

    /** A user's public fields as the server holds them, as JSON. */
    public static String user(long id) {
        synchronized (store) {
            return store.userView(id, 0).toString();
        }
    }

    /** Whether user a has user b in their blacklist. */
    public static boolean blocks(long a, long b) {
        synchronized (store) {
            return store.blocked(a, b);
        }
    }

    /** The feedback received, oldest first, each as "user id: content / contact". */
    public static List<String> feedback() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            store.feedback.forEach(f -> out.add(Store.num(f, "user") + ": " + Store.str(f, "content") + " / " + Store.str(f, "contact")));
            return out;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (room websocket " + wsUrl(0).replace("/0", "/<id>") + ")");
    }

    /** A web page of the seed's "pages". */
    static String page(Req r, String name) {
        JsonObject p = r.s.seed.getAsJsonObject("pages").getAsJsonObject(name);
        return page(Store.str(p, "title"), Store.str(p, "text"));
    }

    static String page(String title, String text) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
                + "</p></body></html>";
    }

    private static void handle(HttpExchange ex) throws IOException {
        Object out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            byte[] body = read(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), params, files);
            else if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), params);
            else if (body.length > 0) files.put("file", body);
            Route route = null;
            Matcher m = null;
            for (Route r : routes) {
                m = r.path.matcher(path);
                if (m.matches()) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            long[] args = new long[m.groupCount()];
            for (int i = 0; i < args.length; i++) {
                params.put("_path", m.group(i + 1));
                try {
                    args[i] = Long.parseLong(m.group(i + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            synchronized (store) {
                try {
                    out = route.api.call(new Req(ex.getRequestMethod(), params, args, store, token, files));
                } catch (Err e) {
                    out = Store.obj("err", e.code, "err_msg", e.getMessage());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = Store.obj("err", -500, "err_msg", "Server error: " + e);
        }
        byte[] bytes;
        if (out instanceof JsonObject) {
            JsonObject o = (JsonObject) out;
            if (!o.has("err")) o.addProperty("err", 0);
            if (!o.has("err_msg")) o.addProperty("err_msg", "");
            bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        } else if (out instanceof String) {
            type = "text/html; charset=utf-8";
            bytes = ((String) out).getBytes(StandardCharsets.UTF_8);
        } else if (out instanceof byte[]) {
            type = "application/octet-stream";
            bytes = (byte[]) out;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    /** Text parts become params, parts with a filename become files (by part name). */
    private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String data = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            String key = name.group(1);
            while (params.containsKey(key)) key += "'"; // a repeated field keeps every value
            if (headers.contains("filename=")) files.put(key, bytes);
            else params.put(key, new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /**
     * The upload host: a file posted with the key and upload token the server handed out. What the
     * token was issued for decides what the file becomes: a new video, a new avatar or an ID photo.
     */
    private static Object upload(Req r) {
        JsonObject up = null;
        String token = null;
        for (String v : r.p.values()) {
            if (r.s.uploads.containsKey(v)) {
                token = v;
                up = r.s.uploads.get(v);
            }
        }
        if (up == null) throw new Err(-1512, "Invalid upload token");
        byte[] data = r.files.isEmpty() ? null : r.files.values().iterator().next();
        if (data == null && !r.str("file").isEmpty()) data = Base64.getDecoder().decode(r.str("file"));
        if (data == null || data.length == 0) throw new Err(-1516, "No file in the upload");
        r.s.uploads.remove(token);
        String key = Store.str(up, "key");
        r.s.files.put(key, data);
        String url = r.s.url("/files/" + key);
        long uid = Store.num(up, "user");
        JsonObject user = r.s.user(uid);
        switch (Store.str(up, "kind")) {
            case "avatar":
                Store.put(user, "headurl", "/files/" + key);
                return Store.obj("url", url, "key", key, "headurl", url);
            case "auth":
                Store.put(user, "_code", 3); // under review, by hand
                Store.put(user, "_manual", 3);
                Store.put(user, "_auth_name", r.str("name"));
                return Store.obj("url", url, "key", key);
            default:
                long id = r.s.newId();
                String song = Store.str(up, "song");
                if (!r.str("song_id").isEmpty() && r.s.songs.containsKey(r.str("song_id"))) song = r.str("song_id");
                JsonObject v = Store.obj("id", id, "author", uid, "content", r.str("content"), "video_url", "/files/" + key,
                        "pic_url", "/files/" + key, "created_at", System.currentTimeMillis() / 1000, "song", song,
                        "latitude", r.str("Lat"), "longitude", r.str("Lon"), "city", r.str("City"), "district", r.str("District"),
                        "cover_offset", Store.num(up, "offset"));
                r.s.videos.put(id, v);
                JsonObject view = r.s.videoView(v, uid);
                return Store.obj("url", url, "key", key, "id", id, "share", view.get("share"), "thumbnail_url", view.get("thumbnail_url"));
        }
    }
}
