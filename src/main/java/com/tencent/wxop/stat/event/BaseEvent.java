/*
 * Abstract base for statistics events. The constructor captures a seconds timestamp, app key,
 * install channel, version, custom user id, network info, a send index and the shared mid, and a
 * non-null custom config overrides key, channel and version when they are non-empty. encodeTo
 * writes these common fields under short keys into a JSON object, then passes that same object to
 * the subclass's appendFields and returns its result. toJsonString runs encodeTo on a fresh
 * object.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.mid.util.MidUtil;
import com.tencent.wxop.stat.StatServiceProvider;
import com.tencent.wxop.stat.common.StatUtils;
import com.tencent.wxop.stat.common.JsonUtils;
import com.tencent.wxop.stat.common.NetworkInfo2;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatCustomConfig;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
    /**
     * Static, so all events share it; only the constructor assigns it.
     */
    protected static String localMid = null;
    protected String appKey = null;
    protected NetworkInfo2 networkInfo = null;
    protected String customUserId = null;
    protected String installChannel = null;
    protected String appVersion = null;
    protected int sequence;
    protected int sendIndex;
    protected long timestamp;
    protected Context context;
    protected boolean important = false;
    private StatCustomConfig statConfig = null;

    BaseEvent(Context context, int sequence, StatCustomConfig statCustomConfig) {
        this.context = context;
        // Stored in seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.sequence = sequence;
        this.installChannel = StatConfig.getInstallChannel(context);
        this.appVersion = StatUtils.getAppVersion(context);
        this.appKey = StatConfig.getAppKey(context);

        // Empty override values keep the StatConfig defaults, but the important flag is always
        // copied from the config.
        if (statCustomConfig != null) {
            this.statConfig = statCustomConfig;
            if (StatUtils.isNotEmpty(statCustomConfig.getAppKey())) {
                this.appKey = statCustomConfig.getAppKey();
            }

            if (StatUtils.isNotEmpty(statCustomConfig.getInstallChannel())) {
                this.installChannel = statCustomConfig.getInstallChannel();
            }

            if (StatUtils.isNotEmpty(statCustomConfig.getVersion())) {
                this.appVersion = statCustomConfig.getVersion();
            }

            this.important = statCustomConfig.isImportant();
        }

        this.customUserId = StatConfig.getCustomUserId(context);
        this.networkInfo = StatServiceProvider.getInstance(context).getNetworkInfo(context);

        // Network detector events use a fixed negative index instead of the running counter
        if (getEventType() != EventType.NETWORK_DETECTOR) {
            this.sendIndex = StatUtils.getEventIndex(context);
        } else {
            this.sendIndex = -EventType.NETWORK_DETECTOR.getValue();
        }

        // The cached mid is reloaded while it is not valid; "0" marks a missing one
        if (!MidUtil.isMidValid(localMid)) {
            localMid = StatConfig.getLocalMidOnly(context);
            if (!StatUtils.isNotEmpty(localMid)) {
                localMid = "0";
            }
        }
    }

    /**
     * The base constructor calls this, so implementations must not rely on subclass fields, which
     * are still unassigned at that point.
     */
    public abstract EventType getEventType();

    /**
     * Receives the object already filled with the common fields, and its return value becomes
     * encodeTo's result.
     */
    public abstract boolean appendFields(JSONObject json) throws JSONException;

    public boolean encodeTo(JSONObject json) {
        try {
            JsonUtils.put(json, "ky", this.appKey);
            json.put("et", getEventType().getValue());
            if (this.networkInfo != null) {
                json.put("ui", this.networkInfo.getUserId());
                JsonUtils.put(json, "mc", this.networkInfo.getMacAddress());
                int type = this.networkInfo.getUserType();
                json.put("ut", type);
                // "ia" is added only for user type 0 when the first-install flag equals 1.
                if (type == 0 && StatUtils.getFirstInstallFlag(this.context) == 1) {
                    json.put("ia", 1);
                }
            }

            JsonUtils.put(json, "cui", this.customUserId);
            // Session environment events carry no version or channel keys.
            if (getEventType() != EventType.SESSION_ENV) {
                JsonUtils.put(json, "av", this.appVersion);
                JsonUtils.put(json, "ch", this.installChannel);
            }

            if (this.important) {
                json.put("impt", 1);
            }

            JsonUtils.put(json, "mid", localMid);
            json.put("idx", this.sendIndex);
            json.put("si", this.sequence);
            json.put("ts", this.timestamp);
            json.put("dts", StatUtils.getTimeDiff(this.context, false));
            return appendFields(json);
        } catch (Throwable unused) {
            return false;
        }
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public StatCustomConfig getStatConfig() {
        return this.statConfig;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isImportant() {
        return this.important;
    }

    public String toJsonString() {
        try {
            JSONObject object = new JSONObject();
            // The boolean result is ignored, so a failed encoding still returns whatever fields
            // were written before the failure.
            encodeTo(object);
            return object.toString();
        } catch (Throwable unused) {
        }
        return "";
    }
}
