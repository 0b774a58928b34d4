/*
 * Holds a single process-wide relay that passes share-success events to one registered callback.
 */
package qsbk.app.live.ui.share;

public class ShareManager {

    private static ShareManager mInstance;

    private ShareCallback mShareCallback;

    private ShareManager() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ShareManager getInstance() {
        if (null == mInstance) {
            mInstance = new ShareManager();
        }
        return mInstance;
    }

    public void notifyShareSuccess(String platform) {
        if (mShareCallback != null) {
            mShareCallback.onShareSuccess(platform);
        }
    }

    public void setShareCallback(ShareCallback mShareCallback) {
        // A new callback replaces the previous one, and null makes notifications do nothing.
        this.mShareCallback = mShareCallback;
    }

    public interface ShareCallback {
        void onShareSuccess(String platform);
    }

}
