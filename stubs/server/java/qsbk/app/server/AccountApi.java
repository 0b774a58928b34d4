package qsbk.app.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.server.StandInServer.Err;
import qsbk.app.server.StandInServer.Req;

import static qsbk.app.server.StandInServer.on;
import static qsbk.app.server.Store.flag;
import static qsbk.app.server.Store.num;
import static qsbk.app.server.Store.obj;
import static qsbk.app.server.Store.put;
import static qsbk.app.server.Store.str;

/** Stand-in backend, part 1: accounts, users, follows, blacklist, verification, messages, feedback, push and app calls. */
class AccountApi {
    /** Sign-up names a third-party platform by type, login by its short name. */
    static final java.util.Map<String, String> SNS = java.util.Map.of("1", "qq", "2", "wb", "3", "wx", "4", "qb");

    static void register() {
        on(ApiUrls.MOBILE_SIGNIN, r -> {
            JsonObject u = r.s.byPhone(r.str("phone_number"));
            if (u == null) throw new Err(-201, "This phone number is not registered");
            if (!str(u, "_password").equalsIgnoreCase(r.str("password"))) throw new Err(-202, "Wrong password");
            return login(r, u, false);
        });
        on(ApiUrls.GET_CODE, r -> {
            String phone = r.str("phone_number");
            if (!phone.matches("\\d{6,15}")) throw new Err(-203, "Invalid phone number");
            boolean known = r.s.byPhone(phone) != null;
            if (("signup".equals(r.str("source")) || "bind".equals(r.str("source"))) && known) throw new Err(-204, "This phone number is already registered");
            if ("retrieve".equals(r.str("source")) && !known) throw new Err(-201, "This phone number is not registered");
            r.s.smsCode(phone);
            return obj();
        });
        on(ApiUrls.MOBILE_SIGNUP, r -> {
            checkCode(r);
            if (r.s.byPhone(r.str("phone_number")) != null) throw new Err(-204, "This phone number is already registered");
            JsonObject u = r.s.newUser("", "");
            put(u, "_phone", r.str("phone_number"));
            put(u, "_password", r.str("password"));
            return login(r, u, true);
        });
        on(ApiUrls.MOBILE_FORGET_PWD, r -> {
            checkCode(r);
            JsonObject u = r.s.byPhone(r.str("phone_number"));
            if (u == null) throw new Err(-201, "This phone number is not registered");
            put(u, "_password", r.str("password"));
            return login(r, u, false);
        });
        on(ApiUrls.MOBILE_INFO_COMPLETE, r -> {
            String token = r.token != null ? r.token : r.str("token");
            Long id = r.s.tokens.get(token);
            if (id == null) throw new Err(-401, "Please log in first");
            JsonObject u = r.s.user(id);
            rename(r, u, r.str("login"));
            if (!r.str("avatar").isEmpty()) put(u, "headurl", storeImage(r, r.str("avatar"), id));
            return obj("user", r.s.userView(id, id), "token", token, "usersig", sig(id));
        });
        on(ApiUrls.SIGNIN, r -> {
            Long id = r.s.sns.get(r.str("sns") + ":" + r.str("openid"));
            if (id == null) throw new Err(-214, "Please complete your profile to sign up");
            return login(r, r.s.user(id), false);
        });
        on(ApiUrls.SIGNUP, r -> {
            String name = r.post() ? r.str("login") : decode(r.str("login"));
            if (!r.post()) {
                if (r.s.byName(name) != null) throw new Err(-205, "This nickname is taken");
                return obj();
            }
            String key = SNS.getOrDefault(r.str("type"), r.str("type")) + ":" + r.str("openid");
            if (r.s.sns.containsKey(key)) return login(r, r.s.user(r.s.sns.get(key)), false);
            if (r.s.byName(name) != null) throw new Err(-205, "This nickname is taken");
            JsonObject u = r.s.newUser(name, "");
            long id = num(u, "id");
            String avatar = r.str("avatar");
            if (!avatar.isEmpty()) put(u, "headurl", "bit".equals(r.str("avatar_type")) ? storeImage(r, avatar, id) : avatar);
            r.s.sns.put(key, id);
            return login(r, u, true);
        });
        on(ApiUrls.ACCOUNT_SWITCH, r -> {
            Long target = r.s.tokens.get(r.str("ntoken"));
            if (target == null || !r.str("nsource_id").equals("" + target)) throw new Err(-407, "That account's login has expired, please log in again");
            JsonObject o = obj("usersig", sig(target));
            if (r.uid != 0) {
                r.s.tokens.remove(r.token);
                put(o, "renew_token", r.s.newToken(r.uid));
            }
            r.s.tokens.remove(r.str("ntoken"));
            put(o, "nrenew_token", r.s.newToken(target));
            return o;
        });
        on(ApiUrls.LOGOUT, r -> {
            r.s.tokens.remove(r.token);
            return obj();
        });
        on(ApiUrls.MOBILE_PHONE_BIND_STATUS, r -> {
            String phone = str(r.s.user(r.me()), "_phone");
            if (phone.isEmpty()) return obj("code", 1, "phone", "");
            return obj("code", 0, "phone", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        });
        on(ApiUrls.LOGIN_PAGE_VIDEO, r -> {
            JsonObject v = r.s.seed.getAsJsonObject("login_video").deepCopy();
            put(v, "video_url", r.s.url(str(v, "video_url")));
            return obj("loginpagevideo", v);
        });

        on(ApiUrls.USER_QUERY, r -> {
            JsonObject u = found(r.s.user(r.str("query_source"), r.str("query_source_id")));
            long id = num(u, "id");
            JsonObject o = r.s.userView(id, r.uid);
            put(o, "receive_total", r.s.coinsTo(id));
            put(o, "send_total", r.s.coinsFrom(id));
            put(o, "t", obj("a", "$", "g", "$"));
            List<String> senders = r.s.coins.keySet().stream().filter(k -> k.endsWith(">" + id))
                    .sorted(Comparator.comparingLong((String k) -> r.s.coins.get(k)).reversed()).limit(3).collect(Collectors.toList());
            JsonArray cr = new JsonArray();
            for (String k : senders) {
                long from = Long.parseLong(k.split(">")[0]);
                cr.add(obj("a", r.s.url(str(r.s.user(from), "headurl")), "c", r.s.coins.get(k), "b", from, "s", Store.ORIGIN, "p", from,
                        "r", cr.size() + 1));
            }
            put(o, "cr", cr);
            return o;
        });
        on(ApiUrls.USER_INFO, r -> {
            long id = found(r.s.user(r.args[0])).get("id").getAsLong();
            JsonObject room = r.s.liveRoomOf(id);
            List<JsonObject> stream = new ArrayList<>();
            if (room != null) stream.add(r.s.roomView(room, r.uid));
            return obj("user", r.s.userView(id, r.uid), "stream", Store.arr(stream),
                    "feeds", videos(r, r.s.feed(r.uid, v -> num(v, "author") == id, Store.NEWEST), 0, 18));
        });
        on(ApiUrls.USER_VIDEO, r -> {
            long id = r.args[0];
            long last = r.num("last_id", 0);
            List<JsonObject> list = r.s.feed(r.uid, v -> num(v, "author") == id && (last <= 0 || num(v, "id") < last), Store.NEWEST);
            return obj("feeds", videos(r, list, 0, 18), "page", r.num("page", 1) + 1);
        });
        on(ApiUrls.USER_EDIT, r -> {
            JsonObject u = r.s.user(r.me());
            if (r.p.containsKey("name")) rename(r, u, r.str("name"));
            if (r.p.containsKey("intro")) {
                if (r.str("intro").length() > 60) throw new Err(-206, "The intro is too long");
                put(u, "intro", r.str("intro"));
            }
            return obj("user", r.s.userView(r.uid, r.uid));
        });
        on(ApiUrls.USER_FOLLOW_NEW, r -> follow(r, r.str("f_source"), r.str("f_uid"), true));
        on(ApiUrls.USER_UNFOLLOW_NEW, r -> follow(r, r.str("unf_source"), r.str("unf_uid"), false));
        on(ApiUrls.RECOMMEND_BATCH_FOLLOW, r -> {
            JsonArray list = JsonParser.parseString(r.str("followlist").isEmpty() ? "[]" : r.str("followlist")).getAsJsonArray();
            for (JsonElement e : list) {
                JsonArray p = e.getAsJsonArray();
                follow(r, p.get(1).getAsString(), p.get(0).getAsString(), true);
            }
            return obj("count", list.size());
        });
        on(ApiUrls.RECOMMEND_FOLLOW_LIST, r -> {
            long me = r.me();
            JsonArray recom = new JsonArray();
            r.s.users.values().stream().map(u -> num(u, "id")).filter(id -> id != me && !r.s.following(me, id) && !r.s.blocked(me, id))
                    .sorted(Comparator.comparingLong((Long id) -> r.s.count(r.s.follows, id, false)).reversed()).limit(9).forEach(id -> {
                        JsonObject u = r.s.userView(id, me);
                        recom.add(obj("source_id", id, "source", Store.ORIGIN, "name", u.get("name"), "headurl", u.get("headurl"),
                                "intro", u.get("intro"), "level", u.get("level"), "family_level", u.get("family_level"),
                                "badge", u.get("badge"), "fans_num", u.get("followed_count")));
                    });
            return obj("recom", recom);
        });
        on(ApiUrls.USER_FOLLOW_LIST, r -> users(r, r.s.related(r.s.follows, r.args[0], true)));
        on(ApiUrls.USER_FOLLOWED_LIST, r -> users(r, r.s.related(r.s.follows, r.args[0], false)));
        on(ApiUrls.BLACKLIST, r -> users(r, r.s.related(r.s.blocks, r.me(), true)));
        on(ApiUrls.BLACKLIST_ADD, r -> {
            long me = r.me(), id = found(r.s.user(r.args[0])).get("id").getAsLong();
            if (id == me) throw new Err(-207, "You cannot block yourself");
            r.s.blocks.add(Store.pair(me, id));
            r.s.follows.remove(Store.pair(me, id));
            r.s.follows.remove(Store.pair(id, me));
            return obj();
        });
        on(ApiUrls.BLACKLIST_DELETE, r -> {
            if (!r.s.blocks.remove(Store.pair(r.me(), r.args[0]))) throw new Err(-208, "This user is not in your blacklist");
            return obj();
        });
        on(ApiUrls.SEARCH_USER, r -> {
            String q = r.str("q").toLowerCase();
            List<Long> ids = r.s.users.values().stream().filter(u -> str(u, "name").toLowerCase().contains(q) || str(u, "id").equals(q))
                    .map(u -> num(u, "id")).filter(id -> !r.s.blocked(id, r.uid)).collect(Collectors.toList());
            JsonObject o = users(r, ids);
            o.add("users", o.remove("data"));
            put(o, "template", obj("0", "$"));
            return o;
        });

        on(ApiUrls.AUTH_IS_VERIFIED, r -> {
            JsonObject u = found(r.s.user(r.str("source"), r.str("source_id")));
            return obj("code", Math.max(1, num(u, "_code")), "manual", num(u, "_manual"));
        });
        on(ApiUrls.AUTH_CODE, r -> {
            r.s.smsCode(r.me() + ":" + r.str("mobile"));
            return obj();
        });
        on(ApiUrls.AUTH_CODE_CORRECT, r -> {
            // The mobile and code arrive encrypted, so a code counts when one was sent to that mobile.
            if (!r.s.codes.containsKey(r.me() + ":" + r.str("mobile")) || r.str("smscode").isEmpty())
                throw new Err(-209, "Wrong verification code");
            return obj();
        });
        // paths the app's own new code calls beside ApiUrls (MobileBindActivity, AuthCardActivity, WithdrawActivity)
        on("http://x/v1/user/mobile/bind", r -> {
            JsonObject u = r.s.user(r.me());
            if (r.s.byPhone(r.str("phone_number")) != null) throw new Err(-204, "This phone number is already registered");
            checkCode(r);
            put(u, "_phone", r.str("phone_number"));
            return obj("phone", r.str("phone_number"));
        });
        on("http://x/v1/auth/card", r -> {
            JsonObject u = r.s.user(r.me());
            if (r.s.codes.remove(r.uid + ":" + r.str("mobile")) == null || r.str("name").isEmpty() || r.str("idcard").isEmpty()) {
                put(u, "_tries", num(u, "_tries") + 1);
                if (num(u, "_tries") >= 3) put(u, "_code", 5);
                throw new Err(-209, "The verification failed, please check what you entered");
            }
            put(u, "_code", 2);
            return obj("code", 2);
        });
        on("http://x/v1/pay/withdraw", r -> {
            JsonObject u = r.s.user(r.me());
            long amount = r.num("amount", 0), left = r.s.coinsTo(r.uid) - num(u, "_withdrawn");
            if (amount <= 0 || amount > left) throw new Err(-1507, "You can withdraw at most " + left);
            if (r.str("account").isEmpty() || r.str("name").isEmpty()) throw new Err(-1508, "Please enter the account and name");
            put(u, "_withdrawn", num(u, "_withdrawn") + amount);
            if (!u.has("_withdraw")) u.add("_withdraw", new JsonArray());
            u.getAsJsonArray("_withdraw").add(obj("title", "Withdraw to " + r.str("account"), "money", amount,
                    "time", System.currentTimeMillis() / 1000, "status", "Processing"));
            return obj("coupon", left - amount);
        });
        // the records of withdrawals and of exchanges (WithdrawRecordFragment), newest first, with their total
        for (String kind : new String[]{"withdraw", "exchange"}) {
            on("http://x/user/" + kind + "/record", r -> {
                JsonObject u = r.s.user(r.me());
                List<JsonObject> all = new ArrayList<>();
                if (u.has("_" + kind)) u.getAsJsonArray("_" + kind).forEach(e -> all.add(0, e.getAsJsonObject()));
                return obj("record", FeedApi.page(r, all, 10), "total_money", "" + all.stream().mapToLong(e -> num(e, "money")).sum());
            });
        }
        on(ApiUrls.AUTH_MANUAL_PHOTO, r -> uploadToken(r, "auth", "jpg"));
        on(ApiUrls.UPLOAD_HEAD_TOKEN, r -> uploadToken(r, "avatar", "jpg"));
        on(ApiUrls.AUTH_NOTICE, r -> StandInServer.page(r, "auth_notice"));
        on(ApiUrls.USER_POLICY, r -> StandInServer.page(r, "user_policy"));

        on(ApiUrls.MESSAGE, r -> {
            List<JsonObject> all = r.s.messages.getOrDefault(r.me(), new ArrayList<>());
            // anchor: the time of the newest message read before, so newer rows show as new
            long anchor = all.stream().filter(m -> flag(m, "read_status")).mapToLong(m -> num(m, "time")).max().orElse(0);
            List<JsonObject> rows = new ArrayList<>();
            for (String grouped : new String[]{"article_vote", "user_follow", "article_reward", "family_notice"}) {
                List<JsonObject> of = all.stream().filter(m -> grouped.equals(str(m, "type"))).collect(Collectors.toList());
                if (of.isEmpty()) continue;
                JsonObject row = message(r, of.get(0));
                JsonArray from = new JsonArray();
                of.stream().filter(m -> m.has("_from")).map(m -> num(m, "_from")).distinct().limit(3).forEach(id -> from.add(r.s.userView(id, r.uid)));
                put(row, "from", from);
                put(row, "unread", of.stream().filter(m -> !flag(m, "read_status")).count());
                rows.add(row);
            }
            long unread = all.stream().filter(m -> !flag(m, "read_status")).count();
            for (JsonObject m : all) {
                if (str(m, "type").matches("article_vote|user_follow|article_reward|family_notice")) continue;
                rows.add(message(r, m));
                put(m, "read_status", true);
            }
            rows.sort(Comparator.comparingLong((JsonObject m) -> num(m, "time")).reversed());
            return page(r, rows, obj("unread", unread, "anchor", anchor));
        });
        on(ApiUrls.MESSAGE_DRAWER_VOTES, r -> drawer(r, "article_vote"));
        on(ApiUrls.MESSAGE_DRAWER_FOLLOWS, r -> drawer(r, "user_follow"));
        on(ApiUrls.MESSAGE_DRAWER_REWARDS, r -> drawer(r, "article_reward"));
        on(ApiUrls.MESSAGE_FAMILY, r -> drawer(r, "family_notice"));
        on(ApiUrls.FEEDBACK, r -> {
            if (r.str("content").trim().isEmpty()) throw new Err(-210, "Please write something");
            r.s.feedback.add(obj("user", r.uid, "content", r.str("content"), "contact", r.str("contact"), "time", System.currentTimeMillis()));
            if (r.uid != 0) put(r.s.notify(r.uid, "system_notice", 0, null, "Thanks for your feedback #" + r.s.feedback.size(), ""), "redirect_type", "feedback");
            return obj("code", 0, "msg", "Thanks! Feedback #" + r.s.feedback.size() + " received, we will reply in your messages.");
        });
        on(ApiUrls.UPDATE, r -> {
            JsonObject app = r.s.seed.getAsJsonObject("app");
            if (r.num("version_code", 0) >= num(app, "code")) return obj(); // up to date: nothing offered
            return obj("ver", str(app, "ver"), "message", str(app, "message"), "url", r.s.url(str(app, "url")));
        });
        on(ApiUrls.OPEN_SCREEN, r -> {
            JsonArray list = r.s.seed.getAsJsonArray("open_screen").deepCopy();
            list.forEach(e -> {
                put(e.getAsJsonObject(), "url", r.s.url(str(e, "url")));
                put(e.getAsJsonObject(), "redirect_url", r.s.url(str(e, "redirect_url")));
            });
            return obj("open_screen", list);
        });
        on(ApiUrls.APP_LAUCH_REPORT, r -> {
            if (r.uid != 0) put(r.s.user(r.uid), "_launches", num(r.s.user(r.uid), "_launches") + 1);
            return obj();
        });
        on(ApiUrls.BIND_PUSH_TOEKN, r -> push(r, false));
        on(ApiUrls.BIND_PUSH_USER_BIND, r -> push(r, true));
        on(ApiUrls.UNBIND_PUSH_TOEKN, r -> {
            JsonObject u = r.uid != 0 ? r.s.user(r.uid) : null;
            if (u == null || !r.str("push_token").equals(str(u, "_push_token"))) throw new Err(-806, "This device is not bound");
            u.remove("_push_token");
            return obj();
        });
    }

    static JsonObject found(JsonObject u) {
        if (u == null) throw new Err(-301, "No such user");
        return u;
    }

    static String sig(long id) {
        return Integer.toHexString(("sig" + id).hashCode());
    }

    static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static JsonObject login(Req r, JsonObject u, boolean isNew) {
        long id = num(u, "id");
        return obj("user", r.s.userView(id, id), "token", r.s.newToken(id), "usersig", sig(id), "isnew", isNew);
    }

    static void checkCode(Req r) {
        String code = r.s.codes.get(r.str("phone_number"));
        if (code == null || !code.equals(r.str("ident_code"))) throw new Err(-209, "Wrong verification code");
        r.s.codes.remove(r.str("phone_number"));
    }

    static void rename(Req r, JsonObject u, String name) {
        if (name.trim().length() < 2) throw new Err(-206, "The nickname is too short");
        JsonObject other = r.s.byName(name);
        if (other != null && other != u) throw new Err(-205, "This nickname is taken");
        put(u, "name", name);
    }

    /** Stores a base64 image (or keeps a url) and returns its path. */
    static String storeImage(Req r, String data, long uid) {
        if (data.startsWith("http")) return data;
        String key = "avatar-" + uid + "-" + r.s.newId() + ".jpg";
        try {
            r.s.files.put(key, Base64.getMimeDecoder().decode(data));
        } catch (IllegalArgumentException e) {
            throw new Err(-212, "The avatar is not an image");
        }
        return "/files/" + key;
    }

    static JsonObject uploadToken(Req r, String kind, String ext) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        String key = kind + "-" + r.me() + "-" + r.s.newId() + "." + ext;
        r.s.uploads.put(token, obj("kind", kind, "user", r.uid, "key", key, "offset", r.num("offset", 0)));
        return obj("token", token, "key", key);
    }

    static JsonObject follow(Req r, String source, String uid, boolean on) {
        long me = r.me();
        long id = found(r.s.user(source, uid)).get("id").getAsLong();
        if (id == me) throw new Err(-213, "You cannot follow yourself");
        if (on) {
            if (r.s.blocked(id, me) || r.s.blocked(me, id)) throw new Err(-215, "You cannot follow this user");
            if (r.s.follows.add(Store.pair(me, id))) r.s.notify(id, "user_follow", me, null, "started following you", "");
        } else {
            r.s.follows.remove(Store.pair(me, id));
        }
        return obj("is_follow", on, "followed_count", r.s.count(r.s.follows, id, false));
    }

    /** A page of users (page, count) as the caller sees them, under "data". */
    static JsonObject users(Req r, List<Long> ids) {
        return page(r, ids.stream().map(id -> r.s.userView(id, r.uid)).collect(Collectors.toList()), obj());
    }

    static JsonObject page(Req r, List<JsonObject> rows, JsonObject o) {
        int count = (int) r.num("count", 20), page = (int) Math.max(1, r.num("page", 1));
        put(o, "data", Store.arr(rows.subList(Math.min(rows.size(), (page - 1) * count), Math.min(rows.size(), page * count))));
        return o;
    }

    static JsonObject message(Req r, JsonObject m) {
        JsonObject o = new JsonObject();
        m.entrySet().stream().filter(e -> !e.getKey().startsWith("_")).forEach(e -> o.add(e.getKey(), e.getValue()));
        JsonArray from = new JsonArray();
        if (m.has("_from")) from.add(r.s.userView(num(m, "_from"), r.uid));
        put(o, "from", from);
        return o;
    }

    static JsonObject drawer(Req r, String type) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : r.s.messages.getOrDefault(r.me(), new ArrayList<>())) {
            if (!type.equals(str(m, "type"))) continue;
            rows.add(message(r, m));
            put(m, "read_status", true);
        }
        return page(r, rows, obj());
    }

    static JsonObject push(Req r, boolean user) {
        if (r.str("push_token").isEmpty()) throw new Err(-803, "No push token");
        if (!user) return obj();
        JsonObject u = r.s.user(r.me());
        if (r.str("push_token").equals(str(u, "_push_token"))) throw new Err(-804, "Already bound");
        put(u, "_push_token", r.str("push_token"));
        put(u, "_push_name", r.str("push_name"));
        return obj();
    }

    static JsonArray videos(Req r, List<JsonObject> list, int from, int count) {
        return Store.arr(list.subList(Math.min(from, list.size()), Math.min(from + count, list.size())).stream()
                .map(v -> r.s.videoView(v, r.uid)).collect(Collectors.toList()));
    }
}
