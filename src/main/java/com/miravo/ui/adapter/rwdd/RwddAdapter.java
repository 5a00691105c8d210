package com.miravo.ui.adapter.rwdd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务单列表（issue 6 写全）
 */
public class RwddAdapter extends BaseAdapter {

    private List<HashMap<String, String>> dbList;
    private Integer selPosition = -1;
    private List<Map<String, String>> selectDbList = new ArrayList<Map<String, String>>();

    public RwddAdapter(Context context, List<HashMap<String, String>> dbList) {
        this.dbList = dbList;
    }

    public Integer getSelPosition() {
        return selPosition;
    }

    public void setSelPosition(int selPosition) {
        this.selPosition = selPosition;
    }

    public void setDbList(List<HashMap<String, String>> dbList) {
        this.dbList = dbList;
    }

    public List<Map<String, String>> getSelectDbList() {
        return selectDbList;
    }

    public void setSelectDbList(List<Map<String, String>> selectDbList) {
        this.selectDbList = selectDbList;
    }

    @Override
    public int getCount() {
        return dbList == null ? 0 : dbList.size();
    }

    @Override
    public Object getItem(int position) {
        return dbList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("RwddAdapter.getView");
    }
}
