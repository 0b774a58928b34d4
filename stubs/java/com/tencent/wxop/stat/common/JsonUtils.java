// Stand-in for Tencent MTA's JSON helper (com.tencent.wxop.stat.common.JsonUtils), which is not
// served: a value is written only when it is not empty.
package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static void put(JSONObject json, String key, String value) throws JSONException {
        if (StatUtils.isNotEmpty(value)) {
            json.put(key, value);
        }
    }
}
