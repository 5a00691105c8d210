package com.miravo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miravo.vo.sliding.SlidingMenuBean;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;

/**
 * 首页功能表格，按 ifungroup 分组（issue 5 写全）
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private final ArrayList<SlidingMenuBean> menus;

    public StickyGridAdapter(Context context, ArrayList<SlidingMenuBean> menus) {
        this.menus = menus;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("StickyGridAdapter.getView");
    }

    @Override
    public long getHeaderId(int position) {
        return menus.get(position).getIfungroup();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("StickyGridAdapter.getHeaderView");
    }
}
