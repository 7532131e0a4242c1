/*
 * Reads and writes plain values in the private preferences file "SSWW_SmartStorage", looked up
 * afresh on each call through the context held by MyApplication. The typed put overloads write
 * synchronously with commit and report success. The Object put writes asynchronously with apply
 * and returns nothing. Typed get overloads return the stored value or the given default, while the
 * Object get picks the getter from the default's runtime type.
 */
package com.lenovo.ssww.smartstorage.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.ssww.smartstorage.MyApplication;

public class SharedPreferencesHelper {
    private static final String SHARED_PREFERENCES_NAME = "SSWW_SmartStorage";

    /**
     * Throws ClassCastException if the key holds a non-String value; every typed getter here
     * behaves the same way on a type mismatch.
     */
    public static String get(String key, String def) {
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        return settings.getString(key, def);
    }

    /**
     * commit blocks until the write reaches disk and returns false if it fails.
     */
    public static boolean put(String key, String value) {
        Context context = MyApplication.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean get(String key, boolean def) {
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        return settings.getBoolean(key, def);
    }

    public static long get(String key, long def) {
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        return settings.getLong(key, def);
    }

    public static boolean put(String key, boolean value) {
        Context context = MyApplication.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static int get(String key, int def) {
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        return settings.getInt(key, def);
    }

    /**
     * Overload resolution picks this method for a boxed default such as Integer.valueOf(7), but a
     * primitive literal, as in get(key, 7), goes to the int overload. With a boxed 7 the code
     * calls getInt and returns an Integer. A null default, or a type such as Double, matches no
     * branch, so null is returned without any lookup.
     */
    public static Object get(String key, Object defValue) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        if (defValue instanceof String) {
            return sp.getString(key, (String) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, ((Integer) defValue).intValue());
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, ((Boolean) defValue).booleanValue());
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, ((Float) defValue).floatValue());
        } else {
            return defValue instanceof Long ? sp.getLong(key, ((Long) defValue).longValue()) : null;
        }
    }

    public static boolean put(String key, long value) {
        Context context = MyApplication.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean put(String key, int value) {
        Context context = MyApplication.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * Unlike the typed put overloads this uses apply, so the write finishes in the background and
     * no success result exists. Values outside the five handled types are stored as their toString
     * text.
     */
    public static void put(String key, Object value) {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("SSWW_SmartStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
