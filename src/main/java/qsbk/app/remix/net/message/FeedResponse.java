/*
 * Feed response holder: videos plus cover strings; the one-argument constructor leaves cover null.
 */
package qsbk.app.remix.net.message;

import java.util.List;

import qsbk.app.remix.model.Video;

public class FeedResponse {
    public List<String> cover;
    public List<Video> feeds;

    public FeedResponse() {
    }

    public FeedResponse(List<Video> feeds) {
        this.feeds = feeds;
    }

}
