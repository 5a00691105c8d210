/*
 * Lists the scanned detail records for the current bill, newest first, and deletes one after the
 * user confirms. The records come from the local detail table, filtered by the caller's "fixwhere"
 * extra. onCreate wires the list and calls reload. A click asks for confirmation, then deletes the
 * record and recalculates the task-line flags in one transaction, then marks the result OK and
 * reloads. The rows list maps list positions back to records, so it must stay in the same order as
 * the adapter lines.
 */
package com.miravo.ui.rwdd;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.RwddMxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 采集明细：本单已扫描的条码明细；点一条确认后删除，退回其数量
 */
public class RwddCollectDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView lv_mx;
    private TextView tv_scannum;
    /**
     * Index-aligned with the lines built in reload and replaced on every reload; protected so
     * subclasses can find the record behind a clicked position.
     */
    protected List<HashMap<String, String>> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lv_mx = findViewById(R.id.lv_mx);
        lv_mx.setOnItemClickListener(this);
        tv_scannum = findViewById(R.id.tv_scannum);
        reload();
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_rwdd_collect_detail;
    }

    private String getFixWhere() {
        // The clause is appended as is after "where 1=1", so a non-empty value must start with a
        // connective such as "and".
        return ValueFormat.strToStr(getIntent().getStringExtra("fixwhere"));
    }

    private void reload() {
        rows = DBCrud.select(this, "select * from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere() + " order by id desc");
        List<String> lines = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            lines.add(ValueFormat.strToStr(row.get("cinvcode")) + " " + ValueFormat.strToStr(row.get("cinvname"))
                    + "\n" + getString(R.string.collect_nnum) + " " + ValueFormat.objToNumberStr(ValueFormat.objToDouble(row.get("nnum")))
                    + (ValueFormat.isNull(row.get("vbatchcode")) ? "" : "  " + getString(R.string.collect_batch) + " " + row.get("vbatchcode"))
                    + (ValueFormat.isNull(row.get("hname")) ? "" : "  " + getString(R.string.collect_rack) + " " + row.get("hname"))
                    + "\n" + ValueFormat.strToStr(row.get("vbarcode")));
        }
        lv_mx.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // Shows the number of detail records, not the sum of their quantities.
        tv_scannum.setText(getString(R.string.collect_scannum) + rows.size());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any answer other than RESULT_OK leaves the data untouched.
        if (showMessage(getString(R.string.msg_tips), getString(R.string.msg_is_del), 0) != ShowMsgDialog.RESULT_OK) {
            return;
        }
        // deleteMx takes a list, so the single record is wrapped.
        List<HashMap<String, String>> one = new ArrayList<>();
        one.add(rows.get(position));
        // The delete and the flag update commit together; if either throws, successTransaction is
        // skipped and endTransaction ends the transaction without marking it successful.
        DBCrud.beginTransaction(this);
        try {
            RwddMxUtil.deleteMx(this, one, getIntent().getIntExtra("crkflag", -1));
            // rows still holds the list from before the delete, so the same position still points
            // at the deleted record and its pk_item. The table names fall back to the general bill
            // tables when the caller gives none.
            RwddMxUtil.update_IsFlag(this, ValueFormat.isNullDefault(getIntent().getStringExtra("tableName_h"), "mapp_scm_general_h"),
                    ValueFormat.isNullDefault(getIntent().getStringExtra("tableName_b"), "mapp_scm_general_b"), rows.get(position).get("pk_item"),
                    getFixWhere(), getIntent().getBooleanExtra("isHomeMade", false), true, null);
            DBCrud.successTransaction(this);
        } finally {
            DBCrud.endTransaction(this);
        }
        // Tells the caller that the detail changed.
        setResult(RESULT_OK);
        reload();
    }

    @Override
    public void onBoClick(View v) {
    }
}
