/*
 * Maps each key to one file in a folder and returns null for entries that are missing or
 * unreadable. put stores UTF-8 bytes through the static write helper, and a null value deletes the
 * entry instead. The getters go through read and then decode, parse or deserialize the bytes.
 * DownloadedResources also uses the static read and write helpers for arbitrary files.
 */
package qsbk.app.core.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A small disk cache: one file per key in a folder. Values are strings (or serialized objects)
 * and stay until they are replaced or removed.
 */
public class ACache {
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    /** The cache in the app's cache folder. */
    public static ACache get(Context context) {
        // Each call builds a new instance over the same folder, so instances share contents only
        // through the disk.
        return get(new File(context.getCacheDir(), "ACache"));
    }

    /** The cache in the folder given; throws RuntimeException when it cannot be made. */
    public static ACache get(File dir) {
        // An existing folder is used as it is; a missing one that mkdirs cannot create throws.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + dir.getAbsolutePath());
        }
        return new ACache(dir);
    }

    /** The file that holds key's value. */
    public File file(String key) {
        // The name is the decimal String.hashCode, so "abc" maps to file "96354" and keys with
        // equal hash codes share a file; a null key throws NullPointerException.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            write(file(key), value.getBytes("UTF-8"));
        } catch (IOException e) {
            // Write failures are printed and swallowed, and put returns normally.
            e.printStackTrace();
        }
    }

    public String getAsString(String key) {
        byte[] data = read(file(key));
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public int getAsInt(String key, int defValue) {
        String value = getAsString(key);
        if (value == null) {
            return defValue;
        }
        try {
            // Whitespace is trimmed first, so " 42\n" reads as 42; non-integer text or an
            // out-of-range number gives defValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String value = getAsString(key);
        if (value == null) {
            return null;
        }
        try {
            // Text that is valid JSON but not an array, such as an object, also gives null.
            return new JSONArray(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A value stored as a serialized object; null when there is none or it is not one. */
    public Object getAsObject(String key) {
        // Raw bytes are read here, so text stored with put fails the stream header check and
        // yields null through the IOException branch.
        byte[] data = read(file(key));
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public boolean remove(String key) {
        // False when there was no file or it could not be deleted.
        return file(key).delete();
    }

    static void write(File file, byte[] data) throws IOException {
        // Truncates any existing file; the stream is closed even when writing fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    static byte[] read(File file) {
        // Missing paths and directories give null.
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int off = 0;
                // Loops because a single read may return fewer bytes than asked for.
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    // If the file shrinks meanwhile, the loop stops at end of stream and the rest
                    // of the array stays zero.
                    if (n < 0) break;
                    off += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
