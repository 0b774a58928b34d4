package qsbk.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.server.StandInServer.Err;
import qsbk.app.server.StandInServer.Req;

import static qsbk.app.server.AccountApi.videos;
import static qsbk.app.server.StandInServer.on;
import static qsbk.app.server.Store.flag;
import static qsbk.app.server.Store.num;
import static qsbk.app.server.Store.obj;
import static qsbk.app.server.Store.put;
import static qsbk.app.server.Store.str;

/** Stand-in backend, part 2: feeds, one video's likes, comments, rewards, share and moderation, uploads and music. */
class FeedApi {
    static final int PAGE = 10;

    static void register() {
        on(ApiUrls.HOT_CHARLIE, r -> {
            // weight is the feed position: "inc" asks for what came after the first one shown,
            // "desc" for what comes below the last one shown.
            long weight = r.num("weight", 0);
            boolean inc = "inc".equals(r.str("order"));
            List<JsonObject> list = r.s.feed(r.uid, v -> weight <= 0 || (inc ? num(v, "id") > weight : num(v, "id") < weight), Store.NEWEST);
            return obj("feeds", videos(r, list, 0, PAGE), "count", inc && weight > 0 ? list.size() : 0, "version", "charlie");
        });
        on(ApiUrls.HOT_ALPHA, r -> {
            long score = r.num("score", 0);
            boolean desc = "desc".equals(r.str("order"));
            List<JsonObject> list = r.s.feed(r.uid, v -> !desc || score <= 0 || r.s.score(v) < score, r.s.hottest());
            return cursor(r, list, "score", v -> r.s.score(v));
        });
        on(ApiUrls.NEWEST, r -> newest(r, v -> true, "Newest videos"));
        on(ApiUrls.FOLLOWVIDEO, r -> {
            long me = r.me();
            return newest(r, v -> r.s.following(me, num(v, "author")), "Videos of people you follow");
        });
        on(ApiUrls.FOLLOW_LIVE_VIDEO, r -> {
            long me = r.me();
            JsonObject o = newest(r, v -> r.s.following(me, num(v, "author")), "Videos of people you follow");
            List<JsonObject> stream = r.num("last", 0) > 0 ? new ArrayList<>() : r.s.liveRooms(me).stream()
                    .filter(room -> r.s.following(me, num(room, "anchor"))).map(room -> r.s.roomView(room, me)).collect(Collectors.toList());
            put(o, "stream", Store.arr(stream));
            return o;
        });
        on(ApiUrls.VIDEO_RECOMMEND, r -> {
            int count = (int) r.num("count", PAGE), page = (int) Math.max(1, r.num("page", 1));
            List<JsonObject> list = r.s.feed(r.uid, v -> num(v, "recommend_flag") > 0, near(r, r.s.hottest()));
            JsonObject o = obj("feeds", videos(r, list, (page - 1) * count, count), "title", "Recommended for you");
            if (r.num("recommend", 0) == 1) {
                JsonArray cover = new JsonArray();
                videos(r, list, page * count, 4).forEach(v -> cover.add(v.getAsJsonObject().get("pic_url")));
                put(o, "cover", cover);
            }
            return o;
        });
        on(ApiUrls.MUSIC_DETAIL_HOT_VIDEO, r -> {
            String song = r.str("song_id");
            long last = r.num("last", 0);
            List<JsonObject> list = r.s.feed(r.uid, v -> song.equals(str(v, "song")) && (last <= 0 || r.s.score(v) < last), r.s.hottest());
            return cursor(r, list, "last", v -> r.s.score(v));
        });
        on(ApiUrls.MUSIC_DETAIL_NEW_VIDEO, r -> {
            String song = r.str("song_id");
            return newest(r, v -> song.equals(str(v, "song")), "");
        });

        on(ApiUrls.VIDEO_DETAIL, r -> {
            JsonObject v = video(r);
            put(v, "view_count", num(v, "view_count") + 1);
            return obj("feed", r.s.videoView(v, r.uid));
        });
        on(ApiUrls.LIKE, r -> {
            JsonObject v = video(r);
            if (!r.s.likes.add(Store.pair(r.me(), r.args[0]))) throw new Err(-100, "You already like this video");
            r.s.notify(num(v, "author"), "article_vote", r.uid, v, "liked your video", "");
            return counts(r, v);
        });
        on(ApiUrls.UNLIKE, r -> {
            JsonObject v = video(r);
            if (!r.s.likes.remove(Store.pair(r.me(), r.args[0]))) throw new Err(-101, "You do not like this video yet");
            return counts(r, v);
        });
        on(ApiUrls.VIDEO_REWARD, r -> {
            JsonObject v = video(r);
            JsonObject me = r.s.user(r.me());
            JsonObject gift = null;
            for (JsonElement g : r.s.seed.getAsJsonArray("gifts")) if (str(g, "gd").equals(r.str("gift_id"))) gift = g.getAsJsonObject();
            if (gift == null) throw new Err(-1504, "No such gift");
            long price = num(gift, "pr"), author = num(v, "author");
            if (author == r.uid) throw new Err(-1506, "You cannot reward your own video");
            if (num(me, "_balance") < price) throw new Err(-1505, "Your balance is not sufficient");
            put(me, "_balance", num(me, "_balance") - price);
            put(v, "coin_count", num(v, "coin_count") + price);
            r.s.coins.merge(Store.pair(r.uid, author), price, Long::sum);
            addComment(r, v, "sent a " + str(gift, "gn"), 0, 0, "reward");
            r.s.notify(author, "article_reward", r.uid, v, "sent you a " + str(gift, "gn"), "");
            JsonObject o = counts(r, v);
            put(o, "vote_count", o.remove("count"));
            put(o, "coin_count", num(v, "coin_count"));
            put(o, "balance", num(me, "_balance"));
            return o;
        });
        on(ApiUrls.COMMENTS, r -> {
            JsonObject v = video(r);
            long last = r.num("last_id", 0);
            List<JsonObject> all = r.s.comments.getOrDefault(r.args[0], new ArrayList<>());
            JsonArray list = new JsonArray();
            all.stream().filter(c -> (last <= 0 || num(c, "id") < last) && !r.s.blocked(r.uid, num(c, "author")))
                    .sorted(Store.NEWEST).limit(20).forEach(c -> list.add(comment(r, c)));
            return obj("comments", list, "total", "" + all.size(), "vote_count", r.s.count(r.s.likes, num(v, "id"), false));
        });
        on(ApiUrls.COMMENT, r -> {
            JsonObject v = video(r);
            String content = r.str("content").trim();
            if (content.isEmpty() || content.length() > 120) throw new Err(-1510, "A comment has 1 to 120 characters");
            if (str(r.s.user(r.me()), "_phone").isEmpty()) throw new Err(-1511, "Bind a phone number to comment");
            if (r.s.blocked(num(v, "author"), r.uid)) throw new Err(-1513, "The author does not accept your comments");
            JsonObject c = addComment(r, v, content, r.num("ref_id", 0), r.num("reply_to", 0), null);
            r.s.notify(num(v, "author"), "article_reply", r.uid, v, content, content);
            if (num(c, "reply_to") > 0) r.s.notify(num(c, "reply_to"), "comment_reply", r.uid, v, content, "replied to your comment");
            JsonObject o = counts(r, v);
            put(o, "vote_count", o.remove("count"));
            put(o, "id", num(c, "id"));
            return o;
        });
        on(ApiUrls.DELETE_MY_COMMENT, r -> {
            JsonObject v = video(r);
            JsonObject c = comment(r, r.args[1]);
            if (num(v, "author") != r.me() && num(c, "author") != r.uid) throw new Err(-1514, "You cannot delete this comment");
            r.s.comments.get(r.args[0]).remove(c);
            return counts(r, v);
        });
        on(ApiUrls.REPORT_COMMENT, r -> {
            comment(r, r.args[1]);
            r.s.reports.add(obj("comment", r.args[1], "video", r.args[0], "informer", r.me(), "type", r.num("type", 0)));
            return obj();
        });
        on(ApiUrls.REPORT_VIDOE, r -> {
            video(r);
            r.s.reports.add(obj("video", r.args[0], "informer", r.me(), "type", r.num("type", 0)));
            return obj();
        });
        on(ApiUrls.DELETE_VIDOE, r -> {
            JsonObject v = video(r);
            if (num(v, "author") != r.me() && !flag(r.s.user(r.uid), "_inspector")) throw new Err(-304, "You cannot delete this video");
            put(v, "_deleted", true);
            return obj();
        });
        on(ApiUrls.GET_SHARE, r -> {
            long id = r.num("rv_id", 0);
            JsonObject room = r.s.rooms.get(id), v = r.s.videos.get(id);
            if ("live".equals(r.str("s_type")) || v == null) {
                if (room == null) throw new Err(-303, "Nothing to share");
                return obj("share", r.s.share("live", id, str(room, "title"), r.s.url(str(room, "pic_url"))));
            }
            return obj("share", r.s.share("video", id, str(v, "content"), r.s.url(str(v, "pic_url"))));
        });
        on(ApiUrls.INSPECT_LIST, r -> {
            if (!flag(r.s.user(r.me()), "_inspector")) throw new Err(-403, "Moderators only");
            JsonArray data = new JsonArray();
            data.add(obj("title", "Recommend", "url", "/v1/inspect/recommend"));
            data.add(obj("title", "Hide", "url", "/v1/inspect/hide"));
            return obj("data", data);
        });
        on("http://inspect/v1/inspect/recommend", r -> inspect(r, "recommend_flag", 1));
        on("http://inspect/v1/inspect/hide", r -> inspect(r, "_hidden", true));
        on(ApiUrls.UPLOAD_VIDEO_TOKEN, r -> {
            JsonObject me = r.s.user(r.me());
            if (str(me, "_phone").isEmpty()) throw new Err(-1512, "Bind a phone number to publish");
            JsonObject o = AccountApi.uploadToken(r, "video", "mp4");
            if (r.num("origin_sound", 0) == 1) {
                String id = "o" + r.s.newId();
                r.s.songs.put(id, obj("id", id, "name", "Original sound - " + str(me, "name"), "author", str(me, "name"),
                        "album_pic", str(me, "headurl"), "song_url", ""));
                put(r.s.uploads.get(str(o, "token")), "song", id);
                put(o, "song_id", id);
            }
            return o;
        });

        on(ApiUrls.MUSIC_BANNER, r -> {
            JsonArray data = new JsonArray();
            r.s.seed.getAsJsonArray("music_banners").forEach(b -> {
                JsonObject o = b.getAsJsonObject().deepCopy();
                put(o, "pic_url", r.s.url(str(o, "pic_url")));
                data.add(o);
            });
            return obj("data", data);
        });
        on(ApiUrls.MUSIC_LIB, r -> {
            List<JsonObject> libs = new ArrayList<>();
            r.s.seed.getAsJsonArray("libs").forEach(l -> {
                JsonObject o = l.getAsJsonObject().deepCopy();
                put(o, "cover", r.s.url(str(o, "cover")));
                libs.add(o);
            });
            return obj("lib_list", page(r, libs, 12));
        });
        on(ApiUrls.SONG_LIST, r -> songs(r, s -> r.str("lib_id").equals(str(s, "lib"))));
        on(ApiUrls.SONG_RECOMENT_LIST, r -> songs(r, s -> flag(s, "recommend")));
        on(ApiUrls.SEARCH_MUSIC, r -> {
            String q = r.str("q").toLowerCase();
            if (q.isEmpty()) throw new Err(-1520, "Please enter a keyword");
            return songs(r, s -> (str(s, "name") + " " + str(s, "author")).toLowerCase().contains(q));
        });
    }

    static JsonObject video(Req r) {
        JsonObject v = r.s.videos.get(r.args[0]);
        if (v == null || flag(v, "_deleted")) throw new Err(-303, "This video has been deleted");
        return v;
    }

    static JsonObject comment(Req r, long id) {
        for (JsonObject c : r.s.comments.getOrDefault(r.args[0], new ArrayList<>())) if (num(c, "id") == id) return c;
        throw new Err(-1515, "This comment has been deleted");
    }

    static JsonObject comment(Req r, JsonObject c) {
        JsonObject o = obj("id", num(c, "id"), "content", str(c, "content"), "created_at", num(c, "created_at"), "pic_id", num(c, "pic_id"),
                "author", r.s.userView(num(c, "author"), r.uid));
        if (c.has("type")) put(o, "type", str(c, "type"));
        if (num(c, "reply_to") > 0 && r.s.user(num(c, "reply_to")) != null) put(o, "reply_to", r.s.userView(num(c, "reply_to"), r.uid));
        return o;
    }

    static JsonObject addComment(Req r, JsonObject v, String content, long ref, long replyTo, String type) {
        JsonObject c = obj("id", r.s.newId(), "author", r.uid, "content", content, "created_at", System.currentTimeMillis() / 1000,
                "pic_id", num(v, "id"), "ref_id", ref, "reply_to", replyTo, "type", type);
        r.s.comments.computeIfAbsent(num(v, "id"), k -> new ArrayList<>()).add(c);
        return c;
    }

    static JsonObject counts(Req r, JsonObject v) {
        long id = num(v, "id");
        return obj("count", r.s.count(r.s.likes, id, false), "comment_count", r.s.comments.getOrDefault(id, new ArrayList<>()).size());
    }

    static JsonObject inspect(Req r, String key, Object value) {
        if (!flag(r.s.user(r.me()), "_inspector")) throw new Err(-403, "Moderators only");
        JsonObject v = r.s.videos.get(r.num("pic_id", 0));
        if (v == null) throw new Err(-303, "This video has been deleted");
        put(v, key, value);
        if ("recommend_flag".equals(key)) r.s.notify(num(v, "author"), "system_index_recommend", 0, v, "Your video is recommended on the home page", "");
        return obj();
    }

    /** Newest first below the "last" id, with the next cursor in "last". */
    static JsonObject newest(Req r, Predicate<JsonObject> keep, String title) {
        long last = r.num("last", 0);
        List<JsonObject> list = r.s.feed(r.uid, v -> keep.test(v) && (last <= 0 || num(v, "id") < last), Store.NEWEST);
        JsonObject o = cursor(r, list, "last", v -> num(v, "id"));
        put(o, "title", title);
        return o;
    }

    static JsonObject cursor(Req r, List<JsonObject> list, String name, java.util.function.ToLongFunction<JsonObject> key) {
        List<JsonObject> page = list.subList(0, Math.min(PAGE, list.size()));
        return obj("feeds", videos(r, page, 0, PAGE), name, page.isEmpty() ? 0 : key.applyAsLong(page.get(page.size() - 1)));
    }

    /** Nearest first when the caller sent a location, else the given order. */
    static Comparator<JsonObject> near(Req r, Comparator<JsonObject> order) {
        double lat, lon;
        try {
            lat = Double.parseDouble(r.str("lat"));
            lon = Double.parseDouble(r.str("lon"));
        } catch (NumberFormatException e) {
            return order;
        }
        return Comparator.comparingDouble((JsonObject v) -> {
            try {
                return Math.hypot(Double.parseDouble(str(v, "latitude")) - lat, Double.parseDouble(str(v, "longitude")) - lon);
            } catch (NumberFormatException e) {
                return Double.MAX_VALUE;
            }
        }).thenComparing(order);
    }

    static JsonArray page(Req r, List<JsonObject> all, int def) {
        int count = (int) r.num("count", def), page = (int) Math.max(1, r.num("page", 1));
        return Store.arr(all.subList(Math.min(all.size(), (page - 1) * count), Math.min(all.size(), page * count)));
    }

    static JsonObject songs(Req r, Predicate<JsonObject> keep) {
        List<JsonObject> list = r.s.songs.values().stream().filter(keep).map(s -> r.s.song(str(s, "id"))).collect(Collectors.toList());
        return obj("songs", page(r, list, 12));
    }
}
