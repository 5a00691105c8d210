/*
 * Reports a click as too fast when it comes within 800 ms of the previous check, using one static
 * timestamp shared by every caller.
 */
package com.miravo.ui.base;

/**
 * 防止按钮连续点击
 */
public class UtilsCli {

    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        boolean fast = time - lastClickTime < 800;
        // The timestamp is updated even for rejected clicks. For example, checks at 0, 500 and
        // 1400 ms return false, true and false.
        lastClickTime = time;
        return fast;
    }
}
