/*
 * A base for main-screen pages, providing a null-to-empty string helper and an abstract messageDel
 * confirmation hook.
 */
package com.miravo.ui.base;

import android.app.Fragment;

/**
 * 主界面各页的基类
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 空值取 ""
     */
    public String emptyIfNull(String value) {
        return value == null || value.length() == 0 ? "" : value;
    }

    /**
     * 主界面删除功能前的确认
     */
    public abstract boolean messageDel();
}
