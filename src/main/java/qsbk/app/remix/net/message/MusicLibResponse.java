/*
 * Holds a list of music libraries in lib_list, set directly or by the constructor.
 */
package qsbk.app.remix.net.message;

import java.util.List;

import qsbk.app.remix.model.MusicLib;

public class MusicLibResponse {
    public List<MusicLib> lib_list;

    public MusicLibResponse() {
    }

    public MusicLibResponse(List<MusicLib> lib_list) {
        this.lib_list = lib_list;
    }

}
