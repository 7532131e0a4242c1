package com.lenovo.ssww.smartstorage.utils;

import com.lenovo.ssww.smartstorage.constant.Constants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signature of a device request: MD5 (lower-case hex) of the parameters sorted by key as
 * "k1=v1&k2=v2&", then "ret=" + session + "&app_sec=" + device sid. Null values count as "".
 */
public class PcServerSignUtils {

    public static String getEndSign(String eliSt, String sid, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                sb.append(entry.getKey()).append('=').append(nonNull(entry.getValue())).append('&');
            }
        }
        sb.append(Constants.PC_SIGN_VT2).append(nonNull(eliSt))
                .append(Constants.PC_SIGN_VT1).append('=').append(nonNull(sid));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return VerifyUtils.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
