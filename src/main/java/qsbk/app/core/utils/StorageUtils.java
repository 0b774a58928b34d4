/*
 * Small storage helpers: making a folder together with its missing parents, checking that external
 * storage is mounted, and creating a new empty file.
 */
package qsbk.app.core.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Folders and files on the device's storage.
 */
public class StorageUtils {

    public static void createFolder(String path) {
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A new empty file name in folder path (made if needed), replacing an old one; null on failure. */
    public static File createNewFile(String path, String name) {
        createFolder(path);
        File file = new File(path, name);
        try {
            // An old file is removed first so the new one starts empty. If it still exists,
            // createNewFile returns false and null is returned.
            if (file.exists()) {
                file.delete();
            }
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
