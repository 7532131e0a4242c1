/*
 * check gets the signer certificates from PackageManager and hashes each with SHA-256. It formats
 * each digest as colon-separated upper-case hex pairs and compares the result, ignoring case, with
 * the fingerprint given to the constructor. Every signer has to match, so with several signers one
 * mismatch fails.
 */
package com.lenovo.ssww.smartstorage.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Compares the SHA-256 fingerprint ("AA:BB:...") of the certificate the app is signed with to the
 * expected one. No certificate, or a certificate that cannot be read, fails the check.
 */
public class SignCheck {

    private final Context mContext;
    private final String mExpected;

    public SignCheck(Context context, String sha256Fingerprint) {
        mContext = context;
        mExpected = sha256Fingerprint;
    }

    public boolean check() {
        Signature[] signatures = getSignatures();
        // A null expected fingerprint also fails, so the check never passes without one.
        if (signatures == null || signatures.length == 0 || mExpected == null) {
            return false;
        }
        try {
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                // Ignoring case lets the expected value be given in lower-case hex.
                if (!mExpected.equalsIgnoreCase(fingerprint(digest))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private Signature[] getSignatures() {
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            // From Android P on, GET_SIGNING_CERTIFICATES with getApkContentsSigners is used;
            // older releases use the deprecated GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                // A null signingInfo yields no signers, and check then fails.
                return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            }
            return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String fingerprint(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            // b & 0xff turns the signed byte into 0–255, so -1 prints as FF; %02X pads each byte
            // to two digits.
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }
}
