/*
 * Receives taps on swipe menu items; the menu is already closed when it is called.
 */
package com.miravo.library.swipemenu.interfaces;

import com.miravo.library.swipemenu.bean.SwipeMenu;

/**
 * 左滑菜单项点击：position 为数据行，index 为菜单项
 */
public interface OnMenuItemClickListener {

    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
