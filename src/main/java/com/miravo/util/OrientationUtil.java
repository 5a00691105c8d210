/*
 * Locks the whole process to one screen orientation. The first detect call reads the current
 * configuration and stores landscape or portrait, and every later apply reuses that stored value.
 * Every activity therefore shares the orientation seen at first detection until reset clears it.
 */
package com.miravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 首次检测时按当前屏幕方向锁定竖/横屏，之后保持不变。
 */
public class OrientationUtil {

    /**
     * Null means not yet detected; once set it stays fixed for the process unless reset is called.
     */
    private static Integer sLockedOrientation;

    /**
     * 按当前配置固定为竖屏 {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT} 或横屏
     * {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}，仅首次调用生效。
     */
    public static void detect(Context context) {
        if (sLockedOrientation != null) {
            return;
        }
        sLockedOrientation = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * 按锁定的方向设置 Activity 的屏幕方向。
     */
    public static void apply(Activity activity) {
        // Calling detect here means apply alone is enough, and the first activity to apply decides
        // the orientation for all later ones.
        detect(activity);
        if (sLockedOrientation != null) {
            activity.setRequestedOrientation(sLockedOrientation);
        }
    }

    /** 清空锁定的方向 */
    public static void reset() {
        sLockedOrientation = null;
    }

    /** @return {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT} 或 {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}，未调用 detect 时为 null */
    public static Integer getLockedOrientation() {
        return sLockedOrientation;
    }
}
