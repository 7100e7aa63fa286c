/*
 * Hex, MD5 and Triple DES helpers. md5 hashes a string's UTF-8 bytes and renders the digest with
 * bytes2HexString, while hexString2Bytes reverses that encoding.
 */
package com.sylemex.kit;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptKit {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex characters; null for null.
     */
    public static String md5(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A new instance per call, since a MessageDigest keeps state and is not thread-safe.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bytes2HexString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    public static String bytes2HexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte -1 (0xff) gives indexes 15 and 15, "ff".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Reads two hex characters (either case) per byte.
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd length drops the last character; a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // E.g. "ff" parses to 255, which the cast turns into -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Triple DES (DESede/ECB/PKCS5Padding) decryption with a 24-byte key.
     */
    public static byte[] decrypt3DES(byte[] data, byte[] key) {
        try {
            // ECB decrypts each 8-byte block on its own, with no IV.
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or bad padding surfaces as this exception.
            throw new IllegalArgumentException("3DES decryption failed", e);
        }
    }

}
