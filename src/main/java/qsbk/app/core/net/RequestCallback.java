/*
 * Carries both sides of a request: what to send (params, headers) and the hooks for its outcome.
 * Every method has an empty or null default, so subclasses override only what they need. The two
 * onSuccess overloads are chained, with the ApiResponse form forwarding to the JSON form.
 */
package qsbk.app.core.net;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.net.response.ApiResponse;

/**
 * What a request sends and where its reply goes. All methods run on the main thread, in the order
 * onPreExecute, then onSuccess or onFailed, then onFinished. Override only what is needed.
 */
public class RequestCallback {

    /** Query parameters of a GET, form fields of a POST; null sends none. */
    public Map<String, String> getParams() {
        return null;
    }

    /** Headers added to (or replacing) the default ones. */
    public Map<String, String> getHeaders() {
        return null;
    }

    public void onPreExecute() {
    }

    /** The server answered err 0. By default hands the parsed reply to onSuccess(JSONObject). */
    public void onSuccess(ApiResponse response) {
        // An override of this method replaces the forwarding, so onSuccess(JSONObject) then runs
        // only if the override calls super.
        onSuccess(response.parent);
    }

    public void onSuccess(JSONObject response) {
    }

    /** The server answered an error code, or the request failed (negative code, see HttpClient). */
    public void onFailed(int code, String msg) {
    }

    public void onFinished() {
    }
}
