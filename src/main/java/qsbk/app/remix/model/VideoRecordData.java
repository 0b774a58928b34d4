/*
 * One recorded segment: the camera used, its speed rate and the time at which it ends. Video
 * collects these in recordDatas. Implementing Serializable lets instances go through Java
 * serialization.
 */
package qsbk.app.remix.model;

import java.io.Serializable;

public class VideoRecordData implements Serializable {
    public float rate;
    public String camera;
    public long endTime;

    public VideoRecordData(String camera, float rate, long endTime) {
        this.camera = camera;
        this.rate = rate;
        this.endTime = endTime;
    }

    /**
     * Only delegates to the constructor, passing the same arguments in the same order.
     */
    public static VideoRecordData newInstance(String camera, float rate, long endTime) {
        VideoRecordData data = new VideoRecordData(camera, rate, endTime);
        return data;
    }

    @Override
    public String toString() {
        return "VideoRecordData{" +
               "camera:" + camera +
               ", rate:" + rate +
               ", endTime:" + endTime +
               "}";
    }
}
