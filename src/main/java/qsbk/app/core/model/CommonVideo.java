/*
 * Serializable model shared by recorded videos and live streams, filled field by field from the
 * server's data. The getters are the points subclasses override to format or choose values, so
 * display code should call them rather than read the fields. isLiveVideo tells the two kinds apart
 * by stream_id.
 */
package qsbk.app.core.model;

import java.io.Serializable;

/**
 * What a video and a live stream share: who made it, where it plays, its cover and counts, and
 * how it is shared. Subclasses override the getters to format or pick values.
 */
public class CommonVideo implements Serializable {
    public long id;
    public User author;
    public String video_url;
    public String pic_url;
    public String thumbnail_url;
    public String content;
    public int vote_count;
    public long visitors_count;
    public Share share;
    public long room_id;
    public String stream_id;
    public long game_id;
    public int mic_status;
    public String location;

    /** A live stream has a stream id; a recorded video has none. */
    public boolean isLiveVideo() {
        // A null or empty stream id both mean a recorded video.
        return stream_id != null && stream_id.length() > 0;
    }

    public String getVideoUrl() {
        return video_url;
    }

    public String getContent() {
        return content;
    }

    public String getPicUrl() {
        return pic_url;
    }

    public String getThumbUrl() {
        return thumbnail_url;
    }

    /**
     * Counts become plain decimal text, e.g. 1200 gives "1200".
     */
    public String getVoteCount() {
        return Integer.toString(vote_count);
    }

    public String getVisitorsCount() {
        return Long.toString(visitors_count);
    }

    public long getAuthorId() {
        // Without an author the id is 0 and the avatar and name are null, so callers must allow
        // for those values.
        return author != null ? author.getOriginId() : 0;
    }

    public String getAuthorAvatar() {
        return author != null ? author.headurl : null;
    }

    public String getAuthorName() {
        return author != null ? author.name : null;
    }
}
