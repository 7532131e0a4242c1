/*
 * Stores settings in an encrypted SharedPreferences file whose keys and values are sealed with a
 * master key held in the Android Keystore. The constructor builds the key spec, then the master
 * key, then the preferences, in that order. It keeps one Editor that every later write reuses. A
 * static instance is created by init, or lazily by getInstance, for shared access. The getValue
 * overloads read, setValue dispatches on the value's runtime type, and deleteKey removes an entry.
 */
package com.lenovo.ssww.smartstorage.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.lenovo.ssww.smartstorage.MyApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptedDataHolder {
    private static final String KEY_STORE_ALIAS = "SSWW_Encrypted_SharedPreferences";

    private static EncryptedDataHolder INSTANCE = null;

    private SharedPreferences.Editor editor;

    private SharedPreferences pref;

    /**
     * Returns the default when the key is absent; like any SharedPreferences getter, it throws
     * ClassCastException when the key holds another type.
     */
    public String getValue(String key, String defaultValue) {
        return this.pref.getString(key, defaultValue);
    }

    public boolean getValue(String key, boolean defaultValue) {
        return this.pref.getBoolean(key, defaultValue);
    }

    public long getValue(String key, long defaultValue) {
        return this.pref.getLong(key, defaultValue);
    }

    public int getValue(String key, int defaultValue) {
        return this.pref.getInt(key, defaultValue);
    }

    public EncryptedDataHolder(Context context) {
        try {
            // The file name and the key alias are the same string. Keys use AES256_SIV, which is
            // deterministic, so one key name always maps to the same stored entry; values use
            // AES256_GCM. A keystore or IO failure becomes an IllegalStateException.
            this.pref = EncryptedSharedPreferences.create(context, "SSWW_Encrypted_SharedPreferences", this.getMasterKey(context, this.createKeyGenParameterSpec()), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            this.editor = this.pref.edit();
            this.editor.apply();
        } catch (GeneralSecurityException | IOException e) {
            // the preferences cannot be opened when the keystore cannot be set up
            throw new IllegalStateException("Encrypted preferences could not be initialised", e);
        }
    }

    private KeyGenParameterSpec createKeyGenParameterSpec() {
        // MasterKey.Builder rejects a spec whose alias differs from its own, so this alias must
        // stay equal to the one in getMasterKey. The spec asks for a 256-bit GCM key, with no
        // padding, for encryption and decryption.
        return (new KeyGenParameterSpec.Builder("SSWW_Encrypted_SharedPreferences", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build();
    }

    /**
     * Built on first call from the application context; init can set it before or replace it
     * after.
     */
    public static EncryptedDataHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EncryptedDataHolder(MyApplication.getAppContext());
        }

        return INSTANCE;
    }

    private MasterKey getMasterKey(Context context, KeyGenParameterSpec spec) throws IOException, GeneralSecurityException {
        return (new androidx.security.crypto.MasterKey.Builder(context, "SSWW_Encrypted_SharedPreferences")).setKeyGenParameterSpec(spec).build();
    }

    public static void init(Context context) {
        INSTANCE = new EncryptedDataHolder(context);
    }

    public void deleteKey(String key) {
        this.editor.remove(key);
        this.editor.apply();
    }

    /**
     * A null value is ignored rather than clearing the key; use deleteKey for that. Types outside
     * the five handled ones are stored as their toString text, so a Double 1.5 becomes "1.5".
     */
    public void setValue(String key, Object value) {
        if (value == null) {
            return;
        }

        if (value instanceof String) {
            this.editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            this.editor.putInt(key, (int) value);
        } else if (value instanceof Float) {
            this.editor.putFloat(key, (float) value);
        } else if (value instanceof Long) {
            this.editor.putLong(key, (long) value);
        } else if (value instanceof Boolean) {
            this.editor.putBoolean(key, (boolean) value);
        } else {
            this.editor.putString(key, value.toString());
        }

        this.editor.apply();
        this.editor.commit();
    }
}
