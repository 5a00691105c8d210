package com.miravo.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.miravo.library.pulltorefresh.interfaces.IXListViewListener;
import com.miravo.library.swipemenu.interfaces.OnMenuItemClickListener;
import com.miravo.library.swipemenu.interfaces.SwipeMenuCreator;

/**
 * 可下拉刷新、左滑出菜单的列表（issue 6 写全）
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
    }

    public void setPullRefreshEnable(boolean enable) {
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void setXListViewListener(IXListViewListener listener) {
    }

    public void stopRefresh() {
    }

    public void stopLoadMore() {
    }
}
