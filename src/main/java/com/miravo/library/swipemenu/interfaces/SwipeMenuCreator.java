/*
 * Fills an empty menu each time the swiped row is drawn.
 */
package com.miravo.library.swipemenu.interfaces;

import com.miravo.library.swipemenu.bean.SwipeMenu;

/**
 * 为列表行建立左滑菜单
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
