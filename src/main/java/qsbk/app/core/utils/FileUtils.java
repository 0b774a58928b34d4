/*
 * Static file helpers over java.io: existence and size checks, deleting files and folder trees,
 * reading a file as UTF-8 text, and copying or joining files. The size lookup understands the
 * piece pattern in the class comment and adds up the pieces' lengths. mergeFile finds numbered .ts
 * pieces in a folder and joins them into one file. copyfile and mergeFile share prepare, which
 * makes the target's missing parent folders, and copy, the 8 KB read-write loop that getContent
 * also uses. Every opened stream is closed in a finally block, and an IOException becomes a null
 * or false result.
 */
package qsbk.app.core.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File helpers. A recording made of pieces is named by a pattern such as
 * "/dir/clip%d.ts&0-3&": the pieces clip0.ts, clip1.ts and clip2.ts.
 */
public class FileUtils {
    /**
     * Group 1 is the name template before the closing '&' and must contain %d. Groups 2 and 3 are
     * the start and end of the index range, and the end is exclusive, so "&0-3&" means indices 0,
     * 1 and 2.
     */
    private static final Pattern PIECES = Pattern.compile("^(.*%d[^&]*)&(\\d+)-(\\d+)&$");

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The size of the file, or of all pieces a piece pattern names; 0 when missing. */
    public static long getPathLength(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        Matcher m = PIECES.matcher(path);
        if (m.matches()) {
            long total = 0;
            int from = Integer.parseInt(m.group(2));
            int to = Integer.parseInt(m.group(3));
            // Each piece's name comes from putting the index in place of %d. A missing piece adds
            // 0, because File.length gives 0 for it. When from is not below to, the loop never
            // runs and the total is 0.
            for (int i = from; i < to; i++) {
                total += new File(m.group(1).replace("%d", String.valueOf(i))).length();
            }
            return total;
        }
        // Handles a plain path, or one that does not fit the pattern; a missing file gives 0.
        return new File(path).length();
    }

    public static void deleteFileIfExist(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /** The file's text (UTF-8); null when it cannot be read. */
    public static String getContent(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                copy(in, out);
                // The whole file is buffered before decoding, so a multi-byte character split
                // across two reads is still decoded whole.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static void deleteDir(String path) {
        deleteDir(path, true);
    }

    /** Deletes everything in the folder, and the folder itself when deleteSelf. */
    public static void deleteDir(String path, boolean deleteSelf) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        // Contents are removed first because File.delete fails on a folder that is not empty. For
        // a plain file listFiles gives null, so nothing inside is touched, but with deleteSelf the
        // file itself is still deleted.
        deleteContents(dir);
        if (deleteSelf) {
            dir.delete();
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subfolder is emptied recursively before its own delete below. Failed deletes
                // are ignored, so a file that cannot be removed leaves its parent folders in
                // place.
                deleteContents(file);
            }
            file.delete();
        }
    }

    /** Copies from to to; an existing to is replaced only with overwrite. True when copied. */
    public static boolean copyfile(File from, File to, boolean overwrite) {
        if (from == null || !from.isFile() || to == null) {
            return false;
        }
        // This is checked before anything is opened, so a refused copy leaves the target
        // untouched.
        if (to.exists() && !overwrite) {
            return false;
        }
        try {
            prepare(to);
            InputStream in = new FileInputStream(from);
            try {
                // FileOutputStream truncates an existing target, which is how overwrite replaces
                // it.
                OutputStream out = new FileOutputStream(to);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the first count pieces of a recording in dir (named ...0.ts, ...1.ts, in that order)
     * into to. True when all pieces were found and written.
     */
    public static boolean mergeFile(File dir, int count, File to, boolean overwrite) {
        if (dir == null || count <= 0 || to == null || (to.exists() && !overwrite)) {
            return false;
        }
        File[] pieces = new File[count];
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        // The index is the run of digits just before ".ts": "clip12.ts" gives 12, and "7.ts" gives
        // 7 because the non-digit prefix is optional.
        Pattern piece = Pattern.compile("^(?:.*\\D)?(\\d+)\\.ts$");
        for (File file : files) {
            Matcher m = piece.matcher(file.getName());
            if (m.matches()) {
                int index = Integer.parseInt(m.group(1));
                // Indices at or past count are ignored. If two names give the same index, the one
                // listed later replaces the earlier one.
                if (index < count) {
                    pieces[index] = file;
                }
            }
        }
        // Any gap among indices 0 to count-1 fails the merge before the target is created or
        // truncated.
        for (File file : pieces) {
            if (file == null) {
                return false;
            }
        }
        try {
            prepare(to);
            OutputStream out = new FileOutputStream(to);
            try {
                // Pieces are appended in index order, not listing order, into one output stream.
                for (File file : pieces) {
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void prepare(File to) {
        File parent = to.getParentFile();
        // mkdirs creates every missing ancestor, and its result is not checked. A failure then
        // shows up as the FileNotFoundException, an IOException, from the FileOutputStream that
        // follows.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // With an 8192-byte buffer a read returns at least one byte or -1, so the loop ends only
        // at end of stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
