/*
 * Plain holder for one swipe menu button, read by the list when it draws the opened row: the icon
 * is a drawable resource id, the background fills the button and the width in pixels sets its
 * size.
 */
package com.miravo.library.swipemenu.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 左滑菜单项：背景、宽度（像素）、图标
 */
public class SwipeMenuItem {

    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
