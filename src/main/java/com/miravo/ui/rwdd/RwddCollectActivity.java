/*
 * Screen for collecting barcodes against a task document, outbound by default; subclasses switch
 * the flag or add lines. A scan goes through afterScan, which tries a rack code, then a box code,
 * then the barcode rules. afterMaterial finds the task line (bodyMap), builds the detail (mxMap)
 * in putMxMap and shows it in setValue. onBoSave checks the input, copies screen values in
 * fullSaveData and writes in updateData, which inserts or updates the line and detail in one
 * transaction and re-sums the line's quantities from all its details. Every query is limited to
 * this document by getFixWhere, and subclasses hook in through no-op methods such as queryNull,
 * checkBarCodeRCK and afterSetValue.
 */
package com.miravo.ui.rwdd;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.db.DBCrud;
import com.miravo.db.PubDBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.base.CommitActivity;
import com.miravo.ui.base.FullscreenImageActivity;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.util.Constans;
import com.miravo.util.Pfxx;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.RwddMxUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 按任务单采集（出库）：扫描条码 → 按条码规则解析 → 找到任务行 → 显示 → 保存为条码明细并累加任务行的采集数量；
 * 明细列表；提交。
 */
public class RwddCollectActivity extends CommitActivity {

    /**
     * Request codes for the rack picker and the detail list. onActivityResult tells their results
     * apart by these codes.
     */
    static final int REQ_RACK = 50;
    static final int REQ_DETAIL = 51;

    /** 表头、当前任务行、当前条码明细、上一条保存的明细 */
    public HashMap<String, String> headMap;
    /**
     * bodyMap is null until a scan finds a line, and clearView replaces it with an empty map.
     * beforeSaveCheck treats both cases as "no line".
     */
    public HashMap<String, String> bodyMap;
    /**
     * An empty mxMap, or one without an id, is an unsaved detail, so beforeChange and onBoSubmit
     * save it before going on. putMxMap replaces this map rather than changing it.
     */
    public HashMap<String, String> mxMap = new HashMap<>();
    /**
     * A copy made by updateData after each successful write.
     */
    public HashMap<String, String> lastMxMap = new HashMap<>();
    /**
     * Default to mapp_scm_general_h and mapp_scm_general_b when the intent gives no table names.
     */
    public String tableName_h;
    public String tableName_b;
    /** 任务行查询的附加条件 */
    public String searchWhere = "";
    /** 条码规则类型（mapp_barconfig.bartype），空为全部 */
    public String wlmType = "";
    /** 当前仓库启用货位管理 */
    public boolean csflag;
    public boolean isEditRack;
    /** 盘盈：扫描的物料不在单据中时补行 */
    public boolean ispy;
    /** 最近扫描的条码记录（库存行） */
    public List<HashMap<String, String>> lastScanBarLst = new ArrayList<>();
    /** 功能号，子类设置 */
    public int type;

    public EditText et_cinvcode, et_cinvname, et_batchcode, et_serialcode, et_lsh, et_rack, et_cstate;
    public EditText et_nnum, et_nassistnum, et_ysnum, et_ljnnum, et_ljnassistnum;
    public EditText et_vbdefine1, et_vbdefine2, et_vbdefine3;
    public TextView tv_vbillcode, tv_scannum, et_dexpirationdate;
    public CheckBox ck_tuo, ck_hongzi;
    public LinearLayout layout_rack, layout_ysnum, layout_ljnum, layout_shinum, layout_cstate, layout_unitprice;
    public LinearLayout layout_lsh, layout_serialcode, layout_dexpirationdate;
    public Button btn_save, btn_submit, btn_mx, btn_print, btn_material_img;

    /**
     * The document condition passed by the task list. When it is absent, getFixWhere builds one
     * from headMap.
     */
    private String fixWhere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        headMap = (HashMap<String, String>) intent.getSerializableExtra("headMap");
        if (headMap == null) {
            headMap = new HashMap<>();
        }
        // A document without pk_head gets the subclass default before the views and queries are
        // set up.
        if (ValueFormat.isNull(headMap.get("pk_head")) && !ValueFormat.isNull(getDefaultPk_head())) {
            headMap.put("pk_head", getDefaultPk_head());
        }
        tableName_h = ValueFormat.isNullDefault(intent.getStringExtra("tableName_h"), "mapp_scm_general_h");
        tableName_b = ValueFormat.isNullDefault(intent.getStringExtra("tableName_b"), "mapp_scm_general_b");
        fixWhere = intent.getStringExtra("fixwhere");
        idata = ValueFormat.strToStr(intent.getStringExtra("idata"));
        // Rack management is looked up only when a login warehouse is set. Otherwise it is false,
        // which hides the rack field and allows saving without a rack.
        csflag = !ValueFormat.isNull(Pfxx.getPk_stordoc()) && PubDBCrud.getCsflag(this, Pfxx.getPk_stordoc());
        if (tv_stordoc != null) {
            tv_stordoc.setText(ValueFormat.strToStr(Pfxx.getStordoc_name()));
        }
        // initView runs after the extras are read, because binding shows headMap's bill code and
        // subclasses may read headMap while binding.
        initView();
        refashScanNum();
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_rwdd_collect;
    }

    /**
     * Works for any view type and returns null when the layout lacks the id. Only Buttons get this
     * activity as their click listener; CheckBox extends Button, so ck_tuo and ck_hongzi report
     * clicks too.
     */
    private <T extends View> T bind(int id) {
        T view = findViewById(id);
        if (view instanceof Button) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * 绑定采集界面（布局中没有的控件为 null），onCreate 在读完 extras 之后调用
     */
    public void initView() {
        setEt_barcode(findViewById(R.id.et_barcode));
        setBtn_scanBarcode(findViewById(R.id.btn_titlescan));
        tv_vbillcode = bind(R.id.tv_vbillcode);
        if (tv_vbillcode != null) {
            tv_vbillcode.setText(ValueFormat.strToStr(headMap.get("vbillcode")));
        }
        et_cinvcode = bind(R.id.et_cinvcode);
        et_cinvname = bind(R.id.et_cinvname);
        et_batchcode = bind(R.id.et_batchcode);
        et_serialcode = bind(R.id.et_serialcode);
        et_lsh = bind(R.id.et_lsh);
        layout_cstate = bind(R.id.layout_cstate);
        et_cstate = bind(R.id.et_cstate);
        layout_unitprice = bind(R.id.layout_unitprice);
        layout_ysnum = bind(R.id.layout_ysnum);
        et_ysnum = bind(R.id.et_ysnum);
        layout_ljnum = bind(R.id.layout_ljnum);
        et_ljnnum = bind(R.id.et_ljnnum);
        et_ljnassistnum = bind(R.id.et_ljnassistnum);
        layout_shinum = bind(R.id.layout_shinum);
        et_nnum = bind(R.id.et_nnum);
        et_nassistnum = bind(R.id.et_nassistnum);
        tv_scannum = bind(R.id.tv_scannum);
        ck_tuo = bind(R.id.ck_tuo);
        ck_hongzi = bind(R.id.ck_hongzi);
        btn_save = bind(R.id.btn_save);
        btn_mx = bind(R.id.btn_mx);
        btn_material_img = bind(R.id.btn_material_img);
        btn_print = bind(R.id.btn_print);
        // The submit button is found directly and handed to setBtn_commit instead of getting this
        // click listener.
        btn_submit = findViewById(R.id.btn_submit);
        if (btn_submit != null) {
            setBtn_commit(btn_submit);
        }
        initRackView();
        initNumText();
    }

    /**
     * 货位：启用货位管理的仓库显示并必填，点击选择或扫描货位码
     */
    public void initRackView() {
        layout_rack = bind(R.id.layout_rack);
        // et_rack is a text field, which bind would not register, so it gets the listener here and
        // a tap opens the rack picker.
        et_rack = findViewById(R.id.et_rack);
        if (et_rack != null) {
            et_rack.setOnClickListener(this);
        }
        if (layout_rack != null) {
            // Without rack management the rack row is hidden.
            layout_rack.setVisibility(csflag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 主数量改变时按换算率算辅数量
     */
    public void initNumText() {
        if (et_nnum == null || et_nassistnum == null) {
            return;
        }
        et_nnum.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Only typing by the user (et_nnum has focus) recalculates, so text set by
                // setValue or clearView does not overwrite an auxiliary quantity that came with
                // the scan.
                if (et_nnum.hasFocus()) {
                    et_nassistnum.setText(toAssist(s.toString()));
                }
            }
        });
    }

    private String toAssist(String nnum) {
        // The auxiliary quantity is the main quantity divided by the current line's vchangerate:
        // 12 with rate 6 gives 2. With a rate of zero or less, or no line, the main quantity is
        // returned unchanged; empty input gives empty output.
        double rate = bodyMap == null ? 0 : ValueFormat.objToDouble(bodyMap.get("vchangerate"));
        if (ValueFormat.isNull(nnum)) {
            return "";
        }
        return rate > 0 ? ValueFormat.objToNumberStr(ValueFormat.objToDouble(nnum) / rate) : nnum;
    }

    /**
     * 扫描：货位码 → afterRack；箱码（ZXM）或整托模式 → afterScanXm；其它按条码规则解析 → afterMaterial
     */
    @Override
    public void afterScan(String barcode) {
        try {
            // Text containing the rule separator [@] is never tried as a rack code. Anything else
            // is tried as a rack first; if that succeeds, afterRack runs and the scan ends here.
            if (!barcode.contains("[@]")) {
                try {
                    AnalysisBarCode.analy_RackCode(this, barcode, true);
                    return;
                } catch (Exception notRack) {
                    // 不是货位码
                }
            }
            // An unsaved detail from the previous scan is saved first (or left unsaved under
            // auto-save). If that save fails, this scan stops.
            if (!beforeChange(barcode)) {
                return;
            }
            // The ZXM prefix, or a checked pallet box, routes the scan to afterScanXm.
            if (barcode.startsWith("ZXM") || (ck_tuo != null && ck_tuo.isChecked())) {
                afterScanXm(barcode);
            } else {
                // The parsed result comes back through this screen's IAfterBarCode callbacks, such
                // as afterMaterial.
                AnalysisBarCode.analy_BarCode(this, barcode, true, wlmType);
            }
        } catch (Exception e) {
            warn(e.getMessage());
        }
    }

    private void warn(String msg) {
        playWarningSoundAndVibrate();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 新条码之前：还没保存的明细，自动保存时放弃，否则先保存（保存不了则不处理新条码）
     */
    public boolean beforeChange(String barcode) throws Exception {
        // Only an unsaved detail (no id) matters. With auto-save on it is not saved again and the
        // scan continues. Otherwise the scan goes on only when onBoSave returns null (nothing to
        // save) or "" (saved), not a message.
        if (mxMap != null && !mxMap.isEmpty() && ValueFormat.isNull(mxMap.get("id")) && !isAutoSave()) {
            return ValueFormat.isNull(onBoSave(false, true));
        }
        return true;
    }

    /**
     * 箱码/整托：这里按普通条码解析，装箱的界面各自处理
     */
    public void afterScanXm(String barcode) {
        // The base class treats box codes and pallet scans as ordinary barcodes.
        try {
            AnalysisBarCode.analy_BarCode(this, barcode, true, wlmType);
        } catch (Exception e) {
            warn(e.getMessage());
        }
    }

    @Override
    public void afterRack(String pk_rack, String rackname) {
        if (et_rack != null) {
            // The rack id is kept in the tag and the name in the text. fullSaveData and
            // beforeSaveCheck read the tag.
            et_rack.setTag(pk_rack);
            et_rack.setText(rackname);
        }
        // Enables or disables saving depending on whether a rack is now set.
        chageRackSetSaveBtn(pk_rack);
    }

    /**
     * 解析出的条码：按条码的物料（及规则中的批次、自由项等）找任务行，检查后记为当前明细并显示，自动保存时保存。
     * 只有数量的条码把数量填入当前明细。
     */
    @Override
    public void afterMaterial(HashMap<String, String> map, List<String> items, String barcode) {
        // Remembers the line from before the scan, so that a failure clears the screen only if
        // this scan had already replaced the line.
        HashMap<String, String> before = bodyMap;
        try {
            // A barcode without a material code carries only a quantity, which goes into the
            // quantity box for the current detail.
            if (!map.containsKey("cinvcode")) {
                if (map.containsKey("nnum") && et_nnum != null) {
                    et_nnum.setText(map.get("nnum"));
                }
                return;
            }
            // A one-item-one-code barcode that already appears in this document's details is
            // rejected.
            if (AnalysisBarCode.isOneHas(this, barcode, wlmType) && ValueFormat.objToDouble(DBCrud.select(this,
                    "select count(1) n from " + RwddMxUtil.mxTableName + " where vbarcode=? " + getFixWhere(), new String[]{barcode}).get(0).get("n")) > 0) {
                throw new Exception(getString(R.string.msg_citiaomaysm));
            }
            StringBuffer sb = new StringBuffer();
            JSONObject query = new JSONObject();
            // Builds the line filter from the rule's fields. A field the barcode lacks is skipped,
            // but a missing cinvcode adds 1=0 so that no line matches and queryNull decides.
            List<String> columns = AnalysisBarCode.getWhereFields(this, barcode, wlmType);
            for (String column : columns) {
                String value = map.get(column);
                if (ValueFormat.isNull(value)) {
                    if ("cinvcode".equals(column)) {
                        sb.append(" and 1=0 ");
                    }
                    continue;
                }
                String v = DatabaseUtils.sqlEscapeString(value);
                // A line whose column is empty, null or the text "null" matches any value;
                // otherwise the column must equal the barcode's value. For example, batch B1
                // matches lines with batch B1 or with no batch. query collects the same conditions
                // as "=value".
                sb.append(" and (" + column + " is null or " + column + "='' or " + column + "='null' or " + column + "=" + v + ")");
                query.put(column, "=" + v);
            }
            // Lines still short of nshouldnum sort first, so a scan fills an open line before a
            // full one. With lines at 5/10 and 10/10, the 5/10 line is picked.
            List<HashMap<String, String>> rows = DBCrud.select(this, "select * from " + getTableName() + " where 1=1 " + sb + searchWhere + getFixWhere()
                    + " order by case when ifnull(nnum,0)<ifnull(nshouldnum,0) then 0 else 1 end");
            // If no line matches, queryNull may build one. Null or empty means the material is not
            // in the document.
            HashMap<String, String> row = rows.isEmpty() ? queryNull(barcode, map, columns, sb) : rows.get(0);
            if (row == null || row.isEmpty()) {
                throw new Exception(getString(R.string.msg_wlbzdjz, map.get("cinvcode")));
            }
            bodyMap = row;
            if (btn_save == null) {//没有保存按钮的界面（标签打印）：扫描的标签就是界面上的行
                bodyMap.putAll(map);
                bodyMap.put("vbarcode", barcode);
            }
            // The detail starts from a copy of the parsed fields, so later changes to mxMap leave
            // map untouched.
            HashMap<String, String> record = new HashMap<>(map);
            // When checkBarCodeRCK returns false the scan ends, leaving the new line on screen.
            if (!checkBarCodeRCK(record, barcode, sb, query, false)) {
                return;
            }
            // The detail is filled, then shown, then written at once if auto-save is on.
            putMxMap(record, barcode);
            setValue(false, barcode);
            if (isAutoSave()) {
                autoSave();
            }
        } catch (Exception e) {
            // Compared by identity: the screen is cleared only if this scan had already assigned a
            // new line.
            if (bodyMap != before) {
                clearView(true, false);
            }
            warn(e.getMessage());
        }
    }

    /**
     * 查找任务行的表（子类可换成子查询）
     */
    public String getTableName() {
        return tableName_b;
    }

    /**
     * 条码的物料不在任务行中时补一行，没有则为 null（提示物料不在单据中）
     */
    public HashMap<String, String> queryNull(String vbarcode, HashMap<String, String> barmap, List<String> columnLst, StringBuffer sb) throws Exception {
        return null;
    }

    /**
     * 条码的出入库状态检查，返回 false 时不再处理
     */
    protected boolean checkBarCodeRCK(HashMap<String, String> mxMap, String code, StringBuffer head, JSONObject body, boolean isCcah) throws Exception {
        return true;
    }

    /**
     * 当前明细：条码记录，缺的字段和所属单据（pk_head、单据类型）取任务行
     */
    public void putMxMap(HashMap<String, String> record, String barcode) {
        // The record itself becomes mxMap; it is not copied.
        mxMap = record;
        if (barcode != null) {
            mxMap.put("vbarcode", barcode);
        }
        for (String key : bodyMap.keySet()) {
            // A line field is copied when the detail lacks it. pk_head and the bill types are
            // always copied when the line has them, so the detail belongs to the line's document.
            // Keys in NOT_FROM_BODY never come from the line, so the line's totals, id, barcodes
            // and rack never become this detail's values.
            if ((ValueFormat.isNull(mxMap.get(key)) || BILL_KEYS.contains(key) && !ValueFormat.isNull(bodyMap.get(key))) && !NOT_FROM_BODY.contains(key)) {
                mxMap.put(key, bodyMap.get(key));
            }
        }
        // A one-item-one-code barcode with no quantity counts as 1.
        if (ValueFormat.isNull(mxMap.get("nnum")) && AnalysisBarCode.isOneHas(this, barcode, wlmType)) {
            mxMap.put("nnum", "1");
        }
        // When the barcode gives no auxiliary quantity, it is derived from the main quantity with
        // toAssist.
        if (ValueFormat.isNull(mxMap.get("nassistnum"))) {
            mxMap.put("nassistnum", toAssist(mxMap.get("nnum")));
        }
        // Copies of the quantities at scan time. fullSaveData later overwrites nnum and nassistnum
        // but not these.
        mxMap.put("ymnnum", mxMap.get("nnum"));
        mxMap.put("ymnassistnum", mxMap.get("nassistnum"));
        if (ValueFormat.isNull(mxMap.get("pk_stordoc"))) {
            mxMap.put("pk_stordoc", Pfxx.getPk_stordoc());
        }
        // single records whether the screen saves one detail per scan; sysdate stamps when the
        // detail was built.
        mxMap.put("single", isSingle() ? "Y" : "N");
        mxMap.put("sysdate", ValueFormat.getNowDateTime());
    }

    /**
     * Document keys that putMxMap always takes from the line when the line has them.
     */
    private static final List<String> BILL_KEYS = Arrays.asList("pk_head", "commitbilltype", "downloadbilltype");
    /**
     * Line fields that putMxMap and fullSaveData never copy into a detail.
     */
    private static final List<String> NOT_FROM_BODY = Arrays.asList("id", "nnum", "nassistnum", "nshouldnum", "nshouldassistnum",
            "is_flag", "md5json", "vbarcode", "xmbarcode", "ztbarcode", "ts", "pk_rack", "hname");

    /**
     * 显示任务行和当前明细
     */
    public Boolean setValue(boolean reset, String barcode) throws Exception {
        // Returns false, showing nothing, when there is no line or no detail.
        if (bodyMap == null || mxMap == null) {
            return false;
        }
        setText(et_cinvcode, bodyMap.get("cinvcode"));
        setText(et_cinvname, bodyMap.get("cinvname"));
        showMaterialImg(bodyMap.get("pk_material"));
        setText(et_batchcode, mxMap.get("vbatchcode"));
        setText(et_serialcode, mxMap.get("serialcode"));
        setText(et_lsh, mxMap.get("lsh"));
        // The rack on screen changes only when the detail carries a rack; otherwise the previous
        // rack stays.
        if (!ValueFormat.isNull(mxMap.get("pk_rack")) && et_rack != null) {
            et_rack.setTag(mxMap.get("pk_rack"));
            et_rack.setText(mxMap.get("hname"));
        }
        putYsNum();
        // afterSetNum receives isScan as the opposite of reset.
        afterSetNum(!reset, barcode);
        afterSetValue(reset);
        return true;
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(ValueFormat.strToStr(text));
        }
    }

    private static String text(TextView view) {
        return view == null ? null : view.getText().toString().trim();
    }

    /**
     * 任务行的单据数量和已采集数量
     */
    public void putYsNum() {
        setText(et_ysnum, ValueFormat.objToNumberStr(ValueFormat.objToDouble(bodyMap.get("nshouldnum"))));
        setText(et_ljnnum, ValueFormat.objToNumberStr(ValueFormat.objToDouble(bodyMap.get("nnum"))));
        setText(et_ljnassistnum, ValueFormat.objToNumberStr(ValueFormat.objToDouble(bodyMap.get("nassistnum"))));
    }

    /**
     * 本次数量
     */
    public void afterSetNum(boolean isScan, String code) {
        setText(et_nnum, mxMap.get("nnum"));
        setText(et_nassistnum, mxMap.get("nassistnum"));
    }

    public void afterSetValue(boolean reset) {
    }

    /**
     * 有效期检查，返回提示（空为通过）
     */
    public String shixiaoDate(String pk_material) throws Exception {
        return "";
    }

    /**
     * 扫描后自动保存：登录参数 Pfxx.isAutoSave
     */
    public boolean isAutoSave() {
        return Pfxx.isAutoSave();
    }

    /**
     * 每次扫描一条明细（记入明细的 single）
     */
    public boolean isSingle() {
        return false;
    }

    /**
     * 自动保存带数量的明细
     */
    public void autoSave() throws Exception {
        // A detail with zero or no quantity is not saved automatically.
        if (mxMap != null && ValueFormat.objToDouble(mxMap.get("nnum")) != 0) {
            onBoSave(false, true);
        }
    }

    /**
     * 保存当前明细：检查（不通过则提示并返回提示），界面值填入明细，写入；成功返回 ""，没有要保存的返回 null。
     * 没有保存按钮的界面（标签打印）不收集明细：扫描的标签留在界面上
     */
    public String onBoSave(boolean isBtn, boolean needSave) throws Exception {
        // Without a save button the check is skipped and null means nothing to save, so label
        // screens never write details.
        String msg = btn_save == null ? null : beforeSaveCheck();
        if (msg == null) {
            return null;
        }
        // A non-empty message is a failed check. It is shown as a warning and returned, and
        // beforeChange and onBoSubmit treat it as a signal to stop.
        if (msg.length() > 0) {
            warn(msg);
            return msg;
        }
        fullSaveData(isBtn);
        if (needSave) {
            // When needSave is false, the method only fills mxMap from the screen.
            if (!updateData(true)) {
                return getString(R.string.msg_bcsb);
            }
            // After a write only the entry fields are cleared and the line stays shown. mxMap now
            // has an id, so beforeChange will not save it again.
            clearView(false, true);
            refashScanNum();
        }
        return "";
    }

    /**
     * 保存前检查：没有明细为 null，通过为 ""，否则为提示
     */
    public String beforeSaveCheck() throws Exception {
        if (bodyMap == null || bodyMap.isEmpty() || mxMap == null || mxMap.isEmpty()) {
            return null;
        }
        // The quantity comes from the screen when the box exists, otherwise from the detail.
        double nnum = ValueFormat.objToDouble(et_nnum == null ? mxMap.get("nnum") : text(et_nnum));
        if (nnum == 0) {
            return getString(R.string.msg_shuliangbunengweikong);
        }
        // A rack is required only under rack management and only when the rack field exists.
        if (csflag && et_rack != null && ValueFormat.isNull(et_rack.getTag())) {
            return getString(R.string.msg_qxxzhsmhw);
        }
        if (isManaged("wholemanaflag") && ValueFormat.isNull(et_batchcode == null ? mxMap.get("vbatchcode") : text(et_batchcode))) {
            return getString(R.string.msg_pcgldwl_pchbyxwk);
        }
        if (isManaged("serialmanaflag") && ValueFormat.isNull(et_serialcode == null ? mxMap.get("serialcode") : text(et_serialcode))) {
            return getString(R.string.msg_xlhbnwk);
        }
        // The over-collection check runs only when the header sets checkModeLargerNum to 1, for
        // task documents other than stocktake that have a task quantity. It adds the other details
        // of this line (excluding this one by id) to the new quantity: with 10 expected, 8 saved
        // and 3 entered, 11 > 10 is refused.
        if ("1".equals(headMap.get("checkModeLargerNum")) && !isHomeMade() && getCRKFlag() != Constans.PDFLAG
                && !ValueFormat.isNull(bodyMap.get("nshouldnum"))) {
            double done = ValueFormat.objToDouble(DBCrud.select(this, "select sum(nnum) n from " + RwddMxUtil.mxTableName + " where pk_item=? and id!=?"
                    + getFixWhere(), new String[]{ValueFormat.strToStr(bodyMap.get("pk_item")), ValueFormat.strToStr(mxMap.get("id"))}).get(0).get("n"));
            if (done + nnum > ValueFormat.objToDouble(bodyMap.get("nshouldnum"))) {
                return getString(R.string.msg_cgdjsl, bodyMap.get("cinvcode"), ValueFormat.objToNumberStr(ValueFormat.objToDouble(bodyMap.get("nshouldnum"))));
            }
        }
        return "";
    }

    private boolean isManaged(String flag) {
        String value = bodyMap.get(flag);
        // When the line lacks the flag, it is read from the material master. Y, true and 1 all
        // count as managed.
        if (ValueFormat.isNull(value)) {
            value = DBCrud.selectOne(this, "select " + flag + " from mapp_bd_material where pk_material=" + DatabaseUtils.sqlEscapeString(ValueFormat.strToStr(bodyMap.get("pk_material"))));
        }
        return "Y".equals(value) || "true".equals(value) || "1".equals(value);
    }

    /**
     * 界面值填入当前明细，缺的字段取任务行
     */
    public void fullSaveData(boolean isBtn) throws Exception {
        // Screen values override the detail. An empty auxiliary box is recomputed from the main
        // quantity.
        if (et_nnum != null) {
            mxMap.put("nnum", text(et_nnum));
            mxMap.put("nassistnum", et_nassistnum == null || ValueFormat.isNull(text(et_nassistnum)) ? toAssist(text(et_nnum)) : text(et_nassistnum));
        }
        if (et_batchcode != null) {
            mxMap.put("vbatchcode", text(et_batchcode));
        }
        if (et_serialcode != null) {
            mxMap.put("serialcode", text(et_serialcode));
        }
        if (et_lsh != null) {
            mxMap.put("lsh", text(et_lsh));
        }
        if (et_rack != null && !ValueFormat.isNull(et_rack.getTag())) {
            mxMap.put("pk_rack", ValueFormat.strToStr(et_rack.getTag()));
            mxMap.put("hname", text(et_rack));
        }
        if (et_cstate != null && !ValueFormat.isNull(et_cstate.getTag())) {
            mxMap.put("cstateid", ValueFormat.strToStr(et_cstate.getTag()));
            mxMap.put("cstatename", text(et_cstate));
        }
        // Fields the detail still lacks are filled from the line, except the keys in
        // NOT_FROM_BODY.
        for (String key : bodyMap.keySet()) {
            if (ValueFormat.isNull(mxMap.get(key)) && !NOT_FROM_BODY.contains(key)) {
                mxMap.put(key, bodyMap.get(key));
            }
        }
    }

    /**
     * 写入：不在表中的任务行先加入，明细新增或修改，任务行的采集数量 = 其明细数量之和，重算完成状态
     */
    public boolean updateData(boolean isScan) {
        // All writes share one transaction. A failure warns and returns false, and finally ends
        // the transaction either way.
        DBCrud.beginTransaction(this);
        try {
            String id = bodyMap.get("id");
            // A line without an id is not yet in the table, as with a line built by queryNull or
            // one split off as new.
            if (ValueFormat.isNull(id)) {
                if (ValueFormat.isNull(bodyMap.get("pk_item"))) {
                    // Details are summed by pk_item, so the line needs one: the detail's own, or a
                    // new one made from the current time.
                    bodyMap.put("pk_item", ValueFormat.isNullDefault(mxMap.get("pk_item"), String.valueOf(System.currentTimeMillis())));
                }
                // A line with this pk_item may already be in the table; its id is reused instead
                // of inserting the line twice.
                id = DBCrud.selectOne(this, "select id from " + tableName_b + " where pk_item=" + DatabaseUtils.sqlEscapeString(bodyMap.get("pk_item")) + getFixWhere());
                if (ValueFormat.isNull(id)) {
                    // Document keys missing from the new line are taken from the header, so
                    // getFixWhere finds the line.
                    for (String key : new String[]{"pk_head", "commitbilltype", "downloadbilltype"}) {
                        if (ValueFormat.isNull(bodyMap.get(key))) {
                            bodyMap.put(key, headMap.get(key));
                        }
                    }
                    id = String.valueOf(DBCrud.insert(this, tableName_b, bodyMap));
                }
                bodyMap.put("id", id);
            } else {
                DBCrud.update(this, tableName_b, bodyMap, "id", id);
            }
            mxMap.put("pk_item", bodyMap.get("pk_item"));
            mxMap.put("itemid", id);
            // An empty id key is removed before the insert, so the table assigns the id, which is
            // then stored back.
            if (ValueFormat.isNull(mxMap.get("id"))) {
                mxMap.remove("id");
                mxMap.put("id", String.valueOf(DBCrud.insert(this, RwddMxUtil.mxTableName, mxMap)));
            } else {
                DBCrud.update(this, RwddMxUtil.mxTableName, mxMap, "id", mxMap.get("id"));
            }
            // The line's totals are recomputed from all its details rather than incremented, so
            // edits and deletions stay consistent. Example: details of 3 and 2 give the line nnum
            // 5.
            String sum = "(select sum(%s) from " + RwddMxUtil.mxTableName + " where pk_item=?" + getFixWhere() + ")";
            DBCrud.getDatabase(this).execSQL("update " + tableName_b + " set nnum=" + String.format(sum, "nnum") + ",nassistnum="
                    + String.format(sum, "nassistnum") + " where id=?", new Object[]{bodyMap.get("pk_item"), bodyMap.get("pk_item"), id});
            // Recomputes the finished status for this line and the header.
            RwddMxUtil.update_IsFlag(this, tableName_h, tableName_b, bodyMap.get("pk_item"), getFixWhere(), isHomeMade(), false, headMap);
            DBCrud.successTransaction(this);
        } catch (Exception e) {
            warn(e.getMessage());
            return false;
        } finally {
            DBCrud.endTransaction(this);
        }
        // Outside the transaction, the line's new totals and status are read back to refresh
        // bodyMap and the display.
        HashMap<String, String> saved = DBCrud.selectOneRow(this, "select nnum,nassistnum,is_flag from " + tableName_b + " where id=" + bodyMap.get("id"));
        bodyMap.putAll(saved);
        putYsNum();
        // The copy keeps the last saved detail even after mxMap is replaced by the next scan.
        lastMxMap = (HashMap<String, String>) mxMap.clone();
        return true;
    }

    /**
     * 清空录入项；isClearHead 时也清空物料和当前任务行、明细
     */
    public void clearView(boolean isClearHead, boolean isSuccess) {
        for (TextView view : new TextView[]{et_nnum, et_nassistnum, et_batchcode, et_serialcode, et_lsh}) {
            setText(view, "");
        }
        if (isClearHead) {
            for (TextView view : new TextView[]{et_cinvcode, et_cinvname, et_ysnum, et_ljnnum, et_ljnassistnum}) {
                setText(view, "");
            }
            // Fresh empty maps, so beforeSaveCheck and beforeChange see nothing to save.
            bodyMap = new HashMap<>();
            mxMap = new HashMap<>();
            showMaterialImg(null);
        }
    }

    /**
     * 物料有图片（mapp_bd_image）时显示图片按钮，点按全屏查看
     */
    private void showMaterialImg(String pk_material) {
        if (btn_material_img != null) {
            // The first non-deleted image of the material is stored in the button's tag for the
            // click handler. With no material or no image, the button is hidden.
            List<HashMap<String, String>> imgs = pk_material == null ? new ArrayList<HashMap<String, String>>()
                    : DBCrud.select(this, "select imgurl, imgname from mapp_bd_image where productId=? and ifnull(dr,'0')='0'", new String[]{pk_material});
            btn_material_img.setTag(imgs.isEmpty() ? null : imgs.get(0));
            btn_material_img.setVisibility(imgs.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 已扫描的明细条数
     */
    protected void refashScanNum() {
        // Counts every detail matching this document's condition, saved details only.
        setText(tv_scannum, DBCrud.selectOne(this, "select count(1) from " + RwddMxUtil.mxTableName + " where 1=1 " + getFixWhere()));
    }

    /**
     * 选了货位（或仓库）后：启用货位管理时有货位才能保存
     */
    public void chageRackSetSaveBtn(String id) {
        if (btn_save != null) {
            // Saving is allowed without rack management, or when a rack id is set.
            btn_save.setEnabled(!csflag || !ValueFormat.isNull(id));
        }
    }

    /**
     * 本单的条件：任务单列表给的 fixwhere，否则按表头的 pk_head 和单据类型
     */
    public String getFixWhere() {
        // A given fixwhere is used as it is. Otherwise each key that is set adds " and key=quoted
        // value", for example " and pk_head='H1' and commitbilltype='T'". The result starts with "
        // and ", so callers append it after another condition.
        if (!ValueFormat.isNull(fixWhere)) {
            return fixWhere;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"pk_head", "commitbilltype", "downloadbilltype"}) {
            if (!ValueFormat.isNull(headMap.get(key))) {
                sb.append(" and ").append(key).append("=").append(DatabaseUtils.sqlEscapeString(headMap.get(key)));
            }
        }
        // With no key set the result is empty, and queries then cover every document in the
        // tables.
        return sb.toString();
    }

    /**
     * 新单据（自制）的 pk_head，任务单为空
     */
    public String getDefaultPk_head() {
        return "";
    }

    public Class<?> getDetailActivity() {
        return RwddCollectDetailActivity.class;
    }

    public boolean isRk() {
        return getCRKFlag() == Constans.RKFLAG;
    }

    /**
     * 整托扫描的每条记录之后
     */
    public void afterTpScan() {
    }

    /**
     * 提交前补全表头：pk_head、仓库、完成状态
     */
    public void getNewHeadMap() {
        if (ValueFormat.isNull(headMap.get("pk_head"))) {
            headMap.put("pk_head", getDefaultPk_head());
        }
        if (ValueFormat.isNull(headMap.get("pk_stordoc"))) {
            headMap.put("pk_stordoc", Pfxx.getPk_stordoc());
        }
        // Recomputes the finished status for the whole document, because no pk_item is passed.
        RwddMxUtil.update_IsFlag(this, tableName_h, tableName_b, null, getFixWhere(), isHomeMade(), false, headMap);
    }

    @Override
    public void onBoClick(View v) {
        try {
            if (v == btn_save) {
                onBoSave(true, true);
            } else if (v == btn_mx) {
                Intent intent = new Intent(this, getDetailActivity());
                // All of this screen's extras are passed on, and the entries that follow override
                // them with the current values.
                intent.putExtras(getIntent());
                intent.putExtra("headMap", headMap);
                intent.putExtra("tableName_h", tableName_h);
                intent.putExtra("tableName_b", tableName_b);
                intent.putExtra("fixwhere", getFixWhere());
                intent.putExtra("crkflag", getCRKFlag());
                intent.putExtra("isHomeMade", isHomeMade());
                startActivityForResult(intent, REQ_DETAIL);
            } else if (v == btn_material_img && v != null) {
                // The tag is the image row that showMaterialImg stored.
                HashMap<String, String> img = (HashMap<String, String>) v.getTag();
                Intent intent = new Intent(this, FullscreenImageActivity.class);
                intent.putExtra("image_path", img.get("imgurl"));
                intent.putExtra("image_name", img.get("imgname"));
                startActivity(intent);
            } else if (v == et_rack && v != null) {
                Intent intent = new Intent(this, PubTreeActivity.class);
                intent.putExtra("treetype", RefDBCrud.REF_RACK);
                // The picker is limited to racks of the login warehouse and returns pk_id and
                // name.
                intent.putExtra("strwhere", Pfxx.getPk_stordoc());
                startActivityForResult(intent, REQ_RACK);
            } else {
                super.onBoClick(v);
            }
        } catch (Exception e) {
            warn(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 99 && btn_weigh == null) {
            return; // 蓝牙设备列表的结果：没有称重框时是子类（标签打印连接打印机）的，不交给称重
        }
        if (requestCode == REQ_RACK && resultCode == RESULT_OK && data != null) {
            afterRack(data.getStringExtra("pk_id"), data.getStringExtra("name"));
        } else if (requestCode == REQ_DETAIL) {
            // Coming back from the detail list always clears the current line and recounts the
            // details, whatever the result.
            clearView(true, false);
            refashScanNum();
        }
        // Results of every request code still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBoCommit() {
        try {
            onBoSubmit();
        } catch (Exception e) {
            warn(e.getMessage());
        }
    }

    /**
     * 提交：先保存还没保存的明细，补全表头，提交本单（成功后回到任务单列表）
     */
    public void onBoSubmit() throws Exception {
        // An unsaved detail is saved first, and a failed save stops the submit.
        if (mxMap != null && !mxMap.isEmpty() && ValueFormat.isNull(mxMap.get("id")) && !ValueFormat.isNull(onBoSave(false, true))) {
            return;
        }
        getNewHeadMap();
        onSubmit(tableName_h, tableName_b, headMap, null, true, getFixWhere());
    }

    /**
     * 提交前是否弹出交易类型等选择框
     */
    public boolean isShowDlg() {
        return false;
    }

    @Override
    public boolean onSubmit(String headName, String body, HashMap<String, String> head, HashMap<String, String> headInfo, Boolean blBack, String fixWhere) throws Exception {
        // A chooser dialog comes first when the subclass asks for it or the header sets
        // qiliparam_settranstype to Y. The submit then continues in onDialogOk.
        if (isShowDlg() || "Y".equals(head.get("qiliparam_settranstype"))) {
            showChooseDlg(headName, body, head, headInfo, blBack, fixWhere);
            return false;
        }
        return super.onSubmit(headName, body, head, headInfo, blBack, fixWhere);
    }

    @Override
    public boolean onDialogOk(Dialog dialog, String headName, String body, HashMap<String, String> head, HashMap<String, String> headInfo, Boolean blback, String fixWhere) {
        // Submits only when the dialog's own handling succeeded. It calls super.onSubmit so that
        // this class's onSubmit does not open the dialog again.
        boolean result = super.onDialogOk(dialog, headName, body, head, headInfo, blback, fixWhere);
        if (result) {
            try {
                result = super.onSubmit(headName, body, head, headInfo, blback, fixWhere);
            } catch (Exception e) {
                warn(e.getMessage());
                result = false;
            }
        }
        return result;
    }

    @Override
    public Integer getCRKFlag() {
        // The default flag is outbound. Inbound and stocktake subclasses override it.
        return Constans.CKFLAG;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }
}
