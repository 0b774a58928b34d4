/*
 * Models one video: server fields such as counts, author, song and location, plus local recording
 * state such as the reversed file, draft, record segments and filter. getPath and checkPath share
 * one precedence for picking the file to use: the reversed file, then video_url, then the draft
 * file. checkPath also confirms that the file's length matches the length it expects.
 * getReversePath moves the reversed file to a location that depends on the video degree, and
 * deletes a stale copy. getVideoUrl picks the compressed URL on mobile data. Equality and hashing
 * go by id alone.
 */
package qsbk.app.remix.model;

import android.text.TextUtils;

import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;
import qsbk.app.remix.util.StoragePaths;

public class Video extends CommonVideo {
    /**
     * Sentinel ids for placeholder cells rather than real videos; since equals and hashCode use
     * only id, two placeholders with the same sentinel compare equal.
     */
    public static long ID_EMPTY_ARTICLE = -10000L; //cell empty
    public static long ID_TAB_LIVE = -10001L; //直播tab
    public static long ID_TAB_VIDEO = -10002L; //视频tab

    public boolean            voted;
    public int                forward_count;
    public int                comment_count;
    public int                view_count;
    public int                operator_right;
    public String             filter;
    public String             savePath;
    public Music              song_data;
    public long               tag_id;
    public String             loc;
    public String             localDispatch;
    public String             longitude;
    public String             latitude;
    public String             reversePath;
    public String             city;
    public String             district;
    public long               created_at;
    public long               coverTime;
    public int                recommend_flag;
    public long               push_time;
    public long               weight;
    public long               coin_count;
    public long               score;
    public boolean            reverse;
    public ArrayList<VideoRecordData> recordDatas;
    public String                     recordDoneWay;
    public double                     volume_rate;
    public boolean                    recommend_video = false;

    /**
     * checkPath compares the on-disk length against this value when the reversed file or video_url
     * is chosen.
     */
    public long outFilesLength;//视频存储长度

    public long videoDuration;//录制视频时长


    /** 视频草稿 **/
    public Draft draft;
    /**
     * 视频配置信息
     * */
    public Extra extra;

    public static Video newInstance(long videoId) {
        Video video = new Video();
        video.id = videoId;
        return video;
    }

    /**
     * Order matters. The reversed file wins only when reverse is set and the file exists.
     * video_url is returned whenever it is non-empty, without any disk check. The draft path needs
     * an existing file. The stored reversePath is used as is, without being refreshed for a
     * degree.
     */
    public String getPath() {
        if (reverse && FileUtils.isFileExist(reversePath)) {
            return reversePath;
        } else if (!TextUtils.isEmpty(video_url)) {
            return video_url;
        } else if (draft != null && FileUtils.isFileExist(draft.path)) {
            return draft.path;
        } else {
            return "";
        }
    }

    /**
     * Calling getReversePath first may delete an old reversed file and clear reverse. For example,
     * if the stored path was made for another degree, the old file is removed and the result is
     * false.
     */
    public boolean isReverseAndFileExist(int videoDegree) {
        String reversePath = getReversePath(videoDegree);
        return reverse && FileUtils.isFileExist(reversePath);
    }

    /**
     * Uses the same precedence as getPath, but returns true only when the file's length is
     * positive and equals the expected size. The expected size is outFilesLength for the reversed
     * file and for video_url, and draft.length for the draft.
     */
    public boolean checkPath() {
        String path = "";
        long realFileSize = outFilesLength;
        if (reverse && FileUtils.isFileExist(reversePath)) {
            path = reversePath;
            realFileSize = outFilesLength;
        }else if (!TextUtils.isEmpty(video_url)) {
            path = video_url;
            realFileSize = outFilesLength;
        }else if (draft != null && FileUtils.isFileExist(draft.path)) {
            path = draft.path;
            realFileSize = draft.length;
        }
        long len = FileUtils.getPathLength(path);
        // With an expected size of 0, the result is always false, because len must be above 0 and
        // equal to it. A 1048576-byte draft with draft.length 1048576 passes.
        if (len > 0 && len == realFileSize) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * The reversed file's location depends on videoDegree. If a different path was stored, the old
     * file is deleted and reverse is cleared, because the reversed content no longer sits at the
     * new location. reversePath is always overwritten with the current path, so this getter has
     * side effects.
     */
    public String getReversePath(int videoDegree) {
        String currentPath = StoragePaths.getRecordReversePath(videoDegree);
        if (!TextUtils.isEmpty(reversePath) && !reversePath.equals(currentPath)) {
            FileUtils.deleteFileIfExist(reversePath);
            if (reverse) {
                reverse = false;
            }
        }
        reversePath = currentPath;
        return reversePath;
    }

    /**
     * Fills filter lazily from the last chosen filter and stores it, so later calls keep that
     * value even if the last choice changes.
     */
    public String getFilter() {
        if (TextUtils.isEmpty(filter)) {
            filter = VideoFilterData.getLastChoosedFilter();
        }
        return filter;
    }

    //默认拍的视频都美颜
    public boolean beauty = true;
    public boolean isBeauty() {
        return beauty;
    }

    /**
     * All three must be unset: id 0, no play URL from getVideoUrl, and no song.
     */
    public boolean isEmpty() {
        return 0 == id && getVideoUrl() == null && song_data == null;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    /**
     * Without extra, both dimensions fall back to 480, giving a 480x480 video.
     */
    public int getWidth() {
        return extra != null ? extra.width : 480;
    }

    public int getHeight() {
        return extra != null ? extra.height : 480;
    }

    /**
     * Never returns null. The list is created once and stored, so callers can add segments to the
     * returned list directly.
     */
    public ArrayList<VideoRecordData> getRecordDatas() {
        if (recordDatas == null) {
            recordDatas = new ArrayList<VideoRecordData>();
        }
        return recordDatas;
    }

    /**
     * Returns null when there is no extra.
     */
    public String getPreviewColor() {
        return extra != null ? extra.backcolor : null;
    }

    /**
     * A fixed constant that does not depend on getWidth or getHeight.
     */
    public static float getRatio() {
        return 0.75f;
    }

    public boolean hasContent() {
        return !TextUtils.isEmpty(content);
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getPicUrl() {
        return pic_url;
    }

    @Override
    public String getThumbUrl() {
        return thumbnail_url;
    }

    public boolean hasVoteCount() {
        return vote_count > 0;
    }

    @Override
    public String getVoteCount() {
        // Clamps a negative vote_count to 0 and writes that back to the field before formatting
        // it.
        if (vote_count < 0) vote_count = 0;
        return Integer.toString(vote_count);
    }

    @Override
    public String getVisitorsCount() {
        // Reports at least 1: a count of 0 is stored back as 1 and returned as "1".
        if (visitors_count < 1) visitors_count = 1;
        return Long.toString(visitors_count);
    }

    public boolean hasCommentCount() {
        return comment_count > 0;
    }

    public String getCommentCount() {
        return Integer.toString(comment_count);
    }

    /**
     * Always "0m"; longitude and latitude are not used.
     */
    public String getDistance() {
        return "0m";
    }

    @Override
    public long getAuthorId() {
        // Returns 0 when there is no author.
        return author != null ? author.getOriginId() : 0;
    }

    @Override
    public String getAuthorAvatar() {
        return author != null ? author.headurl : null;
    }

    @Override
    public String getAuthorName() {
        // Falls back to the localized unknown-author string, which needs the application context.
        return author != null ? author.name : AppController.getAppContext().getString(R.string.text_unknown);
    }

    /**
     * For example, name "Song" and author "Band" give "♪ Song-Band". An author alone gives "♪
     * Band". Neither gives "" with no note symbol.
     */
    public String getMusicNameAndAuthor() {
        String musicNameAndAuthor = "";
        if (song_data != null) {
            if (!TextUtils.isEmpty(song_data.name)) {
                if (!TextUtils.isEmpty(song_data.author)) {
                    musicNameAndAuthor = song_data.name + "-" + song_data.author;
                } else {
                    musicNameAndAuthor = song_data.name;
                }
            } else if (!TextUtils.isEmpty(song_data.author)) {
                musicNameAndAuthor = song_data.author;
            }
        }
        if (!TextUtils.isEmpty(musicNameAndAuthor)) {
            musicNameAndAuthor = "♪ " + musicNameAndAuthor;
        }
        return musicNameAndAuthor;
    }

    /**
     * content takes priority over the song name. Next comes the song name prefixed with a note,
     * then, for live videos only, the author name. Otherwise content is returned as it is,
     * possibly null or empty.
     */
    public String getMusicName() {
        String name = content;
        if (TextUtils.isEmpty(name) && song_data != null  && !TextUtils.isEmpty(song_data.name)) {
            name = "♪ " + song_data.name;
        }
        if (TextUtils.isEmpty(name) && isLiveVideo()) {
            name = getAuthorName();
        }
        return name;
    }

    public String getMusicAlbumPic() {
        return song_data != null ? song_data.album_pic : "";
    }

    /**
     * Two videos are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Video article = (Video) o;

        if (id != article.id) return false;

        return true;
    }

    /**
     * XOR-folds the upper and lower 32 bits of the 64-bit id, which keeps it consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Article{" +
               "voted=" + voted +
               ", forward_count=" + forward_count +
               ", vote_count=" + vote_count +
               ", author=" + author +
               ", id=" + id +
               ", pic_url='" + pic_url + '\'' +
               ", view_count=" + view_count +
               ", video_url='" + video_url + '\'' +
               ", compressed_video_url='" + compressed_video_url + '\'' +
               ", created_at=" + created_at +
               ", content='" + content + '\'' +
               ", extra=" + extra +
               ", comment_count=" + comment_count +
               ", thumbnail_url='" + thumbnail_url + '\'' +
               ", longitude='" + longitude + '\'' +
               ", latitude='" + latitude + '\'' +
               ", push_time=" + push_time +
               ", score=" + score +
               ", share=" + share +
               ", operator_right=" + operator_right +
               ", song_data=" + song_data +
               '}';
    }

    public String compressed_video_url;

    /**
     * With no compressed URL, or when not on mobile data, video_url is returned unchanged and may
     * be null.
     */
    @Override
    public String getVideoUrl() {
        String videoPlayUrl = video_url;
        if (!TextUtils.isEmpty(compressed_video_url) && AppHelper.isUseMobileTraffic()) {
            // on mobile data, prefer the compressed video unless the original is cached locally
            videoPlayUrl = FileUtils.isFileExist(MediaPathUtils.getLocalVideoFilePath(video_url)) ? video_url : compressed_video_url;
        }
        return videoPlayUrl;
    }

    public boolean isRecommendVideo() {
        return recommend_video;
    }
}
