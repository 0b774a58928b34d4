/*
 * Keeps the live module's server configuration in one process-wide instance. The reply text is
 * stored in preferences under PREF_KEY and parsed with Gson into Config, which holds per-game
 * explanation texts and an optional ThemeConfig. getConfig parses the stored text once, lazily,
 * and caches it in mConfig; update fetches it again and replaces both the stored text and the
 * cache. mConfig is read and written under the instance's monitor, so readers see either the old
 * configuration or the new one. Readers never get a null Config, only null fields.
 */
package qsbk.app.core.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.model.ThemeConfig;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;

/**
 * The configuration the server gives the live module: each game's explanation text (by game id)
 * and the optional decoration theme. It is fetched from CONFIG_PATH, kept in the preferences and
 * read from there until the next update.
 */
public class GameConfigManager {
    public static final String CONFIG_PATH = "/v1/live/config";
    private static final String PREF_KEY = "game_config";

    private static GameConfigManager sInstance;

    /**
     * Null until first read or after deleteConfigAndUpdate; then filled from preferences or by a
     * reply.
     */
    private Config mConfig;

    /** The reply's shape: {"game_explain": {"1": "..."}, "decorate": {...}}. */
    static class Config {
        Map<String, String> game_explain;
        ThemeConfig decorate;
    }

    public static synchronized GameConfigManager instance() {
        if (sInstance == null) {
            sInstance = new GameConfigManager();
        }
        return sInstance;
    }

    private synchronized Config getConfig() {
        if (mConfig == null) {
            mConfig = parse(PreferenceUtils.instance().getString(PREF_KEY, null));
        }
        return mConfig;
    }

    private static Config parse(String json) {
        Config config = null;
        if (json != null && json.length() > 0) {
            try {
                // Gson reports malformed JSON with a RuntimeException, caught below.
                config = new Gson().fromJson(json, Config.class);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Missing or malformed text gives an empty Config, so the getters only need to check its
        // fields.
        return config != null ? config : new Config();
    }

    /** The explanation (or odds) text of a game; null when the server gave none. */
    public String getGameExplainText(String gameId) {
        Config config = getConfig();
        return config.game_explain != null ? config.game_explain.get(gameId) : null;
    }

    /** True when the server gave a decoration theme. */
    public boolean isDecorateConfigurable() {
        return getConfig().decorate != null;
    }

    public ThemeConfig getDecorateData() {
        return getConfig().decorate;
    }

    /** Forgets the kept configuration and fetches it again (the account changed). */
    public void deleteConfigAndUpdate() {
        // Preferences are cleared before the cache is dropped, so a read between the two steps
        // cannot reload the old text.
        PreferenceUtils.instance().putString(PREF_KEY, "");
        synchronized (this) {
            mConfig = null;
        }
        update();
    }

    /** Fetches the configuration and keeps it. */
    void update() {
        HttpClient.getInstance().get(ApiUrls.getApiDomain() + CONFIG_PATH, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject parent = response.parent;
                // The whole reply object is stored and the same text is parsed, so the cache
                // matches what a later getConfig would read back from preferences.
                PreferenceUtils.instance().putString(PREF_KEY, parent.toString());
                Config config = parse(parent.toString());
                // Locks the outer instance, the same monitor getConfig holds, so this swap is
                // ordered with the lazy load.
                synchronized (GameConfigManager.this) {
                    mConfig = config;
                }
            }
        }, "game_config", true);
    }
}
