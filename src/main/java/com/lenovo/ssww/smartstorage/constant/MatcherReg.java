package com.lenovo.ssww.smartstorage.constant;

import java.util.regex.Pattern;

/**
 * Input checks for names and the safe-box password. Quotes and backslashes are checked by the
 * callers themselves.
 */
public class MatcherReg {

    /**
     * Punctuation and symbols, ASCII and full-width, that names and passwords may not contain.
     * Letters, digits, spaces, '-', '_' and '.' are allowed.
     */
    private static final Pattern SPECIAL_CHAR = Pattern.compile(
            "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘’；：“”。，、？《》]");

    /**
     * 6 to 20 characters with at least one letter and one digit.
     */
    private static final Pattern PVT_FORMAT = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d).{6,20}$");

    public static boolean isSpecialChar(String str) {
        return str != null && SPECIAL_CHAR.matcher(str).find();
    }

    public static boolean isMatchPvtFormat(String str) {
        return str != null && PVT_FORMAT.matcher(str).matches();
    }
}
