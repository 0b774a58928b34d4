/*
 * Runs one open-platform request on the shared thread pool and turns the outcome into a code and a
 * text. Subclasses supply getJSONResp and override onPostExecute to act on the pair, reading the
 * parsed object through getJSONObj when the code is 0. Call run once per instance.
 */
package lib.open.qiushibaike.com;

import android.os.AsyncTask;
import android.util.Pair;

import org.json.JSONObject;

/**
 * A request to the open platform: {@link #getJSONResp()} runs in the background, and
 * {@link #onPostExecute(Pair)} gets (0, answer) when the answer is a JSON object, which is then
 * {@link #getJSONObj()}, else (error code, message).
 */
public abstract class QiubaiRequestTask extends AsyncTask<Void, Void, Pair<Integer, String>> {

    /** 网络或读取错误 */
    public static final int ERROR_CODE_REQUEST = -1;
    /** 返回的不是JSON */
    public static final int ERROR_CODE_PARSE_JSON = -2;

    private JSONObject mJSONObj;

    public abstract String getJSONResp() throws Exception;

    public JSONObject getJSONObj() {
        return mJSONObj;
    }

    /**
     * The pool executor lets several requests run side by side instead of queueing on AsyncTask's
     * serial executor; like any AsyncTask, an instance can execute only once.
     */
    public void run() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Pair<Integer, String> doInBackground(Void... params) {
        String resp;
        try {
            // Runs on a worker thread, so getJSONResp may block on the network.
            resp = getJSONResp();
        } catch (Exception e) {
            // String.valueOf keeps the text non-null: an exception without a message gives "null".
            return new Pair<Integer, String>(ERROR_CODE_REQUEST, String.valueOf(e.getMessage()));
        }
        try {
            // Set before the result is returned, so it is visible when onPostExecute runs on the
            // main thread; it stays null after either error.
            mJSONObj = new JSONObject(resp);
        } catch (Exception e) {
            return new Pair<Integer, String>(ERROR_CODE_PARSE_JSON, String.valueOf(e.getMessage()));
        }
        // Code 0 means success, and the second value is then the raw answer text.
        return new Pair<Integer, String>(0, resp);
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
    }
}
