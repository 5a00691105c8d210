/*
 * Binds task-order rows from HashMaps to item_rwdd and keeps two selections: selPosition, the row
 * highlighted by a tap, and selectDbList, copies of the rows ticked in the check box column. The
 * check box shows only when the saved tenantId is in MULTI_TENANTS. Each ticked copy carries its
 * list index under "position", which indexOfSelected uses to find it again.
 */
package com.miravo.ui.adapter.rwdd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miravo.qilibcScmBIP.R;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务单列表：单号，日期、仓库、业务员、完成状态。点行单选（getSelPosition，-1 为未选）；
 * 多选的租户（RwddActivity 读取 getSelectDbList 的那些）每行有勾选框，勾选的行带 "position"（在列表中的序号）。
 */
public class RwddAdapter extends BaseAdapter {

    /**
     * Tenant ids that get the check box column.
     */
    private static final List<String> MULTI_TENANTS = Arrays.asList("wqb88qam", "nzdvj5f6", "wxpjwn9h", "d5ioan1m");

    private final Context context;
    private List<HashMap<String, String>> dbList;
    /**
     * -1 means no row is highlighted; getView compares it with position through unboxing.
     */
    private Integer selPosition = -1;
    /**
     * Entries are copies, so edits to them leave dbList unchanged; they match rows only by index,
     * so they refer to positions in the list that was present when they were ticked.
     */
    private List<Map<String, String>> selectDbList = new ArrayList<Map<String, String>>();

    public RwddAdapter(Context context, List<HashMap<String, String>> dbList) {
        this.context = context;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_rwdd, parent, false);
        HashMap<String, String> row = dbList.get(position);
        // Values longer than 10 characters are cut to their first 10, so a date with a time part
        // keeps only the date.
        String date = ValueFormat.strToStr(row.get("dbilldate"));
        ((TextView) view.findViewById(R.id.tv_vbillcode)).setText(ValueFormat.strToStr(row.get("vbillcode")));
        ((TextView) view.findViewById(R.id.tv_billinfo)).setText((date.length() > 10 ? date.substring(0, 10) : date)
                + "  " + ValueFormat.strToStr(row.get("stordoc_name")) + "  " + ValueFormat.strToStr(row.get("psnname"))
                + "  " + ValueFormat.strToStr(row.get("is_flag")));
        view.setBackgroundColor(context.getResources().getColor(position == selPosition ? R.color.row_selected : android.R.color.transparent));

        CheckBox check = view.findViewById(R.id.cb_select);
        check.setVisibility(MULTI_TENANTS.contains(SharedPreferenceUtil.getStringData("tenantId")) ? View.VISIBLE : View.GONE);
        // The old listener is removed before setChecked because a recycled view still carries a
        // listener bound to another position, which would add or remove that other row.
        check.setOnCheckedChangeListener(null);
        check.setChecked(indexOfSelected(position) >= 0);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                int index = indexOfSelected(position);
                // These guards keep one entry per row: checking a row already in the list or
                // unchecking one not in it changes nothing.
                if (checked && index < 0) {
                    Map<String, String> selected = new HashMap<String, String>(dbList.get(position));
                    selected.put("position", String.valueOf(position));
                    selectDbList.add(selected);
                } else if (!checked && index >= 0) {
                    selectDbList.remove(index);
                }
            }
        });
        return view;
    }

    /**
     * Linear search on the "position" key; returns -1 when the row is not ticked.
     */
    private int indexOfSelected(int position) {
        for (int i = 0; i < selectDbList.size(); i++) {
            if (String.valueOf(position).equals(selectDbList.get(i).get("position"))) {
                return i;
            }
        }
        return -1;
    }
}
