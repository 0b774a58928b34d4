/*
 * Holds one video draft's id and caption together with its upload state. A task starts as waiting
 * and changes only through setState. Each is* method checks the state for equality with one of the
 * four constants.
 */
package qsbk.app.core.net.upload;

/**
 * One queued video upload: the draft's id, its caption and where it stands.
 */
public class UploadTask {
    public static final int STATE_WAITING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_SUCCESSED = 2;
    public static final int STATE_FAILED = 3;

    private long id;
    private String content;
    /**
     * Any int is accepted. A value outside the four constants makes every is* method return false.
     */
    private int state = STATE_WAITING;

    public UploadTask(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isWaiting() {
        return state == STATE_WAITING;
    }

    public boolean isUploading() {
        return state == STATE_UPLOADING;
    }

    public boolean isSuccessed() {
        return state == STATE_SUCCESSED;
    }

    public boolean isFailed() {
        return state == STATE_FAILED;
    }
}
