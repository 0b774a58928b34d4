/*
 * Holds a list of songs, set directly or through the one-argument constructor.
 */
package qsbk.app.remix.net.message;

import java.util.List;

import qsbk.app.remix.model.Music;

public class MusicListResponse {
    public List<Music> songs;

    public MusicListResponse() {
    }

    public MusicListResponse(List<Music> songs) {
        this.songs = songs;
    }

}
