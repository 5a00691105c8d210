/*
 * Ordered items of one row's swipe menu; an item's place in the list is the index passed to click
 * listeners.
 */
package com.miravo.library.swipemenu.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表行的左滑菜单
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
