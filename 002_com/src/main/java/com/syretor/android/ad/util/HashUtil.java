/*
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-1 and returns the digest as lowercase hex, 32
 * or 40 characters. Any failure, including a null text, returns an empty string.
 */
package com.syretor.android.ad.util;

import java.security.MessageDigest;

public class HashUtil {

    public static String md5(String text) {
        return hash("MD5", text);
    }

    public static String sha1(String text) {
        return hash("SHA-1", text);
    }

    private static String hash(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The mask and %02x keep two digits per byte: byte -1 gives "ff" and 5 gives "05".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
