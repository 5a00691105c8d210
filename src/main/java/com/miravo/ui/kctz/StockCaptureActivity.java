/*
 * Drives a stock-count capture screen built on RwddCollectActivity, sharing its inherited headMap,
 * bodyMap, mxMap, csflag and ispy state. Scans go first to rack-code parsing and otherwise to
 * barcode handling. afterScanXm can expand a box code, or a barcode tied to stock rows, into every
 * stock row and post each one as a line inside one database transaction. fullSaveData merges head
 * values into the body and detail maps. It then decides whether the scan updates an existing body
 * row of tableName_b or inserts a new one, and records the outcome in mxMap's barstockflag.
 * queryNull supplies a body-shaped row from the material master when no document line matches.
 */
package com.miravo.ui.kctz;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.util.Constans;
import com.miravo.util.DownLoadData;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.vo.DataManagerVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Count-mode variant of the collect screen; getCRKFlag and several overrides steer the parent's
 * shared scan and save flow.
 */
public class StockCaptureActivity extends RwddCollectActivity {
    @Override
    public void initView() {
        // Parent setup runs first; ck_tuo and layout_ysnum are then used without null checks,
        // while layout_cstate is checked.
        super.initView();
        // ck_tuo is shown and pre-checked only when isHasTMZT reports true; otherwise it is hidden
        // and also unchecked, so a hidden box never stays selected.
        if (DataMagDBCrud.isHasTMZT(getBaseContext())) {
            ck_tuo.setVisibility(View.VISIBLE);
            ck_tuo.setChecked(true);
        } else {
            ck_tuo.setVisibility(View.GONE);
            ck_tuo.setChecked(false);
        }
        // Head field vdef1 equal to "Y" shows layout_ysnum; afterSetValue repeats this check so
        // the visibility follows headMap after every scan.
        if ("Y".equals(headMap.get("vdef1"))) {
            layout_ysnum.setVisibility(View.VISIBLE);
        } else {
            layout_ysnum.setVisibility(View.GONE);
        }
        if (null != layout_cstate) {
            layout_cstate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 条码扫描后的操作(根据不同单据实现不同逻辑)
     */
    public void afterScan(String barcodes) {
        // In rack mode (head param qiliparam_rackmode "1"), with csflag set and an empty rack
        // field, the scan is read as a rack code with "@" removed. A failure only warns and shows
        // a toast; it does not fall back to normal barcode parsing.
        if ("1".equals(headMap.get("qiliparam_rackmode")) && csflag && ValueFormat.isNull(et_rack.getText())) {
            try {
                AnalysisBarCode.analy_RackCode(this, barcodes.replace("@", ""), true);
            } catch (Exception e) {
                playWarningSoundAndVibrate();
                Toast.makeText(this, getResources().getString(R.string.msg_qxxzhsmhw), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.afterScan(barcodes);
        }
    }

    /**
     * 扫描条码解析后设置值
     */
    public void afterSetValue(boolean batchOr) {
        // The parent fills the maps first. The rack field is taken from bodyMap only when neither
        // mxMap nor the field's tag already holds a rack.
        super.afterSetValue(batchOr);
        if (ValueFormat.isNull(mxMap.get("pk_rack")) && ValueFormat.isNull(et_rack.getTag())) {
            et_rack.setTag(bodyMap.get("pk_rack"));
            et_rack.setText(bodyMap.get("hname"));
            // A rack on the body row locks the field. No body rack leaves it editable and sets
            // isEditRack.
            if (!ValueFormat.isNull(bodyMap.get("pk_rack"))) {
                et_rack.setEnabled(false);
            } else {
                et_rack.setEnabled(true);
                isEditRack = true;
            }
        }
        if ("Y".equals(headMap.get("vdef1"))) {
            layout_ysnum.setVisibility(View.VISIBLE);
        } else {
            layout_ysnum.setVisibility(View.GONE);
        }
        // The stock status id comes from mxMap first and from bodyMap second. Its name is looked
        // up in mapp_bd_stockstatus, and tag and text are set only when a name is found.
        if (null != et_cstate) {
            if (!ValueFormat.isNull(mxMap.get("cstateid"))) {
                String cstate = DBCrud.selectOne(this, "select name from mapp_bd_stockstatus where id = '" + mxMap.get("cstateid") + "'");
                if (!ValueFormat.isNull(cstate)) {
                    et_cstate.setTag(mxMap.get("cstateid"));
                    et_cstate.setText(cstate);
                }
            } else if (!ValueFormat.isNull(bodyMap.get("cstateid"))) {
                String cstate = DBCrud.selectOne(this, "select name from mapp_bd_stockstatus where id = '" + bodyMap.get("cstateid") + "'");
                if (!ValueFormat.isNull(cstate)) {
                    et_cstate.setTag(bodyMap.get("cstateid"));
                    et_cstate.setText(cstate);
                }
            }
            // A still-empty status defaults to the row named "合格"; when that row does not exist,
            // the field stays empty.
            if (ValueFormat.isNull(et_cstate.getText())) {
                String cstateId = DBCrud.selectOne(this, "select id from mapp_bd_stockstatus where name = '合格'");
                if (!ValueFormat.isNull(cstateId)) {
                    et_cstate.setTag(cstateId);
                    et_cstate.setText("合格");
                }
            }
        }

    }


    /**
     * 获取出入库（盘点）标识
     */
    public Integer getCRKFlag() {
        // afterScanXm compares this value with Constans.CKFLAG and Constans.RKFLAG. That
        // comparison picks data manager 115 for outbound and 112 otherwise, and decides whether
        // the over-quantity check runs.
        return Constans.PDFLAG;
    }

    /**
     * 子类重写，自定义查询补码
     */
    public HashMap<String, String> queryNull(String vbarcode, HashMap<String, String> barmap, List<String> columnLst, StringBuffer sb) throws Exception {
        // Builds one row shaped like a body-table row from mapp_bd_material. The base unit comes
        // from the unit doc, and the stock unit from mapp_bd_materialconvert where
        // isstockmeasdoc='Y'. Bill types and pk_head come from headMap, pk_stordoc from Pfxx, and
        // every other column is an empty string so later code finds the keys.
        StringBuffer sql = new StringBuffer();
        sql.append(" select * from ( select distinct ma.pk_material,'' id,"
                + "'" + headMap.get("downloadbilltype") + "' as downloadbilltype,"
                + "'" + headMap.get("commitbilltype") + "' as commitbilltype,"
                + "'' as pk_item,"
                + "'" + headMap.get("pk_head") + "' as pk_head,"
                + " ma.code as cinvcode,"
                + "ma.name cinvname,"
                + "ma.materialspec,ma.materialtype,ma.materialshortname,"
                + " ma.materialbarcode,ma.materialmnecode,ma.erpcode,ma.wholemanaflag,ma.serialmanaflag,doc.pk_measdoc,doc.code as doccode,doc.name as measdoc ,"
                + "fmeasdoc.pk_measdoc as castunitid,"
                + " fmeasdoc.name as castunitname,"
                + " '' skuid,'' productskucode,'' serialcode,'' productskuname,"
                + "'' as pk_batchcode,'' as vbatchcode,'' as cqualitylevelid,'' as cqualitylevelcode,'' as vfree1,'' as vfree2,'' as vfree3,'' as vfree4,'' as vfree5,'' as vfree6,'' as vfree7,'' as vfree8, '' as vfree9,'' as vfree10,"
                + "'' as vfree1name,'' as vfree2name,'' as vfree3name,'' as vfree4name,'' as vfree5name,'' as vfree6name,'' as vfree7name,'' as vfree8name,'' as vfree9name,'' as vfree10name,"
                + "'' as pk_rack, '' hname, "
                + " '' as zcpk_stordoc,'' as zc_stordoc, "
                + " ''as zrpk_stordoc,'' as zr_stordoc,"
                + "'' as zrpk_rack ,'' as zr_hname ,'' as zcpk_rack ,'' as zc_hname ,"
                + "'" + Pfxx.getPk_stordoc() + "' as pk_stordoc,  ");
        // Several aliases here have no space after "as" (e.g. '' aspsnname), so those columns come
        // out under those joined names.
        sql.append(" '' as zk_method,'' as ts ,'' as dr,'' as dproducedate,'' as cprojectid, '' as cprojectname,'' as pk_dept,'' as deptname,'' as pk_psndoc,'' aspsnname,'' ascasscustid,'' ascasscustname,fmeasdoc.truncationType,");
        sql.append("'' as cvendorid,'' as cvendorname,'' ascproductorid ,'' ascproductorname ,'' ascstateid ,'' ascstatename ,'' asis_flag,'' as nnum, '' asnassistnum ,'' asnshouldnum,ma.unitExchangeType,ma.productdef,ma.stockunit,");
        sql.append("'' as nshouldassistnum,'' as vchangerate,'' as vbdef1,'' as vbdef2,'' as vbdef3,'' as vbdef4,'' as vbdef5,'' asserialcode,"
                + "'' as dindate, "
                + "'' as cvmivenderid, "
                + "'' as cvmivendername,"
                + "'' lsh,"
                + "'' expireDateNo,"
                + "'' dexpirationdate ");
        // vbdefine1 to 6 and vbdefine20 are added as escaped literals only when the barcode map
        // holds them; otherwise the columns are absent from the row.
        if (!ValueFormat.isNull(barmap.get("vbdefine1"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine1")) + " as vbdefine1 ");
        }
        if (!ValueFormat.isNull(barmap.get("vbdefine2"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine2")) + " as vbdefine2 ");
        }
        if (!ValueFormat.isNull(barmap.get("vbdefine3"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine3")) + " as vbdefine3 ");
        }
        if (!ValueFormat.isNull(barmap.get("vbdefine4"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine4")) + " as vbdefine4 ");
        }
        if (!ValueFormat.isNull(barmap.get("vbdefine5"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine5")) + " as vbdefine5 ");
        }
        if (!ValueFormat.isNull(barmap.get("vbdefine6"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine6")) + " as vbdefine6 ");
        }
        // vbdefine20 is exposed twice, also as reserveid.
        if (!ValueFormat.isNull(barmap.get("vbdefine20"))) {
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine20")) + " as vbdefine20 ");
            sql.append(" ," + DatabaseUtils.sqlEscapeString(barmap.get("vbdefine20")) + " as reserveid ");
        }
        sql.append(" from mapp_bd_material ma left join mapp_bd_measdoc doc on ma.pk_measdoc=doc.pk_measdoc ");
        sql.append(" left join mapp_bd_materialconvert on mapp_bd_materialconvert.pk_material=ma.pk_material and isstockmeasdoc='Y'");
        // The whole select is wrapped as subquery m so the caller's conditions in sb can filter on
        // derived names such as cinvcode.
        sql.append(" left join mapp_bd_measdoc fmeasdoc on mapp_bd_materialconvert.pk_measdoc=fmeasdoc.pk_measdoc) m where 1=1");
        // sb carries the " and ..." clauses that afterScanXm built from the barcode fields;
        // getFixWhere is appended after them.
        sql.append(sb + getFixWhere());
        List<HashMap<String, String>> lst = DBCrud.select(this, sql.toString());
        // Only the first matching row is used; with no match the parent's queryNull decides the
        // result.
        if (null != lst && lst.size() != 0) {
            return lst.get(0);
        }
        return super.queryNull(vbarcode, barmap, columnLst, sb);
    }

    /**
     * 完善要保存的数据
     */
    @Override
    public void fullSaveData(boolean isBtn) throws Exception {
        // Every non-null head value except id is copied into bodyMap and mxMap before the parent
        // runs, so head values overwrite same-named line values. id is skipped so the body row's
        // own id survives for the update by id.
        for (String key : headMap.keySet()) {
            if (headMap.get(key) != null) {
                if (!"id".equals(key)) {
                    bodyMap.put(key, headMap.get(key));
                    mxMap.put(key, headMap.get(key));
                }
            }
        }
        // The parent save runs on the merged maps; the row matching below happens after it.
        super.fullSaveData(isBtn);
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // Two listed tenant ids take the BOM-based branch further down; every other tenant uses
        // the pk_item matching path.
        if (!"z7nomtvi".equals(tenantId) && !"z221c6lc".equals(tenantId)) {
            // pk_item comes from bodyMap, falling back to mxMap when the body value is empty.
            String pk_item = ValueFormat.strToStr(ValueFormat.isNull(ValueFormat.strToStr(bodyMap.get("pk_item"))) ? mxMap.get("pk_item") : bodyMap.get("pk_item"));
            String id = ValueFormat.strToStr(bodyMap.get("id"));
            // In edit mode a rack change is flagged "2", but only when both the new and old rack
            // are set and differ.
            if (csflag) {//修改
                //货位修改
                if (!ValueFormat.isNull(mxMap.get("pk_rack")) && !ValueFormat.isNull(mxMap.get("pk_rack_old"))) {
                    if (!mxMap.get("pk_rack").equals(mxMap.get("pk_rack_old"))) {
                        mxMap.put("barstockflag", "2");//表示货位修改
                    }
                }
            }
            // When pk_item is known, the stored row is compared on material, rack, batch, status,
            // vbdefine1-20 and vfree1-20. A field counts only when set on both sides; the first
            // difference clears pk_item so a new row is inserted. Example: stored vbatchcode "A1",
            // scanned "A2" → pk_item null → insert.
            if (!ValueFormat.isNull(pk_item)) {//如果扫描的条码有重复的则根据重复执行更新否则新增
                String sql = "select * from " + tableName_b + " where pk_item ='" + pk_item + "' " + getFixWhere();
                HashMap<String, String> map = DBCrud.selectOneRow(this, sql);
                if (null != map && map.size() > 0) {
                    List<String> keys = new ArrayList<>();
                    keys.add("pk_material");
                    keys.add("pk_rack");
                    keys.add("vbatchcode");
                    keys.add("cstateid");
                    for (int i = 0; i < 20; i++) {
                        keys.add("vbdefine" + (i + 1));
                    }
                    for (int i = 0; i < 20; i++) {
                        keys.add("vfree" + (i + 1));
                    }
                    for (String keyStr : keys) {
                        if (!ValueFormat.isNull(map.get(keyStr))) {
                            if (!ValueFormat.isNull(mxMap.get(keyStr))) {
                                if (!map.get(keyStr).equals(mxMap.get(keyStr))) {
                                    pk_item = null;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // A new line gets the current epoch millis as pk_item and zero expected quantities.
            // barstockflag becomes "1", and id is nulled so the insert does not reuse the old
            // row's id.
            if (ValueFormat.isNull(pk_item)) {
                pk_item = new Date().getTime() + "";
                bodyMap.put("pk_item", pk_item);
                mxMap.put("pk_item", pk_item);
                bodyMap.put("nshouldnum", "0");
                bodyMap.put("nshouldassnum", "0");
                mxMap.put("barstockflag", "1");//表示新增
                bodyMap.put("id", null);
                // The scanned rack is copied to the body only when the body has none.
                if (!ValueFormat.isNull(mxMap.get("pk_rack")) && ValueFormat.isNull(bodyMap.get("pk_rack"))) {
                    bodyMap.put("pk_rack", mxMap.get("pk_rack"));
                    bodyMap.put("hname", mxMap.get("hname"));
                }
                // The inserted row id is kept in mxMap as itemid, linking the detail record to the
                // new body row.
                long longId = DBCrud.insert(this, tableName_b, bodyMap);
                mxMap.put("itemid", longId + "");
            } else {
                // An existing line is flagged "1" only when no flag is set yet and its stored
                // nshouldnum is ≤ 0. Example: nshouldnum "0" → "1"; "5" → flag stays empty. The
                // row is then updated by id.
                boolean in = ValueFormat.isNull(mxMap.get("barstockflag")) && ValueFormat.objToDouble(DBCrud.selectOne(this, "select nshouldnum from " + tableName_b + " where 1=1 and  pk_item = '" + pk_item + "' " + getFixWhere())) <= 0;
                if (in) {
                    mxMap.put("barstockflag", "1");//表示新增 新增则应入数量始终为0
                }
                mxMap.put("pk_item", pk_item);
                DBCrud.update(this, tableName_b, bodyMap, "id", id);
            }
        } else {
            // Looks up BOM rows whose component pk_material_zj has the scanned cinvcode and takes
            // the first row's parent pk_material. With no match pk_mate stays "", the material
            // query finds nothing, and both type flags stay empty.
            List<HashMap<String, String>> list = DBCrud.select(this, "select mapp_scm_bom.pk_material,mapp_scm_bom.pk_material_zj from mapp_scm_bom left join mapp_bd_material on mapp_bd_material.pk_material = mapp_scm_bom.pk_material_zj where 1=1"
                    + "  and mapp_bd_material.code = '" + mxMap.get("cinvcode") + "' " + getFixWhere());
            String pk_mate = "";
            if (null != list && list.size() > 0) {
                pk_mate = list.get(0).get("pk_material");
            }
            List<HashMap<String, String>> mateList = DBCrud.select(this, " select * from mapp_bd_material where pk_material = '" + pk_mate + "'");
            String producttype = "";
            String purchasedflag = "";
            if (null != mateList && mateList.size() > 0) {
                producttype = mateList.get(0).get("producttype");
            }
            if (null != mateList && mateList.size() > 0) {
                purchasedflag = mateList.get(0).get("ispurchased");
            }
            // The line is written only when the parent material is neither producttype "1" nor
            // purchased ("true" or "Y"); otherwise nothing is written here to tableName_b for this
            // scan.
            if (!"1".equals(producttype) && !"true".equals(purchasedflag) && !"Y".equals(purchasedflag)) {// 不是外购 也不是自制的正常保存物料
                String pk_item = ValueFormat.strToStr(ValueFormat.isNull(ValueFormat.strToStr(bodyMap.get("pk_item"))) ? mxMap.get("pk_item") : bodyMap.get("pk_item"));
                String id = ValueFormat.strToStr(bodyMap.get("id"));
                if (csflag) {//修改
                    //货位修改
                    if (!ValueFormat.isNull(mxMap.get("pk_rack")) && !ValueFormat.isNull(mxMap.get("pk_rack_old"))) {
                        if (!mxMap.get("pk_rack").equals(mxMap.get("pk_rack_old"))) {
                            mxMap.put("barstockflag", "2");//表示货位修改
                        }
                    }
                }
                // This branch has no field-by-field match. A new row also gets ispy "Y", and the
                // rack copy with id reset applies only when idata is "413" or "414".
                if (ValueFormat.isNull(pk_item)) {
                    pk_item = new Date().getTime() + "";
                    bodyMap.put("pk_item", pk_item);
                    mxMap.put("pk_item", pk_item);
                    bodyMap.put("nshouldnum", "0");
                    bodyMap.put("nshouldassnum", "0");
                    mxMap.put("barstockflag", "1");//表示新增
                    bodyMap.put("ispy", "Y");
                    if (("413".equals(idata) || "414".equals(idata)) && !ValueFormat.isNull(mxMap.get("pk_rack")) && ValueFormat.isNull(bodyMap.get("pk_rack"))) {
                        bodyMap.put("pk_rack", mxMap.get("pk_rack"));
                        bodyMap.put("hname", mxMap.get("hname"));
                        if (!ValueFormat.isNull(id)) {
                            bodyMap.put("id", null);
                        }
                    }
                    long longId = DBCrud.insert(this, tableName_b, bodyMap);
                    mxMap.put("itemid", longId + "");
                } else {
                    // Same rule as the other branch: flag "1" only when unset and the stored
                    // nshouldnum is ≤ 0.
                    boolean in = ValueFormat.isNull(mxMap.get("barstockflag")) && ValueFormat.objToDouble(DBCrud.selectOne(this, "select nshouldnum from " + tableName_b + " where 1=1 and  pk_item = '" + pk_item + "' " + getFixWhere())) <= 0;
                    if (in) {
                        mxMap.put("barstockflag", "1");//表示新增
                    }
                    mxMap.put("pk_item", pk_item);
                    DBCrud.update(this, tableName_b, bodyMap, "id", id);
                }
            }
        }
    }

    /**
     * 获取表名
     */
    public String getTableName() {
        // Returns a subquery joining the body table with mapp_bd_material for spec and type;
        // afterScanXm uses it as the FROM source when matching lines.
        String tableName = "(select m.materialspec,m.materialtype," + tableName_b + ".* from " + tableName_b + " left join mapp_bd_material m on m.pk_material = " + tableName_b + ".pk_material )";
        if (ispy) {
            tableName = "(select m.materialspec,m.materialtype," + tableName_b + ".* from " + tableName_b + " left join mapp_bd_material m on m.pk_material = " + tableName_b + ".pk_material )";
        }
        return tableName;
    }

    /**
     * 扫描‘条码’操作
     */
    public void afterScanXm(String vbarcode) {
        // ispy is reset on every scan and set true only after the user agrees to add an unmatched
        // material.
        ispy = false;//盘点还原
        // zbarcode1 ends up as the box code to expand, or empty when nothing is expanded.
        String zbarcode1 = vbarcode;
        boolean boxFlag = true;//扫描的是箱码(ZXM开头)
        boolean isXMBarcode;
        // A successful rack parse ends the scan. The exception means it was not a rack code; the
        // isOneHas result then gates the stock lookup, and the last barcode is cleared.
        try {
            //先处理货位逻辑，成功后不往下执行
            AnalysisBarCode.analy_RackCode(this, vbarcode.replace("@", ""), true);
            return;
        } catch (Exception e) {
            isXMBarcode = AnalysisBarCode.isOneHas(this, vbarcode, "");
            AnalysisBarCode.setLastBarcode(null);
        }
        // clearMaps makes finally null bodyMap and mxMap; only the single-barcode path at the end
        // keeps them for analy_BarCode. inTransaction records whether finally must end a
        // transaction.
        boolean clearMaps = true;
        boolean inTransaction = false;
        try {
            DataManagerVO managerVO = null;
            JSONObject queryJson = null;
            List<HashMap<String, String>> list = null;
            // The chosen data manager downloads server rows into its idatatable; the code then
            // reads them from mapp_stock.
            if (getCRKFlag() == Constans.CKFLAG) {//出库
                managerVO = DataMagDBCrud.getDataManager(getBaseContext(), 115);
            } else {//入库/盘点
                managerVO = DataMagDBCrud.getDataManager(getBaseContext(), 112);
            }
            // For a non-ZXM code the stock table is cleared and refilled with this barcode's rows.
            // A row carrying a ztbarcode stops with msg_ctmyjztzx; otherwise zbarcode1 stays
            // empty, so box expansion is skipped and list keeps the single barcode's rows.
            if (!vbarcode.startsWith("ZXM")) {
                if (isXMBarcode && null != managerVO) {
                    DBCrud.execSql(this, "delete from " + managerVO.getIdatatable());
                    queryJson = new JSONObject();
                    queryJson.put("vbarcode", "=" + DatabaseUtils.sqlEscapeString(vbarcode));
                    String error = DownLoadData.doDataDown(this, managerVO, queryJson, true);
                    if (!ValueFormat.isNull(error)) {
                        throw new Exception(error);
                    }
                    list = DBCrud.select(getBaseContext(), "select * from mapp_stock where vbarcode=" + DatabaseUtils.sqlEscapeString(vbarcode));
                    if (list != null && list.size() > 0) {
                        zbarcode1 = list.get(0).get("ztbarcode");
                        if (null != zbarcode1 && !"".equals(zbarcode1)) {
                            throw new Exception(getResources().getString(R.string.msg_ctmyjztzx));
                        }
                    } else {
                        zbarcode1 = "";
                    }
                } else {
                    zbarcode1 = "";
                }
                boxFlag = false;
            }
            if (bodyMap == null) {
                bodyMap = new HashMap<String, String>();
            }
            HashMap<String, String> tempMap = new HashMap<>();
            HashMap<String, String> mxTempMap = new HashMap<>();
            // For a ZXM box without head isct "Y", the server call findIsRkByXmbarcode checks the
            // box against org and warehouse. A returnDesc of "1" warns and throws with the
            // server's data text.
            if (boxFlag && !"Y".equals(headMap.get("isct"))) {
                JsonWebService json = new JsonWebService(this, true);
                JSONObject jo = new JSONObject();
                jo.put("doctype", "findIsRkByXmbarcode");
                jo.put("vbarcode", "");
                jo.put("isrk", isRk());
                jo.put("xmbarcode", zbarcode1);
                jo.put("pk_org", "= '" + Pfxx.getPk_org() + "'");
                jo.put("pk_stordoc", "= '" + Pfxx.getPk_stordoc() + "'");
                String res = json.doService(jo.toString(), "findIsRkByXmbarcode");
                JsonObject data = JsonUtil.parseJsonStr(res);
                String code = data.get("returnDesc").getAsString();
                if ("1".equals(code)) {
                    playWarningSoundAndVibrate();
                    throw new Exception(data.get("data").getAsString());
                }
            }
            //按箱码下载其下的条码
            if (!ValueFormat.isNull(zbarcode1) && (!vbarcode.equals(zbarcode1) || boxFlag)) {
                String sql = "select distinct * from " + RwddMxUtil.mxTableName
                        + " where ztbarcode=" + DatabaseUtils.sqlEscapeString(zbarcode1) + " " + getFixWhere();
                list = DBCrud.select(getBaseContext(), sql, null);
                // Detail rows that already carry this box code stop the scan with msg_cxyqbsm, so
                // the box is not expanded twice.
                if (list != null && list.size() != 0) {
                    throw new Exception(getResources().getString(R.string.msg_cxyqbsm));
                }
                // The stock table is cleared and refilled with every row of the box, then read in
                // full.
                DBCrud.execSql(this, "delete from " + managerVO.getIdatatable());
                queryJson = new JSONObject();
                queryJson.put("ztbarcode", "=" + DatabaseUtils.sqlEscapeString(zbarcode1) + " ");
                String error = DownLoadData.doDataDown(this, managerVO, queryJson, true);
                if (!ValueFormat.isNull(error)) {
                    throw new Exception(error);
                }
                list = DBCrud.select(getBaseContext(), "select * from mapp_stock");
            }
            if (list != null && list.size() >= 1) {
                if (list == null || list.size() < 1) {
                    throw new Exception(getResources().getString(R.string.msg_bnsbctm));
                }
                // beforeChange can veto the whole batch before any write.
                if (!beforeChange(vbarcode)) {
                    AnalysisBarCode.setLastBarcode(null);
                    return;
                }
                // All line writes below share one transaction. It is marked successful only in the
                // all-success branch; every other exit, including returns, reaches endTransaction
                // without that mark.
                inTransaction = true;
                DBCrud.beginTransaction(getBaseContext());
                // Barcodes of the batch already present in the detail table are collected. If
                // every row is already there the scan stops; otherwise those barcodes are skipped
                // in the loop. Example: 10 in the box, 3 captured → 7 processed.
                String sql = "select * from " + RwddMxUtil.mxTableName + " where vbarcode in (select vbarcode from mapp_stock) " + getFixWhere();
                List<HashMap<String, String>> mxBarcodeList = DBCrud.select(getBaseContext(), sql, null);
                Set<String> barcodeSet = new HashSet<>();
                if (mxBarcodeList != null && mxBarcodeList.size() > 0) {
                    if (mxBarcodeList.size() == list.size()) {
                        throw new Exception(getResources().getString(R.string.msg_cxyqbsm));
                    }
                    for (HashMap<String, String> item : mxBarcodeList)
                        barcodeSet.add(item.get("vbarcode"));
                }
                // The result sets are keyed by cinvcode, so a material with several barcodes is
                // listed once; count sums nnum over the processed rows.
                Set<String> notFoundSet = new HashSet();
                Set<String> successSet = new HashSet();
                Set<String> overNumSet = new HashSet();
                double count = 0;
                for (HashMap<String, String> jo : list) {
                    //清除序列号
                    if (et_serialcode != null) {
                        et_serialcode.setText("");
                    }
                    String barcode = jo.get("vbarcode");
                    //防止解析条码轮询导致数量错误
                    lastScanBarLst = new ArrayList<>();
                    lastScanBarLst.add(jo);
                    boolean isXMBarcodeTemp = AnalysisBarCode.isOneHas(this, barcode, "");
                    AnalysisBarCode.setLastBarcode(null);

                    // A barcode is skipped only when it is already captured and isOneHas is true;
                    // otherwise it is parsed without the interactive flag.
                    if (!barcodeSet.contains(barcode) || !isXMBarcodeTemp) {
                        AnalysisBarCode.analy_BarCode(this, barcode, false, "");
                    } else {
                        continue;
                    }

                    // For each field the barcode rule names, a line matches when its column is
                    // blank, '' or 'null', or equals the row's value. The same equality goes into
                    // queryJson. An empty cinvcode forces no match, and with no rule fields the
                    // match is by pk_material.
                    StringBuffer sb = new StringBuffer();
                    List<String> columnLst = AnalysisBarCode.getWhereFields(this, barcode, "");
                    if (null != columnLst && columnLst.size() > 0) {
                        for (String columnStr : columnLst) {
                            String value = jo.get(columnStr);
                            if (!ValueFormat.isNull(value)) {
                                sb.append(" and (" + columnStr + " is null or " + columnStr + "=''" + " or " + columnStr + "='null' or " + columnStr + "=" + DatabaseUtils.sqlEscapeString(value) + ")");
                                queryJson.put(columnStr, "=" + DatabaseUtils.sqlEscapeString(value));
                            } else {
                                //cinvcode列值为空
                                if ("cinvcode".equals(columnStr)) {
                                    sb.append(" and 1=0 ");//与工具类保持一致，不查询到任何数据
                                }
                            }
                        }
                    } else {
                        sb.append(" and " + "pk_material = '" + jo.get("pk_material") + "'");
                    }
                    if (!ValueFormat.isNull(jo.get("pk_rack"))) {
                        // A rack value shorter than 20 characters is treated as a rack code and
                        // replaced by its id through RefDBCrud before filtering.
                        if (jo.get("pk_rack").length() < 20) {
                            jo.put("pk_rack", RefDBCrud.getIDByCode(getBaseContext(), RefDBCrud.REF_RACK, "", jo.get("pk_rack")));
                        }
                        sb.append(" and (pk_rack is null or pk_rack=''" + " or pk_rack='null' or pk_rack=" + DatabaseUtils.sqlEscapeString(ValueFormat.strToStr(jo.get("pk_rack"))) + ")");
                    }
                    // pk_default is matched with the same blank-or-equal rule, except for
                    // home-made items.
                    if (!ValueFormat.isNull(jo.get("pk_default"))) {
                        //自制品不做比较
                        if (!isHomeMade()) {
                            sb.append(" and (pk_default is null or pk_default=''" + " or pk_default='null' or pk_default=" + DatabaseUtils.sqlEscapeString(jo.get("pk_default")) + ")");
                        }
                    }

                    sql = "select * from " + getTableName() + " where 1=1 " + sb + getFixWhere();
                    List<HashMap<String, String>> searchList = DBCrud.select(getBaseContext(), sql);
                    // For commit types 4Rsave and 4RJsave with no matching line, the user is
                    // asked. No ends the scan without committing; Yes sets ispy, queries again,
                    // and falls back to a row synthesized by queryNull.
                    if ((null == searchList || searchList.size() == 0) && ("4Rsave".equals(headMap.get("commitbilltype")) || ("4RJsave".equals(headMap.get("commitbilltype"))))) {
                        int msgFlag = showMessage("" + getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_scanxmbarcode_msg1), 0);
                        if (msgFlag == ShowMsgDialog.RESULT_NO) {
                            //点击取消按钮，原样返回
                            return;
                        } else {
                            ispy = true;
                            sql = "select * from " + getTableName() + " where 1=1 " + sb + getFixWhere();
                            searchList = DBCrud.select(getBaseContext(), sql);
                            if (null == searchList || searchList.size() == 0) {
                                HashMap<String, String> tempMap1 = queryNull(vbarcode, jo, columnLst, sb);
                                if (null != tempMap1 && tempMap1.size() > 0)
                                    searchList.add(tempMap1);
                            }
                        }
                    }

                    // A material with no matching line goes into notFoundSet and its barcode is
                    // skipped.
                    if (null != searchList && searchList.size() != 0) {
                    } else {
                        notFoundSet.add(jo.get("cinvcode"));
                        continue;
                    }
                    if (searchList == null || searchList.size() < 1) {
                        continue;
                    } else {
                        // The barcode joins barcodeSet and the first matching line becomes
                        // bodyMap.
                        barcodeSet.add(barcode);
                        bodyMap = searchList.get(0);
                    }
                    //单据类型里有人员信息
                    if (!ValueFormat.isNull(jo.get("pk_psndoc"))) {
                        headMap.put("cbizid", jo.get("pk_psndoc"));
                        headMap.put("psnname", jo.get("psnname"));
                        bodyMap.put("cbizid", jo.get("pk_psndoc"));
                        bodyMap.put("cbizname", jo.get("psnname"));
                    }
                    //条码带有辅单位时，表体缺少辅单位则使用条码的
                    if (ValueFormat.isNull(bodyMap.get("castunitname")) || ValueFormat.isNull(bodyMap.get("castunitid"))) {
                        bodyMap.put("castunitname", jo.get("castunitname"));
                        bodyMap.put("castunitid", jo.get("castunitid"));
                    }
                    if (ValueFormat.isNull(bodyMap.get("vbatchcode"))) {
                        bodyMap.put("vbatchcode", jo.get("vbatchcode"));
                    }
                    if (ValueFormat.isNull(bodyMap.get("dproducedate"))) {
                        bodyMap.put("dproducedate", jo.get("dproducedate"));
                    }
                    if (ValueFormat.isNull(bodyMap.get("dexpirationdate"))) {
                        bodyMap.put("dexpirationdate", jo.get("dexpirationdate"));
                    }
                    // A missing assist unit defaults to the base unit, and its name is taken from
                    // measdoc when the two units are the same.
                    if (ValueFormat.isNull(jo.get("castunitid"))) {
                        jo.put("castunitid", jo.get("pk_measdoc"));
                    }
                    if (jo.get("castunitid").equals(jo.get("pk_measdoc")) && ValueFormat.isNull(jo.get("castunitname")))
                        jo.put("castunitname", jo.get("measdoc"));
                    // A failed barcode check returns at once, so nothing of this batch is
                    // committed and no summary is shown.
                    boolean bcResult = checkBarCodeRCK(jo, barcode, sb, queryJson, false);
                    if (!bcResult) {
                        return;
                    }
                    //给默认的质量状态(合格)
                    if (ValueFormat.isNull(et_cstate.getText())) {
                        String cstateid = DBCrud.selectOne(this, "select id from mapp_bd_stockstatus where name = '合格'");
                        if (!ValueFormat.isNull(cstateid)) {
                            et_cstate.setTag(cstateid);
                            et_cstate.setText("合格");
                        }
                    }
                    // A clone goes into the detail map, so the later nassistnum change to jo does
                    // not reach mxMap; that is why mxMap is set separately below.
                    putMxMap((HashMap<String, String>) jo.clone(), barcode);

                    String tenantId = SharedPreferenceUtil.getStringData("tenantId");
                    String title = getIntent().getStringExtra("title");
                    String funTitle = getResources().getString(R.string.fun_77);
                    // For two listed tenants on the fun_77 screen, a vchangerate of exactly "1.0"
                    // copies the main quantity into the assist quantity.
                    if (("lx5z25za".equals(tenantId) || "iku4yass".equals(tenantId)) && title.equals(funTitle)) {
                        if (!ValueFormat.isNull(bodyMap.get("vchangerate")) && "1.0".equals(bodyMap.get("vchangerate"))) {
                            jo.put("nassistnum", jo.get("nnum"));
                        }
                        if (!ValueFormat.isNull(bodyMap.get("vchangerate")) && "1.0".equals(bodyMap.get("vchangerate"))) {
                            mxMap.put("nassistnum", mxMap.get("nnum"));
                        }
                    }
                    if (null != headMap.get("commitbilltype") && !headMap.get("commitbilltype").equals("QCZXsave")) {
                        afterTpScan();//QCZXsave 质检执行单自带参数 无需操作
                    }
                    // After saving the line, clones of both maps are kept and the live maps
                    // nulled. Each barcode thus starts fresh, and the last item's values remain
                    // for redisplay.
                    updateData(false);
                    tempMap = (HashMap<String, String>) bodyMap.clone();
                    mxTempMap = (HashMap<String, String>) mxMap.clone();
                    bodyMap = null;
                    mxMap = null;
                    successSet.add(jo.get("cinvcode"));
                    // The over-quantity check runs only for the in/out flags and not for home-made
                    // items. It compares the line's nshouldnum with the barcode's nnum.
                    if (getCRKFlag() == Constans.CKFLAG || getCRKFlag() == Constans.RKFLAG) {
                        if (!isHomeMade()) {
                            //保存的数量不能大于应收/应出数量
                            if (Double.parseDouble(searchList.get(0).get("nshouldnum")) < Double.parseDouble(jo.get("nnum"))) {
                                overNumSet.add(jo.get("cinvcode"));
                            }
                        }
                    }
                    count += ValueFormat.objToDouble(jo.get("nnum"));
                }
                StringBuffer msg = new StringBuffer();
                // Any not-found or over-quantity material produces a failure summary ending in
                // msg_clsb, and the transaction is not marked successful.
                if (notFoundSet.size() > 0 || overNumSet.size() > 0) {
                    if (notFoundSet.size() > 0) {
                        // Equal not-found and success sets mean every listed material matched for
                        // some barcodes and failed for others, which gets its own message.
                        if (successSet.size() > 0 && ValueFormat.isSetEqual(notFoundSet, successSet)) {
                            msg.append(getResources().getString(R.string.msg_gxslyccyfslkxjxcxzsxmck));
                        } else {
                            msg.append(getResources().getString(R.string.msg_djzbcz));
                            Iterator<String> iterator = notFoundSet.iterator();
                            while (iterator.hasNext()) {
                                msg.append(iterator.next() + "，");
                            }
                            // deleteCharAt removes the trailing "，" from the joined material
                            // codes.
                            msg.deleteCharAt(msg.length() - 1);
                            msg.append("】" + getResources().getString(R.string.msg_wl) + "\n");
                        }
                        if (overNumSet.size() > 0) {
                            msg.append(getResources().getString(R.string.msg_zxwlkh));
                            Iterator<String> iterator = overNumSet.iterator();
                            while (iterator.hasNext()) {
                                msg.append(iterator.next() + "，");
                            }
                            msg.deleteCharAt(msg.length() - 1);
                            msg.append(getResources().getString(R.string.msg_dsldydjzyghysdsl));
                        }
                    }
                    msg.append(getResources().getString(R.string.msg_clsb));
                } else {
                    // With a single material, its saved maps are restored and shown through
                    // setValue. The summary lists materials, their number and the nnum total, e.g.
                    // two materials over 7 barcodes totalling 35 → "2个" and 35. Only here is the
                    // transaction marked successful.
                    if (successSet.size() > 0) {
                        if (successSet.size() == 1) {
                            mxMap = mxTempMap;
                            bodyMap = tempMap;
                            //只处理了一个物料时直接回显
                            setValue(false, "");
                        }
                        msg.append(getResources().getString(R.string.msg_wl) + "【");
                        Iterator<String> iterator = successSet.iterator();
                        while (iterator.hasNext()) {
                            msg.append(iterator.next() + "，");
                        }
                        msg.deleteCharAt(msg.length() - 1);
                        msg.append("】\n" + getResources().getString(R.string.msg_chuli_success) + successSet.size() + "个\n ");
                        msg.append(getResources().getString(R.string.msg_all_num) + ValueFormat.objToNumberStr(count) + "\n");
                        DBCrud.successTransaction(getBaseContext());
                    }
                }
                showMessage(getResources().getString(R.string.msg_tips), msg.toString());
            } else {
                // No stock rows: a box scan fails with msg_cxmmysj, while a single code is handed
                // to interactive parsing with the maps kept.
                if (boxFlag) {
                    throw new Exception(getResources().getString(R.string.msg_cxmmysj));
                }
                clearMaps = false;
                if (list != null && list.size() == 1 && !vbarcode.equals(list.get(0).get("vbarcode"))) {
                    //当扫入的不是实际条码而是给码时候
                    AnalysisBarCode.analy_BarCode(this, list.get(0).get("vbarcode"), true, "");
                } else {
                    AnalysisBarCode.analy_BarCode(this, vbarcode, true, "");
                }
            }
        } catch (Exception e) {
            // Every failure in the flow ends here with a warning sound, vibration and a toast of
            // the exception text.
            playWarningSoundAndVibrate();
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (clearMaps) {
                bodyMap = null;
                mxMap = null;
            }
            if (inTransaction) {
                DBCrud.endTransaction(getBaseContext());
            }
        }
    }


    /**
     * 特定租户的收料/入库单据始终显示对话框
     */
    @Override
    public boolean isShowDlg() {
        // For the two listed tenants, commit types SF4RJsave, 4Rsave and 4RJsave always show the
        // dialog; every other case defers to the parent.
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if (("z7nomtvi".equals(tenantId) || "z221c6lc".equals(tenantId)) && headMap != null &&
                ("SF4RJsave".equals(headMap.get("commitbilltype")) || "4Rsave".equals(headMap.get("commitbilltype"))
                        || "4RJsave".equals(headMap.get("commitbilltype")))) {
            return true;
        }
        return super.isShowDlg();
    }
}
