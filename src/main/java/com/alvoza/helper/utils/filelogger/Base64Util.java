/*
 * Converts text to and from Base64 over its UTF-8 bytes, using NO_WRAP so the encoded string
 * contains no line breaks.
 */
package com.alvoza.helper.utils.filelogger;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {
    public static String encodeWord(String word) {
        byte[] wordByte = word.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(wordByte, Base64.NO_WRAP);
    }

    public static String decodeWord(String stringSequence) {
        return new String(Base64.decode(stringSequence, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
