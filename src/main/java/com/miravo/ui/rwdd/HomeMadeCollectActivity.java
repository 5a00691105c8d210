/*
 * Collects a self-made document that has no task. initHead finds or creates the header before the
 * base screen binds its views. A scanned material with no line in the document gets a new line
 * built from the material master. On top of the base flow it adds a SKU choice after display,
 * negative quantities for red entries, a unit price, and a new line when the saved body values
 * differ. Packing screens use its delete mode, which removes scanned barcodes from the details,
 * and its box-code scan, which downloads the box's stock from the server and records every barcode
 * in the box inside one transaction.
 */
package com.miravo.ui.rwdd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.adapter.SelMaterialAdapter;
import com.miravo.util.Constans;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.vo.DataManagerVO;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 自制单据采集（没有任务单）：表头为 getDefaultPk_head 的单据，单据类型取本功能（beanid）的数据管理，没有时新建，
 * 没提交的下次打开接着采；扫描的物料在本单中没有行时按物料建一行，条码记为该行的明细。
 */
public class HomeMadeCollectActivity extends RwddCollectActivity {

    /**
     * Check boxes used by packing screens. ck_x turns on the stock lookup for one-item-one-code
     * barcodes, and ck_delete turns scans into removals. Each one stays null when the layout lacks
     * it.
     */
    public CheckBox ck_x, ck_ckzx, ck_rkzx, ck_delete;
    public LinearLayout layout_xgg, layout_zxlx, layout_cxnum;
    public EditText et_xgg, et_cxnnum, et_cxnassistnum, et_unitprice;
    /** 用户正在输入的数量框（主/辅数量、拆箱数量），数量联动只响应它 */
    public Object isEditZnum, isEditCXZnum;

    @Override
    public void initView() {
        // initHead must run before super.initView, because the base views read headMap (for
        // example the bill code) and getFixWhere is built from it.
        initHead();
        super.initView();
        ck_x = clickable(R.id.ck_x);
        ck_ckzx = clickable(R.id.ck_ckzx);
        ck_rkzx = clickable(R.id.ck_rkzx);
        ck_delete = clickable(R.id.ck_delete);
        layout_xgg = findViewById(R.id.layout_xgg);
        et_xgg = findViewById(R.id.et_xgg);
        layout_zxlx = findViewById(R.id.layout_zxlx);
        layout_cxnum = findViewById(R.id.layout_cxnum);
        et_cxnnum = findViewById(R.id.et_cxnnum);
        et_cxnassistnum = findViewById(R.id.et_cxnassistnum);
        et_unitprice = findViewById(R.id.et_unitprice);
    }

    private CheckBox clickable(int id) {
        CheckBox view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
        return view;
    }

    /**
     * 本单表头：本功能默认（或第一个）单据类型，未提交的自制单据；没有则新建
     */
    private void initHead() {
        // Runs only when no commit bill type came in. It goes through this function's data manager
        // entries, keeps the first, and lets any entry marked default replace it, so the last
        // default found wins.
        if (ValueFormat.isNull(headMap.get("commitbilltype"))) {
            DataManagerVO type = null;
            for (DataManagerVO vo : DataMagDBCrud.getDataManagerByWhere(this, ValueFormat.strToStr(getIntent().getStringExtra("beanid")))) {
                if (type == null || vo.isdefault()) {
                    type = vo;
                }
            }
            if (type != null) {
                headMap.put("commitbilltype", type.getCommitbilltype());
                headMap.put("downloadbilltype", type.getDownloadbilltype());
                idata = String.valueOf(type.getIdata());
            }
        }
        // Reuses any header row that matches getFixWhere, so a later visit continues collecting on
        // the same document.
        HashMap<String, String> row = DBCrud.selectOneRow(this, "select * from " + tableName_h + " where 1=1 " + getFixWhere());
        // No header yet: org, warehouse and date are taken from the login info, the header is
        // marked unfinished, and it is inserted.
        if (row.isEmpty()) {
            headMap.put("pk_org", Pfxx.getPk_org());
            headMap.put("pk_stordoc", Pfxx.getPk_stordoc());
            headMap.put("stordoc_name", Pfxx.getStordoc_name());
            headMap.put("dbilldate", ValueFormat.getNowDate());
            headMap.put("is_flag", getString(R.string.txt_not_finish));
            DBCrud.insert(this, tableName_h, headMap);
        } else {
            // Values stored in the existing header overwrite those that came from the intent.
            headMap.putAll(row);
        }
    }

    @Override
    public boolean isHomeMade() {
        return true;
    }

    /**
     * 本单中没有此物料的行：按物料（分类、主单位、库存辅单位及换算率）建一行，保存时加入本单
     */
    @Override
    public HashMap<String, String> queryNull(String vbarcode, HashMap<String, String> barmap, List<String> columnLst, StringBuffer sb) throws Exception {
        // Looks the material up by the barcode's cinvcode among non-deleted materials, joining its
        // class, main unit and stock auxiliary unit conversion. The column aliases match the line
        // fields that display and toAssist read, such as cinvcode, measdoc and vchangerate.
        List<HashMap<String, String>> rows = DBCrud.select(this, "select ma.pk_material,ma.code cinvcode,ma.name cinvname,ma.pk_marbasclass,ma.materialspec,"
                + "ma.materialtype,ma.materialmnecode,ma.erpcode,ma.wholemanaflag,ma.serialmanaflag,ma.qualitymanflag,ma.pk_measdoc,doc.name measdoc,"
                + "doc.bitnumber helpdw,conv.pk_measdoc castunitid,fdoc.name castunitname,fdoc.bitnumber auxiliarydw,conv.measrate vchangerate,"
                + "cls.code invclasscode,cls.name invclassname from mapp_bd_material ma left join mapp_marbasclass cls on cls.pk_marbasclass=ma.pk_marbasclass"
                + " left join mapp_bd_measdoc doc on doc.pk_measdoc=ma.pk_measdoc"
                + " left join mapp_bd_materialconvert conv on conv.pk_material=ma.pk_material and conv.isstockmeasdoc='Y'"
                + " left join mapp_bd_measdoc fdoc on fdoc.pk_measdoc=conv.pk_measdoc where ifnull(ma.dr,'0')='0' and ma.code=?", new String[]{barmap.get("cinvcode")});
        // An unknown material returns null, and the caller reports that the material is not in the
        // document.
        if (rows.isEmpty()) {
            return null;
        }
        HashMap<String, String> row = rows.get(0);
        // The new line belongs to this document, so its keys are copied from the header. It has no
        // id yet, so updateData inserts it later.
        for (String key : new String[]{"pk_head", "commitbilltype", "downloadbilltype", "pk_org", "pk_stordoc"}) {
            row.put(key, headMap.get(key));
        }
        return row;
    }

    /**
     * 物料有多个 SKU 而明细还没选时，选一个（skus_setValue）
     */
    @Override
    public Boolean setValue(boolean reset, String barcode) throws Exception {
        Boolean set = super.setValue(reset, barcode);
        // The SKU choice is skipped on reset, when there is no material, or when the detail
        // already has a SKU.
        if (reset || bodyMap == null || ValueFormat.isNull(bodyMap.get("pk_material")) || !ValueFormat.isNull(mxMap.get("skuid"))) {
            return set;
        }
        // Non-deleted SKUs of the line's material, further narrowed by searchWhere.
        final List<HashMap<String, String>> skus = DBCrud.select(this, "select * from (select sku.*,m.pk_material from mapp_bd_sku sku"
                + " left join mapp_bd_material m on sku.productId=m.pk_material) where ifnull(dr,'0')='0' and productId=? " + searchWhere, new String[]{bodyMap.get("pk_material")});
        // With one SKU or none, skuid stays empty. With two or more the user is asked. The dialog
        // does not block, so setValue returns before the choice is made, and the choice reaches
        // mxMap later.
        if (skus.size() > 1) {
            String[] items = new String[skus.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = ValueFormat.strToStr(skus.get(i).get("code")) + "  " + ValueFormat.strToStr(skus.get(i).get("name"));
            }
            new AlertDialog.Builder(this).setTitle(R.string.title_xzsku).setAdapter(new SelMaterialAdapter(this, items, null), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        HashMap<String, String> sku = skus.get(which);
                        // The pick is made by position, which works because items was built in the
                        // same order as skus.
                        skus_setValue(false, sku.get("id"), sku.get("code"), sku.get("name"));
                    } catch (Exception e) {
                        toastMessage(e.getMessage());
                    }
                }
            }).show();
        }
        return set;
    }

    /**
     * 选定的 SKU 记入当前明细（已保存的明细随即更新）
     */
    public void skus_setValue(boolean reset, String skuId, String skuCode, String skuName) throws Exception {
        mxMap.put("skuid", skuId);
        mxMap.put("productskucode", skuCode);
        mxMap.put("productskuname", skuName);
        // A detail that is already written (it has an id) is updated at once. An unsaved detail
        // carries the SKU into its later insert.
        if (!ValueFormat.isNull(mxMap.get("id"))) {
            DBCrud.update(this, RwddMxUtil.mxTableName, mxMap, "id", mxMap.get("id"));
        }
    }

    /**
     * 红字时数量为负；单价记入明细和行
     */
    @Override
    public void fullSaveData(boolean isBtn) throws Exception {
        // super fills mxMap from the screen first, and the adjustments below act on that result.
        super.fullSaveData(isBtn);
        if (ck_hongzi != null && ck_hongzi.isChecked()) {
            for (String key : new String[]{"nnum", "nassistnum"}) {
                // The stored value is minus the absolute value, so either sign typed gives a
                // negative: 5 and -5 both become -5.
                mxMap.put(key, ValueFormat.objToNumberStr(-Math.abs(ValueFormat.objToDouble(mxMap.get(key)))));
            }
        }
        // A price from a visible, non-empty field is copied to both the detail and the line, so
        // updateData's update of the line keeps it.
        if (et_unitprice != null && et_unitprice.isShown() && !ValueFormat.isNull(et_unitprice.getText())) {
            mxMap.put("nprice", ValueFormat.objToNumberStr(et_unitprice.getText()));
            bodyMap.put("nprice", mxMap.get("nprice"));
        }
    }

    /**
     * 新明细而行的表体值（如转库的仓库、货位）和已存的不同时，另起一行
     */
    @Override
    public boolean updateData(boolean isScan) {
        // Applies only to a new detail joining a line that is already saved.
        if (!ValueFormat.isNull(bodyMap.get("id")) && ValueFormat.isNull(mxMap.get("id"))) {
            HashMap<String, String> saved = DBCrud.selectOneRow(this, "select * from " + tableName_b + " where id=" + bodyMap.get("id"));
            for (String key : saved.keySet()) {
                // Compares only the keys present in both maps. If any value differs from the
                // stored row (for example another warehouse or rack), id and pk_item are dropped,
                // so updateData inserts a new line with a new pk_item instead of changing the
                // saved one.
                if (bodyMap.containsKey(key) && !ValueFormat.strToStr(saved.get(key)).equals(ValueFormat.strToStr(bodyMap.get(key)))) {
                    bodyMap.remove("id");
                    bodyMap.remove("pk_item");
                    mxMap.remove("pk_item");
                    break;
                }
            }
        }
        return super.updateData(isScan);
    }

    /**
     * 数量联动：主/辅数量与拆箱数量框，用户输入的那个框改变后 changeNumAfter
     */
    public void initCXNumListener() {
        // Boxes missing from the layout are skipped. cx tells the unpack boxes apart from the main
        // quantity boxes.
        for (final EditText et : new EditText[]{et_nnum, et_nassistnum, et_cxnnum, et_cxnassistnum}) {
            if (et == null) {
                continue;
            }
            final boolean cx = et == et_cxnnum || et == et_cxnassistnum;
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focusing a box makes it the only marked box across both groups, because the
                    // marker of the other group is cleared at the same time.
                    if (hasFocus) {
                        setisEditZnum(cx ? null : et);
                        isEditCXZnum = cx ? et : null;
                    }
                }
            });
            et.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Reacts only to the box the user is editing. Text that code sets into the
                    // other boxes is ignored, which stops the boxes from updating each other in a
                    // loop.
                    if (et == (cx ? isEditCXZnum : isEditZnum)) {
                        changeNumAfter(et);
                    }
                }
            });
        }
    }

    public void setisEditZnum(Object isEditZnum) {
        this.isEditZnum = isEditZnum;
    }

    /**
     * 数量框改变后（装箱等子类换算其它数量）
     */
    public void changeNumAfter(EditText et) {
    }

    // ---- 装箱（QCZXActivity）：删除模式、箱码、一物一码条码的库存记录 ----

    /**
     * 删除模式（ck_delete）：扫描的条码从本单明细中移除，退回其数量
     */
    @Override
    public void afterScan(String barcode) {
        // Normal handling applies unless delete mode is on. Box codes (ZXM prefix) take the normal
        // path even in delete mode.
        if (ck_delete == null || !ck_delete.isChecked() || barcode.startsWith("ZXM")) {
            super.afterScan(barcode);
            return;
        }
        // All of this document's details with this barcode. None means the barcode was never
        // scanned into this document.
        List<HashMap<String, String>> rows = DBCrud.select(this, "select * from " + RwddMxUtil.mxTableName + " where vbarcode=? " + getFixWhere(), new String[]{barcode});
        if (rows.isEmpty()) {
            playWarningSoundAndVibrate();
            toastMessage(getString(R.string.msg_smjlmyctm));
            return;
        }
        // Deleting the details and recomputing the finished status share one transaction.
        // successTransaction is reached only if both steps succeed, and endTransaction always
        // runs.
        DBCrud.beginTransaction(this);
        try {
            RwddMxUtil.deleteMx(this, rows, getCRKFlag());
            RwddMxUtil.update_IsFlag(this, tableName_h, tableName_b, null, getFixWhere(), isHomeMade(), true, null);
            DBCrud.successTransaction(this);
        } finally {
            DBCrud.endTransaction(this);
        }
        // The current line and detail are cleared, because the removed detail may be the one on
        // screen, and then the count is refreshed.
        clearView(true, false);
        refashScanNum();
        toastMessage(getString(R.string.msg_yyc));
    }

    /**
     * 装箱时一物一码的条码：先取它的库存记录（lastScanBarLst），供已入库/未入库的检查（checkBarCodeRCK）
     */
    @Override
    public void afterMaterial(HashMap<String, String> map, List<String> items, String barcode) {
        // Reset first, so a barcode that is not one-item-one-code never reuses the previous scan's
        // stock rows.
        lastScanBarLst = new ArrayList<>();
        // The stock is looked up only when ck_x is checked and the barcode's rule is
        // one-item-one-code.
        if (ck_x != null && ck_x.isChecked() && AnalysisBarCode.isOneHas(this, barcode, wlmType)) {
            try {
                lastScanBarLst = stockOf("vbarcode", barcode);
            } catch (Exception e) {
                playWarningSoundAndVibrate();
                toastMessage(e.getMessage());
                return;
            }
        }
        super.afterMaterial(map, items, barcode);
    }

    /**
     * 条码（field 为 vbarcode）或箱码（ztbarcode）的库存：按数据管理 112（出库 115）从服务端下载
     */
    private List<HashMap<String, String>> stockOf(String field, String code) throws Exception {
        // Uses data manager 115 for the outbound flag and 112 otherwise. If none is configured, an
        // empty list is returned.
        DataManagerVO vo = DataMagDBCrud.getDataManager(this, getCRKFlag() == Constans.CKFLAG ? 115 : 112);
        if (vo == null) {
            return new ArrayList<>();
        }
        // The local table is emptied before the download, so the query below only sees rows for
        // this code.
        DBCrud.execSql(this, "delete from " + vo.getIdatatable());
        // The filter sends the field as "=" plus the SQL-quoted code. A non-empty return string is
        // an error message.
        String error = DownLoadData.doDataDown(this, vo, new JSONObject().put(field, "=" + DatabaseUtils.sqlEscapeString(code)), true);
        if (!ValueFormat.isNull(error)) {
            throw new Exception(error);
        }
        // The rows are filtered again locally on the exact field value.
        return DBCrud.select(this, "select * from " + vo.getIdatatable() + " where " + field + "=?", new String[]{code});
    }

    /**
     * 箱码（ZXM）：箱内每个条码的库存记为本单的明细（本单没有其物料的行时建行），一个事务；行记下箱码（afterZtbarcode）
     */
    @Override
    public void afterScanXm(String barcode) {
        // Only ZXM codes count as box codes here. Anything else, such as a scan in pallet mode,
        // goes to the base.
        if (!barcode.startsWith("ZXM")) {
            super.afterScanXm(barcode);
            return;
        }
        // Tracks whether endTransaction is owed, because a failure before beginTransaction must
        // not end a transaction.
        boolean inTransaction = false;
        try {
            // A box that already appears in this document's details is rejected.
            if (!DBCrud.select(this, "select id from " + RwddMxUtil.mxTableName + " where ztbarcode=? " + getFixWhere(), new String[]{barcode}).isEmpty()) {
                throw new Exception(getString(R.string.msg_cxyqbsm));
            }
            List<HashMap<String, String>> rows = stockOf("ztbarcode", barcode);
            if (rows.isEmpty()) {
                throw new Exception(getString(R.string.msg_cxmmysj));
            }
            // The box code goes to afterZtbarcode before any line is written.
            afterZtbarcode(barcode);
            DBCrud.beginTransaction(this);
            inTransaction = true;
            for (HashMap<String, String> row : rows) {
                String code = row.get("vbarcode");
                // For each barcode in the box, the first line of this document with the same
                // material is used; if there is none, queryNull builds one.
                List<HashMap<String, String>> lines = DBCrud.select(this, "select * from " + getTableName() + " where pk_material=? " + getFixWhere(), new String[]{row.get("pk_material")});
                bodyMap = lines.isEmpty() ? queryNull(code, row, new ArrayList<String>(), new StringBuffer()) : lines.get(0);
                if (bodyMap == null) {
                    throw new Exception(getString(R.string.msg_wlbzdjz, row.get("cinvcode")));
                }
                // Every line touched by the box records the box code.
                bodyMap.put("ztbarcode", barcode);
                // lastScanBarLst holds only this row, so checkBarCodeRCK checks this barcode's own
                // stock record.
                lastScanBarLst = new ArrayList<>();
                lastScanBarLst.add(row);
                if (!checkBarCodeRCK(row, code, new StringBuffer(), new JSONObject(), false)) {
                    // A failed check (here or after updateData) returns without marking the
                    // transaction successful. finally still ends it and clears the screen.
                    return;
                }
                putMxMap(row, code);
                afterTpScan();
                if (!updateData(false)) {
                    return;
                }
            }
            // The transaction is marked successful only after every barcode of the box has been
            // recorded.
            DBCrud.successTransaction(this);
        } catch (Exception e) {
            playWarningSoundAndVibrate();
            toastMessage(e.getMessage());
        } finally {
            if (inTransaction) {
                DBCrud.endTransaction(this);
            }
            // The screen is cleared and the count refreshed whether the box succeeded or not.
            clearView(true, false);
            refashScanNum();
        }
    }
}
