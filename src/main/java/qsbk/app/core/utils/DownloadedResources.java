/*
 * Keeps downloaded animation files XOR-mixed and hands out readable copies. encrypt rewrites a
 * plain file as the marker followed by the mixed bytes. getDownloadedGiftResPath returns plain
 * files unchanged; for marked ones it writes the unmixed bytes to a file of the same name under
 * the cache's "res" folder and reuses that copy while it is not older than the source. Both paths
 * read whole files into memory through ACache's helpers.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Resources (gift and theme animations) downloaded to the app's folder. They are kept encrypted
 * (the bytes mixed with the app's key, behind a marker) and opened through a plain copy in the
 * cache.
 */
public class DownloadedResources {
    /**
     * A file is taken as mixed whenever it starts with these four bytes.
     */
    private static final byte[] MAGIC = {'Q', 'E', 'N', 'C'};

    public static String getRoot() {
        return Environment.getExternalStorageDirectory() + "/Remix/.Animation/";
    }

    /**
     * A readable path of a downloaded resource (a file name or a path in the resource folder);
     * an encrypted one is first decrypted into the cache.
     */
    public static String getDownloadedGiftResPath(String name) {
        // A leading slash means an absolute path; anything else is resolved under getRoot.
        File file = name.startsWith("/") ? new File(name) : new File(getRoot(), name);
        byte[] data = read(file);
        // A missing file also returns its path unchanged, so callers may get a path that does not
        // exist.
        if (data == null || !isEncrypted(data)) {
            return file.getAbsolutePath();
        }
        Context context = AppServices.getInstance().getAppContext();
        File plain = new File(new File(context.getCacheDir(), "res"), file.getName());
        // The copy is rebuilt when it is missing or older than the source, so a re-downloaded
        // resource replaces a stale copy.
        if (!plain.exists() || plain.lastModified() < file.lastModified()) {
            plain.getParentFile().mkdirs();
            // The marker is stripped before unmixing; XOR with the same key undoes itself, so mix
            // serves both directions.
            write(plain, mix(Arrays.copyOfRange(data, MAGIC.length, data.length)));
        }
        return plain.getAbsolutePath();
    }

    /** Encrypts the file in place, unless it already is. */
    public static void encrypt(String path) {
        File file = new File(path);
        byte[] data = read(file);
        // Files that already carry the marker are left alone, so a second encrypt call does not
        // mix twice.
        if (data == null || isEncrypted(data)) {
            return;
        }
        byte[] mixed = mix(data);
        byte[] out = new byte[MAGIC.length + mixed.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        System.arraycopy(mixed, 0, out, MAGIC.length, mixed.length);
        // Overwrites the file in place; a write error is printed and the call returns normally.
        write(file, out);
    }

    private static boolean isEncrypted(byte[] data) {
        return data.length >= MAGIC.length && Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC);
    }

    private static byte[] mix(byte[] data) {
        String key = AppServices.getInstance().getKey();
        // With no app key set, the marker bytes serve as the key; the key string is turned into
        // bytes with the platform default charset.
        byte[] k = key != null && key.length() > 0 ? key.getBytes() : MAGIC;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats: with a four-byte key, data byte 5 uses key byte 1 (5 % 4).
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    private static byte[] read(File file) {
        return ACache.read(file);
    }

    private static void write(File file, byte[] data) {
        try {
            ACache.write(file, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
