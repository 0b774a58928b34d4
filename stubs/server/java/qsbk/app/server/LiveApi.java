package qsbk.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.server.StandInServer.Err;
import qsbk.app.server.StandInServer.Req;

import static qsbk.app.server.StandInServer.on;
import static qsbk.app.server.Store.num;
import static qsbk.app.server.Store.obj;
import static qsbk.app.server.Store.put;
import static qsbk.app.server.Store.str;

/** Stand-in backend, part 3: live rooms, room popups, games played in rooms, and families. */
class LiveApi {

    static void register() {
        on(ApiUrls.GET_LIVE_LIST, r -> {
            List<JsonObject> rooms = r.s.liveRooms(r.uid).stream().map(room -> r.s.roomView(room, r.uid)).collect(Collectors.toList());
            JsonObject o = obj("feeds", FeedApi.page(r, rooms, 10));
            if (r.num("page", 1) <= 1) {
                JsonArray banners = new JsonArray();
                r.s.seed.getAsJsonArray("banners").forEach(b -> {
                    JsonObject c = b.getAsJsonObject().deepCopy();
                    put(c, "url", r.s.url(str(c, "url")));
                    banners.add(c);
                });
                put(o, "banners", banners);
            }
            return o;
        });
        on(ApiUrls.STREAM_RECOMMEND, r -> obj("feeds", FeedApi.page(r,
                r.s.liveRooms(r.uid).stream().map(room -> r.s.roomView(room, r.uid)).collect(Collectors.toList()), 10)));
        on(ApiUrls.GET_LIVE, r -> {
            long anchor = AccountApi.found(r.s.user(r.str("creator_source"), r.str("creator_id"))).get("id").getAsLong();
            JsonObject room = r.s.rooms.values().stream().filter(x -> num(x, "anchor") == anchor).findFirst().orElse(null);
            if (r.num("start", 0) == 1) {
                // the anchor opens their own room (made on the first broadcast)
                if (anchor != r.me()) throw new Err(-604, "You can only broadcast in your own room");
                if (room == null) {
                    long id = r.s.newId();
                    room = obj("id", id, "anchor", anchor, "stream_id", "stream-" + id, "title", str(r.s.user(anchor), "name") + " live",
                            "pic_url", str(r.s.user(anchor), "headurl"), "visitors", 0, "admins", new JsonArray());
                    r.s.rooms.put(id, room);
                }
                put(room, "living", true);
            }
            if (room == null || !Store.flag(room, "living")) return obj("status", 0, "author", r.s.userView(anchor, r.uid));
            JsonObject o = r.s.roomView(room, r.uid);
            JsonArray admins = new JsonArray();
            for (JsonElement e : room.getAsJsonArray("admins")) {
                JsonObject u = r.s.user(e.getAsLong());
                admins.add(obj("a", r.s.url(str(u, "headurl")), "n", str(u, "name"), "l", num(u, "level"), "s_id", num(u, "id"), "s", Store.ORIGIN));
            }
            put(o, "admins", admins);
            put(o, "t", obj("0", "$"));
            put(o, "status", 1);
            return o;
        });
        on(ApiUrls.LIVE_USER_INFO, r -> {
            JsonObject u = r.s.userView(AccountApi.found(r.s.user(r.str("query_source"), r.str("query_source_id"))).get("id").getAsLong(), r.uid);
            JsonObject o = obj("uid", u.get("id"), "name", u.get("name"), "avatar", u.get("headurl"), "level", u.get("level"),
                    "is_follow", u.get("is_follow"));
            if (u.has("family_info")) put(o, "family_info", u.get("family_info"));
            return o;
        });
        on(ApiUrls.LIVE_ADMIN_CANCEL, r -> {
            JsonObject room = r.s.rooms.get(r.num("rid", 0));
            if (room == null) throw new Err(-601, "No such room");
            if (num(room, "anchor") != r.me()) throw new Err(-602, "Only the anchor can change admins");
            JsonArray admins = room.getAsJsonArray("admins");
            for (int i = 0; i < admins.size(); i++) {
                if (admins.get(i).getAsLong() == r.num("cm_uid", 0)) {
                    admins.remove(i);
                    return obj();
                }
            }
            throw new Err(-603, "This user is not an admin");
        });
        on(ApiUrls.LIVE_LEVEL_GIFT_CHECK, r -> {
            long level = r.uid == 0 ? 0 : num(r.s.user(r.uid), "level");
            if (level < 1) throw new Err(-404, "No gift box");
            // One box per level reached: a box asked for again by its id is still waiting to be opened.
            return obj("boxid", level, "status", r.num("boxid", 0) == level ? 1 : 3, "level", level);
        });
        on(ApiUrls.LIVE_RULE, r -> StandInServer.page(r, "live_rule"));
        on(ApiUrls.LIVE_GAME_HISTORY_HLNB, r -> {
            JsonObject g = game(r);
            return obj("msg", g.has("history") ? g.get("history") : new JsonArray(), "extra", g.has("extra") ? g.get("extra") : new JsonArray());
        });
        on(ApiUrls.LIVE_GAME_HISTORY_YPDX, r -> obj("msg", limit(r, game(r))));
        on(ApiUrls.GAME_ROLLTABLE_HISTORY, r -> obj("msg", limit(r, game(r))));
        on(ApiUrls.LIVE_GAME_MVP, r -> {
            List<long[]> scores = new ArrayList<>();
            for (JsonObject room : r.s.rooms.values()) {
                JsonObject g = room.has("games") ? room.getAsJsonObject("games").getAsJsonObject(r.str("gameid")) : null;
                if (g != null && g.has("mvp")) g.getAsJsonArray("mvp").forEach(e -> scores.add(new long[]{
                        e.getAsJsonArray().get(0).getAsLong(), e.getAsJsonArray().get(1).getAsLong()}));
            }
            scores.sort(Comparator.comparingLong((long[] s) -> s[1]).reversed());
            JsonArray msg = new JsonArray();
            for (long[] s : scores) msg.add(obj("r", msg.size() + 1, "n", str(r.s.user(s[0]), "name"), "p", s[1]));
            return obj("msg", msg);
        });
        on(ApiUrls.LIVE_DOLL_HISTORY, r -> {
            JsonObject room = r.s.liveRoomOf(r.num("creatorId", 0));
            JsonArray msg = new JsonArray();
            if (room != null && room.has("dolls")) for (JsonElement e : room.getAsJsonArray("dolls")) {
                JsonObject u = r.s.user(num(e.getAsJsonObject(), "user"));
                msg.add(obj("Avatar", r.s.url(str(u, "headurl")), "UserName", str(u, "name"), "CreateAtTs", num(e.getAsJsonObject(), "time"),
                        "UserPlatformId", num(u, "id"), "UserSource", Store.ORIGIN, "UserId", num(u, "id")));
            }
            return obj("msg", msg);
        });

        // paths the app's own new code calls beside ApiUrls (GiftBox, GiftRankFragment, GameConfigManager)
        on("http://x/v1/live/gifts", r -> {
            JsonArray gifts = new JsonArray();
            r.s.seed.getAsJsonArray("gifts").forEach(g -> {
                JsonObject o = g.getAsJsonObject().deepCopy();
                put(o, "ig", r.s.url(str(o, "ig")));
                gifts.add(o);
            });
            return obj("gifts", gifts, "balance", r.uid == 0 ? 0 : num(r.s.user(r.uid), "_balance"));
        });
        on("http://x/v1/live/gift_rank", r -> {
            // type 2: who received most (from the given user's fans when one is given); type 1: who sent most
            boolean received = "2".equals(r.str("type"));
            JsonObject of = r.s.user(r.str("source"), r.str("source_id"));
            java.util.Map<Long, Long> sums = new java.util.HashMap<>();
            r.s.coins.forEach((k, v) -> {
                long from = Long.parseLong(k.split(">")[0]), to = Long.parseLong(k.split(">")[1]);
                if (of == null) sums.merge(received ? to : from, v, Long::sum);
                else if ((received ? to : from) == num(of, "id")) sums.merge(received ? from : to, v, Long::sum);
            });
            JsonArray rank = new JsonArray();
            sums.entrySet().stream().sorted(java.util.Map.Entry.<Long, Long>comparingByValue().reversed()).limit(50).forEach(e -> {
                JsonObject u = r.s.user(e.getKey());
                rank.add(obj("r", rank.size() + 1, "i", e.getKey(), "s", Store.ORIGIN, "p", e.getKey(), "a", r.s.url(str(u, "headurl")),
                        "n", str(u, "name"), "l", num(u, "level"), "c", e.getValue()));
            });
            return obj("rank", rank);
        });
        on("http://x/v1/live/config", r -> r.s.seed.getAsJsonObject("game_config").deepCopy());
        on(ApiUrls.FAMILY_MEMBER_WEEK_RANK, r -> {
            JsonObject f = family(r, r.num("familyid", 0));
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement m : f.getAsJsonArray("members")) {
                JsonObject u = r.s.user(m.getAsLong());
                members.add(obj("a", r.s.url(str(u, "headurl")), "l", num(u, "level"), "n", str(u, "name"), "f", r.s.coinsFrom(num(u, "id")),
                        "u", num(u, "id"), "s", Store.ORIGIN, "p", num(u, "id"), "t", "0"));
            }
            members.sort(Comparator.comparingLong((JsonObject m) -> num(m, "f")).reversed());
            // the viewer's role: 1 for the family's head
            JsonObject o = obj("m", FeedApi.page(r, members, 10), "t", obj("0", "$"), "identity", r.uid != 0 && r.uid == num(f, "owner") ? 1 : 0);
            if (r.num("page", 1) <= 1) members.stream().filter(m -> num(m, "u") == num(f, "owner")).findFirst().ifPresent(h -> put(o, "l", h));
            return o;
        });
        on(ApiUrls.FAMILY_RANK, r -> {
            // fame: the coins the members sent
            List<JsonObject> rank = new ArrayList<>();
            for (JsonObject f : r.s.families.values()) {
                long fame = 0;
                for (JsonElement m : f.getAsJsonArray("members")) fame += r.s.coinsFrom(m.getAsLong());
                rank.add(obj("i", num(f, "fid"), "n", str(f, "n"), "b", str(f, "b"), "l", num(f, "fl"),
                        "a", r.s.url(str(r.s.user(num(f, "owner")), "headurl")), "f", fame));
            }
            rank.sort(Comparator.comparingLong((JsonObject f) -> num(f, "f")).reversed());
            for (int i = 0; i < rank.size(); i++) put(rank.get(i), "r", i + 1);
            return obj("rank", Store.arr(rank));
        });
        on(ApiUrls.FAMILY_ANCHOR_SUPPORT, r -> {
            JsonObject f = family(r, r.num("familyid", 0));
            List<JsonObject> anchors = new ArrayList<>();
            for (JsonElement a : f.getAsJsonArray("anchors")) {
                JsonObject u = r.s.user(a.getAsLong());
                long support = r.s.coinsTo(num(u, "id"));
                anchors.add(obj("i", num(u, "id"), "a", r.s.url(str(u, "headurl")), "n", str(u, "name"), "c", support, "s", Store.ORIGIN,
                        "p", num(u, "id"), "text", "" + support, "key", "0"));
            }
            anchors.sort(Comparator.comparingLong((JsonObject a) -> num(a, "c")).reversed());
            return obj("msg", FeedApi.page(r, anchors, 10), "t", obj("0", "$ coins"));
        });
        on(ApiUrls.FAMILY_EXPEL, r -> {
            JsonObject f = family(r, r.num("family_id", 0));
            if (num(f, "owner") != r.me()) throw new Err(-702, "Only the family head can expel members");
            long who = r.num("user_id", 0);
            if (who == r.uid) throw new Err(-703, "The head cannot leave the family");
            JsonArray members = f.getAsJsonArray("members");
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getAsLong() == who) {
                    members.remove(i);
                    r.s.notify(who, "family_notice", r.uid, null, "You left the family " + str(f, "n"), "Family " + str(f, "n"));
                    return obj();
                }
            }
            throw new Err(-704, "This user is not in the family");
        });
    }

    static JsonObject game(Req r) {
        JsonObject room = r.s.rooms.get(r.num("roomid", 0));
        if (room == null) throw new Err(-601, "No such room");
        JsonObject games = room.has("games") ? room.getAsJsonObject("games") : new JsonObject();
        return games.has(r.str("gameid")) ? games.getAsJsonObject(r.str("gameid")) : new JsonObject();
    }

    static JsonArray limit(Req r, JsonObject game) {
        JsonArray all = game.has("history") ? game.getAsJsonArray("history") : new JsonArray(), out = new JsonArray();
        int limit = (int) r.num("limit", 20);
        boolean desc = !"false".equals(r.str("desc"));
        for (int i = 0; i < all.size() && out.size() < limit; i++) out.add(all.get(desc ? all.size() - 1 - i : i));
        return out;
    }

    static JsonObject family(Req r, long id) {
        JsonObject f = r.s.families.get(id);
        if (f == null) throw new Err(-701, "No such family");
        return f;
    }
}
