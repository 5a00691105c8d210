/*
 * Routes every touch through onTouchEvent, which measures the drag from the last down point and
 * then either updates the header text, calls the IXListViewListener, or records the swiped row in
 * menuPosition. setAdapter wraps the caller's adapter in MenuAdapter. showMenu only sets
 * menuPosition and asks that wrapper to redraw, so at most one row shows its menu at a time. On
 * release, pull, load and swipe are checked in that order, so one gesture triggers only one of
 * them.
 */
package com.miravo.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.library.pulltorefresh.interfaces.IXListViewListener;
import com.miravo.library.swipemenu.bean.SwipeMenu;
import com.miravo.library.swipemenu.bean.SwipeMenuItem;
import com.miravo.library.swipemenu.interfaces.OnMenuItemClickListener;
import com.miravo.library.swipemenu.interfaces.SwipeMenuCreator;
import com.miravo.qilibcScmBIP.R;

/**
 * 可下拉刷新、左滑出菜单的列表。
 * 列表第一行是刷新提示的表头（平时不显示），所以行点击的 position 比数据行大 1。
 * 在列表顶部下拉超过 PULL_DP 后松开：回调 onRefresh，提示“正在刷新”，直到 stopRefresh；
 * 开启上拉加载时在底部上拉后松开回调 onLoadMore。
 * 在一行上左滑超过 SWIPE_DP：该行右侧显示 SwipeMenuCreator 建立的菜单，点菜单项回调 onMenuItemClick(数据行, 菜单, 菜单项序号)。
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    /**
     * Thresholds are in dp, and dp() converts them for the screen, so at density 2 a pull must
     * pass 120 px and a swipe 80 px.
     */
    private static final int PULL_DP = 60;
    private static final int SWIPE_DP = 40;

    /**
     * Text row added as the list header; its visibility also serves as the flag that a pull
     * gesture is in progress, which the release branch checks.
     */
    private final TextView header;
    private IXListViewListener listener;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private boolean pullRefreshEnable;
    private boolean pullLoadEnable;
    /**
     * True from the release that calls onRefresh until stopRefresh, so a second pull neither shows
     * the header nor fires again meanwhile.
     */
    private boolean refreshing;
    private float downX;
    private float downY;
    /**
     * downPosition is the data-row index under the last down touch, and is negative for the header
     * row or empty space; menuPosition is the row whose menu is open, or INVALID_POSITION.
     */
    private int downPosition = INVALID_POSITION;
    private int menuPosition = INVALID_POSITION;
    /**
     * Wrapper handed to the ListView; it is null when no adapter is set, and then the swipe branch
     * never opens a menu.
     */
    private MenuAdapter menuAdapter;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, dp(12), 0, dp(12));
        header.setVisibility(View.GONE);
        LinearLayout headerRow = new LinearLayout(context); // the list still measures a gone header row itself
        headerRow.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added with isSelectable false, so the header row cannot be clicked; it still takes list
        // position 0, which is why onTouchEvent subtracts getHeaderViewsCount to get data rows.
        addHeaderView(headerRow, null, false);
    }

    private int dp(int dp) {
        // The int cast rounds toward zero, so 60 dp at density 1.5 gives 90 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every adapter is wrapped so that its rows can carry a menu; a null adapter clears the
        // list and the wrapper.
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        this.pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        this.pullLoadEnable = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the header and clears the refreshing state so that the next pull can fire onRefresh
     * again.
     */
    public void stopRefresh() {
        refreshing = false;
        header.setVisibility(View.GONE);
    }

    public void stopLoadMore() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Offsets from the previous down point; on ACTION_DOWN they are stale but unused, because
        // only MOVE, UP and CANCEL read them.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Converts the list position to a data-row index: a touch on the header gives -1,
                // and empty space gives INVALID_POSITION minus the header count, which is -2.
                downPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                // A new touch outside the open menu's row closes the menu; a touch on the same row
                // leaves it open so its items stay clickable.
                if (menuPosition != INVALID_POSITION && downPosition != menuPosition) {
                    showMenu(INVALID_POSITION);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a mainly downward drag with the list at its top shows the header, and the
                // text switches to the release prompt once dy passes PULL_DP in pixels, for
                // example 130 px down and 10 px sideways at density 2.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && dy > Math.abs(dx)) {
                    header.setVisibility(View.VISIBLE);
                    header.setText(dy > dp(PULL_DP) ? R.string.pull_release : R.string.pull_down);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A visible header means a pull was in progress: releasing past the threshold with
                // a listener set starts refreshing, and anything else hides the header again.
                if (header.getVisibility() == View.VISIBLE && !refreshing) {
                    if (dy > dp(PULL_DP) && listener != null) {
                        refreshing = true;
                        header.setText(R.string.pull_refreshing);
                        listener.onRefresh();
                    } else {
                        header.setVisibility(View.GONE);
                    }
                } else if (pullLoadEnable && listener != null && -dy > dp(PULL_DP) && getLastVisiblePosition() == getCount() - 1) {
                    // Load more needs an upward drag past PULL_DP while the last list position is
                    // visible; the header row counts in getCount.
                    listener.onLoadMore();
                } else if (menuCreator != null && -dx > dp(SWIPE_DP) && -dx > Math.abs(dy)
                        && downPosition >= 0 && menuAdapter != null && downPosition < menuAdapter.getCount()) {
                    // A left swipe longer than SWIPE_DP, mostly horizontal and on a real data row,
                    // opens that row's menu; returning without calling super keeps the release
                    // from reaching the ListView.
                    showMenu(downPosition);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only records the row and redraws through the wrapper; INVALID_POSITION closes any open menu.
     */
    private void showMenu(int position) {
        menuPosition = position;
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 每行是 [原行 | 菜单]，菜单只在左滑的那一行显示
     */
    private class MenuAdapter extends BaseAdapter {

        /**
         * The caller's adapter; count, items and ids pass straight through, so wrapper positions
         * equal the caller's data-row positions.
         */
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // When the caller's data changes, the open menu is closed because its row may now hold
            // other data; both kinds of change are forwarded so the list redraws.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    menuPosition = INVALID_POSITION;
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are LinearLayouts made here. A recycled row's first child is the caller's
            // previous view, and it is handed back to the caller's adapter for reuse before the
            // row is emptied.
            LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(getContext());
            View content = adapter.getView(position, row.getChildCount() > 0 ? row.getChildAt(0) : null, row);
            row.removeAllViews();
            // Width 0 with weight 1 lets the content fill whatever space the fixed-width menu
            // items leave.
            row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (position == menuPosition && menuCreator != null) {
                // The creator builds the menu afresh each time the open row is drawn and gets no
                // row data, so every row gets the same menu.
                final SwipeMenu menu = new SwipeMenu();
                menuCreator.create(menu);
                for (int i = 0; i < menu.getMenuItems().size(); i++) {
                    final int index = i;
                    SwipeMenuItem item = menu.getMenuItems().get(i);
                    ImageView view = new ImageView(getContext());
                    view.setImageResource(item.getIcon());
                    view.setBackground(item.getBackground());
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the menu first, then reports the data-row position and the
                            // item's index in creation order.
                            showMenu(INVALID_POSITION);
                            if (onMenuItemClickListener != null) {
                                onMenuItemClickListener.onMenuItemClick(position, menu, index);
                            }
                        }
                    });
                    // Item width is in pixels, and an item whose width was never set gets 0.
                    row.addView(view, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
            return row;
        }
    }
}
