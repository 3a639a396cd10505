/*
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-256 and returns lower-case hex, 32 or 64
 * characters long.
 */
package com.app.devlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String Md5(String text) {
        return digest("MD5", text);
    }

    public static String getSHA256StrJava(String text) {
        return digest("SHA-256", text);
    }

    /**
     * Lower-case hex of the digest.
     */
    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a", and a negative byte such as
                // -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
