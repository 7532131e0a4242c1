/*
 * Produces random tokens: SecureRandom fills a byte array of the requested length, and toHex
 * renders each byte as two lower-case hex digits.
 */
package com.lenovo.ssww.smartstorage.utils;

import java.security.SecureRandom;

public class VerifyUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * byteCount random bytes as lower-case hex (twice as many characters).
     */
    public static String generateRandomHexToken(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return toHex(bytes);
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask widens the byte to an int in 0..255, so %02x always gives exactly two
            // digits: 10 gives 0a and -1 gives ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
