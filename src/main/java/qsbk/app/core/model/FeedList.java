/*
 * Wraps a list of LoginData; the no-arg constructor leaves feeds null.
 */
package qsbk.app.core.model;

import java.util.List;

public class FeedList {

    public FeedList(List<LoginData> feeds) {
        this.feeds = feeds;
    }

    public FeedList() {
    }

    public List<LoginData> feeds;
}
