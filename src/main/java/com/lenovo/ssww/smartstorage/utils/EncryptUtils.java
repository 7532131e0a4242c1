/*
 * Derives a PIN hash with PBKDF2 for storing or comparing.
 */
package com.lenovo.ssww.smartstorage.utils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptUtils {

    /**
     * PBKDF2WithHmacSHA256 of the PIN with the salt's UTF-8 bytes, a 256-bit key as lower-case hex.
     */
    public static String getEncryptedPassword(String pin, String salt, int iterations)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The result depends only on pin, salt and iterations, so equal inputs always give the
        // same string. The key length of 256 bits gives 64 hex characters.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return VerifyUtils.toHex(key);
    }
}
