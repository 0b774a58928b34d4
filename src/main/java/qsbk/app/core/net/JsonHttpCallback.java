/*
 * Narrows RequestCallback to callers who only need the reply as a JSON object, by making its JSON
 * onSuccess abstract.
 */
package qsbk.app.core.net;

import org.json.JSONObject;

/**
 * A request callback that only wants the reply as a JSON object.
 */
public abstract class JsonHttpCallback extends RequestCallback {

    /**
     * Redeclaring this abstract forces every subclass to implement it. The inherited
     * onSuccess(ApiResponse) still calls it with the reply's parsed object.
     */
    @Override
    public abstract void onSuccess(JSONObject response);
}
