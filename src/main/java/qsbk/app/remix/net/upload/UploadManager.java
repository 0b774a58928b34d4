/*
 * Keeps the app-wide queue of upload tasks and passes progress and results on to registered
 * listeners. A single lazily created instance guards the queue with a read-write lock. Every
 * change to the queue is also written to preferences under UPLOADING_QUEUE, so getUnfinishedTask
 * can find work left from an earlier run. The head is the current task: peek reads it,
 * removeUploadingQueue drops it and moveTaskToQueueEnd rotates it to the tail.
 */
package qsbk.app.remix.net.upload;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import qsbk.app.core.net.upload.UploadTask;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;

public class UploadManager {
    private final static String TAG = UploadManager.class.getSimpleName();
    private ArrayList<UploadListener> mListeners = new ArrayList<>();
    private static UploadManager mInstance;
    private ArrayList<UploadTask> mQueue = new ArrayList<>();

    private final String UPLOADING_QUEUE = "UPLOADING_QUEUE";
    /**
     * The highest progress seen since the last result; notifyUploadResult resets it to 0.
     */
    private int mProgress;

    /**
     * Guards mQueue. Lookups and state checks take the read lock. Every change takes the write
     * lock and persists the queue before releasing it.
     */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private UploadManager() {

    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized UploadManager getInstance() {
        if (mInstance == null) {
            mInstance = new UploadManager();
        }
        return mInstance;
    }

    /**
     * Returns the internal list itself rather than a copy, read without taking the lock.
     */
    public ArrayList<UploadTask> getUploadingQueue() {
        return mQueue;
    }

    public void addListener(UploadListener listener) {
        mListeners.add(listener);
        Logger.d(TAG, "upload progress listener size " + mListeners.size());
    }

    public void removeListener(UploadListener listener) {
        mListeners.remove(listener);
        Logger.d(TAG, "upload progress listener size " + mListeners.size());
    }

    public boolean isContains(UploadListener listener) {
        return mListeners.contains(listener);
    }

    public void notifyUpdateProgress(long taskId, int progress) {
        // Keeps the maximum for getProgress while listeners still get the raw value. For example,
        // 40 then 35 leaves mProgress at 40 but passes 35 on.
        if (progress > mProgress) {
            mProgress = progress;
        }
        for (UploadListener listener : mListeners) {
            listener.onUpdateProgress(taskId, progress);
        }
    }

    public void notifyUploadResult(boolean success, long taskId, Video video, ArrayList<Video> videos) {
        mProgress = 0;
        for (UploadListener listener : mListeners) {
            listener.onResult(success, taskId, video, videos);
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void addTaskToQueue(UploadTask task){
        try {
            lock.writeLock().lockInterruptibly();
            // A task equal to one already queued is removed first. Re-adding it therefore moves it
            // to the tail in waiting state, and it appears only once.
            if (mQueue.contains(task)){
                mQueue.remove(task);
            }
            // waiting state
            task.setState(0);
            mQueue.add(task);

            cacheUploadingQueue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A linear scan from the head that skips null entries. It returns the first task with a
     * matching id, or null if none matches.
     */
    public UploadTask getTaskById(long taskId) {
        try {
            lock.readLock().lockInterruptibly();
            for (int index = 0; index < mQueue.size(); index++) {
                UploadTask task = mQueue.get(index);
                if (null != task) {
                    if (task.getId() == taskId) {
                        return task;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return null;
    }

    public UploadTask peekUploadingQueue() {
        try {
            lock.readLock().lockInterruptibly();
            if (mQueue.size() > 0) {
                return mQueue.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return null;
    }

    public UploadTask removeUploadingQueue() {
        try {
            lock.writeLock().lockInterruptibly();
            // Removes the head and persists the shorter queue. On an empty queue it returns null
            // and writes nothing.
            if (mQueue.size() > 0) {
                UploadTask task = mQueue.remove(0);
                cacheUploadingQueue();
                return task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
        return null;
    }

    public void clearUploadingQueue() {
        try {
            lock.writeLock().lockInterruptibly();
            // Also overwrites the stored copy, so getUnfinishedTask then finds no leftover tasks.
            mQueue.clear();
            cacheUploadingQueue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void cacheUploadingQueue() {
        cacheUploadingQueue(mQueue);
    }

    private void cacheUploadingQueue(List<UploadTask> queue) {
        // Rewrites the whole stored queue. State changes made later on queued task objects are not
        // stored until the queue next changes.
        String jsonString = AppController.toJson(queue);
        PreferenceUtils.instance().putString(UPLOADING_QUEUE, jsonString);
    }

    public List<UploadTask> getCachedUploadingQueue() {
        // Returns null when nothing is stored; otherwise it returns the list parsed from the
        // stored text.
        String jsonString = PreferenceUtils.instance().getString(UPLOADING_QUEUE, "");
        if (!TextUtils.isEmpty(jsonString)) {
            return AppController.fromJson(jsonString, new TypeToken<List<UploadTask>>() {
            });
        }
        return null;
    }

    public UploadTask getUnfinishedTask() {
        // The cache is checked only when the in-memory queue has no waiting or uploading task.
        if (isNoWaitingOrUploadingTask()) {
            List<UploadTask> tasks = getCachedUploadingQueue();
            if (null != tasks && tasks.size() > 0) {
                UploadTask firstTask = tasks.get(0);
                boolean interrupted = firstTask.isWaiting() || firstTask.isUploading();
                boolean needUpdate = false;
                // Every waiting or uploading cached task gets state 3, and the list is saved once.
                // For example, cached [A uploading, B waiting, C other] saves A and B as 3 and
                // returns A. Cached [C, A waiting] saves A as 3 but returns null, because the head
                // was not active.
                for (int i = 0; i < tasks.size(); i++) {
                    UploadTask task = tasks.get(i);
                    if (task.isWaiting() || task.isUploading()) {
                        // interrupted state
                        task.setState(3);
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    cacheUploadingQueue(tasks);
                }
                // The returned task comes from the cached list, not from mQueue, and already
                // carries the new state.
                if (interrupted) {
                    return firstTask;
                }
            }
        }
        return null;
    }

    public UploadTask moveTaskToQueueEnd() {
        try {
            lock.writeLock().lockInterruptibly();
            // Rotates the head to the tail. The queue is persisted even when it is empty.
            if (mQueue.size() > 0) {
                UploadTask task = mQueue.remove(0);
                mQueue.add(task);
            }
            cacheUploadingQueue();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.writeLock().unlock();
        }return null;
    }


    /**
     * Returns true for an empty queue. Null entries are skipped, and the scan stops at the first
     * uploading task.
     */
    public boolean isNoUploadingTask() {
        boolean ret = true;
        try {
            lock.readLock().lockInterruptibly();
            for (int index = 0; index < mQueue.size(); index++) {
                UploadTask task = mQueue.get(index);
                if (null != task) {
                    if (task.isUploading()) {
                        return false;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    public boolean isNoWaitingTask() {
        boolean ret = true;
        try {
            lock.readLock().lockInterruptibly();
            for (int index = 0; index < mQueue.size(); index++) {
                UploadTask task = mQueue.get(index);
                if (null != task) {
                    if (task.isWaiting()) {
                        return false;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * getUnfinishedTask uses this to decide whether the cache may be read. It returns false as
     * soon as any task is waiting or uploading.
     */
    public boolean isNoWaitingOrUploadingTask() {
        boolean ret = true;
        try {
            lock.readLock().lockInterruptibly();
            for (int index = 0; index < mQueue.size(); index++) {
                UploadTask task = mQueue.get(index);
                if (null != task) {
                    if (task.isWaiting() || task.isUploading()) {
                        return false;
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Both methods are called for every registered listener by the notify methods, on the caller's
     * thread.
     */
    public interface UploadListener {
        void onUpdateProgress(long taskId, int progress);

        void onResult(boolean result, long taskId, Video video, ArrayList<Video> videos);
    }

    public void setProgress(int progress) {
        mProgress = 0;
    }
}
