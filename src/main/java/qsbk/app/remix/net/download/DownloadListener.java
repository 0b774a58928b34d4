/*
 * Callbacks for one download's outcome and byte progress, each keyed by the source URL.
 */
package qsbk.app.remix.net.download;

/**
 * download file listener
 */
public interface DownloadListener {

    void onSuccess(String fileUrl);

    void onProgress(String fileUrl, int progress, int totalSize);

    void onFailed(String fileUrl, String error);

}
