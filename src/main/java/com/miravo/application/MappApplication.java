/*
 * Keeps a static handle to the application object for code that has no Context, and holds a list
 * of Activity instances added and removed by callers.
 */
package com.miravo.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：保存全局实例，并记录已打开的 Activity。
 */
public class MappApplication extends Application {

    private static MappApplication instance;

    private final List<Activity> activityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getContext depend on this; getContext dereferences instance, so it needs
        // onCreate to have run.
        instance = this;
    }

    public static MappApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public void addActivity(Activity activity) {
        // Adding the same Activity twice keeps one entry.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }
}
