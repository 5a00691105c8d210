/*
 * Callbacks for a released pull down at the top of the list and up at its bottom.
 */
package com.miravo.library.pulltorefresh.interfaces;

/**
 * 列表下拉刷新、上拉加载更多
 */
public interface IXListViewListener {

    void onRefresh();

    void onLoadMore();
}
