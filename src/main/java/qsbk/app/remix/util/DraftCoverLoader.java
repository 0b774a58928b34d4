/*
 * Builds a cover thumbnail for a draft from its list of clips. The first clip's coverTime is the
 * frame time. With several clips and beat data, all clip paths and the beats go to one ThumbNail
 * and the filter comes from a clip picked by the beats; otherwise only the first clip's path and
 * filter are used. Any exception or OutOfMemoryError yields a null cover, and the ThumbNail is
 * released in every case.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import qsbk.app.core.utils.Logger;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.ye.videotools.filter.BaseFilter;
import qsbk.app.ye.videotools.utils.ThumbNail;

public class DraftCoverLoader extends ImageWorker2 {
    private static final String TAG = DraftCoverLoader.class.getSimpleName();
    private Context mContext;
    /**
     * Thumbnails are created at half this width in both dimensions, e.g. 300 gives 150 x 150.
     */
    private int mItemWidth;

    public DraftCoverLoader(Context context, int width, int itemWidth){
        super(context, width);
        mContext = context;
        mItemWidth = itemWidth;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Logger.d(TAG, "process draft cover bitmap");
        Bitmap bitmap = getDraftCover((ArrayList<Video>) data);
        return bitmap;
    }

    private Bitmap getDraftCover(ArrayList<Video> videos) {
        Bitmap cover = null;
        ThumbNail thumbNail = null;
        try {
            if (videos != null && videos.size() > 0) {
                Video video = videos.get(0);
                if (video != null) {
                    BaseFilter videoFilter = null;
                    if (videos.size() > 1 && video.coverTime > 0 && video.song_data != null
                            && video.song_data.beats != null && video.song_data.beats.length > 0) {
                        int videoSize = videos.size();
                        String videoPaths[] = new String[videoSize];
                        for (int i = 0; i < videoSize; i++) {
                            // collect the path of every clip
                            videoPaths[i] = videos.get(i).draft.path;
                        }
                        int videosSize = video.song_data.beats.length;
                        int sliceNum = 0;
                        // beats is read as pairs; sliceNum takes the first value of each pair
                        // whose second value exceeds coverTime, and the last such pair wins. E.g.
                        // with beats {0, 1000, 1, 2500} and coverTime 1500 only (1, 2500)
                        // qualifies, so clip 1's filter is used.
                        for (int i = 0; i < videosSize; i += 2) {
                            if (video.song_data.beats[i + 1] > video.coverTime) {
                                sliceNum = video.song_data.beats[i];
                            }
                        }
                        Video coverVideo = videos.get(sliceNum);
                        videoFilter = VideoFilterData.getFilter(mContext, coverVideo.getFilter());
                        thumbNail = ThumbNail.create(videoPaths, video.song_data.beats, mItemWidth / 2, mItemWidth / 2);
                    }
                    // Reached when the multi-clip condition failed or ThumbNail.create returned
                    // null.
                    if (thumbNail == null) {
                        videoFilter = VideoFilterData.getFilter(mContext, video.getFilter());
                        thumbNail = ThumbNail.create(video.getPath(), mItemWidth / 2, mItemWidth / 2);
                    }
                    thumbNail.setFilter(videoFilter);
                    cover = thumbNail.getFrameAt(video.coverTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        } finally {
            if (thumbNail != null) {
                thumbNail.release();
            }
        }
        return cover;
    }

}
