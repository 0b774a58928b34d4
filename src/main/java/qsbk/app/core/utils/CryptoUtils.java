/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding and returns Base64 without line
 * breaks; init throws unless the key's UTF-8 bytes are 16, 24 or 32 long.
 */
package qsbk.app.core.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the server must read but nobody on the way: AES with the given key, as Base64.
 */
public class CryptoUtils {

    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
