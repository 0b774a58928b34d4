/*
 * Builds every file path the app uses from three roots: the app folder on external storage, the
 * app folder inside the public DCIM folder, and the app's private cache folder. Paths are plain
 * strings built anew on each call, so nothing is cached and a change of storage state shows on the
 * next call. Getters that go through folder() create their folder as a side effect of being asked;
 * the others only return a path and leave creating it to the caller. The record work folder is the
 * one area this class also deletes.
 */
package qsbk.app.remix.util;

import android.os.Environment;

import java.io.File;

import qsbk.app.remix.AppController;

/**
 * Where the app keeps its files. Shared storage holds the app folder (downloaded videos and songs,
 * the record work files, error copies, the update apk) and the gallery folder (saved videos and
 * pictures, drafts); partial downloads live in the app's cache folder.
 */
public class StoragePaths {

    private static final String APP_FOLDER = "Remix";

    public static String getRoot() {
        // Asking for the root creates the app folder, so every path below it has an existing
        // parent.
        return folder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_FOLDER);
    }

    /**
     * The gallery folder for videos and pictures the user saves.
     */
    public static String getSaveRoot() {
        // Asking for the save root creates the gallery folder, so draft paths below it have a
        // parent.
        return folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/" + APP_FOLDER);
    }

    /**
     * Fully downloaded videos.
     */
    public static String getVideoRoot() {
        return getRoot() + "/Video";
    }

    /**
     * Videos being downloaded while they play.
     */
    public static String getVideoCacheRoot() {
        // Lies in the app's private cache, which the system may clear when space runs low; the
        // video subfolder is not created here.
        return AppController.getAppContext().getCacheDir().getAbsolutePath() + "/video";
    }

    /**
     * Fully downloaded songs.
     */
    public static String getMusicRoot() {
        return getRoot() + "/Music";
    }

    /**
     * Songs being downloaded while they play.
     */
    public static String getMusicCacheRoot() {
        // Not created here, like the video cache folder.
        return AppController.getAppContext().getCacheDir().getAbsolutePath() + "/music";
    }

    /**
     * Copies of recorded files the player could not read.
     */
    public static String getErrorRoot() {
        return folder(getRoot() + "/Error");
    }

    /**
     * The image disk cache.
     */
    public static String getImageCacheDir() {
        // The leading dot makes it a hidden folder; this getter does not create it.
        return getRoot() + "/.Image";
    }

    /**
     * Drafts: the clips and songs of each draft and the draft list. The old drafts in the app
     * folder (Draft/Video, Draft/Cache) are moved here at start.
     */
    public static String getDraftRoot() {
        return getSaveRoot() + "/.Draft";
    }

    public static String getDraftVideoRoot() {
        return getDraftRoot() + "/Video";
    }

    public static String getDraftMusicRoot() {
        return getDraftRoot() + "/Music";
    }

    public static String getDraftCacheRoot() {
        return getDraftRoot() + "/Cache";
    }

    private static String getRecordRoot() {
        // Every record path below goes through here, so asking for any of them creates .Record.
        return folder(getRoot() + "/.Record");
    }

    public static String getRecordOutPath() {
        return getRecordRoot() + "/record.mp4";
    }

    public static String getRecordFastMixPath() {
        return getRecordRoot() + "/fast_mix.mp4";
    }

    public static String getRecordReversePrefix() {
        return getRecordRoot() + "/reverse_";
    }

    /**
     * The reversed copy of clip index.
     */
    public static String getRecordReversePath(int index) {
        // Index 2 gives .../.Record/reverse_2.mp4.
        return getRecordReversePrefix() + index + ".mp4";
    }

    /**
     * The folder of the pieces recorded for all clips.
     */
    public static String getPieceWiseRecordOutPathRoot() {
        return getRecordRoot() + "/Piece";
    }

    /**
     * The folder of the pieces recorded for clip index.
     */
    public static String getPieceWiseRecordOutPathRoot(int index) {
        // Index 3 gives and creates .../.Record/Piece/3, and mkdirs makes the shared Piece folder
        // with it.
        return folder(getPieceWiseRecordOutPathRoot() + "/" + index);
    }

    /**
     * What the pieces of clip index are named after: the recorder writes piece i as prefix + i +
     * ".ts", so the pieces of a folder are 0.ts, 1.ts, ...
     */
    public static String getPieceWiseRecordOutPathPrefix(int index) {
        // The trailing slash lets the piece number append straight into the folder: for index 3,
        // piece 0 becomes .../Piece/3/0.ts.
        return getPieceWiseRecordOutPathRoot(index) + "/";
    }

    /**
     * The encoded video being uploaded; kept apart from the record files, which are deleted while
     * an upload may still run.
     */
    public static String getRecordUploadPath() {
        // .Upload sits beside .Record, so deleteRecordFiles leaves the upload file alone.
        return folder(getRoot() + "/.Upload") + "/upload.mp4";
    }

    /**
     * Deletes the work files of the last recording: the pieces, the reversed clips and the mixes.
     */
    public static void deleteRecordFiles() {
        // getRecordRoot recreates .Record just before the delete removes it; the next record path
        // call makes it again.
        delete(new File(getRecordRoot()));
    }

    /**
     * The folders the callers write into directly are made when their path is asked for.
     */
    private static String folder(String path) {
        // The result of mkdirs is ignored, so the path is returned even when the folder could not
        // be made, for example with no storage present.
        new File(path).mkdirs();
        return path;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion; children go first because File.delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures are ignored, and anything that cannot be deleted stays in place.
        file.delete();
    }
}
