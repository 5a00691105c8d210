/*
 * Feeds the home grid from a list of menu beans. Each cell shows a label, and the group header for
 * a position shows that bean's group name, keyed by ifungroup through getHeaderId. Cells and
 * headers share textView, which reuses or creates a TextView and restyles it on every bind.
 */
package com.miravo.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.vo.sliding.SlidingMenuBean;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;

/**
 * 首页功能表格：每格一个功能（lable），按 ifungroup 分组，组头为 groupname
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private final Context context;
    private final ArrayList<SlidingMenuBean> menus;

    public StickyGridAdapter(Context context, ArrayList<SlidingMenuBean> menus) {
        this.context = context;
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
        // Ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = textView(convertView, R.color.home_item, 24);
        view.setGravity(Gravity.CENTER);
        view.setText(menus.get(position).getLable());
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        return menus.get(position).getIfungroup();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView view = textView(convertView, R.color.home_header, 8);
        view.setText(menus.get(position).getGroupname());
        return view;
    }

    private TextView textView(View convertView, int color, int padding) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Density is cut to an int, so at density 2.75 each unit is 2 px and a cell padding of 24
        // becomes 48 px.
        int dp = (int) context.getResources().getDisplayMetrics().density;
        view.setPadding(8 * dp, padding * dp, 8 * dp, padding * dp);
        // Background and text colour are set on every call, so a recycled view used for a cell or
        // a header never keeps the other's colour.
        view.setBackgroundColor(context.getResources().getColor(color));
        view.setTextColor(context.getResources().getColor(R.color.text));
        return view;
    }
}
