/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and writes them as 32
 * lowercase hex characters. Failing to get the algorithm or to read the input gives null.
 */
package qsbk.app.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex.
 */
public class Md5Utils {

    public static String encryptMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // UnsupportedEncodingException from getBytes is an IOException, which is why the catch
            // includes IOException.
            return hex(md.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /** The file's digest; null when it cannot be read. */
    public static String getMd5ByFile(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The file is read in 8 KB blocks, so its size does not limit memory.
                while ((n = in.read(buffer)) > 0) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf after the shift drops the sign extension of negative bytes, and
            // forDigit gives lowercase letters, so the byte 0xAB becomes "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
