/*
 * Maps a media file name or path onto the app's storage folders. Each builder joins a StoragePaths
 * root with the bare file name from FileNameUtils, so one source name gives matching paths under
 * the video, video cache, save, music and music cache roots. Existence checks build a File from
 * those paths, and the record checks classify a path by comparing it with recording output
 * locations.
 */
package qsbk.app.remix.util;

import android.text.TextUtils;

import java.io.File;

public class MediaPathUtils {

    /**
     * 获得本地视频文件路径，不论该视频文件是不是在SD卡中
     */
    public static String getLocalVideoFilePath(String videoFile) {
        String localVideoFile;
        // Empty or null input is returned unchanged instead of being placed under the video root.
        if (!TextUtils.isEmpty(videoFile)) {
            localVideoFile = StoragePaths.getVideoRoot() + File.separator + FileNameUtils.getFileName(videoFile);
        } else {
            localVideoFile = videoFile;
        }
        return localVideoFile;
    }

    public static File getLocalVideoFile(String videoFile) {
        String localVideoFile = getLocalVideoFilePath(videoFile);
        return new File(localVideoFile);
    }

    /**
     * There is no empty check here: an empty name gives new File(""), and a null name makes the
     * File constructor throw NullPointerException.
     */
    public static boolean isLocalVideoExist(String videoFile) {
        File localVideoFile = getLocalVideoFile(videoFile);
        return localVideoFile.exists();
    }

    public static String getCacheVideoFilePath(String videoFile) {
        if (!TextUtils.isEmpty(videoFile)) {
            return StoragePaths.getVideoCacheRoot() + File.separator + FileNameUtils.getFileName(videoFile);
        }

        return videoFile;
    }

    /**
     * The save and music builders have no empty check and pass any name straight to FileNameUtils.
     */
    public static String getSaveVideoFilePath(String srcVideoFile) {
        return StoragePaths.getSaveRoot() + File.separator + FileNameUtils.getFileName(srcVideoFile);
    }

    public static String getLocalMusicFilePath(String musicFile) {
        return StoragePaths.getMusicRoot() + File.separator + FileNameUtils.getFileName(musicFile);
    }

    public static File getLocalMusicFile(String musicFile) {
        String localMusicFilePath = getLocalMusicFilePath(musicFile);
        return new File(localMusicFilePath);
    }

    public static String getCacheMusicFilePath(String musicFile) {
        return StoragePaths.getMusicCacheRoot() + File.separator + FileNameUtils.getFileName(musicFile);
    }

    public static boolean isLocalMusicExist(String musicFile) {
        boolean exist = false;
        if (!TextUtils.isEmpty(musicFile)) {
            String localMusicFilePath = getLocalMusicFilePath(musicFile);
            File localMusicFile = new File(localMusicFilePath);
            exist = localMusicFile.exists();
        }
        return exist;
    }

    /**
     * Any one match makes the result true, and empty input is false. For example, a path under
     * getPieceWiseRecordOutPathRoot() is true here and also in isPiecewiseRecordVideoPath.
     */
    public static boolean isRecordRelativeVideoPath(String videoFile) {
        boolean recordRelative = false;
        if (!TextUtils.isEmpty(videoFile)) {
            String recordOutPath = StoragePaths.getRecordOutPath();
            if (videoFile.equals(recordOutPath)) {
                recordRelative = true;
            } else if (videoFile.startsWith(StoragePaths.getDraftVideoRoot()) ||
                    videoFile.startsWith(StoragePaths.getRoot() + "/Draft/Video/")) {
                recordRelative = true;
            } else if (videoFile.startsWith(StoragePaths.getPieceWiseRecordOutPathRoot())) {
                recordRelative = true;
            } else if (videoFile.startsWith(StoragePaths.getRecordReversePrefix())) {
                recordRelative = true;
            } else if (videoFile.equals(StoragePaths.getRecordFastMixPath())) {
                recordRelative = true;
            }
        }
        return recordRelative;
    }

    public static boolean isPiecewiseRecordVideoPath(String videoPath){
        if(TextUtils.isEmpty(videoPath)){
            return false;
        }
        return videoPath.startsWith(StoragePaths.getPieceWiseRecordOutPathRoot());
    }
}
