/*
 * Holds a list of music banners; the one-argument constructor only sets that list.
 */
package qsbk.app.remix.net.message;

import java.util.List;

import qsbk.app.remix.model.MusicBanner;

public class MusicBannerResponse {
    public List<MusicBanner> data;

    public MusicBannerResponse() {
    }

    public MusicBannerResponse(List<MusicBanner> data) {
        this.data = data;
    }
}
