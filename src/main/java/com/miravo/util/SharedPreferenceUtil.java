/*
 * Reads and writes the app's private SharedPreferences file through the application context.
 * Missing keys fall back to "" or false.
 */
package com.miravo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.miravo.application.MappApplication;

/**
 * 应用的 SharedPreferences（文件 PREFS_NAME），取不到的字符串为 ""，布尔值为 false。
 */
public class SharedPreferenceUtil {

    public static final String PREFS_NAME = "qilibc_scm";

    private static SharedPreferences getPreferences() {
        return MappApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void SaveData(String key, String value) {
        // commit writes synchronously and blocks until the file is saved, unlike apply.
        getPreferences().edit().putString(key, value).commit();
    }

    public static String getStringData(String key) {
        return getPreferences().getString(key, "");
    }

    public static boolean getBooleanData(String key) {
        return getPreferences().getBoolean(key, false);
    }
}
