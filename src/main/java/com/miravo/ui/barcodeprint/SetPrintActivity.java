/*
 * Manages the printer rows stored in mapp_printset on one screen, with a list of saved printers
 * above an edit form. onCreate wires the views, fills the class spinner from CLASSNAMES and the
 * template spinner from the template query, then calls refresh(), which reloads the list and
 * clears the form. Tapping a row copies it into the form through load(), which also sets selectid.
 * Save inserts the form when selectid is null and updates that row otherwise, and delete removes
 * the selected row. Every change sets RESULT_OK and calls refresh(), so the form is back in
 * new-entry state afterwards.
 */
package com.miravo.ui.barcodeprint;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.miravo.db.DBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.BaseActivity;
import com.miravo.util.SpinnerItem;
import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 打印机管理：新增、修改、删除 mapp_printset 里的打印机（名称、类名、IP 地址或蓝牙、品牌、模板、默认）。
 * 有改动时返回 RESULT_OK，打印界面据此重建打印机列表。
 */
public class SetPrintActivity extends BaseActivity {

    /** 斑马打印机的品牌（brandlang），有 IP 地址时按 Zebra_templet 打印 */
    public static String Zebra = "Zebra";

    /** 打印机类名，对应 printset 包下的 类名_templet；Network 为网络打印机 */
    private static final String[] CLASSNAMES = {"DSIP", "Network"};

    ListView lv_printset;
    EditText et_printtype, et_ipaddress, et_port;
    Spinner sp_classname, sp_printtmp;
    CheckBox ck_zebra, ck_isdefault;

    /**
     * Replaced on every refresh(). The list adapter is built from it in the same order, so a list
     * position is also an index here.
     */
    List<HashMap<String, String>> printsetLst = new ArrayList<>();
    /**
     * Filled once in onCreate. Its indices match the template spinner's positions, which load()
     * relies on to select a stored template.
     */
    List<SpinnerItem> tmpLst = new ArrayList<>();
    /** 正在修改的打印机 id，null 为新增 */
    String selectid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_title.setText(R.string.title_setprint);
        lv_printset = (ListView) findViewById(R.id.lv_printset);
        et_printtype = (EditText) findViewById(R.id.et_printtype);
        et_ipaddress = (EditText) findViewById(R.id.et_ipaddress);
        et_port = (EditText) findViewById(R.id.et_port);
        sp_classname = (Spinner) findViewById(R.id.sp_classname);
        sp_printtmp = (Spinner) findViewById(R.id.sp_printtmp);
        ck_zebra = (CheckBox) findViewById(R.id.ck_zebra);
        ck_isdefault = (CheckBox) findViewById(R.id.ck_isdefault);
        findViewById(R.id.btn_new).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        sp_classname.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_select, CLASSNAMES));
        // Templates come sorted by vtemplatecode. Each becomes a SpinnerItem whose id,
        // ctemplateid, is what gets saved as printtmpid.
        for (HashMap<String, String> t : DBCrud.select(this, RefDBCrud.getPrinttempsql() + " order by vtemplatecode")) {
            tmpLst.add(new SpinnerItem(t.get("ctemplateid"), t.get("vtemplatename")));
        }
        sp_printtmp.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_select, tmpLst));
        lv_printset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes printsetLst directly, because refresh() built the adapter
                // rows from that list in order.
                load(printsetLst.get(position));
            }
        });
        refresh();
    }

    private void refresh() {
        printsetLst = DBCrud.select(this, RefDBCrud.getPrintsql());
        List<String> rows = new ArrayList<>();
        for (HashMap<String, String> p : printsetLst) {
            // A row shows name, class, the IP address or the Bluetooth label when ipaddress is
            // empty, and a default marker only when isdefault is "Y".
            rows.add(p.get("printtype") + "  " + ValueFormat.strToStr(p.get("classname")) + "  "
                    + (ValueFormat.isNull(p.get("ipaddress")) ? getString(R.string.txt_bluetooth) : p.get("ipaddress"))
                    + ("Y".equals(p.get("isdefault")) ? "  " + getString(R.string.txt_isdefault) : ""));
        }
        lv_printset.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Clears the form and selectid, so after a save or a delete the next save creates a new
        // printer.
        load(null);
    }

    private void load(HashMap<String, String> p) {
        selectid = p == null ? null : p.get("id");
        et_printtype.setText(p == null ? "" : p.get("printtype"));
        et_ipaddress.setText(p == null ? "" : p.get("ipaddress"));
        et_port.setText(p == null ? "" : p.get("port"));
        // indexOf gives -1 for a new entry or an unknown class, and Math.max turns that into 0,
        // the first class (DSIP).
        sp_classname.setSelection(Math.max(0, Arrays.asList(CLASSNAMES).indexOf(p == null ? "" : p.get("classname"))));
        // Matches printtmpid against the SpinnerItem ids. For a new entry, or when nothing
        // matches, the template spinner keeps what it showed before.
        for (int i = 0; i < tmpLst.size(); i++) {
            if (p != null && tmpLst.get(i).getId().equals(p.get("printtmpid"))) {
                sp_printtmp.setSelection(i);
            }
        }
        // The box is ticked only when brandlang is exactly the Zebra value that save writes.
        ck_zebra.setChecked(p != null && Zebra.equals(p.get("brandlang")));
        ck_isdefault.setChecked(p != null && "Y".equals(p.get("isdefault")));
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_setprint;
    }

    @Override
    public void onBoClick(View v) {
        if (v.getId() == R.id.btn_new) {
            load(null);
        } else if (v.getId() == R.id.btn_save) {
            // Only the printer name is required. The address, port and template may all be empty.
            if (ValueFormat.isNull(et_printtype.getText())) {
                Toast.makeText(this, R.string.msg_qsrdyjmc, Toast.LENGTH_SHORT).show();
                return;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("printtype", et_printtype.getText().toString().trim());
            map.put("classname", (String) sp_classname.getSelectedItem());
            map.put("ipaddress", et_ipaddress.getText().toString().trim());
            map.put("port", et_port.getText().toString().trim());
            // brandlang is stored as "Zebra" or as an empty string, mirroring the check in load().
            map.put("brandlang", ck_zebra.isChecked() ? Zebra : "");
            // getSelectedItem is null when no templates exist, so printtmpid becomes an empty
            // string.
            map.put("printtmpid", sp_printtmp.getSelectedItem() == null ? "" : ((SpinnerItem) sp_printtmp.getSelectedItem()).getId());
            map.put("isdefault", ck_isdefault.isChecked() ? "Y" : "N");
            // Every row is cleared before the write, so after saving a default printer at most one
            // row holds 'Y'.
            if (ck_isdefault.isChecked()) {
                DBCrud.execSql(this, "update mapp_printset set isdefault='N'");
            }
            if (selectid == null) {
                DBCrud.insert(this, "mapp_printset", map);
            } else {
                DBCrud.update(this, "mapp_printset", map, "id", selectid);
            }
            // RESULT_OK tells the calling screen that the printer list has changed.
            setResult(RESULT_OK);
            refresh();
        } else if (v.getId() == R.id.btn_delete && selectid != null) {
            DBCrud.deleteWhere(this, "mapp_printset", "id", selectid);
            setResult(RESULT_OK);
            refresh();
        }
    }
}
