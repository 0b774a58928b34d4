package qsbk.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import qsbk.app.ye.videotools.StandInMedia;

/**
 * The stand-in backend's state, in memory: seeded once from seed.json, then changed by requests.
 * Users, videos, comments and messages are JSON objects; keys starting with "_" are private and
 * never leave the server. Relations (follow, block, like) are sets of "a>b" pairs.
 */
class Store {
    /** The source (origin) every account of this server belongs to. */
    static final int ORIGIN = 2;

    final JsonObject seed;
    String base = "";
    final Random random = new Random();
    long nextId = 100000;

    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, Long> sns = new HashMap<>();
    final Set<String> follows = new HashSet<>(), blocks = new HashSet<>(), likes = new HashSet<>();
    final Map<Long, JsonObject> videos = new LinkedHashMap<>();
    final Map<Long, List<JsonObject>> comments = new HashMap<>();
    final Map<Long, List<JsonObject>> messages = new HashMap<>();
    final Map<String, Long> coins = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, JsonObject> uploads = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>(), reports = new ArrayList<>();
    final Map<Long, JsonObject> rooms = new LinkedHashMap<>(), families = new LinkedHashMap<>();
    final Map<String, JsonObject> songs = new LinkedHashMap<>();

    Store() {
        Reader in = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8);
        seed = JsonParser.parseReader(in).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            users.put(u.get("id").getAsLong(), u);
        }
        for (JsonElement e : seed.getAsJsonArray("songs")) songs.put(str(e, "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            videos.put(v.get("id").getAsLong(), v);
        }
        for (JsonElement e : seed.getAsJsonArray("rooms")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            rooms.put(r.get("id").getAsLong(), r);
        }
        for (JsonElement e : seed.getAsJsonArray("families")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            families.put(f.get("fid").getAsLong(), f);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) follows.add(e.getAsString());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("coins").entrySet()) coins.put(e.getKey(), e.getValue().getAsLong());
        for (long id : users.keySet()) put(notify(id, "system_notice", 0, null, str(seed, "feedback_notice"), ""), "redirect_type", "feedback");
        seedFiles(seed);
    }

    /**
     * Serves every "/files/..." path the seed names: songs and videos as stand-in media blocks (StandInMedia's
     * format) with the duration, size, lyrics and beats their seed entry gives, images as plain PNGs (avatars
     * light, other pictures dark), other files (the APK) as plain bytes.
     */
    private void seedFiles(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(this::seedFiles);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
            JsonElement v = kv.getValue();
            if (!v.isJsonPrimitive() || !v.getAsString().startsWith("/files/")) {
                seedFiles(v);
                continue;
            }
            String name = v.getAsString().substring(7);
            files.put(name, name.matches(".*\\.(mp3|mp4)") ? media(e.getAsJsonObject()) : name.matches(".*\\.(jpg|png)")
                    ? (name.contains("avatar") ? AVATAR_PNG : PICTURE_PNG) : ("stand-in file " + name).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] media(JsonObject o) {
        Properties p = new Properties();
        for (String k : new String[]{"duration", "width", "height", "lyrics"}) if (o.has(k)) p.setProperty(k, str(o, k));
        if (o.has("beats")) p.setProperty("beats", o.getAsJsonArray("beats").toString().replaceAll("[\\[\\] ]", ""));
        try {
            return StandInMedia.encode(p);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** The plain images served: avatars light, other pictures dark. */
    static final byte[] AVATAR_PNG = png(Color.LIGHT_GRAY), PICTURE_PNG = png(Color.DARK_GRAY);

    /** One plain small image (16x16) of the colour. */
    private static byte[] png(Color color) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toByteArray();
    }

    static String str(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else if (value != null) o.addProperty(key, value.toString());
    }

    static JsonArray arr(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** A seed path like "/files/x.jpg" becomes a url of this server; full urls stay. */
    String url(String path) {
        return path == null || path.isEmpty() || path.contains("://") ? path : base + path;
    }

    long newId() {
        return ++nextId;
    }

    String newToken(long uid) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, uid);
        return t;
    }

    static String pair(long a, long b) {
        return a + ">" + b;
    }

    JsonObject user(long id) {
        return users.get(id);
    }

    /** The user by the (source, source id) pair the app sends; this server has one source. */
    JsonObject user(String source, String sourceId) {
        try {
            return source.equals("" + ORIGIN) || source.isEmpty() ? users.get(Long.parseLong(sourceId)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JsonObject byPhone(String phone) {
        for (JsonObject u : users.values()) if (phone.equals(str(u, "_phone"))) return u;
        return null;
    }

    JsonObject byName(String name) {
        for (JsonObject u : users.values()) if (name.equals(str(u, "name"))) return u;
        return null;
    }

    JsonObject newUser(String name, String avatar) {
        long id = newId();
        JsonObject u = obj("id", id, "name", name.isEmpty() ? "user" + id : name, "headurl", avatar, "intro", "", "level", 1, "gender", 0, "_balance", 0);
        users.put(id, u);
        return u;
    }

    boolean following(long a, long b) {
        return follows.contains(pair(a, b));
    }

    boolean blocked(long a, long b) {
        return blocks.contains(pair(a, b));
    }

    long count(Set<String> set, long id, boolean from) {
        String k = from ? id + ">" : ">" + id;
        return set.stream().filter(s -> from ? s.startsWith(k) : s.endsWith(k)).count();
    }

    List<Long> related(Set<String> set, long id, boolean from) {
        List<Long> out = new ArrayList<>();
        for (String s : set) {
            String[] p = s.split(">");
            if (Long.parseLong(p[from ? 0 : 1]) == id) out.add(Long.parseLong(p[from ? 1 : 0]));
        }
        return out;
    }

    JsonObject liveRoomOf(long uid) {
        for (JsonObject r : rooms.values()) if (num(r, "anchor") == uid && flag(r, "living")) return r;
        return null;
    }

    JsonObject familyOf(long uid) {
        for (JsonObject f : families.values())
            for (JsonElement m : f.getAsJsonArray("members")) if (m.getAsLong() == uid) return f;
        return null;
    }

    /** A user as another user (viewer, 0 = nobody) sees them. */
    JsonObject userView(long id, long viewer) {
        JsonObject u = user(id);
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : u.entrySet()) if (!e.getKey().startsWith("_")) o.add(e.getKey(), e.getValue());
        String head = url(str(u, "headurl"));
        put(o, "headurl", head);
        put(o, "avatar", head);
        put(o, "platform_id", id);
        put(o, "origin", ORIGIN);
        put(o, "origin_id", id);
        put(o, "nick_id", id);
        put(o, "t", "0");
        put(o, "follow_count", count(follows, id, true));
        put(o, "followed_count", count(follows, id, false));
        put(o, "like_count", videos.values().stream().filter(v -> num(v, "author") == id).mapToLong(v -> count(likes, num(v, "id"), false)).sum());
        put(o, "pic_count", videosOf(id).size());
        put(o, "is_follow", following(viewer, id));
        put(o, "is_followed", following(id, viewer));
        put(o, "is_block", blocked(viewer, id));
        put(o, "isliving", liveRoomOf(id) != null);
        put(o, "coupon_receive", coinsTo(id) - num(u, "_withdrawn"));
        put(o, "coupon_send", coinsFrom(id));
        JsonObject f = familyOf(id);
        if (f != null) {
            put(o, "family_level", num(f, "fl"));
            put(o, "badge", str(f, "b"));
            put(o, "family_info", obj("fid", num(f, "fid"), "n", str(f, "n"), "b", str(f, "b"), "c", f.getAsJsonArray("members").size(), "fl", num(f, "fl")));
        }
        return o;
    }

    long coinsTo(long id) {
        return coins.entrySet().stream().filter(e -> e.getKey().endsWith(">" + id)).mapToLong(Map.Entry::getValue).sum();
    }

    long coinsFrom(long id) {
        return coins.entrySet().stream().filter(e -> e.getKey().startsWith(id + ">")).mapToLong(Map.Entry::getValue).sum();
    }

    boolean visible(JsonObject v, long viewer) {
        return !flag(v, "_deleted") && !flag(v, "_hidden") && !blocked(viewer, num(v, "author")) && !blocked(num(v, "author"), viewer);
    }

    List<JsonObject> videosOf(long uid) {
        return videos.values().stream().filter(v -> num(v, "author") == uid && !flag(v, "_deleted")).collect(Collectors.toList());
    }

    /** Popularity first, id second, so each video has its own score. */
    long score(JsonObject v) {
        long id = num(v, "id");
        long pop = count(likes, id, false) * 10 + comments.getOrDefault(id, new ArrayList<>()).size() * 5 + num(v, "coin_count")
                + num(v, "recommend_flag") * 1000;
        return pop * 1_000_000 + id;
    }

    List<JsonObject> feed(long viewer, java.util.function.Predicate<JsonObject> keep, Comparator<JsonObject> order) {
        return videos.values().stream().filter(v -> visible(v, viewer) && keep.test(v)).sorted(order).collect(Collectors.toList());
    }

    static final Comparator<JsonObject> NEWEST = Comparator.comparingLong((JsonObject v) -> num(v, "id")).reversed();

    Comparator<JsonObject> hottest() {
        return Comparator.comparingLong((JsonObject v) -> score(v)).reversed();
    }

    JsonObject share(String what, long id, String title, String pic) {
        String link = base + "/share/" + what + "/" + id;
        return obj("title", title, "caption", title, "url", link, "wb_info", title + " " + link, "imageUrl", pic, "share", title);
    }

    JsonObject song(String id) {
        JsonObject s = songs.get(id);
        if (s == null) return null;
        JsonObject o = s.deepCopy();
        o.remove("lib");
        o.remove("recommend");
        put(o, "song_url", url(str(s, "song_url")));
        put(o, "album_pic", url(str(s, "album_pic")));
        return o;
    }

    /** A video as the viewer sees it. */
    JsonObject videoView(JsonObject v, long viewer) {
        long id = num(v, "id");
        JsonObject o = obj("id", id, "content", str(v, "content"), "video_url", url(str(v, "video_url")),
                "pic_url", url(str(v, "pic_url")), "thumbnail_url", url(str(v, "pic_url")), "created_at", num(v, "created_at"),
                "vote_count", count(likes, id, false), "voted", likes.contains(pair(viewer, id)),
                "comment_count", comments.getOrDefault(id, new ArrayList<>()).size(), "coin_count", num(v, "coin_count"),
                "view_count", num(v, "view_count"), "recommend_flag", num(v, "recommend_flag"), "tag_id", num(v, "tag_id"),
                "city", str(v, "city"), "district", str(v, "district"), "latitude", str(v, "latitude"), "longitude", str(v, "longitude"),
                "score", score(v), "weight", id, "author", userView(num(v, "author"), viewer));
        JsonObject song = song(str(v, "song"));
        if (song != null) put(o, "song_data", song);
        put(o, "share", share("video", id, str(v, "content"), url(str(v, "pic_url"))));
        return o;
    }

    /** A live room as a feed item: a video whose stream is on. */
    JsonObject roomView(JsonObject r, long viewer) {
        long id = num(r, "id");
        JsonObject o = obj("id", id, "room_id", id, "stream_id", str(r, "stream_id"), "content", str(r, "title"),
                "pic_url", url(str(r, "pic_url")), "thumbnail_url", url(str(r, "pic_url")), "visitors_count", num(r, "visitors"),
                "score", id, "ws", StandInServer.wsUrl(id), "author", userView(num(r, "anchor"), viewer));
        put(o, "share", share("live", id, str(r, "title"), url(str(r, "pic_url"))));
        return o;
    }

    List<JsonObject> liveRooms(long viewer) {
        return rooms.values().stream().filter(r -> flag(r, "living") && !blocked(viewer, num(r, "anchor")))
                .sorted(Comparator.comparingLong((JsonObject r) -> num(r, "visitors")).reversed()).collect(Collectors.toList());
    }

    /** Leaves a message in a user's inbox (never for their own actions) and returns it, else null. */
    JsonObject notify(long to, String type, long from, JsonObject video, String cont, String reply) {
        if (to == from || !users.containsKey(to)) return null;
        JsonObject m = obj("id", newId(), "type", type, "time", System.currentTimeMillis() / 1000, "cont", cont, "reply", reply,
                "read_status", false);
        if (from > 0) put(m, "_from", from);
        if (video != null) {
            put(m, "video_id", num(video, "id"));
            put(m, "icon", url(str(video, "pic_url")));
            put(m, "video_url", url(str(video, "video_url")));
        }
        messages.computeIfAbsent(to, k -> new ArrayList<>()).add(0, m);
        return m;
    }

    String smsCode(String key) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, code);
        System.out.println("[stand-in] code for " + key + ": " + code);
        return code;
    }
}
