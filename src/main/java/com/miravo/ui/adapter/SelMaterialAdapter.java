/*
 * Single-line string list that marks the row equal to selected as activated; when selected is
 * null, no row is marked.
 */
package com.miravo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * 选择列表（一行一项），selected 为当前选中的一项（可为 null）
 */
public class SelMaterialAdapter extends ArrayAdapter<String> {

    private final String selected;

    public SelMaterialAdapter(Context context, String[] items, String selected) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every bind, so a recycled view never keeps another row's mark.
        view.setActivated(getItem(position).equals(selected));
        return view;
    }
}
