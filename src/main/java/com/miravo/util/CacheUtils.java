/*
 * Serializes an object to a file named by key in the app's files directory, replacing any earlier
 * file, and reads it back. Failures on either side are only logged. Reading returns null when the
 * file is missing or cannot be deserialized, so callers must treat null as not cached.
 */
package com.miravo.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 对象缓存：序列化到应用文件目录下以 key 命名的文件
 */
public class CacheUtils {

    // 登录结果
    public static final String LOGIN_RESULT = "version_updata";

    public static void saveObject(Context context, Serializable obj, String key) {
        // try-with-resources closes the stream even when writing fails.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), key)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            QLLog.d(context, "CacheUtils", e.getMessage());
        }
    }

    public static Object readObject(Context context, String key) {
        File file = new File(context.getFilesDir(), key);
        // A missing file is the normal empty case and returns without logging.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            QLLog.d(context, "CacheUtils", e.getMessage());
            return null;
        }
    }
}
