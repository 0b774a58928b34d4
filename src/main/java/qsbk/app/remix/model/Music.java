/*
 * Serializable music track model that also carries playback state and local cache tracking.
 * Identity is the id alone: equals, hashCode and isTheSameMusic compare only id, and the reserved
 * EMPTY_MUSIC_ID marks the no-music choice built by getEmptyMusic. The local cache path comes from
 * song_url through MediaPathUtils. The existence checks set cacheCompleted as a side effect, and
 * saveToLocal acts only after one of them has found the file. getPath prefers an existing draft
 * file over the cached download.
 */
package qsbk.app.remix.model;

import android.text.TextUtils;

import com.qiushibaike.statsdk.StatsAgent;

import java.io.File;
import java.io.Serializable;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppHelper;
import qsbk.app.remix.util.MediaPathUtils;

public class Music implements Serializable {
    public String album;
    public String song_url;  //音乐原始URL 。可能为空，但不代表不是音乐，需要id判空
    public String name;
    public String lyrics;
    public String author;
    public String album_pic;  //音乐封面
    public String id;
    public String lyrics_time;
    public Draft draft;
    /**
     * 表示音乐每拍的时间。
     */
    public int[] beats;


    /**
     * Only 0, 1 and 2 are set, through reset, setPlaying and setPause; this field and
     * cacheCompleted are not transient, so they travel with the serialized object.
     */
    private int status; // 音乐状态: 0.未初始化 1.正在播放 2.已暂停
    /**
     * 本地缓存是否完成
     * */
    private boolean cacheCompleted = false;

    public static final String EMPTY_MUSIC_ID = "remix_empty_music_id";

    public boolean isInit() {
        return status == 0;
    }

    public void reset(){
        status = 0;
        cacheCompleted = false;
    }

    public boolean isPlaying() {
        return status == 1;
    }

    public void setPlaying() {
        status = 1;
    }

    public boolean isPause() {
        return status == 2;
    }

    public void setPause() {
        status = 2;
    }

    public boolean isValid() {
        // Needs an id plus either a song_url or the empty-music marker; for example id
        // EMPTY_MUSIC_ID with no URL is valid, while any other id with an empty URL is not.
        return !TextUtils.isEmpty(id) && (!TextUtils.isEmpty(song_url) || isEmptyMusic());
    }

    public boolean hasDraft() {
        return draft != null && FileUtils.isFileExist(draft.path);
    }

    public boolean isTheSameMusic(Music music) {
        return this.equals(music);
    }

    public String getLocalFilePathIfExist(){
        File localFile = getLocalFile();
        // Updates cacheCompleted to match what it finds, so a later saveToLocal acts only if the
        // file was present.
        if(localFile == null || !localFile.exists()){
            setCacheCompleted(false);
            return null;
        }else{
            setCacheCompleted(true);
            return localFile.getAbsolutePath();
        }
    }

    public boolean isLocalFileExist(){
        File localFile = getLocalFile();
        // Same check as getLocalFilePathIfExist but returns a boolean; an empty song_url gives
        // false.
        boolean exist = (localFile != null && localFile.exists())? localFile.exists():false;
        setCacheCompleted(exist);
        return exist;
    }

    public File getLocalFile() {
        String localFilePath = getLocalFilePath();
        return !TextUtils.isEmpty(localFilePath) ? new File(localFilePath) : null;
    }

    public String getLocalFilePath() {
        return !TextUtils.isEmpty(song_url) ? MediaPathUtils.getLocalMusicFilePath(song_url) : null;
    }

    public void deleteLocalCacheFile() {
        FileUtils.deleteFileIfExist(getLocalFilePath());
    }

    public void saveToLocal() {
        // Skips the save unless an earlier existence check set cacheCompleted; reset clears that
        // flag.
        if(cacheCompleted){
            AppHelper.saveMusicFileToLocal(song_url);
        }
    }

    public String getPath() {
        // The empty-music marker has no file, so it returns null without logging.
        if (!isEmptyMusic()) {
            if (draft != null && FileUtils.isFileExist(draft.path)) {
                return draft.path;
            } else {
                String localFilePath = getLocalFilePath();
                if (FileUtils.isFileExist(localFilePath)) {
                    return localFilePath;
                } else {
                    // Records a stats event carrying the URL when neither file exists, then falls
                    // through to return null.
                    StatsAgent.onEvent(AppController.getAppContext(), "video_edit_music_path_empty", song_url);
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Music music = (Music) o;

        // Double negation: true when both ids are null or the ids are equal.
        return !(id != null ? !id.equals(music.id) : music.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Music{" +
                "album='" + album + '\'' +
                ", song_url='" + song_url + '\'' +
                ", name='" + name + '\'' +
                ", lyrics='" + lyrics + '\'' +
                ", author='" + author + '\'' +
                ", album_pic='" + album_pic + '\'' +
                ", id='" + id + '\'' +
                ", lyrics_time='" + lyrics_time + '\'' +
                '}';
    }

    public void setCacheCompleted(boolean cacheCompleted) {
        this.cacheCompleted = cacheCompleted;
    }

    public boolean isCacheCompleted() {
        return cacheCompleted;
    }

    public static Music getEmptyMusic(){
        // Uses the signed-in user's headurl as the cover, or null when no user is returned.
        User user = AccountManager.getInstance().getUser();
        String avatar = user != null ? user.headurl : null;
        Music emptyMusic = new Music();
        emptyMusic.id = EMPTY_MUSIC_ID;
        emptyMusic.album_pic = avatar;
        emptyMusic.name = AppController.getAppContext().getString(R.string.video_record_empty_music);
        return emptyMusic;
    }

    public boolean isEmptyMusic(){
        return EMPTY_MUSIC_ID.equals(id);
    }
}
