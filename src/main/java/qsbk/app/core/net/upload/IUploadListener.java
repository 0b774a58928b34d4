package qsbk.app.core.net.upload;

import org.json.JSONObject;

/**
 * Hears how a file upload goes. Both methods run on the main thread.
 */
public interface IUploadListener {

    /** progress is the part of the file sent so far, 0 to 1; key is the upload's key. */
    void uploadProgress(String key, double progress);

    /**
     * The upload ended. url is where the file now lives (empty on failure), info the error
     * message, result the server's reply (null when there was none).
     */
    void uploadStat(String url, boolean success, String info, JSONObject result);
}
