package com.bellarix.provs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tag-length-value messages: a 4-byte header (type, total length, both big-endian) followed by
 * attributes of type (2 bytes), length (2 bytes) and value. Also the cipher of the encrypted
 * attributes.
 */
public class PacktUtilExpo {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("bellarix-prov-16".getBytes(StandardCharsets.US_ASCII), "AES");

    public static void prepareMessage(byte[] msg, int type) {
        putTwoBytes(msg, 0, type);
        putTwoBytes(msg, 2, 4);
    }

    /** Appends an attribute and adds its size to the length in the header. */
    public static void addAttr(int type, byte[] value, byte[] msg) {
        int end = twoByteToInt(msg, 2);
        putTwoBytes(msg, end, type);
        putTwoBytes(msg, end + 2, value.length);
        System.arraycopy(value, 0, msg, end + 4, value.length);
        putTwoBytes(msg, 2, end + 4 + value.length);
    }

    /** A 2-byte big-endian int attribute. */
    public static void addAttr(int type, int value, byte[] msg) {
        addAttr(type, new byte[]{(byte) (value >> 8), (byte) value}, msg);
    }

    public static int twoByteToInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
    }

    private static void putTwoBytes(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 8);
        buf[offset + 1] = (byte) value;
    }

    /** Encrypts the first len bytes of msg. */
    public static byte[] encrypt(byte[] msg, int len) {
        return crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(msg, len));
    }

    /** Decrypts the first len bytes of buf; throws IllegalArgumentException if they are not a message of encrypt. */
    public static byte[] decrypt(byte[] buf, int len) {
        return crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(buf, len));
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
