/*
 * Keeps the list of saved logins as Gson JSON in the preferences. Each static helper reads the
 * whole list, changes it and writes it back. Entries are matched by equals, which looks only at
 * the user's origin and origin id. So a second login for the same account replaces the first
 * instead of adding a duplicate, and updates find the entry with a probe that has only a user.
 */
package qsbk.app.core.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;

/**
 * One saved login (user, token and how it signed in), kept in a list in the preferences under
 * KEY so the user can switch accounts. Two entries are the same account when their users share
 * origin and origin id.
 */
public class LoginData {
    public static final String KEY = "login_data_list";

    public User user;
    public String token;
    public int type;

    /**
     * No-argument constructor for Gson.
     */
    public LoginData() {
    }

    public LoginData(User user, String token, int type) {
        this.user = user;
        this.token = token;
        this.type = type;
    }

    /**
     * Never returns null, and its feeds are never null: missing or unreadable JSON gives an empty
     * list, which stays unsaved until a later write.
     */
    public static FeedList getLoginDataList() {
        String json = PreferenceUtils.instance().getString(KEY, null);
        FeedList list = null;
        if (json != null && json.length() > 0) {
            try {
                list = new Gson().fromJson(json, FeedList.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (list == null) {
            list = new FeedList(new ArrayList<LoginData>());
        } else if (list.feeds == null) {
            list.feeds = new ArrayList<>();
        }
        return list;
    }

    private static void save(FeedList list) {
        PreferenceUtils.instance().putString(KEY, new Gson().toJson(list));
    }

    public static void addNewLoginDataIfNotExists(LoginData data) {
        if (data == null || data.user == null) {
            return;
        }
        FeedList list = getLoginDataList();
        // Replacing in place keeps the account's position, e.g. logging in again to the account at
        // index 2 leaves it at index 2 with the new token.
        int index = list.feeds.indexOf(data);
        if (index >= 0) {
            list.feeds.set(index, data);
        } else {
            list.feeds.add(data);
        }
        save(list);
    }

    public static void deleteLoginData(LoginData data) {
        FeedList list = getLoginDataList();
        // Removes the first entry of the same account and writes only when one was found.
        if (list.feeds.remove(data)) {
            save(list);
        }
    }

    /** Keeps the saved entry's token and type, taking the user's new profile. */
    public static void updateLoginData(User user) {
        if (user == null) {
            return;
        }
        FeedList list = getLoginDataList();
        // A probe with only the user is enough, since equals ignores token and type.
        int index = list.feeds.indexOf(new LoginData(user, null, 0));
        if (index >= 0) {
            // Only the user changes; the saved token and type stay.
            list.feeds.get(index).user = user;
            save(list);
        }
    }

    public static void updateToken(User user, String token) {
        if (user == null) {
            return;
        }
        FeedList list = getLoginDataList();
        int index = list.feeds.indexOf(new LoginData(user, null, 0));
        if (index >= 0) {
            list.feeds.get(index).token = token;
            save(list);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginData)) return false;
        LoginData other = (LoginData) o;
        // Two entries with no user are equal; an entry without a user never equals one with a
        // user.
        if (user == null || other.user == null) return user == other.user;
        return user.getOrigin() == other.user.getOrigin() && user.getOriginId() == other.user.getOriginId();
    }

    @Override
    public int hashCode() {
        // Consistent with equals: folds the 64-bit origin id into an int as Long.hashCode does,
        // then mixes in the origin, so equal entries hash alike.
        return user == null ? 0 : (int) (user.getOriginId() ^ (user.getOriginId() >>> 32)) * 31 + (int) user.getOrigin();
    }
}
