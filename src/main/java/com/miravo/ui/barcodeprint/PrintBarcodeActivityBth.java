/*
 * Collects the fields of one material label, builds barcode strings from the configured barcode
 * rule, and sends the labels to a Bluetooth or network printer. All label data lives in the shared
 * map dataVo. It is seeded from the launching intent or from scans (afterSetValue, afterMaterial,
 * getBarPrintData), filled out by putMaterialValue and getBarConfig from local tables, and read
 * back from the form by checkData just before onBoPrint runs. onBoPrint asks a web service for
 * missing batch, serial and running numbers, expands dataVo into one map per copy, stamps each map
 * with genBarcode and hands the list to a printer template class loaded by name. The tenant id
 * saved in shared preferences decides which rows, templates and extra fields appear at almost
 * every step.
 */
package com.miravo.ui.barcodeprint;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.google.gson.JsonObject;
import com.miravo.api.JsonInfo;
import com.miravo.api.service.JsonWebService;
import com.miravo.bluetooth.BluetoothDevice_O;
import com.miravo.bluetooth.DeviceListActivity;
import com.miravo.bluetooth.PrintConnectThread;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.barcodeprint.printset.IPrintSet;
import com.miravo.ui.base.UtilsCli;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.homemade.HomeMadeXtzhActivity;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.util.Constans;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.SpinnerItem;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.ReturnXmlVO;
import com.zj.btsdk.BluetoothService;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙打印 标签打印界面
 */
public class PrintBarcodeActivityBth extends RwddCollectActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. That method
     * also uses the literal codes 4, 99, 211, 333 and 777, so any new code has to differ from all
     * of these as well as from the constants here.
     */
    public final Integer REQUESTCODE_INVBAS = 2;
    public final Integer REQUESTCODE_MATERIAL = 3;
    public final Integer REQUESTCODE_VFREE1 = 11;
    public final Integer REQUESTCODE_VFREE2 = 12;
    public final Integer REQUESTCODE_VFREE3 = 13;
    public final Integer REQUESTCODE_VFREE4 = 14;
    public final Integer REQUESTCODE_VFREE5 = 15;
    public final Integer REQUESTCODE_VFREE6 = 16;
    public final Integer REQUESTCODE_VFREE7 = 17;
    public final Integer REQUESTCODE_VFREE8 = 18;
    public final Integer REQUESTCODE_VFREE9 = 19;
    public final Integer REQUESTCODE_VFREE10 = 20;
    public final Integer REQUESTCODE_MAGPRINT = 30;

    /**
     * Opens the printer management screen; when it returns, the printer list is rebuilt from the
     * database.
     */
    TextView tv_magprint;
    /**
     * Printer choice. Its positions match the indexes of printsetLst, and the print button and the
     * template spinner both read that list by this spinner's position.
     */
    Spinner sp_printset;
    /**
     * Template choice. Its positions match the indexes of printTmpLst, which onBoPrint and several
     * tenant branches read by this position.
     */
    Spinner sp_printsize;

    EditText et_cinvbas;
    EditText et_cinvcode;
    EditText et_cinvname;
    LinearLayout layout_poCode;
    EditText et_poCode;

    LinearLayout layout_stordoc;
    EditText et_stordoc;
    LinearLayout layout_rack;
    EditText et_rack;

    LinearLayout layout_batchcode;
    TextView tv_vbdefine1, tv_vbdefine2, tv_vbdefine3;
    CheckBox ck_decoding;
    EditText et_decodingnnum;     //本次拆零数量

    LinearLayout layout_decodingnnum;

    LinearLayout layout_dproducedate;
    EditText et_dproducedate;

    //班组
    public LinearLayout layout_cxbz;
    public EditText et_cxbz;
    public Button btn_cxbz;
    //净重
    public EditText et_jingzhong;
    public LinearLayout layout_jingzhong;
    //箱数/规格信息
    public EditText et_xiangshu;
    public LinearLayout layout_xiangshu;
    //班号
    public EditText et_banhao;
    public LinearLayout layout_banhao;
    //生产者
    public EditText et_shengchanzhe;
    public LinearLayout layout_shengchanzhe;
    //生产时间
    public EditText et_scrjsj;
    public LinearLayout layout_scrjsj;
    public TextView tv_scrjsj;

    public LinearLayout layout_expireDateNo;
    public EditText et_expireDateNo;

    public LinearLayout layout_remark;
    public EditText et_remark;

    public EditText et_nnum;
    public EditText et_nastnum;
    public LinearLayout layout_nastnum;

    /**
     * When "Y", afterMaterial ignores every scanned value. It starts as "N" and is replaced from
     * the intent only for two tenants, where a missing extra leaves it null and scans are handled
     * normally.
     */
    public String noedit = "N";

    LinearLayout layout_remarks;
    EditText et_remarks;

    EditText et_printnum;

    Button btn_print;
    //取消绑定打印
    Button btn_cancelprint;

    LinearLayout layout_print;

    /**
     * Set when the screen is launched with a datavo extra. In that mode the class row is hidden,
     * the material code can't be edited, and a successful print closes the screen or returns the
     * label to the caller.
     */
    boolean isprint = false;

    /**
     * Free item value types from mapp_bd_freename, keyed by display name. initLayout looks up a
     * free item's caption here to choose numeric, text or picker input for it.
     */
    HashMap<String, HashMap<String, String>> freeTypeMap = new HashMap<String, HashMap<String, String>>();

    /**
     * Printer rows from the local printer query, one per entry of sp_printset and in the same
     * order.
     */
    List<HashMap<String, String>> printsetLst = new ArrayList<HashMap<String, String>>();

    /**
     * The printer row onBoPrint prints with. Choosing a printer stores a clone of its row here,
     * and the print button replaces it with the row at the spinner position before printing.
     */
    HashMap<String, String> printset = null;

    /**
     * Template rows for the current tenant, in the same order as the entries of sp_printsize.
     */
    List<HashMap<String, String>> printTmpLst = new ArrayList<HashMap<String, String>>();

    /**
     * Maps a field key to the id of the row layout whose visibility initLayout controls. Only keys
     * listed here can be hidden by the barcode rule or made required through their hints.
     */
    public HashMap<String, Integer> layoutMap = new HashMap<String, Integer>();
    /**
     * Maps a field key to the view whose text holds the value. putMaterialValue writes these views
     * from dataVo, and checkData copies them back into dataVo before printing.
     */
    public HashMap<String, Integer> textValueMap = new HashMap<String, Integer>();
    /**
     * Maps a field key to the view whose tag holds a primary key. One view can serve both a text
     * key and a tag key, as et_cinvcode does for cinvcode and pk_material.
     */
    public HashMap<String, Integer> tagValueMap = new HashMap<String, Integer>();
    /**
     * Maps a free item key to the label view that initLayout renames with the material's own free
     * item caption.
     */
    public HashMap<String, Integer> vfreeNameMap = new HashMap<String, Integer>();

    /**
     * Detail rows of the chosen barcode rule, ordered by xh. genBarcode joins their values in this
     * order, and onBoPrint scans them for running-number and serial items.
     */
    List<HashMap<String, String>> barcodeConf = null;   //mapp_barconfig_b

    /**
     * Item codes of the loaded rule, plus extra keys added for some tenants. initLayout shows a
     * mapped row only when its key is in this set.
     */
    HashSet<String> barFieldSet = null;

    BluetoothService mService = null;

    /**
     * The label record shared by every step. After a scan, afterSetValue points it at the base
     * class's bodyMap, so writes to either map reach both.
     */
    HashMap<String, String> dataVo = new HashMap<String, String>();

    /**
     * Maps a field key to the message shown when that field is empty at print time. pk_material is
     * always present; the other keys come from view hints and from free item setup in initLayout.
     */
    HashMap<String, String> isNotFieldMap = new HashMap<>();   //特征值 不能为空的字段

    boolean isload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode's thread checks on this thread, so the database and web service calls
        // made directly in click and focus handlers aren't flagged by StrictMode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Free item types and fresh state are loaded before the intent data, because
        // initVariableValue replaces dataVo with an empty map.
        initFreeType();
        initVariableValue();
        // Clears any material class id saved by an earlier class selection; onActivityResult saves
        // it again when a class is picked.
        SharedPreferenceUtil.SaveData("pk_marbasclass", "");
        // A caller that wants a specific line printed passes it as the datavo extra. Without the
        // extra the screen starts empty, and data arrives through scans or pickers.
        dataVo = (HashMap<String, String>) this.getIntent().getSerializableExtra("datavo");
        if (dataVo != null && dataVo.size() > 0) {
            // Quantities fall back to the expected quantities; for example, an empty nnum with
            // nshouldnum "12" becomes "12". The oldnnum and oldnastnum copies let the quantity
            // focus handlers restore the original pair when the user types an original value back.
            if (ValueFormat.isNull(dataVo.get("nnum")) && !ValueFormat.isNull(dataVo.get("nshouldnum"))) {
                dataVo.put("nnum", dataVo.get("nshouldnum"));
            }
            if (ValueFormat.isNull(dataVo.get("nastnum")) && !ValueFormat.isNull(dataVo.get("nassistnum"))) {
                dataVo.put("nastnum", dataVo.get("nassistnum"));
            }
            if (!ValueFormat.isNull(dataVo.get("nnum"))) {
                dataVo.put("oldnnum", dataVo.get("nnum"));
            }
            if (!ValueFormat.isNull(dataVo.get("nastnum"))) {
                dataVo.put("oldnastnum", dataVo.get("nastnum"));
            }
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            // For these two tenants, a pulled line carrying pullnnum opens in split mode with the
            // split quantity preset to pullnnum minus nnum; 50 and 20 give "30.0". The five
            // vbdefine keys are added to barFieldSet, so initLayout shows those rows whatever the
            // barcode rule lists.
            if ("wxpjwn9h".equals(tenantId) || "qbj4eaka".equals(tenantId)) {
                if (!ValueFormat.isNull(dataVo.get("pullnnum"))) {
                    ck_decoding.setChecked(true);
                    ck_decoding.setEnabled(false);
                    Double pullnnum = ValueFormat.objToDouble(dataVo.get("pullnnum"));
                    Double nnum = ValueFormat.objToDouble(dataVo.get("nnum"));
                    layout_decodingnnum.setVisibility(View.VISIBLE);
                    Double dnnum = ValueFormat.sub(pullnnum, nnum);
                    et_decodingnnum.setText(dnnum + "");
                }
                barFieldSet.add("vbdefine1");
                barFieldSet.add("vbdefine2");
                barFieldSet.add("vbdefine3");
                barFieldSet.add("vbdefine4");
                barFieldSet.add("vbdefine5");
            }
            ((TextView) findViewById(R.id.tv_title)).setText(this.getIntent().getStringExtra("title") + getResources().getString(R.string.btn_print));
            isprint = true;
        } else {
            dataVo = new HashMap<String, String>();
        }
        findViewById(R.id.btn_titlescan).setVisibility(View.GONE);
        // bodyMap belongs to the base class; an empty map keeps later reads of it from failing
        // before any scan arrives.
        if (bodyMap == null) {
            bodyMap = new HashMap<String, String>();
        }
        // initView runs after isprint is known, because it hides the class row and locks the code
        // field in print mode. putMaterialValue then loads the material row named by pk_material
        // in the passed data.
        initView();
        if (isprint) {
            putMaterialValue();
        }

        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if ("t82zlgqp".equals(tenantId) || "p8umjh9d".equals(tenantId)) {
            noedit = getIntent().getStringExtra("noedit");
        }

        // The production time row is relabelled as a cut-off date for one template id only.
        // putMaterialValue makes the same choice again whenever a material is loaded.
        if ("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)) {
            int idx = sp_printsize.getSelectedItemPosition();
            //1001ZZ10000000007CND、1001ZZ10000000007CNE、1001ZZ10000000007CNF
            if ("1001ZZ10000000007CNF".equals(printTmpLst.get(idx).get("ctemplateid"))) {
                tv_scrjsj.setText(getResources().getString(R.string.txt_jcrq));//截传日期
            } else {
                tv_scrjsj.setText(getResources().getString(R.string.txt_scrqsj));//生产时间
            }
        }
        // For these tenants the first three custom rows get fixed captions, and the third opens a
        // custom document picker under request code 211. Its result sets the field text to the
        // name, the tag to the id, and chanban to the name.
        if ("vjh0cajb".equals(tenantId) || "wxpjwn9h".equals(tenantId)) {
            tv_vbdefine1.setText("原厂批号");
            tv_vbdefine2.setText("质量编码");
            tv_vbdefine3.setText("是否为GMP物料");
            et_vbdefine3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(PrintBarcodeActivityBth.this, PubTreeActivity.class);
                    intent.putExtra("strwhere", "SL04");
                    intent.putExtra("treetype", RefDBCrud.REF_ZIDINGYIDANGAN);
                    startActivityForResult(intent, 211);//树型选择界面
                }
            });
        }
    }

    /**
     * Reads all free item type rows once; a later row with the same showname replaces an earlier
     * one in the map.
     */
    private void initFreeType() {
        List<HashMap<String, String>> rlist = DBCrud.select(getBaseContext(), "select * from mapp_bd_freename");
        if (rlist != null && rlist.size() > 0) {
            for (HashMap<String, String> map : rlist) {
                freeTypeMap.put(map.get("showname"), map);
            }
        }
    }

    @Override
    public void initView() {
        tv_magprint = (TextView) findViewById(R.id.tv_magprint);
        tv_magprint.setOnClickListener(this);

        sp_printset = (Spinner) findViewById(R.id.sp_printset);   //已选择打印机
        sp_printsize = (Spinner) findViewById(R.id.sp_printsize);

        // The printer spinner has to be built first, because the template spinner preselects the
        // template stored on the selected printer row.
        initPrintTypeSpinner();
        initPrintSizeSpinner();

        setEt_barcode((EditText) findViewById(R.id.et_barcode));  //请扫描标签

        setBtn_scanBarcode((Button) findViewById(R.id.btn_sm));

        //物料分类
        et_cinvbas = (EditText) findViewById(R.id.et_cinvbas);
        et_cinvbas.setOnClickListener(this);
        // In print mode the material comes from the passed data, so the class picker is hidden and
        // the code field can't be used to choose another material.
        if (isprint) {
            findViewById(R.id.layout_cinvbas).setVisibility(View.GONE);
            et_cinvbas.setEnabled(false);
        } else {
            findViewById(R.id.layout_cinvbas).setVisibility(View.VISIBLE);
            et_cinvbas.setEnabled(true);
        }

        //物料编码
        et_cinvcode = (EditText) findViewById(R.id.et_cinvcode);
        et_cinvcode.setOnClickListener(this);
        if (isprint) {
            et_cinvcode.setEnabled(false);
        } else {
            et_cinvcode.setEnabled(true);
        }

        et_cinvname = (EditText) findViewById(R.id.et_cinvname);

        layout_poCode = (LinearLayout) findViewById(R.id.layout_poCode);   //采购订单
        et_poCode = (EditText) findViewById(R.id.et_poCode);

        // The purchase order row is made visible for two tenants only; afterMaterial fills it from
        // a scanned vbdef2 value for the same tenants.
        if (layout_poCode != null) {
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            if ("t82zlgqp".equals(tenantId) || "p8umjh9d".equals(tenantId)) {
                layout_poCode.setVisibility(View.VISIBLE);
            }
        }

        layout_stordoc = (LinearLayout) findViewById(R.id.layout_stordoc);
        et_stordoc = (EditText) findViewById(R.id.et_stordoc);   //仓库名称

        layout_rack = (LinearLayout) findViewById(R.id.layout_rack);
        et_rack = (EditText) findViewById(R.id.et_rack);       //货位
        if (layout_rack != null) {
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            // For these tenants a pulled line's rack name is shown in a locked field, and the
            // warehouse row shows the logged-in warehouse name.
            if ("wxpjwn9h".equals(tenantId) || "qbj4eaka".equals(tenantId)) {
                if (!ValueFormat.isNull(dataVo.get("hname"))) {  //拉单数据需要处理一下
                    layout_rack.setVisibility(View.VISIBLE);
                    et_rack.setText(dataVo.get("hname")); //从拉单数据里获取货位名称
                    et_rack.setEnabled(false);
                }
                layout_stordoc.setVisibility(View.VISIBLE);
                et_stordoc.setText(Pfxx.getStordoc_name());
            }
        }

        layout_batchcode = (LinearLayout) findViewById(R.id.layout_batchcode);
        et_batchcode = (EditText) findViewById(R.id.et_batchcode);     //批次号
        if (et_batchcode != null) {
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            // For these tenants, tapping the batch field downloads the material's stock and opens
            // a batch picker (OnBatchcode, request code 333) instead of letting the user type a
            // batch.
            if ("vjh0cajb".equals(tenantId) || "wxpjwn9h".equals(tenantId)) {
                et_batchcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnBatchcode();//根据库存获取批次号
                    }
                });
            }
        }
        if (layout_batchcode != null) {
            // Hidden until putMaterialValue finds a batch-managed material, or one of the tenants
            // that always show the batch row.
            layout_batchcode.setVisibility(View.GONE);//默认不显示批次号
        }

        layout_remarks = (LinearLayout) findViewById(R.id.layout_remarks);
        et_remarks = (EditText) findViewById(R.id.et_remarks);     //备注
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // The remarks row is visible only for these three tenants; initLayout makes it visible
        // again after the rule has been applied.
        if ("z7nomtvi".equals(tenantId) || "g9exe6pl".equals(tenantId) || "wj6c0iwr".equals(tenantId)) {
            layout_remarks.setVisibility(View.VISIBLE);
        }

        //默认不显示序列号
        layout_serialcode = (LinearLayout) findViewById(R.id.layout_serialcode);
        et_serialcode = (EditText) findViewById(R.id.et_serialcode);     //序列号
        if (layout_serialcode != null)
            layout_serialcode.setVisibility(View.GONE);

        // The running number row stays hidden until afterSetValue finds a running number in the
        // scanned data.
        layout_lsh = (LinearLayout) findViewById(R.id.layout_lsh);
        et_lsh = (EditText) findViewById(R.id.et_lsh);     //流水号
        if (layout_lsh != null)
            layout_lsh.setVisibility(View.GONE);

        layout_dproducedate = (LinearLayout) findViewById(R.id.layout_dproducedate);
        et_dproducedate = (EditText) findViewById(R.id.et_dproducedate);     //生产日期
        if (et_dproducedate != null)
            et_dproducedate.setOnClickListener(this);

        layout_dexpirationdate = (LinearLayout) findViewById(R.id.layout_dexpirationdate);
        this.et_dexpirationdate = (TextView) findViewById(R.id.et_dexpirationdate);  //失效日期
        // The expiry row starts hidden; putMaterialValue shows it for quality-managed materials.
        if (layout_dexpirationdate != null) {
            et_dexpirationdate.setOnClickListener(this);
            layout_dexpirationdate.setVisibility(View.GONE);
        }

        ck_decoding = (CheckBox) findViewById(R.id.ck_decoding);
        if (ck_decoding != null) {
            ck_decoding.setOnClickListener(this);  //是否拆零
        }

        tv_vbdefine1 = (TextView) findViewById(R.id.tv_vbdefine1);
        tv_vbdefine2 = (TextView) findViewById(R.id.tv_vbdefine2);
        tv_vbdefine3 = (TextView) findViewById(R.id.tv_vbdefine3);
        et_vbdefine1 = (EditText) findViewById(R.id.et_vbdefine1);
        et_vbdefine2 = (EditText) findViewById(R.id.et_vbdefine2);
        et_vbdefine3 = (EditText) findViewById(R.id.et_vbdefine3);

        layout_decodingnnum = (LinearLayout) findViewById(R.id.layout_decodingnnum);
        et_decodingnnum = (EditText) findViewById(R.id.et_decodingnnum);  //本次拆零数量

        layout_cxbz = (LinearLayout) findViewById(R.id.layout_cxbz);
        et_cxbz = (EditText) findViewById(R.id.et_cxbz);   //班组
        this.btn_cxbz = (Button) findViewById(R.id.btn_cxbz);   //班组选择按钮

        layout_jingzhong = (LinearLayout) findViewById(R.id.layout_jingzhong);
        et_jingzhong = (EditText) findViewById(R.id.et_jingzhong);   //净重
        layout_xiangshu = (LinearLayout) findViewById(R.id.layout_xiangshu);
        et_xiangshu = (EditText) findViewById(R.id.et_xiangshu);   //箱数/规格信息
        layout_banhao = (LinearLayout) findViewById(R.id.layout_banhao);
        et_banhao = (EditText) findViewById(R.id.et_banhao);   //班号
        layout_shengchanzhe = (LinearLayout) findViewById(R.id.layout_shengchanzhe);
        et_shengchanzhe = (EditText) findViewById(R.id.et_shengchanzhe);   //生产者
        layout_scrjsj = (LinearLayout) findViewById(R.id.layout_scrjsj);
        tv_scrjsj = (TextView) findViewById(R.id.tv_scrjsj);
        et_scrjsj = (EditText) findViewById(R.id.et_scrjsj);   //生产时间

        layout_expireDateNo = (LinearLayout) findViewById(R.id.layout_expireDateNo);
        et_expireDateNo = (EditText) findViewById(R.id.et_expireDateNo);   //保质期
        layout_remark = (LinearLayout) findViewById(R.id.layout_remark);
        et_remark = (EditText) findViewById(R.id.et_remark);   //备注

        // These tenants get extra rows: team, net weight, box count, shift, producer, production
        // time, shelf life and remark. Production time replaces the production date row, and
        // onBoPrint copies these inputs into dataVo under their own keys.
        if ("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)) {
            if (layout_batchcode != null) {
                layout_batchcode.setVisibility(View.VISIBLE);
                et_batchcode.setHint(getResources().getString(R.string.mx_batchcode_hint));
            }
            if (layout_cxbz !=null){
                layout_cxbz.setVisibility(View.VISIBLE);
                if (btn_cxbz!=null)
                btn_cxbz.setOnClickListener(this);
            }
            if (layout_jingzhong !=null){
                layout_jingzhong.setVisibility(View.VISIBLE);
            }
            if (layout_xiangshu !=null){
                layout_xiangshu.setVisibility(View.VISIBLE);
            }
            if (layout_banhao !=null){
                layout_banhao.setVisibility(View.VISIBLE);
            }
            if (layout_shengchanzhe !=null){
                layout_shengchanzhe.setVisibility(View.VISIBLE);
            }
            if (layout_scrjsj !=null){
                layout_scrjsj.setVisibility(View.VISIBLE);//生产时间
                if (et_scrjsj!=null)
                    et_scrjsj.setOnClickListener(this);
                layout_dproducedate.setVisibility(View.GONE);//生产日期
            }
            if (layout_remark !=null){
                layout_remark.setVisibility(View.VISIBLE);
            }
            if (layout_expireDateNo !=null){
                layout_expireDateNo.setVisibility(View.VISIBLE);
            }
        }

        // One copy by default; onBoPrint also treats 0 or unreadable input as one copy.
        et_printnum = (EditText) findViewById(R.id.et_printnum);
        et_printnum.setText("1");  //默认打印1份

        // Binding tables for the form. Text keys are written from dataVo by putMaterialValue and
        // read back by checkData. Tag keys carry ids the user doesn't see. Keys missing from
        // layoutMap are never hidden by initLayout and never become required through their hints.
        tagValueMap.put("pk_material", R.id.et_cinvcode);
        textValueMap.put("cinvcode", R.id.et_cinvcode);           //存货编码
        textValueMap.put("cinvname", R.id.et_cinvname);           //存货名称
        textValueMap.put("materialtype", R.id.et_materialtype);     //型号
        textValueMap.put("materialspec", R.id.et_materialspec);     //规格
        textValueMap.put("vbatchcode", R.id.et_batchcode);        //批次号
        layoutMap.put("vbatchcode", R.id.layout_vbatchcode);
        // Without these entries, the two date fields are neither copied into dataVo by checkData
        // nor shown or hidden by initLayout for these tenants.
        if (!"tjs5iou3".equals(tenantId) && !"qm2qima6".equals(tenantId)) {//这些租户的标签没有生产日期和失效日期
            textValueMap.put("dproducedate", R.id.et_dproducedate);        //生产日期
            layoutMap.put("dproducedate", R.id.layout_dproducedate);
            textValueMap.put("dexpirationdate", R.id.et_dexpirationdate);        //有效期至 失效日期
            layoutMap.put("dexpirationdate", R.id.layout_dexpirationdate);
        }

        textValueMap.put("remarks", R.id.et_remarks);        //备注
        layoutMap.put("remarks", R.id.layout_remarks);
        textValueMap.put("lsh", R.id.et_lsh);        //流水号
        layoutMap.put("lsh", R.id.layout_lsh);
        textValueMap.put("serialcode", R.id.et_serialcode);        //序列号
        layoutMap.put("serialcode", R.id.layout_serialcode);
        textValueMap.put("nnum", R.id.et_nnum);        //主数量
        this.et_nnum = (EditText) findViewById(R.id.et_nnum);
        textValueMap.put("nastnum", R.id.et_nastnum);        //辅数量
        this.et_nastnum = (EditText) findViewById(R.id.et_nastnum);
        this.layout_nastnum = (LinearLayout) findViewById(R.id.layout_nastnum);

        //采购单号
        textValueMap.put("outSrcBillNO", R.id.et_poCode);
        // Custom document fields are bound only for these three tenants, so other tenants never
        // copy vbdefine values from the form.
        if ("wxpjwn9h".equals(tenantId)
                || "qbj4eaka".equals(tenantId)
                || "vjh0cajb".equals(tenantId)
        ) {//自定义字段
            textValueMap.put("vbdefine1", R.id.et_vbdefine1);       //自定义档案1
            layoutMap.put("vbdefine1", R.id.layout_vbdefine1);
            textValueMap.put("vbdefine2", R.id.et_vbdefine2);        //自定义档案2
            layoutMap.put("vbdefine2", R.id.layout_vbdefine2);
            textValueMap.put("vbdefine3", R.id.et_vbdefine3);       //自定义档案3
            layoutMap.put("vbdefine3", R.id.layout_vbdefine3);
            textValueMap.put("vbdefine4", R.id.et_vbdefine4);        //自定义档案4
            layoutMap.put("vbdefine4", R.id.layout_vbdefine4);
            textValueMap.put("vbdefine5", R.id.et_vbdefine5);       //自定义档案5
            layoutMap.put("vbdefine5", R.id.layout_vbdefine5);
        }

        // Each free item binds its id (tag, key vfreeN) and its display value (text, key
        // vfreeNname) to the same view, and its row visibility to vfreeN.
        tagValueMap.put("vfree1", R.id.et_vfree1);        //自由项1
        textValueMap.put("vfree1name", R.id.et_vfree1);        //自由项1
        layoutMap.put("vfree1", R.id.layout_vfree1);
        vfreeNameMap.put("vfree1", R.id.tv_vfree1);
        tagValueMap.put("vfree2", R.id.et_vfree2);               //自由项2
        textValueMap.put("vfree2name", R.id.et_vfree2);        //自由项2
        layoutMap.put("vfree2", R.id.layout_vfree2);
        vfreeNameMap.put("vfree2", R.id.tv_vfree2);
        tagValueMap.put("vfree3", R.id.et_vfree3);               //自由项3
        textValueMap.put("vfree3name", R.id.et_vfree3);        //自由项3
        layoutMap.put("vfree3", R.id.layout_vfree3);
        vfreeNameMap.put("vfree3", R.id.tv_vfree3);
        tagValueMap.put("vfree4", R.id.et_vfree4);              //自由项4
        textValueMap.put("vfree4name", R.id.et_vfree4);        //自由项4
        layoutMap.put("vfree4", R.id.layout_vfree4);
        vfreeNameMap.put("vfree4", R.id.tv_vfree4);
        tagValueMap.put("vfree5", R.id.et_vfree5);               //自由项5
        textValueMap.put("vfree5name", R.id.et_vfree5);        //自由项5
        layoutMap.put("vfree5", R.id.layout_vfree5);
        vfreeNameMap.put("vfree5", R.id.tv_vfree5);
        tagValueMap.put("vfree6", R.id.et_vfree6);               //自由项6
        textValueMap.put("vfree6name", R.id.et_vfree6);        //自由项6
        layoutMap.put("vfree6", R.id.layout_vfree6);
        vfreeNameMap.put("vfree6", R.id.tv_vfree6);
        tagValueMap.put("vfree7", R.id.et_vfree7);               //自由项7
        textValueMap.put("vfree7name", R.id.et_vfree7);        //自由项7
        layoutMap.put("vfree7", R.id.layout_vfree7);
        vfreeNameMap.put("vfree7", R.id.tv_vfree7);
        tagValueMap.put("vfree8", R.id.et_vfree8);               //自由项8
        textValueMap.put("vfree8name", R.id.et_vfree8);        //自由项8
        layoutMap.put("vfree8", R.id.layout_vfree8);
        vfreeNameMap.put("vfree8", R.id.tv_vfree8);
        tagValueMap.put("vfree9", R.id.et_vfree9);               //自由项9
        textValueMap.put("vfree9name", R.id.et_vfree9);        //自由项9
        layoutMap.put("vfree9", R.id.layout_vfree9);
        vfreeNameMap.put("vfree9", R.id.tv_vfree9);
        tagValueMap.put("vfree10", R.id.et_vfree10);              //自由项10
        textValueMap.put("vfree10name", R.id.et_vfree10);        //自由项10
        layoutMap.put("vfree10", R.id.layout_vfree10);
        vfreeNameMap.put("vfree10", R.id.tv_vfree10);

        tagValueMap.put("cprojectid", R.id.et_cproject);        //项目档案
        textValueMap.put("cprojectname", R.id.et_cproject);        //项目档案
        layoutMap.put("cprojectid", R.id.layout_cproject);
        textValueMap.put("measdoc", R.id.et_cunitid);        //库存单位
        tagValueMap.put("pk_measdoc", R.id.et_cunitid);        //库存单位

        textValueMap.put("castunitname", R.id.et_castunitid);        //辅计量单位
        tagValueMap.put("castunitid", R.id.et_castunitid);        //辅计量单位

        tagValueMap.put("casscustid", R.id.et_casscust);        //客户
        textValueMap.put("casscustname", R.id.et_casscust);        //客户
        layoutMap.put("casscustid", R.id.layout_casscust);
        tagValueMap.put("cvendorid", R.id.et_cvendor);        //供应商
        textValueMap.put("cvendorname", R.id.et_cvendor);        //供应商
        layoutMap.put("cvendorid", R.id.layout_cvendor);
        tagValueMap.put("cproductorid", R.id.et_cproductor);        //生产厂商
        textValueMap.put("cproductorname", R.id.et_cproductor);        //生产厂商
        layoutMap.put("cproductorid", R.id.layout_cproductor);
        tagValueMap.put("cstateid", R.id.et_cstate);        //状态
        textValueMap.put("cstatename", R.id.et_cstate);        //状态
        layoutMap.put("cstateid", R.id.layout_cstate);
        tagValueMap.put("cvmivenderid", R.id.et_cvmivender);        //VMI供应商
        textValueMap.put("cvmivendername", R.id.et_cvmivender);        //VMI供应商
        layoutMap.put("cvmivenderid", R.id.layout_cvmivender);

        textValueMap.put("nastnum", R.id.et_nastnum);        //辅数量

        textValueMap.put("vchangerate", R.id.et_vchangerate);        //换算率
        layoutMap.put("vchangerate", R.id.layout_vchangerate);

        // Document custom fields for one tenant. initVdefView shows their rows, and
        // getBarPrintData fills them from a scanned stock row.
        if(isMjxm()){
            tagValueMap.put("vdef1", R.id.et_vdef1);        //单据自定义字段1
            textValueMap.put("vdef1", R.id.et_vdef1);        //单据自定义字段1
            layoutMap.put("vdef1", R.id.layout_vdef1);
            tagValueMap.put("vdef11", R.id.et_vdef11);        //单据自定义字段11
            textValueMap.put("vdef11", R.id.et_vdef11);        //单据自定义字段11
            layoutMap.put("vdef11", R.id.layout_vdef11);
            tagValueMap.put("vdef21", R.id.et_vdef21);        //单据自定义字段21
            textValueMap.put("vdef21", R.id.et_vdef21);        //单据自定义字段21
            layoutMap.put("vdef21", R.id.layout_vdef21);
            tagValueMap.put("vdef22", R.id.et_vdef22);        //单据自定义字段22
            textValueMap.put("vdef22", R.id.et_vdef22);        //单据自定义字段22
            layoutMap.put("vdef22", R.id.layout_vdef22);
            tagValueMap.put("vdef23", R.id.et_vdef23);        //单据自定义字段23
            textValueMap.put("vdef23", R.id.et_vdef23);        //单据自定义字段23
            layoutMap.put("vdef23", R.id.layout_vdef23);
            tagValueMap.put("vdef24", R.id.et_vdef24);        //单据自定义字段24
            textValueMap.put("vdef24", R.id.et_vdef24);        //单据自定义字段24
            layoutMap.put("vdef24", R.id.layout_vdef24);
            tagValueMap.put("vdef29", R.id.et_vdef29);        //单据自定义字段29
            textValueMap.put("vdef29", R.id.et_vdef29);        //单据自定义字段29
            layoutMap.put("vdef29", R.id.layout_vdef29);
        }

        EditText et_cvendor = (EditText) findViewById(R.id.et_cvendor);        //供应商
        if (et_cvendor != null) {
            ((EditText) findViewById(R.id.et_cvendor)).setOnClickListener(this);        //供应商
        }

        btn_print = (Button) findViewById(R.id.btn_print);
        btn_print.setOnClickListener(this);

        btn_cancelprint = (Button) findViewById(R.id.btn_cancelprint);
        btn_cancelprint.setOnClickListener(this);

        layout_print = (LinearLayout) findViewById(R.id.layout_print);

        // The material is always required. checkData never skips this key because of a hidden row,
        // unlike every other required key.
        isNotFieldMap.put("pk_material", getResources().getString(R.string.inventory_code_hint));     //存货编码必输

        // Head values for the base class: empty bill types, a fixed pk_head, and the general
        // header and body table names, which are also stored in the intent extras.
        headMap.put("downloadbilltype", "");
        headMap.put("commitbilltype", "");

        headMap.put("pk_head", getDefaultPk_head());

        tableName_h = "mapp_scm_general_h";
        tableName_b = "mapp_scm_general_b";

        getIntent().putExtra("tableName_h", tableName_h);
        getIntent().putExtra("tableName_b", tableName_b);
        getIntent().putExtra("headMap", headMap);

        // Any bound view that has a layout entry and a non-empty hint becomes required, with the
        // hint as its message. For example, a hinted vendor field makes cvendorid required.
        // checkData skips the check while that row is hidden.
        for (String key : tagValueMap.keySet()) {
            if (!layoutMap.containsKey(key)) continue;
            TextView tv = (TextView) findViewById(tagValueMap.get(key));
            if (tv == null) {
                continue;
            }
            String hintvalue = ValueFormat.strToStr(tv.getHint());
            if (!ValueFormat.isNull(hintvalue)) {
                isNotFieldMap.put(key, hintvalue);//特征值 不能为空的字段
            }
        }
        for (String key : textValueMap.keySet()) {
            if (!layoutMap.containsKey(key)) continue;
            TextView tv = (TextView) findViewById(textValueMap.get(key));
            if (tv == null) continue;
            String hintvalue = ValueFormat.strToStr(tv.getHint());
            if (!ValueFormat.isNull(hintvalue)) {
                isNotFieldMap.put(key, hintvalue);//特征值 不能为空的字段
            }
        }

        // When the screen is opened for the isxtzh flow, the scan button, check boxes and barcode
        // row are hidden, so the label is filled only from the passed data.
        if ("Y".equals(this.getIntent().getStringExtra("isxtzh"))) {
            findViewById(R.id.btn_titlescan).setVisibility(View.GONE);
            findViewById(R.id.ll_checks).setVisibility(View.GONE);
            findViewById(R.id.ll_barcode).setVisibility(View.GONE);
        }


        // Leaving the main quantity recomputes the secondary quantity. In split mode the split
        // quantity becomes the box total minus the kept quantity; totalnnum 100 and nnum 30 give
        // 70, formatted to the main unit's decimals.
        et_nnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    //根据主数量计算辅数量
                    changeNastnumByNnum();
                    if (ck_decoding.isChecked() && !ValueFormat.isNull(dataVo.get("totalnnum"))) {
                        double nnum = ValueFormat.objToDouble(et_nnum.getText().toString());
                        double bcdecoding = ValueFormat.objToDouble(dataVo.get("totalnnum")) - nnum;
                        et_decodingnnum.setText(ValueFormat.objToNumberStr(bcdecoding, Integer.valueOf(dataVo.get("zbitnumber")), 4));
                    }
                }
            }
        });

        // Leaving the secondary quantity recomputes the main one. Typing the original secondary
        // quantity restores the original main quantity and returns before the split update; 0
        // gives a main quantity of 0; any other value is converted with the line's rate. If the
        // text has more decimals than fbitnumber, its last character is dropped and the main
        // quantity is left as it was; with fbitnumber 2, "1.234" becomes "1.23".
        et_nastnum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    double nastnum = ValueFormat.objToDouble(et_nastnum.getText().toString());
                    String numStr = "";
                    String truncationtypeStr = ValueFormat.strToStr(dataVo.get("truncationType"));
                    Integer truncationtype = Integer.valueOf(
                            Integer.parseInt("".equals(truncationtypeStr) ? "0" : dataVo.get("truncationType"))
                    );
                    double oldnastnum = ValueFormat.objToDouble(dataVo.get("oldnastnum"));
                    if (!ValueFormat.isNull(dataVo.get("oldnastnum"))
                            && nastnum == oldnastnum //辅数量 和原来的数量一样时，给主数量赋原来的值
                    ) {
                        et_nnum.setText(dataVo.get("nnum"));
                        return;
                    }
                    if (nastnum == 0) {
                        et_nnum.setText("0");
                    } else {
                        String vchangeraNastnum = et_nastnum.getText().toString() != "" ? et_nastnum.getText().toString() : "0";
                        try {
                            String vchangerate = dataVo.get("vchangerate");
                            //根据计量单位的精度截取计算出来的值
                            Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), dataVo.get("pk_measdoc"));
                            // The main quantity is computed from the secondary quantity and the
                            // rate, rounded to the main unit's decimals with the unit's truncation
                            // type. On failure the error is shown and the main field is kept.
                            numStr = ValueFormat.castNumToNum(getApplicationContext(), vchangeraNastnum, vchangerate, Integer.valueOf(dataVo.get("zbitnumber")), truncationType);
                        } catch (Exception e) {
                            Toast.makeText(PrintBarcodeActivityBth.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //辅数量小数位超过精度时截掉最后一位
                        String[] nastnumArr = et_nastnum.getText().toString().split("\\.");
                        boolean isTruncated = false;
                        if (nastnumArr.length > 1) {
                            Integer fbitnumber = Integer.valueOf(dataVo.get("fbitnumber"));
                            if (fbitnumber < nastnumArr[1].length()) {
                                et_nastnum.setText(et_nastnum.getText().toString().substring(0, et_nastnum.getText().toString().length() - 1));
                                et_nastnum.setSelection(et_nastnum.getText().toString().length());
                                isTruncated = true;
                            }
                        }
                        if (!isTruncated) {
                            et_nnum.setText(numStr);
                        }
                    }
                    // Same split update as in the main quantity handler, using the main quantity
                    // just computed.
                    if (ck_decoding.isChecked() && !ValueFormat.isNull(dataVo.get("totalnnum"))) {
                        double nnum = ValueFormat.objToDouble(et_nnum.getText().toString());
                        double bcdecoding = ValueFormat.objToDouble(dataVo.get("totalnnum")) - nnum;
                        et_decodingnnum.setText(ValueFormat.objToNumberStr(bcdecoding, Integer.valueOf(dataVo.get("zbitnumber")), 4));
                    }
                }
            }
        });

        if (et_decodingnnum != null) {
            // Typing a split quantity drives the kept quantities. An empty field restores the box
            // totals. A value not below the box total is cleared with a warning. Anything else
            // sets the main quantity to total minus split (100 and 30 give 70) and then recomputes
            // the secondary quantity. Clearing the field re-enters this watcher through the empty
            // case.
            et_decodingnnum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (dataVo != null && !ValueFormat.isNull(dataVo.get("totalnnum"))) {
                        if (s.length() == 0) {
                            et_nnum.setText(dataVo.get("totalnnum"));
                            et_nastnum.setText(dataVo.get("totalnassistnum"));
                        } else {
                            double bcdecounum =  ValueFormat.objToDouble(et_decodingnnum.getText().toString());
                            if (ValueFormat.objToDouble(dataVo.get("totalnnum")) <= bcdecounum) {
                                et_decodingnnum.setText("");//置空
                                Toast.makeText(PrintBarcodeActivityBth.this, getResources().getString(R.string.msg_cmxslbndyytmsl), Toast.LENGTH_SHORT).show();//拆零打印数量不能大于原箱的数量
                                return;
                            }
                            bcdecounum = ValueFormat.objToDouble(dataVo.get("totalnnum")) - bcdecounum;
                            et_nnum.setText(ValueFormat.objToNumberStr(bcdecounum, Integer.valueOf(dataVo.get("zbitnumber")), 4));
                            changeNastnumByNnum();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * 根据主数量计算辅数量
     */
    private void changeNastnumByNnum() {
        // Keeps the secondary quantity in step with the main one. With a fixed rate (fixedflag or
        // isqc "Y"), the secondary quantity is the main one converted with vchangerate at
        // fbitnumber decimals. Otherwise an empty secondary field is filled from the stored rate,
        // while a filled one updates the rate to main divided by secondary at 4 decimals; 10 and 4
        // give 2.5. Errors in that branch are dropped silently.
        if (dataVo != null && et_nnum != null && et_nastnum != null) {
            double nnum = ValueFormat.objToDouble(et_nnum.getText().toString());
            double oldnnum = ValueFormat.objToDouble(dataVo.get("oldnnum"));
            // Typing the original main quantity back restores the original secondary quantity
            // instead of recomputing it, so an untouched pair keeps its exact original values.
            if (!ValueFormat.isNull(dataVo.get("oldnnum"))
                    && nnum == oldnnum //主数量 和原来的数量一样时，给辅数量赋原来的值
            ) {
                et_nastnum.setText(dataVo.get("nastnum"));
                return;
            }
            String truncationtypeStr = ValueFormat.strToStr(dataVo.get("truncationType"));
            Integer truncationtype = Integer.valueOf(
                    Integer.parseInt("".equals(truncationtypeStr) ? "0" : dataVo.get("truncationType"))
            );
            if ("Y".equals(dataVo.get("fixedflag"))
                    || "Y".equals(dataVo.get("isqc"))) {//根据物料上的固定换算率进行辅数量的变化
                Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), dataVo.get("castunitid"));
                String numStr = ValueFormat.numToCastNum(getApplicationContext(), ValueFormat.objToNumberStr(nnum), dataVo.get("vchangerate"), Integer.valueOf(dataVo.get("fbitnumber")), truncationType);
                //主数量小数位超过精度时截掉最后一位
                String[] nastnumArr = et_nnum.getText().toString().split("\\.");
                if (nastnumArr.length > 1) {
                    Integer zbitnumber = Integer.valueOf(dataVo.get("zbitnumber"));
                    if (zbitnumber < nastnumArr[1].length()) {
                        et_nnum.setText(et_nnum.getText().toString().substring(0, et_nnum.getText().toString().length() - 1));
                        et_nnum.setSelection(et_nnum.getText().toString().length());
                    }
                }
                et_nastnum.setText(numStr);
            } else {
                try {
                    String vchangerate = "";
                    double nastnum = ValueFormat.objToDouble(et_nastnum.getText().toString());
                    //根据计量单位的精度截取计算出来的值
                    Integer truncationType = Pfxx.getTruncationTypeByPk(getApplicationContext(), dataVo.get("castunitid"));
                    if (ValueFormat.isNull(et_nastnum.getText().toString())) {
                        if (!ValueFormat.isNull(dataVo.get("vchangerate"))) {
                            vchangerate = dataVo.get("vchangerate");
                        } else {
                            vchangerate = ValueFormat.formatNum(nnum / nastnum, 4, truncationType);
                        }
                        String numStr = ValueFormat.numToCastNum(getApplicationContext(), ValueFormat.objToNumberStr(nnum), vchangerate, Integer.valueOf(dataVo.get("fbitnumber")), truncationType);
                        et_nastnum.setText(numStr);
                    } else {
                        // With a free rate, the user's pair defines the rate. It is then shown in
                        // the rate field and stored in dataVo for the next conversion.
                        vchangerate = ValueFormat.formatNum(nnum / nastnum, 4, truncationType);
                    }
                    ((TextView) findViewById(textValueMap.get("vchangerate"))).setText(vchangerate);
                    dataVo.put("vchangerate", vchangerate);
                } catch (Exception e) {
                }
            }
        }
    }

    //选择日期时间
    public void getSelectTime(EditText et_kj) {

        // Date and time picker without seconds. The chosen moment is written as "yyyy-MM-dd HH:mm"
        // into the given field, which onBoPrint later copies as the production time.
        TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                et_kj.setText(format.format(date));
            }
        })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "")
                .setContentSize(16)
                .setDate(Calendar.getInstance())
                .build();

        pvTime.show();
    }

    private void initPrintTypeSpinner() {
        // Loads the printers. The last row flagged isdefault "Y" is preselected, otherwise the
        // first row. With no printers, the screen shows a message and closes.
        printsetLst = DBCrud.select(getBaseContext(), RefDBCrud.getPrintsql());
        if (printsetLst != null && printsetLst.size() > 0) {  //至少一个可用打印机
            List<SpinnerItem> typeLst = new ArrayList<SpinnerItem>();
            int index = 0;
            for (int i = 0, len = printsetLst.size(); i < len; i++) {
                HashMap<String, String> value = printsetLst.get(i);
                String name = value.get("printtype");
                String printtmpid = value.get("printtmpid");
                String id = value.get("id");
                typeLst.add(new SpinnerItem(id, name));
                if ("Y".equals(value.get("isdefault"))) {
                    index = i;
                }
            }
            ArrayAdapter<SpinnerItem> adapter2 = new ArrayAdapter<SpinnerItem>(this, R.layout.simple_spinner_item_select, typeLst);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_printset.setAdapter(adapter2);
            sp_printset.setSelection(index);
            // Choosing a printer makes it the only default row in mapp_printset and keeps a clone
            // of its row in printset. The disconnect button is shown only for printers without an
            // IP address.
            sp_printset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                    SpinnerItem item = (SpinnerItem) parent.getSelectedItem();
                    String selectid = item.getId();  //选中项的ID
                    //将默认项 设为“Y”
                    String isDefaultSql = "update mapp_printset set isdefault=(case when id='" + sqlStr(selectid) + "' then 'Y' else 'N' end )";
                    DBCrud.execSql(getBaseContext(), isDefaultSql);
                    for (int i = 0, len = printsetLst.size(); i < len; i++) {
                        HashMap<String, String> value = printsetLst.get(i);
                        String printsetid = value.get("id");//多个蓝牙打印机连接时判断数据库保存的ID是否一致
                        String className = value.get("classname");
                        if (selectid.equals(printsetid)) {
                            printset = (HashMap<String, String>) value.clone();
                            if (!ValueFormat.isNull(value.get("ipaddress"))) {  //IP打印机不需要取消连接
                                btn_cancelprint.setVisibility(View.GONE);
                            }else {
                                btn_cancelprint.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            sp_printset.setPopupBackgroundResource(R.drawable.shape_dialog);
            sp_printset.setDropDownVerticalOffset(dp2px(5));  //下移
        } else {
            showMessage("" + getResources().getString(R.string.msg_tips), "" + getResources().getString(R.string.msg_mydydczlx_byxhxcz), 3);  //您未定义打印机类型,请先行维护
            finish();
        }

    }

    private void initPrintSizeSpinner() {
        // Each tenant sees only its own template codes. Other tenants get the YS0 templates, and
        // one tenant gets the MJXH ones as well. An empty result shows a message and closes the
        // screen.
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if ("dpiroo0u".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode = 'JTYCL' order by vtemplatecode ");
        } else if ("t82zlgqp".equals(tenantId) || "p8umjh9d".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode like 'OLET%' order by vtemplatecode ");
        } else if ("qbj4eaka".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode = 'XD01' order by vtemplatecode ");
        } else if ("vjh0cajb".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode = 'SL01' order by vtemplatecode ");
        } else if ("yt6xnsfo".equals(tenantId) || "yruzs0p2".equals(tenantId)) {//两个租户共用这个标签模板
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode like 'HNRY%' order by vtemplatecode ");
        } else if ("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode like 'HZYC%' order by vtemplatecode ");
        } else if ("n8wcul7c".equals(tenantId)) {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode like 'HSSS%' order by vtemplatecode ");
        } else if(isMjxm()){
            printTmpLst = DBCrud.select(getBaseContext(), "select * from mapp_printtemplete where vtemplatecode like 'YS0%' or vtemplatecode like 'MJXH%' order by vtemplatecode ");
        }else {
            printTmpLst = DBCrud.select(getBaseContext(), "select * from (" + RefDBCrud.getPrinttempsql() + ") where vtemplatecode like 'YS0%' order by vtemplatecode ");//默认模板
        }

        // Preselects the template id stored on the selected printer row, or the first template
        // when none matches.
        if (printTmpLst != null && printTmpLst.size() > 0) {  //至少一个可用打印模板
            List<SpinnerItem> typeLst = new ArrayList<SpinnerItem>();
            int printset_index = sp_printset.getSelectedItemPosition();
            int index = 0;
            for (int i = 0, len = printTmpLst.size(); i < len; i++) {
                HashMap<String, String> value = printTmpLst.get(i);
                String name = value.get("vtemplatename");
                String id = value.get("ctemplateid");
                typeLst.add(new SpinnerItem(id, name));
                if (printset_index >= 0 && id.equals(printsetLst.get(printset_index).get("printtmpid")))//打印模板ID 默认选择
                    index = i;
            }

            ArrayAdapter<SpinnerItem> adapter2 = new ArrayAdapter<SpinnerItem>(this, R.layout.simple_spinner_item_select, typeLst);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_printsize.setAdapter(adapter2);
            sp_printsize.setSelection(index);
            // Choosing a template saves it as the printer's template, and shows the document
            // custom rows only for one template id of one tenant.
            sp_printsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                    SpinnerItem item = (SpinnerItem) parent.getSelectedItem();
                    String selectid = item.getId();  //选中项的ID
                    int printset_index = sp_printset.getSelectedItemPosition();
                    if (printset_index >= 0) {
                        //更新默认的打印模板
                        String sql = "update mapp_printset set printtmpid='" + sqlStr(selectid) + "' where id='" + sqlStr(printsetLst.get(printset_index).get("id")) + "'";
                        DBCrud.execSql(getBaseContext(), sql);
                    }
                    String tenantId = SharedPreferenceUtil.getStringData("tenantId");
                    if(isMjxm()//该模板多一个条码自定义项
                            && "1001ZZ100000MJXM7CNU".equals(printTmpLst.get(sp_printsize.getSelectedItemPosition()).get("ctemplateid"))
                    ){
                        initVdefView(true);
                    }else {
                        initVdefView(false);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            sp_printsize.setPopupBackgroundResource(R.drawable.shape_dialog);
            sp_printsize.setDropDownVerticalOffset(dp2px(5));  //下移
        } else {
            showMessage("" + getResources().getString(R.string.msg_tips), "" + getResources().getString(R.string.msg_mydydczlx_byxhxcz), 3);  //您未定义打印机类型,请先行维护
            finish();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void afterScan(final String barCode) {
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if (isMjxm()) {
            getBarPrintData(barCode);
        } else {
            super.afterScan(barCode);
        }
    }

    public void getBarPrintData(final String barCode) {
        try {
            String value = barCode.trim();

            // Clears the download table of data manager 112 and downloads stock rows for the
            // scanned barcode. The first matching mapp_stock row is kept in lastScanBarLst, the
            // stock data is cleared, and the barcode is parsed again to load the material. Stock
            // values fill only dataVo keys that are missing or empty. Custom document rows that
            // have a value are shown locked. A null data manager makes the scan do nothing, and
            // any failure plays the warning and shows the message.
            DataManagerVO datavo = DataMagDBCrud.getDataManager(getBaseContext(), 112);//PDA扫描后直接通过自定义单据下载物料库存
            if (datavo != null) {
                datavo.setDownloadbilltype("BARCODEPRINTDOWN");
                DBCrud.execSql(PrintBarcodeActivityBth.this, "delete from " + datavo.getIdatatable());
                JSONObject pobject1 = new JSONObject();
                pobject1.put("vbarcode", value);//扫描结果 条码
                String msg = DownLoadData.doDataDown(PrintBarcodeActivityBth.this, datavo, pobject1, true);
                if (!ValueFormat.isNull(msg)) {
                    throw new Exception(msg);
                } else {
                    List<HashMap<String, String>> lst = DBCrud.select(getBaseContext(), "select * from mapp_stock where vbarcode='" + value.replace("'", "''") + "'");
                    if (lst != null && lst.size() > 0) {//关联出多个时取第一条
                        HashMap<String, String> vo = lst.get(0);
                        //存在并保存下来
                        lastScanBarLst.add((HashMap<String, String>) vo.clone());

                        //扫描完就清空数据
                        delStockData();
                        AnalysisBarCode.setLastBarcode(null);
                        AnalysisBarCode.analy_BarCode(PrintBarcodeActivityBth.this, value, true, wlmType);//解析条码，找到物料

                        if (dataVo != null && dataVo.size() > 0) {
                            Set<String> set = vo.keySet();
                            for (String key : set
                            ) {
                                if (dataVo.get(key) == null || "".equals(dataVo.get(key))) {
                                    dataVo.put(key, vo.get(key));
                                }
                            }
                        }
                        initVdefView(true);
                        for (String key : textValueMap.keySet()) {
                            if (key.startsWith("vdef")) {
                                TextView tv = (TextView) findViewById(textValueMap.get(key));
                                if (tv != null) {
                                    if (!ValueFormat.isNull(dataVo.get(key))) {
                                        tv.setText(ValueFormat.strToStr(dataVo.get(key)));
                                        tv.setEnabled(false);
                                    } else {
                                        tv.setEnabled(true);
                                    }
                                }
                            }
                        }
                    } else {
                        throw new Exception(getResources().getString(R.string.msg_ctmwrk_bnjxcz_qqr));
                    }
                }
            }
        } catch (Exception e) {
            playWarningSoundAndVibrate();  //播放警告音
            Toast.makeText(PrintBarcodeActivityBth.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void afterMaterial(HashMap<String, String> vo, List<String> imgLst, String imgExtName) {//对应基类 扫码带出载入表头信息 和物料信息
        // In no-edit mode, scans change nothing. A scan map without cinvcode that carries only a
        // main quantity fills both quantity fields with the value minus plus signs, so "+12" gives
        // "12". A map with only a secondary quantity does the same and also locks the secondary
        // field. For two tenants a vbdef2 value fills the purchase order field. Everything else
        // goes to the base class.
        if ("Y".equals(noedit)) {
            return;
        }
        if(!vo.containsKey("cinvcode")){//扫码时没有明细数据时
            if(vo.containsKey("nnum")
                    && vo.size() == 1){//标签扫码带出数量
                if(et_nnum != null){
                    String nnum = vo.get("nnum").replace("+", "");
                    et_nnum.setText(nnum);
                    et_nastnum.setText(nnum);
                }
                return;
            }
            if(vo.containsKey("nassistnum")
                    && vo.size() == 1){//标签扫码带出数量
                if(et_nastnum != null){
                    String nassistnum = vo.get("nassistnum").replace("+", "");
                    et_nastnum.setText(nassistnum);
                    et_nastnum.setFocusable(false);
                    et_nnum.setText(nassistnum);
                }
                return;
            }
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            if (("t82zlgqp".equals(tenantId) || "p8umjh9d".equals(tenantId)) && vo.containsKey("vbdef2")) {
                et_poCode.setText(vo.get("vbdef2"));
                return;
            }
        }
        super.afterMaterial(vo, imgLst, imgExtName);
    }

    @Override
    public void onBoClick(View v) {
        // Clearing the old focus first fires the quantity focus handlers, so quantities are
        // recomputed before the click is handled.
        View view = getWindow().getDecorView().findFocus();
        if (view != null && v != view) {
            view.clearFocus();//解决上一层焦点问题
        }
        Integer requestcode = 0;
        if (v == et_cinvbas) {
            Intent intent = new Intent();
            intent.setClass(this, PubTreeActivity.class);
            String strwhere = "";
            intent.putExtra("strwhere", strwhere);
            intent.putExtra("treetype", RefDBCrud.REF_INVBAS);
            startActivityForResult(intent, REQUESTCODE_INVBAS);//树型选择界面
        } else if (v == et_cinvcode) {
            Intent intent = new Intent();
            intent.setClass(this, PubTreeActivity.class);
            // The material picker is limited to the class chosen in the class field; an empty tag
            // puts an empty class id into the filter.
            String strwhere = " pk_marbasclass ='" + ValueFormat.strToStr(et_cinvbas.getTag()) + "' ";
            intent.putExtra("strwhere", strwhere);
            intent.putExtra("treetype", RefDBCrud.REF_MATERIAL);
            startActivityForResult(intent, REQUESTCODE_MATERIAL);//树型选择界面
        } else if (v == btn_cxbz) {
            Intent intent = new Intent();
            intent.setClass(this, PubTreeActivity.class);
            // The team picker uses the fixed characteristic code YC001 and returns under code 4,
            // which fills the team field and chanban.
            String strwhere = "YC001";//固定写死的 请注意
            intent.putExtra("strwhere", strwhere);
            intent.putExtra("treetype", RefDBCrud.REF_TEZHENG);
            startActivityForResult(intent, 4);//树型选择界面
        } else if (v == et_scrjsj) {
            getSelectTime(et_scrjsj);
        } else if (v == et_dproducedate) {
            chooseDate(et_dproducedate);
        } else if (v == et_dexpirationdate) {
            chooseDate(et_dexpirationdate);
        } else if (v == btn_print) {
            // Printing runs only after the double-click guard and checkData pass. A Bluetooth
            // printer with no stored address opens the device list under code 99, unless a
            // connection is already in progress, and nothing is printed on this press. Network
            // printers print at once. Errors from onBoPrint are shown as toasts.
            if(UtilsCli.isFastDoubleClick()){//防止快速双击
                return;
            }
            if (!checkData()) {
                return;
            }
            Integer rfindex = sp_printset.getSelectedItemPosition();  //打印机有IP地址，直接网络方式打印
            if (rfindex >= 0) {
                printset = printsetLst.get(rfindex);
                if (ValueFormat.isNull(printset.get("ipaddress")) && !"Network".equals(printset.get("classname"))) {//网络打印不搜索蓝牙
                    String btDeviceAddr = BluetoothDevice_O.getPrintBtAddress();//拿到存贮的蓝牙地址
                    if (btDeviceAddr == null || "".equals(btDeviceAddr)) {
                        if (PrintConnectThread.isbegin) {  //正在连接 不能重新搜索
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_zzljdyj), Toast.LENGTH_SHORT).show();//正在连接打印机
                            return;
                        }
                        onBoSearch(99);
                    } else {
                        try {
                            onBoPrint();
                        } catch (Exception e2) {
                            Toast.makeText(getBaseContext(), e2.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    try {
                        onBoPrint();
                    } catch (Exception e2) {
                        Toast.makeText(getBaseContext(), e2.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_xzdyj), Toast.LENGTH_SHORT).show();//请选择打印机
                return;
            }
        } else if (v == btn_cancelprint) {
            //取消绑定的蓝牙打印机
            String btDeviceAddr = BluetoothDevice_O.getPrintBtAddress();
            if (btDeviceAddr == null || "".equals(btDeviceAddr)) {
                if (PrintConnectThread.isbegin) {  //正在连接 不能重新搜索
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_zzljdyj), Toast.LENGTH_SHORT).show();//正在连接打印机
                    return;
                }
                Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_myljdyj), Toast.LENGTH_SHORT).show();//没有连接打印机
            } else {
                BluetoothDevice_O.setPrintBtAddress(null);
                Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_dkdyjcg), Toast.LENGTH_SHORT).show();//断开打印机成功
            }
        } else if (v.getId() == R.id.et_vfree1
                || v.getId() == R.id.et_vfree2
                || v.getId() == R.id.et_vfree3
                || v.getId() == R.id.et_vfree4
                || v.getId() == R.id.et_vfree5
                || v.getId() == R.id.et_vfree6
                || v.getId() == R.id.et_vfree7
                || v.getId() == R.id.et_vfree8
                || v.getId() == R.id.et_vfree9
                || v.getId() == R.id.et_vfree10) {
            // Each free item field opens the free value picker, filtered by its index and titled
            // with the row's current caption. The result returns under code 10 plus the index and
            // fills that field's tag and text.
            String strwhere = "";
            String title = "";
            if (v.getId() == R.id.et_vfree1) {
                requestcode = REQUESTCODE_VFREE1;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree1);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 1 ";
            } else if (v.getId() == R.id.et_vfree2) {
                requestcode = REQUESTCODE_VFREE2;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree2);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 2 ";
            } else if (v.getId() == R.id.et_vfree3) {
                requestcode = REQUESTCODE_VFREE3;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree3);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 3 ";
            } else if (v.getId() == R.id.et_vfree4) {
                requestcode = REQUESTCODE_VFREE4;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree4);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 4 ";
            } else if (v.getId() == R.id.et_vfree5) {
                requestcode = REQUESTCODE_VFREE5;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree5);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 5 ";
            } else if (v.getId() == R.id.et_vfree6) {
                requestcode = REQUESTCODE_VFREE6;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree6);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 6 ";
            } else if (v.getId() == R.id.et_vfree7) {
                requestcode = REQUESTCODE_VFREE7;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree7);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 7 ";
            } else if (v.getId() == R.id.et_vfree8) {
                requestcode = REQUESTCODE_VFREE8;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree8);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 8 ";
            } else if (v.getId() == R.id.et_vfree9) {
                requestcode = REQUESTCODE_VFREE9;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree9);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 9 ";
            } else if (v.getId() == R.id.et_vfree10) {
                requestcode = REQUESTCODE_VFREE10;
                TextView tvname = (TextView) findViewById(R.id.tv_vfree10);
                title = ValueFormat.strToStr(tvname.getText());
                strwhere = " indexi = 10 ";
            }

            Intent intent = new Intent();
            intent.setClass(this, PubTreeActivity.class);
            intent.putExtra("strwhere", strwhere);
            intent.putExtra("title", title);
            intent.putExtra("treetype", RefDBCrud.REF_FREEVALUE);
            startActivityForResult(intent, requestcode);//树型选择界面
        } else if (v == findViewById(R.id.et_cvendor)) {
            Intent intent = new Intent();
            intent.setClass(this, PubTreeActivity.class);
            intent.putExtra("treetype", RefDBCrud.REF_SUPPLIER);
            startActivityForResult(intent, 777);//树型选择界面
        } else if (v == tv_magprint) {
            Intent intent = new Intent();
            intent.setClass(this, SetPrintActivity.class);
            startActivityForResult(intent, REQUESTCODE_MAGPRINT);//打印机管理界面
        } else if (v == ck_decoding) {//拆零打印
            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            if (ck_decoding.isChecked()) {
                if (!"wxpjwn9h".equals(tenantId) && !"qbj4eaka".equals(tenantId)) {//其他租户勾选时需要有流水号和箱码
                    if (dataVo == null || ValueFormat.isNull(dataVo.get("lsh")) || ValueFormat.isNull(dataVo.get("vbarcode"))) {
                        ck_decoding.setChecked(false);
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_qsmlshmjxcm), Toast.LENGTH_SHORT).show();//请扫描流水号或者箱码!
                        return;
                    }
                }
                layout_decodingnnum.setVisibility(View.VISIBLE);
                if (isMjxm()//该模板多一个条码自定义项
                        && "1001ZZ100000MJXM7CNU".equals(printTmpLst.get(sp_printsize.getSelectedItemPosition()).get("ctemplateid"))) {
                    findViewById(R.id.layout_vdef11).setVisibility(View.VISIBLE);
                }else {
                    findViewById(R.id.layout_vdef11).setVisibility(View.GONE);
                }
            } else {
                layout_decodingnnum.setVisibility(View.GONE);
                et_decodingnnum.setText("");
                if (dataVo != null) {
                    dataVo.put("iscm", "N");
                    dataVo.put("decodingnnum", "");//拆零数量
                    dataVo.put("decodingnastnum", "");//拆零辅数量
                }
            }
        }else {
            super.onBoClick(v);
        }
    }

    private void chooseDate(final TextView et_date) {
        // Dates are written as "yyyy-MM-dd". A new production date runs shixiaoDate, which may
        // fill the expiry date or return a message to show.
        DateUtil.DateSelectDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String date = DateUtil.dateString(year, monthOfYear, dayOfMonth, "yyyy-MM-dd");
                et_date.setText(date);
                if (et_date == et_dproducedate) {//生产日期改变
                    try {
                        String msg = shixiaoDate(dataVo.get("pk_material"));
                        if (!msg.equals("")) {
                            Toast.makeText(PrintBarcodeActivityBth.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void onBoPrint() throws Exception {

        // Uses the template at the template spinner position; -1 means no template is selected.
        int printtmp_idx = sp_printsize.getSelectedItemPosition();
        if (printtmp_idx < 0) {
            throw new Exception(getResources().getString(R.string.msg_mykyddymb));//"没有可用的打印模板"
        }

        HashMap<String, String> printtmp = printTmpLst.get(printtmp_idx);

        // Batch management accepts "Y", "1" or "true".
        String wholemanaflag = dataVo.get("wholemanaflag");
        boolean isPh = false;  //是否管批号
        if (wholemanaflag != null && ("Y".equals(wholemanaflag) || "1".equals(wholemanaflag) || "true".equals(wholemanaflag))) {
            isPh = true;
        }
        boolean islsh = false;
        boolean isxlh = false;
        // Running number and serial items are detected from the loaded rule only. With no rule
        // loaded, both flags stay false and no codes are requested for them.
        for (int i = 0, len = barcodeConf.size(); i < len; i++) {
            HashMap<String, String> value = barcodeConf.get(i);
            String itemcode = value.get("itemcode");
            if ("lsh".equals(itemcode)) {
                islsh = true;
            }
            if ("serialcode".equals(itemcode)) {
                isxlh = true;
            }
        }

        // The template class name comes from the printer row's classname. Network printers of the
        // brand constant in SetPrintActivity use a fixed name, and an empty name becomes DSIP;
        // "_templet" is then appended. For example, classname "DSIP" loads
        // com.miravo.ui.barcodeprint.printset.DSIP_templet. The class needs a public no-argument
        // constructor and must implement IPrintSet.
        String model = printset.get("classname");
        if (!ValueFormat.isNull(printset.get("ipaddress"))) {//网络打印机
            String brandlang = printset.get("brandlang"); //对应打印机品牌
            if (SetPrintActivity.Zebra.equals(brandlang)) {
                model = "Zebra";
            }
        }
        if (model == null || "".equals(model)) {
            model = "DSIP";  //DSIP
        }

        model += "_templet";
        Class<?> clazz = null;
        try {
            clazz = Class.forName("com.miravo.ui.barcodeprint.printset." + model);  // 包名+类名
        } catch (ClassNotFoundException e) {
            throw new Exception(model + getResources().getString(R.string.msg_class_wzd));//类不存在
        }
        IPrintSet clsobj = null;
        try {
            clsobj = (IPrintSet) clazz.newInstance();
        } catch (Exception e) {
            throw new Exception(model + getResources().getString(R.string.msg_class_yc));
        }
        List<HashMap<String, String>> printdata = new ArrayList<HashMap<String, String>>();

        // The copy count is a double. 0 or unreadable input means one copy, and a fraction rounds
        // up through the loops below, so 2.5 prints copies 0, 1 and 2.
        double printnum = ValueFormat.objToDouble(et_printnum.getText());  //打印份数

        if (printnum == 0) {
            printnum = 1;
        }
        // Dates are cut to their first 10 characters, the yyyy-MM-dd part, before they go on the
        // label and into the barcode.
        if (!ValueFormat.isNull(dataVo.get("dproducedate"))
                && dataVo.get("dproducedate").length() > 10) {//只取年月日
            dataVo.put("dproducedate", dataVo.get("dproducedate").substring(0, 10));
        }
        if (!ValueFormat.isNull(dataVo.get("dexpirationdate"))
                && dataVo.get("dexpirationdate").length() > 10) {
            dataVo.put("dexpirationdate", dataVo.get("dexpirationdate").substring(0, 10));
        }
        //根据物料查询品牌
        if (!ValueFormat.isNull(dataVo.get("cinvcode"))) {
            String cinvcode = dataVo.get("cinvcode");
            String sql = "select * from mapp_bd_material where code = " + "'" + sqlStr(cinvcode) + "'";
            HashMap<String, String> map = DBCrud.selectOneRow(this, sql);
            dataVo.put("brandname", map.get("brandname"));
        }
        // Printer name, print time and copy count go into dataVo so the template and the barcode
        // rule can use them.
        dataVo.put("printer", "" + Pfxx.getLoginUserName());//打印人
        dataVo.put("printtime", ValueFormat.getNowDateTime());//打印时间
        dataVo.put("printnum", printnum + "");

        String[] lshcodeStr = new String[1];
        List<String> lshcodeList = new ArrayList<>();
        String[] xlhcodeStr = new String[1];
        String[] batchcodeStr = new String[1];
        // Codes are requested when a rule item or batch management needs a value that is empty,
        // and in split mode whenever a running number exists. Split mode skips the confirmation
        // and asks only for a new running number. Otherwise the user must confirm that missing
        // values may be generated, or printing stops.
        if ((islsh && ValueFormat.isNull(dataVo.get("lsh")))
                || (isxlh && ValueFormat.isNull(dataVo.get("serialcode")))
                || (isPh && ValueFormat.isNull(dataVo.get("vbatchcode")))
                ||(ck_decoding.isChecked() && islsh && !ValueFormat.isNull(dataVo.get("lsh")))
        ) {
            int alertback = ShowMsgDialog.RESULT_OK;
            if (ck_decoding.isChecked() && islsh && !ValueFormat.isNull(dataVo.get("lsh"))) {//拆零打印 不弹出提示框  直接重新生成流水号
                isxlh = false;
                isPh = false;
            } else {
                alertback = showMessage("" + getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_pcxlhlshwkxyzdscm), 0);//批次,序列号，流水号为空可以自动生成
            }
            if (alertback != ShowMsgDialog.RESULT_OK) {
                Toast.makeText(this, getResources().getString(R.string.msg_qsdsrpcxlhlsh), Toast.LENGTH_SHORT).show();//请输入批次，序列号，流水号
                return;
            }

            // A null result or code "1" stops printing with a message, so no labels go out without
            // the requested codes.
            JSONObject result = requestService(dataVo, islsh, isxlh, isPh);

            if (result == null) {
                Toast.makeText(this, getResources().getString(R.string.msg_qsdsrpcxlhlsh), Toast.LENGTH_SHORT).show();//未请求到数据 请输入批次，序列号，流水号
                return;
            }
            if (result.has("code") && "1".equals(result.getString("code"))) {
                Toast.makeText(this, result.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }

            // Returned batch, running and serial numbers are shown in their fields. In split mode
            // the running number field keeps the box's original number.
            if (result.has("pici")) {
                batchcodeStr[0] = result.get("pici").toString();
                if(et_batchcode != null){
                    et_batchcode.setText(result.get("pici") + "");
                }
            }
            if (result.has("liushuihao")) {
                lshcodeStr[0] = result.get("liushuihao").toString();
                // For several copies the running number can come back as a comma-separated list,
                // one entry per copy. "A1,A2,A3" becomes three entries, while a single value
                // leaves the list empty and every copy uses lshcodeStr[0].
                if (lshcodeStr[0].contains(",")) {
                    String[] codespl = lshcodeStr[0].split(",");
                    for (int i = 0; i < codespl.length ; i++) {
                        lshcodeList.add(codespl[i]);
                    }
                }
                if (et_lsh != null && !ck_decoding.isChecked()) {
                    et_lsh.setText(result.get("liushuihao") + ""); //拆零不能刷新流水号
                }
            }
            if (result.has("xlh")) {
                xlhcodeStr[0] = result.get("xlh").toString();
                if (et_serialcode != null) {
                    et_serialcode.setText(result.get("xlh") + "");
                }
            }
        }
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // For two tenants, the batch number is also printed as hwcode, together with today's date.
        if ("t82zlgqp".equals(tenantId) || "p8umjh9d".equals(tenantId)) {
            dataVo.put("hwcode", dataVo.get("vbatchcode"));
            String nowDate = ValueFormat.getNowDate();
            dataVo.put("nowDate", nowDate);
        }

        // Templates read nassistnum, so the form's nastnum is copied there when nassistnum is
        // missing.
        if(ValueFormat.isNull(dataVo.get("nassistnum")) && !ValueFormat.isNull(dataVo.get("nastnum"))){
            dataVo.put("nassistnum", dataVo.get("nastnum"));
        }

        // For these tenants the extra inputs are copied into dataVo. A chanban already set by a
        // picker or a scan is kept.
        if ("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)) {
            if (et_cxbz != null) {
                if(ValueFormat.isNull(dataVo.get("chanban"))){//没有则取界面录入值
                    dataVo.put("chanban", et_cxbz.getText() + "");//班组
                }
            }
            if (et_jingzhong != null) {
                dataVo.put("jingzhong", et_jingzhong.getText() + "");//净重
            }
            if (et_xiangshu != null) {
                dataVo.put("xnum", et_xiangshu.getText() + "");//箱数
            }
            if (et_banhao != null) {
                dataVo.put("banhao", et_banhao.getText() + "");//班号
            }
            if (et_shengchanzhe != null) {
                dataVo.put("productdor", et_shengchanzhe.getText() + "");
            }
            if (et_scrjsj != null) {
                dataVo.put("scrqsj", et_scrjsj.getText() + "");//生产时间
            }
            if (et_expireDateNo != null) {
                dataVo.put("baozhiqi", et_expireDateNo.getText() + "");//保质期
            }
            if (et_remark != null) {
                dataVo.put("remark", et_remark.getText() + "");//备注
            }
        }

        List<HashMap<String, String>> cmLst = new ArrayList<>();
        // Split printing makes two labels per copy. vo is the box with the kept quantities from
        // the form, and vo2 is the split-off part carrying decodingnnum and decodingnastnum;
        // totalnassistnum 10 with a kept secondary of 6 gives decodingnastnum 4.0. The same two
        // map objects are added on every pass. Only the first pair goes to the cm table, and only
        // when the rule has a running number item.
        if (ck_decoding.isChecked() && (islsh || "wxpjwn9h".equals(tenantId) || "qbj4eaka".equals(tenantId))) {  //拆零打印 还要保存库存表数据到cm表
            dataVo.put("iscm", "Y");
            if (!ValueFormat.isNull(et_nastnum.getText())) {  //如果输入辅数量 也给辅数量保存
                dataVo.put("nassistnum", ValueFormat.strToStr(et_nastnum.getText()));
            }
            if (!ValueFormat.isNull(et_nnum.getText())) {  //如果输入主数量 也给主数量保存
                dataVo.put("nnum", ValueFormat.strToStr(et_nnum.getText()));
            }
            if (!ValueFormat.isNull(dataVo.get("totalnassistnum")) && !ValueFormat.isNull(dataVo.get("nassistnum"))) {
                double decodingnastnum = ValueFormat.objToDouble(dataVo.get("totalnassistnum")) - ValueFormat.objToDouble(dataVo.get("nassistnum"));
                dataVo.put("decodingnastnum", ValueFormat.strToStr(decodingnastnum));//剩余辅数量
            }

            HashMap<String, String> vo = (HashMap<String, String>) dataVo.clone();
            HashMap<String, String> vo2 = (HashMap<String, String>) dataVo.clone();
            //拆零打印数量
            if (et_decodingnnum != null) {
                dataVo.put("decodingnnum", ValueFormat.strToStr(et_decodingnnum.getText()));
            }
            for (int i = 0; i < printnum; i++) {  //可以多联打印
                vo2.put("nnum", dataVo.get("decodingnnum"));//主数量
                vo2.put("nassistnum", dataVo.get("decodingnastnum"));//辅数量
                // With several copies the service returns one serial number per copy; the split
                // label is printed the same on every copy, so it takes the first one.
                vo2.put("lsh", lshcodeList.size() > 0 ? lshcodeList.get(0) : lshcodeStr[0]);  //拆零打印 一模样
                vo2.put("pocode", vo2.get("outSrcBillNO"));  //兼容两个字段
                String barcode = genBarcode(vo2);  //生成条码规则
                vo2.put("barcode", barcode);//条码
                vo2.put("vbarcode", vo2.get("barcode"));//条码
                if(isMjxm()){
                    vo2.put("vdef1", ValueFormat.strToStr(((EditText)findViewById(R.id.et_vdef11)).getText()));
                }
                printdata.add(vo2);

                // The box label's barcode is rebuilt on each pass from the same values, so every
                // copy carries the same barcode.
                vo.put("barcode", genBarcode(vo));//条码
                vo.put("vbarcode", vo.get("barcode"));//条码
                printdata.add(vo);

                if (i == 0) {
                    cmLst.add(vo2);
                    cmLst.add(vo);
                }
            }
            if (islsh) {
                // An upload failure throws before anything is printed, so the caller shows the
                // error instead of printing.
                insertCMBarcodeData(cmLst);  //上传数据到cm表
            }

        } else {
            // Normal printing clones dataVo for each copy and fills only the codes that are empty.
            // Copy i takes entry i of the running number list when the service returned several,
            // so three copies with "A1,A2,A3" get A1, A2 and A3.
            for (int i = 0; i < printnum; i++) {  //可以多联打印
                HashMap<String, String> vo = (HashMap<String, String>) dataVo.clone();
                if (islsh && ValueFormat.isNull(dataVo.get("lsh"))){
                    if (lshcodeList.size() > 0){
                        vo.put("lsh", lshcodeList.get(i));
                    } else {
                        vo.put("lsh", lshcodeStr[0]);
                    }
                }
                if (isxlh && ValueFormat.isNull(dataVo.get("serialcode")))
                    vo.put("serialcode", xlhcodeStr[0]);
                if (isPh && ValueFormat.isNull(dataVo.get("vbatchcode")))
                    vo.put("vbatchcode", batchcodeStr[0]);
                vo.put("pocode", vo.get("outSrcBillNO"));  //兼容两个字段
                String barcode = genBarcode(vo);  //生成条码规则
                vo.put("barcode", barcode);
                printdata.add(vo);
            }
        }
        // For two tenants, each label map is cloned, its vbdefine ids are replaced by names and
        // its erpcode is resolved, leaving dataVo unchanged.
        if(isXundeTenant()){
            List<HashMap<String, String>> safePrintData = new ArrayList<>();
            for (HashMap<String, String> printMap : printdata) {
                HashMap<String, String> safeMap = (HashMap<String, String>) printMap.clone();
                normalizePrintDefineValue(safeMap);
                safePrintData.add(safeMap);
            }
            printdata = safePrintData;
        }

        // After a successful print in print mode, the screen closes. For two tenants and for the
        // isxtzh flow, it first returns the first label map as printMap along with the original
        // extras.
        if (clsobj.doPrint(this, printdata, printtmp, printset) && isprint) {
            String isxtzh = getIntent().getStringExtra("isxtzh");
            if (!"bj3py1go".equals(tenantId) && !"v88i5mt3".equals(tenantId) && !"Y".equals(isxtzh)) {
                this.finish();
            }else {
                try {
                    Intent i = new Intent();  // 返回打印标签数据  方便自制系统回显标签

                    i.setClass(PrintBarcodeActivityBth.this, HomeMadeXtzhActivity.class);
                    Bundle bundler = new Bundle();
                    bundler.putAll(this.getIntent().getExtras());
                    bundler.putSerializable("printMap", printdata.get(0));
                    i.putExtras(bundler);

                    setResult(RESULT_OK, i);
                    this.finish();
                } catch (Exception e) {
                    Toast.makeText(PrintBarcodeActivityBth.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (getMainLooper() != Looper.myLooper()) {
            try {
                Looper.getMainLooper();
                Looper.loop();
            } catch (RuntimeException e) {
            }
        }


    }

    /**
     * 存货配置项打印需要将数据 插入cm表并上传
     *
     * @param cmLst
     * @throws Exception
     */
    private void insertCMBarcodeData(List<HashMap<String, String>> cmLst) throws Exception {
        // Each cm row and dataVo get pk_item "1". dataVo is sent as the body row and the label
        // maps as the cm rows. A returnFlag of "0" from PDACMSave turns its description into an
        // exception.
        for (HashMap<String, String> map : cmLst) {
            map.put("pk_item", "1");
        }
        List<HashMap<String, String>> slvos = new ArrayList<HashMap<String, String>>();
        dataVo.put("pk_item", "1");
        slvos.add(dataVo);
        JSONObject pobject = JsonInfo.uploadRwdd(PrintBarcodeActivityBth.this, headMap, slvos, cmLst, getGroupField(), getNoUpField());  //上传cm表

        String errMsg = "";
        String upcInfo = JsonInfo.getPfxxBase(pobject, "PDACMSave", "", null);
        JsonWebService web = new JsonWebService(this, true);
        String jsonStr = web.doService(upcInfo, Constans.BCBILLBUSINESSSERVICE);
        JsonObject json = JsonUtil.parseJsonStr(jsonStr);
        ReturnXmlVO vo = JsonUtil.jsonToReturnVo(json);
        if ("0".equals(vo.getReturnFlag())) {
            errMsg += vo.getReturnDesc();
            String iswarning = vo.getIswarning();//是否有告警信息
        }
        if (!ValueFormat.isNull(errMsg)) {
            throw new Exception(errMsg);
        }
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling quotes, so a'b becomes a''b;
     * null stays null.
     */
    private static String sqlStr(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * True for two tenant ids, whose labels show custom document names in place of ids.
     */
    private boolean isXundeTenant(){
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        return "qbj4eaka".equals(tenantId) || "wxpjwn9h".equals(tenantId);
    }

    /**
     * Text shown in a bound field. For the tenants in isXundeTenant, a vbdefineN field shows
     * vbdefineNname from dataVo, then from mxMap, then the raw value; vbdefine3 "X" with
     * vbdefine3name "Yes" shows "Yes". Other fields and other tenants get the raw value, with null
     * shown as empty.
     */
    private String getPrintTextValue(String fieldName){
        String fieldValue = ValueFormat.strToStr(dataVo.get(fieldName));
        if(!isXundeTenant()){
            return fieldValue;
        }
        String value = fieldValue;
        if(!ValueFormat.isNull(fieldName) && fieldName.startsWith("vbdefine")
                && !fieldName.endsWith("name") && !fieldName.endsWith("title")){
            value = ValueFormat.strToStr(dataVo.get(fieldName + "name"));
            if(ValueFormat.isNull(value) && mxMap != null){
                value = ValueFormat.strToStr(mxMap.get(fieldName + "name"));
            }
            if(ValueFormat.isNull(value)){
                value = fieldValue;
            }
        }
        return ValueFormat.isNull(value) ? "" : value;
    }

    /**
     * For each of vbdefine1 to vbdefine10 present in the label, the name replaces the id when one
     * is found in the label or in mxMap. With no name, an empty value becomes "". Then erpcode is
     * resolved.
     */
    private void normalizePrintDefineValue(HashMap<String, String> safeMap){
        if(safeMap == null){
            return;
        }
        for(int i = 1; i <= 10; i++){
            String fieldName = "vbdefine" + i;
            if(!safeMap.containsKey(fieldName) && !safeMap.containsKey(fieldName + "name")){
                continue;
            }
            String value = ValueFormat.strToStr(safeMap.get(fieldName + "name"));
            if(ValueFormat.isNull(value) && mxMap != null){
                value = ValueFormat.strToStr(mxMap.get(fieldName + "name"));
            }
            if(!ValueFormat.isNull(value)){
                safeMap.put(fieldName, value);
            }else if(ValueFormat.isNull(safeMap.get(fieldName))){
                safeMap.put(fieldName, "");
            }
        }
        safeMap.put("erpcode", getExternalCodeValue(safeMap));
    }

    /**
     * erpcode is the first non-empty value of vbdefine18name, vbdefine18 and item649ec, each
     * looked up in the label and then in mxMap. Failing those, it is mxMap's erpcode, then the
     * label's own.
     */
    private String getExternalCodeValue(HashMap<String, String> safeMap){
        String erpcode = mxMap == null ? "" : ValueFormat.strToStr(mxMap.get("erpcode"));
        String currentErpcode = ValueFormat.strToStr(safeMap.get("erpcode"));
        String[] keys = new String[]{"vbdefine18name", "vbdefine18", "item649ec"};
        for(String key : keys){
            String value = ValueFormat.strToStr(safeMap.get(key));
            if(ValueFormat.isNull(value) && mxMap != null){
                value = ValueFormat.strToStr(mxMap.get(key));
            }
            if(!ValueFormat.isNull(value)){
                return value;
            }
        }
        return ValueFormat.isNull(erpcode) ? currentErpcode : erpcode;
    }

    /**
     * 调用接口生成批次号、流水号、序列号
     *
     * @param map
     * @param islsh
     * @param isxlh
     * @param isPh
     */
    private JSONObject requestService(HashMap<String, String> map, boolean islsh, boolean isxlh, boolean isPh) {
        // Asks the genLshPiciSerail service for batch, running and serial numbers for one
        // material. A returnFlag other than "1", or a data code of "1", gives an object with code
        // "1" and the message. Otherwise pici, liushuihao and xlh are copied when present. An
        // answer without data returns an empty object, so no codes are filled.
        JSONObject codeData = new JSONObject();
        try {
            JsonWebService web = new JsonWebService(this, true);

            JSONObject pobject = new JSONObject();
            pobject.put("doctype", "genLshPiciSerail");
            pobject.put("pk_org", Pfxx.getPk_org());
            pobject.put("pk_material", map.get("pk_material"));
            pobject.put("pk_materialclass", map.get("pk_marbasclass"));
            pobject.put("cinvcode", map.get("cinvcode"));
            pobject.put("materialmnecode", map.get("materialmnecode"));
            pobject.put("erpcode", map.get("erpcode"));
            pobject.put("productdate", map.get("dproducedate"));
            pobject.put("wholemanaflag", isPh);
            pobject.put("islsh", islsh);
            // printnum is sent only when running numbers are requested; onBoPrint splits a comma
            // list from the answer into one number per copy.
            if(islsh)
            pobject.put("printnum", map.get("printnum"));
            pobject.put("serialmanaflag", isxlh);

            String param = pobject.toString();

            String jsonStr = web.doService(param, "genLshPiciSerail");
            JsonObject json = JsonUtil.parseJsonStr(jsonStr);

            if (!"1".equals(json.get("returnFlag").getAsString())) {
                codeData.put("code", "1");
                codeData.put("message",  json.get("returnDesc").getAsString());
                return codeData;
            }

            if (json.has("data")) {
                json = JsonUtil.parseJsonStr(json.get("data").toString());

                if ("1".equals(json.get("code").getAsString())) {
                    codeData.put("code", "1");
                    codeData.put("message", json.get("message").getAsString());
                    return codeData;
                }

                if (json.has("pici"))
                    codeData.put("pici", json.get("pici").getAsString());
                if (json.has("liushuihao"))
                    codeData.put("liushuihao", json.get("liushuihao").getAsString());
                if (json.has("xlh"))
                    codeData.put("xlh", json.get("xlh").getAsString());
                return codeData;
            }
        } catch (Exception e) {
            // A failed call or answer is logged and returns null, so the caller tells the user
            // and stops that print instead of printing labels without the codes.
            QLLog.d(getApplication(), "标签打印错误日志：", e.getMessage());
            return null;
        }
        return codeData;
    }

    /**
     * Copies every bound view into dataVo, text keys first and then tag keys; a free item with no
     * id in its tag stores its typed text as the value. Each required key whose row isn't hidden
     * must then be non-empty, the split quantity must be non-zero, and one template of one tenant
     * needs the package running number in vdef1. Returns false after showing the first failure
     * found.
     */
    private boolean checkData() {
        for (String key : textValueMap.keySet()) {
            TextView tv = (TextView) findViewById(textValueMap.get(key));
            if (tv != null) {
                dataVo.put(key, ValueFormat.strToStr(tv.getText()));
            }
        }
        for (String key : tagValueMap.keySet()) {
            TextView tv = (TextView) findViewById(tagValueMap.get(key));
            if (tv != null) {
                String value = ValueFormat.strToStr(tv.getTag());
                if (key.startsWith("vfree") && ValueFormat.isNull(value)) {
                    value = ValueFormat.strToStr(tv.getText());
                }
                dataVo.put(key, value);
            }
        }
        if(isMjxm()) {
            for (String key : textValueMap.keySet()) {
                TextView tv = (TextView) findViewById(textValueMap.get(key));
                if (tv != null) {
                    String value = ValueFormat.strToStr(tv.getText());
                    if (key.startsWith("vdef") && ValueFormat.isNull(value)) {
                        value = ValueFormat.strToStr(tv.getText());
                    }
                    dataVo.put(key, value);
                }
            }
        }
        for (String key : isNotFieldMap.keySet()) {
            if (!"pk_material".equals(key)) {
                // Keys whose layout view isn't found are still checked; only a row that exists and
                // is hidden is skipped.
                View v = findViewById(layoutMap.get(key));
                if (v != null && v.getVisibility() == View.GONE) continue;
            }
            if (ValueFormat.isNull(dataVo.get(key))) {
                Toast.makeText(getBaseContext(), isNotFieldMap.get(key), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (ck_decoding.isChecked() &&
                (ValueFormat.isNull(et_decodingnnum.getText()) || ValueFormat.objToDouble(et_decodingnnum.getText()) == 0)) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.mx_decodingnnum_hint), Toast.LENGTH_SHORT).show();//请输入拆零打印数量
            return false;
        }
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if (isMjxm()){
            int idx = sp_printsize.getSelectedItemPosition();//该模板多一个条码自定义项
            if( idx>= 0 && "1001ZZ100000MJXM7CNU".equals(printTmpLst.get(idx).get("ctemplateid"))){
                if(ValueFormat.isNull(((EditText)findViewById(R.id.et_vdef1)).getText())){
                    Toast.makeText(getBaseContext(), "请输入封装流水号！", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the Bluetooth device list; the chosen address comes back to onActivityResult under the
     * given code.
     */
    public void onBoSearch(int requestCode) {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);//打开蓝牙设备列表
        startActivityForResult(serverIntent, requestCode);//等待选择的设备返回
    }

    /**
     * Every exit, including the automatic close after printing, releases the Bluetooth printer
     * connection.
     */
    @Override
    public void finish() {
        BluetoothDevice_O.disconnect();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here; unless noted, each branch writes the chosen id
        // to the field's tag and the name to its text.
        if (resultCode == RESULT_OK) {
            // A new class clears dataVo and the rule, so putMaterialValue only blanks the form
            // until a material is chosen. The class id is saved in preferences.
            if (requestCode == REQUESTCODE_INVBAS) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                et_cinvbas.setTag(pk_id);
                et_cinvbas.setText(name);
                SharedPreferenceUtil.SaveData("pk_marbasclass", pk_id);//保存物料分类ID
                initVariableValue();
                putMaterialValue();
            } else if (requestCode == REQUESTCODE_MATERIAL) {
                // A new material resets all label data; putMaterialValue then loads its row, rule
                // and layout, and the saved class id is cleared.
                String pk_id = data.getStringExtra("pk_id");
                initVariableValue();
                dataVo.put("pk_material", pk_id);
                putMaterialValue();
                SharedPreferenceUtil.SaveData("pk_marbasclass", "");//清除物料分类ID
            } else if (requestCode == 211) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                dataVo.put("chanban", name);
                et_vbdefine3.setText(name);//由选择自定义档案带出来
                et_vbdefine3.setTag(pk_id);
            } else if (requestCode == 333) {
                // A picked batch fills the dates and custom fields from the first local stock row
                // with that batch. The third custom field shows the custom document name for the
                // stored id.
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");

                dataVo.put("vbatchcode", name);
                et_batchcode.setText(name);
                List<HashMap<String, String>> rlist = DBCrud.select(this, "select * from mapp_stock where vbatchcode = '" + sqlStr(name) + "' ");
                if (!ValueFormat.isNull(rlist.get(0).get("dproducedate"))) {
                    et_dproducedate.setText(rlist.get(0).get("dproducedate"));
                }
                if (!ValueFormat.isNull(rlist.get(0).get("dexpirationdate"))) {
                    et_dexpirationdate.setText(rlist.get(0).get("dexpirationdate"));
                }
                if (!ValueFormat.isNull(rlist.get(0).get("vbdefine1"))) {
                    et_vbdefine1.setText(rlist.get(0).get("vbdefine1"));
                }
                if (!ValueFormat.isNull(rlist.get(0).get("vbdefine2"))) {
                    et_vbdefine2.setText(rlist.get(0).get("vbdefine2"));
                }
                if (!ValueFormat.isNull(rlist.get(0).get("vbdefine3"))) {//自定义档案 需要取名称
                    String customid = rlist.get(0).get("vbdefine3");
                    String customname = DBCrud.selectOne(this, "select  name from mapp_bd_customdoc where id = '" + sqlStr(customid) + "'");
                    et_vbdefine3.setText(customname);
                }
            } else if (requestCode == 4) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");

                dataVo.put("chanban", name);
                et_cxbz.setText(name);
            } else if (requestCode == 777) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_cvendor)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_cvendor)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE1) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree1)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree1)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE2) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree2)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree2)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE3) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree3)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree3)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE4) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree4)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree4)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE5) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree5)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree5)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE6) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree6)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree6)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE7) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree7)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree7)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE8) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree8)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree8)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE9) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree9)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree9)).setText(name);
            } else if (requestCode == REQUESTCODE_VFREE10) {
                String pk_id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                ((TextView) findViewById(R.id.et_vfree10)).setTag(pk_id);
                ((TextView) findViewById(R.id.et_vfree10)).setText(name);
            } else if (requestCode == 99) {
                // When DeviceListActivity returns with a device to connect
                String address = data.getExtras()
                        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // 新建链接打印机线程
                new PrintConnectThread(PrintBarcodeActivityBth.this, address).start();
            } else if (requestCode == REQUESTCODE_MAGPRINT) {
                // Printers may have been changed on the management screen, so the list and the
                // default selection are reloaded.
                initPrintTypeSpinner();
            }
        }

        // The base class sees every result, including unhandled codes and cancelled pickers.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void afterSetValue(boolean flag) {
        // Runs with scanned data in bodyMap and mxMap, and dataVo becomes bodyMap itself. Each
        // field below prefers mxMap when it holds a non-null value, otherwise bodyMap. totalnnum
        // and totalnassistnum keep the scanned box quantities as the base for split printing. Rule
        // loading errors are only logged.
        super.afterSetValue(flag);

        dataVo = bodyMap;

        et_cinvbas.setTag(bodyMap.get("pk_marbasclass"));
        et_cinvbas.setText(bodyMap.get("invclassname"));
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        // For these tenants the custom values come from the scanned line in mxMap.
        if("vjh0cajb".equals(tenantId) || "wxpjwn9h".equals(tenantId)){
            dataVo.put("vbdefine1", mxMap.get("vbdefine1"));
            dataVo.put("vbdefine2", mxMap.get("vbdefine2"));
            dataVo.put("vbdefine3", mxMap.get("vbdefine3"));
        }
        putMaterialValue();

        if (layout_lsh != null) {
            HashMap<String, String> m = bodyMap;
            if (mxMap.get("lsh") != null) {
                m = mxMap;
            }
            String value = m.get("lsh");

            if (!ValueFormat.isNull(value)) {//有流水号时显示出来
                layout_lsh.setVisibility(View.VISIBLE);
                et_lsh.setText(value);
                dataVo.put("lsh", value);
            }
        }

        HashMap<String, String> m = bodyMap;
        if (mxMap.get("vbatchcode") != null) {
            m = mxMap;
        }
        String value = m.get("vbatchcode");
        if (!ValueFormat.isNull(value)) {
            et_batchcode.setText(value);
            dataVo.put("vbatchcode", value);
        }

        HashMap<String, String> m1 = bodyMap;
        if (mxMap.get("dproducedate") != null) {
            m1 = mxMap;
        }
        String value1 = m1.get("dproducedate");
        if (!ValueFormat.isNull(value1)) {
            if (et_dproducedate != null)
                et_dproducedate.setText(value1);
            String date = "";

            // An expiry date from mxMap is shown as it is; without one, shixiaoDate computes it
            // from the production date.
            if (!ValueFormat.isNull(mxMap)) {
                date = mxMap.get("dexpirationdate");
            }
            if (!ValueFormat.isNull(date)) {
                et_dexpirationdate.setText(date);
            } else {
                try {
                    String msg = shixiaoDate(dataVo.get("pk_material"));
                    if (!msg.equals("")) {
                        Toast.makeText(PrintBarcodeActivityBth.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        HashMap<String, String> ma = bodyMap;
        if (mxMap.get("nassistnum") != null) {
            ma = mxMap;
        }
        String nassistnum = ma.get("nassistnum");
        if (!ValueFormat.isNull(nassistnum)) {
            if (et_nastnum != null) {
                et_nastnum.setText(nassistnum);
            }
        } else {
            // With no secondary quantity, its row is hidden.
            layout_nastnum.setVisibility(View.GONE);
        }

        HashMap<String, String> m2 = bodyMap;
        if (mxMap.get("serialcode") != null) {
            m2 = mxMap;
        }
        String value2 = m2.get("serialcode");
        if (!ValueFormat.isNull(value2) && et_serialcode !=null) {
            et_serialcode.setText(value2);
        }

        // These values overwrite dataVo with mxMap values even when mxMap lacks them.
        dataVo.put("cvendorid", mxMap.get("cvendorid"));//供应商

        dataVo.put("sysdate", mxMap.get("sysdate"));
        dataVo.put("skuid", mxMap.get("skuid"));
        dataVo.put("nnum", mxMap.get("nnum"));  //主数量
        dataVo.put("oldBarcode", mxMap.get("vbarcode"));  //原条码
        dataVo.put("pk_rack", mxMap.get("pk_rack"));  //货位
        dataVo.put("casscustid", mxMap.get("casscustid"));  //客户

        dataVo.put("castunitid", mxMap.get("castunitid"));  //辅计量单位

        dataVo.put("pk_org", SharedPreferenceUtil.getStringData("orgId"));
        dataVo.put("totalnnum", mxMap.get("nnum"));//主数量
        dataVo.put("totalnassistnum", mxMap.get("nassistnum"));//辅数量
        try {
            getBarConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //从库存或者拉单定义默认数据
    @Override
    public String getTableName() {
        // Query template that returns one row per material, with empty placeholders for every line
        // field. pk_head is the fixed value from getDefaultPk_head, the warehouse is the logged-in
        // one, and the rate comes from the stock unit conversion. The text is wrapped in
        // parentheses so it can be used as a table.
        StringBuffer sql = new StringBuffer();
        sql.append("select '' id,");
        sql.append("'' pk_item,");
        sql.append("'" + getDefaultPk_head() + "' pk_head,");
        sql.append("m.pk_material,m.code cinvcode,m.name cinvname,m.pk_marbasclass,mclass.code invclasscode,mclass.name invclassname,");
        sql.append("'' skuid,m.erpcode,m.materialmnecode,m.materialbarcode,'' productskucode,'' productskuname,");
        sql.append("m.materialshortname,m.materialbarcode,m.materialspec,m.materialtype,m.pk_measdoc,zmeasdoc.name measdoc,");
        sql.append("fmeasdoc.pk_measdoc castunitid,fmeasdoc.name castunitname,");
        sql.append("'' pk_batchcode,'' vbatchcode,");
        sql.append("'' cqualitylevelid,'' cqualitylevelcode,");
        sql.append("'' vfree1,'' vfree2,'' vfree3,'' vfree4,'' vfree5,'' vfree6,'' vfree7,'' vfree8,'' vfree9,'' vfree10,");
        sql.append("'' vfree1name,'' vfree2name,'' vfree3name,'' vfree4name,'' vfree5name,'' vfree6name,'' vfree7name,'' vfree8name,'' vfree9name,'' vfree10name,");
        sql.append("'' vbdefine1,'' vbdefine2,'' vbdefine3,'' vbdefine4,'' vbdefine5, ");
        sql.append("'' pk_rack,'' hname,");
        sql.append("'' zcpk_stordoc,'' zc_stordoc,");
        sql.append("'' zrpk_stordoc,'' zr_stordoc,");
        sql.append("'' zr_hname,'' zrpk_rack,");
        sql.append("'' zcpk_rack,'' zc_hname,");
        sql.append("'" + Pfxx.getPk_stordoc() + "' pk_stordoc,");
        sql.append("'' dproducedate,'' dexpirationdate,m.expireDateNo,m.expireDateUnit,m.qualitymanflag,");
        sql.append("'' cprojectid,'' cprojectname,");
        sql.append("'' pk_dept,'' deptname,");
        sql.append("'' pk_psndoc,'' psnname,");
        sql.append("'' casscustid,'' casscustname,");
        sql.append("'' cvendorid,'' cvendorname,");
        sql.append("'' cvmivenderid,'' cvmivendername,");
        sql.append("'' cproductorid,'' cproductorname,'' placeOfOrigin,"); //生产国
        sql.append("'' cstateid,'' cstatename,");
        sql.append("m.wholemanaflag wholemanaflag,");
        sql.append("'' nnum,'' nassistnum,'' nshouldnum,'' nshouldassistnum,");
        sql.append("mapp_bd_materialconvert.measrate vchangerate,'' vbdef1,'' vbdef2,'' vbdef3,'' vbdef4,'' vbdef5,'' vbdef6,'' vbdef7,'' vbdef8,'' vbdef9,'' vbdef10,'' vbdef11,'' vbdef12,");
        sql.append("'' vbdef13,'' vbdef14,'' vbdef15,'' vbdef16,'' vbdef17,'' vbdef18,'' vbdef19,'' vbdef20,");
        sql.append("'' serialcode,'' dindate,'' lsh ");
        sql.append(",m.productdef,m.stockunit,m.unitExchangeType ");
        sql.append(" from mapp_bd_material m left join mapp_bd_measdoc zmeasdoc on m.pk_measdoc=zmeasdoc.pk_measdoc ");
        sql.append(" left join mapp_bd_materialconvert on mapp_bd_materialconvert.pk_material=m.pk_material and isstockmeasdoc='Y' ");
        sql.append(" left join mapp_bd_measdoc fmeasdoc on mapp_bd_materialconvert.pk_measdoc=fmeasdoc.pk_measdoc ");
        sql.append(" left join mapp_marbasclass mclass on mclass.pk_marbasclass=m.pk_marbasclass ");
        return "(" + sql.toString() + ")";
    }

    //由选择物料  触发 物料查询
    private void putMaterialValue() {
        try {
            // Loads the material row with its units, precision and conversion, then copies a fixed
            // list of fields into dataVo, with nulls stored as empty. It sets the rate and the
            // date rows, loads the barcode rule and writes all bound fields. Without pk_material,
            // only the field writing and the layout run.
            String pk_material = dataVo.get("pk_material");
            if (!ValueFormat.isNull(pk_material)) {
                StringBuffer sb = new StringBuffer();
                sb.append("select m.*,m.code cinvcode,m.name cinvname,b.code invclasscode,zmeasdoc.name measdoc,zmeasdoc.bitnumber zbitnumber,fmeasdoc.truncationType,m.expireDateNo,");
                sb.append(" fmeasdoc.pk_measdoc castunitid,fmeasdoc.name castunitname,fmeasdoc.bitnumber fbitnumber,convert.measrate,convert.fixedflag from mapp_bd_material m ");
                sb.append(" left join mapp_marbasclass b on m.pk_marbasclass = b.pk_marbasclass ");
                sb.append(" left join mapp_bd_measdoc zmeasdoc on m.pk_measdoc=zmeasdoc.pk_measdoc ");

                // The conversion row follows the chosen secondary unit, and otherwise the stock
                // unit conversion. fmeasdoc falls back to the main unit when no conversion row
                // exists.
                if (!ValueFormat.isNull(dataVo.get("castunitid"))) {
                    sb.append(" left join mapp_bd_materialconvert convert on convert.pk_material=m.pk_material and convert.pk_measdoc='" + sqlStr(ValueFormat.strToStr(dataVo.get("castunitid"))) + "' ");
                } else {
                    sb.append(" left join mapp_bd_materialconvert convert on convert.pk_material=m.pk_material and isstockmeasdoc='Y' ");
                }

                sb.append(" left join mapp_bd_measdoc fmeasdoc on ifnull(convert.pk_measdoc,m.pk_measdoc)=fmeasdoc.pk_measdoc ");
                sb.append(" where m.pk_material='" + sqlStr(pk_material) + "'");

                HashMap<String, String> vo = DBCrud.selectOneRow(getBaseContext(), sb.toString());

                String[] fields = new String[]{"pk_material", "pk_invbasdoc", "cinvcode", "cinvname", "materialtype", "materialspec", "pk_measdoc", "measdoc", "castunitid", "castunitname", "pk_marbasclass", "invclasscode", "wholemanaflag", "serialmanaflag", "qualitymanflag", "pk_marasstframe", "fixedflag", "zbitnumber", "fbitnumber", "truncationType", "expireDateNo"};
                for (String key : fields
                ) {
                    String value = ValueFormat.strToStr(vo.get(key));//null 转换成空
                    dataVo.put(key, value);
                }
                // Rate order: an existing vchangerate wins. With a free rate and both quantities,
                // it is main over secondary at 4 decimals, so 24 and 2 give 12. Next comes the
                // material's measrate, and finally "1".
                if (!"Y".equals(ValueFormat.strToStr(dataVo.get("fixedflag")))) {
                    if (ValueFormat.isNull(dataVo.get("vchangerate")) &&
                            !ValueFormat.isNull(dataVo.get("nnum")) && !ValueFormat.isNull(dataVo.get("nastnum"))
                    ) {//根据原来数据算出换算率
                        String vchangerate = "";
                        double nnum = ValueFormat.objToDouble(dataVo.get("nnum"));
                        double nastnum = ValueFormat.objToDouble(dataVo.get("nastnum"));
                        String truncationtypeStr = ValueFormat.strToStr(dataVo.get("truncationType"));
                        Integer truncationType = Integer.valueOf(
                                Integer.parseInt("".equals(truncationtypeStr) ? "0" : dataVo.get("truncationType"))
                        );
                        vchangerate = ValueFormat.formatNum(nnum / nastnum, 4, truncationType);
                        dataVo.put("vchangerate", vchangerate);
                    }
                    if (ValueFormat.isNull(dataVo.get("vchangerate"))) {//取不到换算率取档案上的值
                        String vchangerate = ValueFormat.strToStr(vo.get("measrate"));
                        dataVo.put("vchangerate", vchangerate);
                    }
                } else {//固定换算率 用档案默认的换算率
                    if (ValueFormat.isNull(dataVo.get("vchangerate"))) {//取不到换算率取档案上的值
                        String vchangerate = ValueFormat.strToStr(vo.get("measrate"));
                        dataVo.put("vchangerate", vchangerate);
                    }
                }
                if (ValueFormat.isNull(dataVo.get("vchangerate"))) {//仍取不到换算率默认为1
                    dataVo.put("vchangerate", "1");
                }

                String tenantId = SharedPreferenceUtil.getStringData("tenantId");
                // The batch row is visible for batch-managed materials, or for these two tenants.
                if (layout_batchcode != null) {
                    String value = dataVo.get("wholemanaflag");
                    if (value != null && ("Y".equals(value) || "1".equals(value) || "true".equals(value))) {  //启用批次管理时显示批次号
                        layout_batchcode.setVisibility(View.VISIBLE);
                    } else if("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)){//这些租户无论是否批次管理都显示
                        layout_batchcode.setVisibility(View.VISIBLE);
                    }else{
                        layout_batchcode.setVisibility(View.GONE);
                    }
                }
                //是否保质期
                if (layout_dproducedate != null) {
                    String value = "N";
                    String isExpriedate = "";
                    List<HashMap<String, String>> vos = DBCrud.select(this, "select qualitymanflag,isExpiryDateCalculationMethod from mapp_bd_material where pk_material = '" + sqlStr(dataVo.get("pk_material")) + "'");
                    if (vos != null && vos.size() > 0) {
                        HashMap<String, String> map = vos.get(0);
                        value = map.get("qualitymanflag");
                        isExpriedate = map.get("isExpiryDateCalculationMethod");
                    }
                    dataVo.put("qualitymanflag", value);

                    if (value != null && ("Y".equals(value) || "true".equals(value))) {  //启用保质期管理
                        layout_dproducedate.setVisibility(View.VISIBLE);
                        if ("2".equals(isExpriedate)) {//2为效期计算方式
                            layout_dexpirationdate.setVisibility(View.VISIBLE);//失效日期显示出来
                            et_dexpirationdate.setEnabled(true);//具有时间编辑权限
                            et_dexpirationdate.setText("");//清空时间
                        } else {
                            layout_dexpirationdate.setVisibility(View.VISIBLE);//失效日期显示出来
                            et_dexpirationdate.setEnabled(false);
                            et_dexpirationdate.setText("");//清空时间
                        }
                    } else {
                        layout_dproducedate.setVisibility(View.GONE);
                        et_dproducedate.setText("");//清空时间
                        layout_dexpirationdate.setVisibility(View.GONE);
                        et_dexpirationdate.setText("");//清空时间
                    }
                    //带出失效时间  如有
                    String date = "";

                    // An expiry date from the scanned line is kept, and the production date is
                    // cleared when the line has none; otherwise shixiaoDate derives the expiry
                    // date.
                    if (!ValueFormat.isNull(mxMap)) {
                        date = mxMap.get("dexpirationdate");
                    }
                    if (!ValueFormat.isNull(date)) {
                        et_dexpirationdate.setText(date);
                        if (ValueFormat.isNull(mxMap.get("dproducedate"))) {
                            et_dproducedate.setText("");//清空时间
                        }
                    } else {
                        try {
                            String msg = shixiaoDate(dataVo.get("pk_material"));
                            if (!msg.equals("")) {
                                Toast.makeText(PrintBarcodeActivityBth.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                //查询物料的自由项
                String marasstframe = dataVo.get("pk_marasstframe");
                if (!ValueFormat.isNull(marasstframe)) {
                    List<HashMap<String, String>> llst = DBCrud.select(getBaseContext(), "select * from mapp_marassistant where dr=0 and pk_marasstframe='" + sqlStr(marasstframe) + "'");
                    if (llst != null && llst.size() > 0) {
                        for (int i = 0, len = llst.size(); i < len; i++) {
                            HashMap<String, String> dlmap = llst.get(i);
                            Integer code = Integer.valueOf(dlmap.get("code"));
                            if (code >= 6 && code <= 15) {//编码6~15对应自由项1~10
                                dataVo.put("bvfree" + (code - 5), "Y");
                            }

                        }
                    }
                }
                //获取条码规则
                getBarConfig();
            }
            // Fields are written through getPrintTextValue, so two tenants see names; tags get the
            // ids.
            for (String key : textValueMap.keySet()) {
                TextView tv = (TextView) findViewById(textValueMap.get(key));
                if (tv != null) {
                    tv.setText(getPrintTextValue(key));
                }
            }
            for (String key : tagValueMap.keySet()) {
                TextView tv = (TextView) findViewById(tagValueMap.get(key));
                if (tv != null) {
                    tv.setTag(ValueFormat.strToStr(dataVo.get(key)));
                }
            }

            String tenantId = SharedPreferenceUtil.getStringData("tenantId");
            // For these tenants, net weight takes the type for one template and the spec for two
            // others, and production time is set to now. Shelf life and the cut-off caption are
            // used for one template only.
            if ("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId)) {
                int idx = sp_printsize.getSelectedItemPosition();
                HashMap<String, String> printtmp = printTmpLst.get(idx);
                //净重 (盒贴)取型号  (箱贴)取规格
                if ("1001ZZ10000000007CND".equals(printtmp.get("ctemplateid"))) {
                    if (et_jingzhong != null) {
                        et_jingzhong.setText(dataVo.get("materialtype"));
                    }
                } else if ("1001ZZ10000000007CNE".equals(printtmp.get("ctemplateid"))
                        || "1001ZZ10000000007CNF".equals(printtmp.get("ctemplateid"))) {
                    if (et_jingzhong != null) {
                        et_jingzhong.setText(dataVo.get("materialspec"));
                    }
                }
                if (et_scrjsj != null) {
                    et_scrjsj.setText(ValueFormat.getNowDatemm());//生产时间
                }
                if ("1001ZZ10000000007CNF".equals(printtmp.get("ctemplateid"))) {
                    if (et_expireDateNo != null) {
                        et_expireDateNo.setText(dataVo.get("expireDateNo"));//保质期
                    }
                    tv_scrjsj.setText(getResources().getString(R.string.txt_jcrq));//截传日期
                } else {
                    tv_scrjsj.setText(getResources().getString(R.string.txt_scrqsj));//生产时间
                }
            }

        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // initLayout runs even after a failure, so the visible rows match whatever rule is
            // loaded.
            initLayout();//显示效果
        }
    }

    //获取条码规则
    public void getBarConfig() throws Exception {
        // Picks the barcode rule (bartype "01") for the material. A single rule applies to every
        // material. With several, the material's default distribution for the org wins, then a
        // class search. For NC5X the group stands in for the org. The chosen rule's code (or its
        // id) and marker go into dataVo before its items are loaded. No rules, or no match,
        // throws.
        String pk_material = dataVo.get("pk_material");
        String cinvname = dataVo.get("cinvname");
        String pk_org = Pfxx.getPk_org();
        if (Pfxx.NC5X.equals(Pfxx.getVersion())) {
            pk_org = Pfxx.getPk_group();
        }
        List<HashMap<String, String>> lst = DBCrud.select(getBaseContext(), "select * from mapp_barconfig  where dr=0  and bartype='01'");
        //无条码档案直接提示
        if (lst == null || lst.size() == 0) {
            throw new Exception(getResources().getString(R.string.msg_nohastmgz));//您还没有维护条码配置
        }

        String pk_config = "";
        if (lst.size() > 1) {  //多条数据 找物料关联的条码配置
            String sql = "select pk_config from mapp_bardistribute where pk_material='" + sqlStr(pk_material) + "' and dr=0 and isdefault='Y' and pk_org='" + sqlStr(pk_org) + "' ";
            pk_config = DBCrud.selectOne(getBaseContext(), sql);
            DBCrud.select(getBaseContext(), "select * from mapp_bardistribute where pk_material='" + sqlStr(pk_material) + "' and dr=0 and isdefault='Y' and pk_org='" + sqlStr(pk_org) + "'");
            if (ValueFormat.isNull(pk_config)) {
                pk_config = getPkConfigByMclass(dataVo.get("invclasscode"), pk_org);  //按物料分类查找
            }
        } else {
            pk_config = lst.get(0).get("pk_config");
        }
        if (ValueFormat.isNull(pk_config)) {
            throw new Exception(getResources().getString(R.string.msg_wlpzgz1)+cinvname+getResources().getString(R.string.msg_wlpzgz2));//物料未在条码配置档案里匹配条码规则
        }
        dataVo.put("pk_config", pk_config);
        for (HashMap<String, String> dlmap : lst
        ) {
            if (!dlmap.get("pk_config").equals(pk_config)) continue;

            if (!ValueFormat.isNull(dlmap.get("configcode")))
                dataVo.put("configcode", dlmap.get("configcode"));//条码配置编码
            else
                dataVo.put("configcode", dlmap.get("pk_config"));//条码配置编码
            dataVo.put("marker", dlmap.get("marker"));//分隔符
            break;
        }

        //根据pkconfig查询明细
        getQrConfigDetail(getBaseContext(), pk_config);
    }

    //按物料分类查找条码配置，找不到时逐级向上查找父级分类
    public String getPkConfigByMclass(String invclasscode, String pk_org) {
        // Finds a default distribution whose class code is a prefix of the given class code,
        // longest first; for "010203" with rules on "01" and "0102", the "0102" rule wins. Without
        // a match it retries with the parent class's code, and returns "" when there is no parent.
        String pk_config = "";
        String sql = "select pk_config from mapp_bardistribute a inner join mapp_marbasclass b on a.pk_marbasclass = b.pk_marbasclass where '" + sqlStr(invclasscode) + "' like b.code||'%' and a.dr=0 and a.isdefault='Y' and a.pk_org='" + sqlStr(pk_org) + "' order by length(b.code) desc ";
        pk_config = DBCrud.selectOne(getBaseContext(), sql);
        if (ValueFormat.isNull(pk_config)) {
            sql = "select code from mapp_marbasclass where pk_marbasclass = (select pk_parent from mapp_marbasclass where code = '" + sqlStr(invclasscode) + "')";//查找父级编码
            String pcode = DBCrud.selectOne(getBaseContext(), sql);
            if (!ValueFormat.isNull(pcode)) {  //档案是分级的向上寻找默认档案
                return getPkConfigByMclass(pcode, pk_org);
            }
        } else {
            return pk_config;
        }
        return "";
    }

    //获取条码配置规则
    public void getQrConfigDetail(Context context, String pk_config) {
        // Replaces barcodeConf with the rule's items in xh order and adds their codes to
        // barFieldSet. Codes from an earlier rule stay in the set until initVariableValue clears
        // it.
        barcodeConf = DBCrud.select(context, "select * from mapp_barconfig_b where  pk_config='" + sqlStr(pk_config) + "'  order by xh");
        if (barcodeConf != null && barcodeConf.size() > 0) {
            for (HashMap<String, String> dlmap : barcodeConf
            ) {
                String itemcode = dlmap.get("itemcode");
                barFieldSet.add(itemcode);
            }
        }
    }

    //按条码规则生成条码
    public String genBarcode(HashMap<String, String> map) {
        // Joins the rule items' values in order with marker between them, then appends marker,
        // "[@]" and configcode. Items cinvcode, vbatchcode and nnum with marker "|", values M01,
        // B7 and 12.50, and code C1 give "M01|B7|12.5|[@]C1". Empty values leave empty segments.
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        String barcode = "";
        String marker = map.get("marker");//分隔符
        String configcode = map.get("configcode");

        StringBuffer barcodeBuffer = new StringBuffer();
        for (int i = 0, len = barcodeConf.size(); i < len; i++) {
            HashMap<String, String> value = barcodeConf.get(i);
            String itemcode = value.get("itemcode");
            String itemvalue = ValueFormat.strToStr(map.get(itemcode));
            // For these tenants the production date item takes the first 10 characters of the
            // production time.
            if(("tjs5iou3".equals(tenantId) || "qm2qima6".equals(tenantId))
            && "dproducedate".equals(itemcode)){
                itemvalue = ValueFormat.strToStr(map.get("scrqsj"));//拿生产时间
                if(!ValueFormat.isNull(itemvalue) && itemvalue.length() > 10){
                    itemvalue = itemvalue.substring(0, 10);//只取到天
                }
            }
            if("billno".equals(itemcode) && ValueFormat.isNull(itemvalue)){
                itemvalue = ValueFormat.strToStr(map.get("vbillno"));//没有单据号 就取 vbillno
            }
            if (ValueFormat.isNull(itemvalue) && itemcode.startsWith("vfree")
                    && !itemcode.endsWith("name")) {
                itemvalue = ValueFormat.strToStr(map.get(itemcode + "name"));
            }
            // nnum goes through DecimalFormat, so large or small numbers print plainly with at
            // most 8 decimals; 1.0E7 becomes 10000000.
            if ("nnum".equals(itemcode)) {//主数量 避免科学计数法
                itemvalue = new DecimalFormat("#.########").format(ValueFormat.objToDouble(itemvalue));
            }
            if (i == 0) {
                barcode = itemvalue;
                barcodeBuffer.append(barcode);
            } else {
                barcodeBuffer.append(marker);
                barcodeBuffer.append(itemvalue);
            }
        }
        String configCodeValue = marker + "[@]" + configcode;
        return barcodeBuffer.toString() + configCodeValue;
    }

    @Override
    public String shixiaoDate(String pk_material) throws Exception {
        String dproducedate = null;
        if (et_dproducedate != null && !ValueFormat.isNull(et_dproducedate.getText())) {
            dproducedate = et_dproducedate.getText().toString();
        } else if (!ValueFormat.isNull(mxMap.get("dproducedate"))) {
            dproducedate = mxMap.get("dproducedate");
        }
        String dexpirationdate = et_dexpirationdate.getText() + "";
        String sql = "select qualitymanflag,expireDateNO,expireDateUnit,isExpiryDateCalculationMethod from mapp_bd_material where pk_material = '" + sqlStr(pk_material) + "'";
        String qualitymanflag = null;
        String expireDateUnit = null;
        String expireDateNO = null;
        String isExpiryDateCalculationMethod = null;
        List<HashMap<String, String>> vos = DBCrud.select(getBaseContext(), sql);
        if (vos != null && vos.size() > 0) {
            HashMap<String, String> vo = vos.get(0);
            qualitymanflag = vo.get("qualitymanflag");
            expireDateUnit = vo.get("expireDateUnit");
            expireDateNO = vo.get("expireDateNo");
            isExpiryDateCalculationMethod = vo.get("isExpiryDateCalculationMethod");
        }
        // Method "2" demands a production date only when the btsproducCheck preference is on;
        // other methods demand one for quality-managed materials.
        if ("2".equals(isExpiryDateCalculationMethod)) {
            boolean sxrqy = SharedPreferenceUtil.getBooleanData("btsproducCheck");
            if (ValueFormat.isNull(dproducedate)
                    && sxrqy) {
                return getResources().getString(R.string.msg_yxqglbyxwk);
            }
        } else {
            if (qualitymanflag != null && ("Y".equals(qualitymanflag) || "true".equals(qualitymanflag))) {
                if (ValueFormat.isNull(et_dproducedate.getText())) {
                    return getResources().getString(R.string.msg_yxqglbyxwk);
                }
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A production date after today's local date is rejected.
        if (!ValueFormat.isNull(dproducedate)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date now = simpleDateFormat.parse(DateUtil.getLocalDate());
            if (simpleDateFormat.parse(dproducedate).after(now)) {//生产日期不能大于系统日期
                return getResources().getString(R.string.msg_scrqbndyxtrq, DateUtil.getLocalDate());
            }
        }
        boolean sxrq = SharedPreferenceUtil.getBooleanData("btsexproducCheck");
        // With quality management, a production date and a shelf life, the expiry date is
        // computed. Method "1" rounds to month end: the period is added, one month is taken off,
        // and the day is set to the month's last; 12 months from any day gives the last day of the
        // 11th month after. Other methods take one day off, so 1 month from the 10th gives the 9th
        // of the next month, and N days gives production plus N−1.
        if (qualitymanflag != null && ("Y".equals(qualitymanflag) || "true".equals(qualitymanflag))
                && !ValueFormat.isNull(dproducedate)
                && !ValueFormat.isNull(expireDateNO)
                && !ValueFormat.isNull(expireDateUnit)
        ) {  //启用保质期管理时按生产日期计算失效日期
            Calendar ca = Calendar.getInstance();
            Date datenow = sdf.parse(Pfxx.dbizDate);
            Date d1 = sdf.parse(dproducedate);
            ca.setTime(d1);
            String enddateStr = null;
            if ("1".equals(isExpiryDateCalculationMethod)) {//1为到月份计算
                if ("1".equals(expireDateUnit)) {//1为年
                    ca.add(Calendar.YEAR, Integer.valueOf(expireDateNO));
                    ca.add(Calendar.MONTH, -1);//月底
                    ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DATE));//获取本月最大天数
                    enddateStr = sdf.format(ca.getTime());
                } else if ("2".equals(expireDateUnit)) {//2为月
                    ca.add(Calendar.MONTH, Integer.valueOf(expireDateNO));
                    ca.add(Calendar.MONTH, -1);//月底
                    ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DATE));//获取本月最大天数
                    enddateStr = sdf.format(ca.getTime());
                } else if ("6".equals(expireDateUnit)) {//6为天
                    ca.add(Calendar.DATE, Integer.valueOf(expireDateNO));
                    ca.add(Calendar.MONTH, -1);//月底
                    ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DATE));
                    enddateStr = sdf.format(ca.getTime());
                }

            } else {
                if ("1".equals(expireDateUnit)) {//1为年
                    ca.add(Calendar.YEAR, Integer.valueOf(expireDateNO));
                    ca.add(Calendar.DATE, -1);
                    enddateStr = sdf.format(ca.getTime());
                } else if ("2".equals(expireDateUnit)) {//2为月
                    ca.add(Calendar.MONTH, Integer.valueOf(expireDateNO));
                    ca.add(Calendar.DATE, -1);
                    enddateStr = sdf.format(ca.getTime());
                } else if ("6".equals(expireDateUnit)) {//6为天
                    ca.add(Calendar.DATE, (Integer.valueOf(expireDateNO) - 1));
                    enddateStr = sdf.format(ca.getTime());
                }
            }

            Date enddate = sdf.parse(enddateStr);
            // A business date after the computed expiry asks the user to confirm before
            // continuing.
            if (datenow.compareTo(enddate) == 1) {  //业务日期晚于失效日期，提示已过期
                int alertback = showMessage("" + getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_wlygqsfjxbc), 0);
                if (alertback != ShowMsgDialog.RESULT_OK) {
                    return null;
                }
            }

            // With method "2" and an entered expiry date, a production date after it is rejected;
            // otherwise the field is overwritten with the computed date.
            if (!ValueFormat.isNull(dexpirationdate)
                    && "2".equals(isExpiryDateCalculationMethod)) {  //生产日期不能大于录入的失效日期
                Date d2 = sdf.parse(dexpirationdate);
                if (d1.compareTo(d2) == 1) {
                    return getResources().getString(R.string.msg_sxrqbxdyscrq);
                }
                et_dexpirationdate.setText(sdf.format(enddate));
            } else {
                et_dexpirationdate.setText(sdf.format(enddate));
            }
        }else {
            // Without computation, method "2" requires an expiry date when btsexproducCheck is on,
            // and rejects a production date after it.
            if (ValueFormat.isNull(dexpirationdate)
                        && "2".equals(isExpiryDateCalculationMethod) && sxrq) {
                    return getResources().getString(R.string.msg_yxqglsxrqbyxwk);
            }
            if (!ValueFormat.isNull(dexpirationdate)
                    && !ValueFormat.isNull(dproducedate)
                    && "2".equals(isExpiryDateCalculationMethod)) {
                Date d1 = sdf.parse(dproducedate);
                Date d2 = sdf.parse(dexpirationdate);
                if (d1.compareTo(d2) == 1) {
                    return getResources().getString(R.string.msg_sxrqbxdyscrq);
                }
            }
        }
        return "";
    }

    /**
     * 下载物料的库存数据后打开批次号选择界面
     *
     */
    public void OnBatchcode() {
        // Replaces all local stock rows with this material's stock, then opens the batch picker
        // with code 333. A download error is shown and the picker is not opened.
        try {
            DBCrud.execSql(this, "delete from mapp_stock");
            DataManagerVO datavo = DataMagDBCrud.getDataManager(this, 511);
            JSONObject pobject1 = new JSONObject();
            pobject1.put("pk_material", "='" + dataVo.get("pk_material") + "'");

            StringBuffer errMsg = new StringBuffer();
            String err = DownLoadData.doDataDown(this, datavo, pobject1, false);
            // A null or empty download result both count as success.
            if (err != null) {
                if (!"".equals(err)) {
                    errMsg.append(err);
                }
            }
            if (errMsg.length() > 0) {
                Toast.makeText(this, errMsg.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent serverIntent = new Intent(this, PubTreeActivity.class);
            serverIntent.putExtra("treetype", RefDBCrud.REF_BATCHCODE);//选择批次号
            startActivityForResult(serverIntent, 333);
        } catch (JSONException e) {
            // Only the JSON put can raise this; it is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据条码规则控制各字段布局的显示
     */
    private void initLayout() {
        // A field is shown only when the barcode rule
        // lists it. For batch, serial code, production date and free items, the material must also
        // manage that field.
        for (String key : layoutMap.keySet()) {
            boolean isVisible = false;
            if (barFieldSet != null) {
                isVisible = barFieldSet.contains(key);
            }
            if (isVisible) {  //做特殊处理
                if ("vbatchcode".equals(key)) {
                    String value = dataVo.get("wholemanaflag");
                    if (!"Y".equals(value) && !"true".equals(value))
                        isVisible = false;
                } else if ("serialcode".equals(key)) {
                    String value = dataVo.get("serialmanaflag");
                    if (!"Y".equals(value) && !"true".equals(value))
                        isVisible = false;
                } else if ("dproducedate".equals(key)) {
                    String value = dataVo.get("qualitymanflag");
                    if (!"Y".equals(value) && !"true".equals(value))
                        isVisible = false;
                } else if (key.startsWith("vfree")) {
                    // A free item also needs the bvfreeN flag that putMaterialValue sets from the
                    // material's assistant attributes.
                    String value = dataVo.get("b" + key);
                    if (!"Y".equals(value))
                        isVisible = false;
                }
            }
            View v = findViewById(layoutMap.get(key));
            if (v != null) {
                if (!isVisible) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    if (key.startsWith("vfree")) {
                        String pk_material = dataVo.get("pk_material");
                        // Free item captions come from the material. A known type sets the input:
                        // decimals get a numeric keyboard and formatting on focus loss, integers
                        // and strings get plain typing, and anything else becomes click-only with
                        // the activity as listener. The hint becomes the required message.
                        String name = Pfxx.getFreeName(getBaseContext(), pk_material).get(key + "name");
                        if (name != null && !"".equals(name)) {
                            TextView tv = (TextView) findViewById(vfreeNameMap.get(key));
                            if (tv != null) {
                                tv.setText(name);
                            }
                            HashMap<String, String> freemode = freeTypeMap.get(name);
                            if (freemode != null && freemode.size() > 0) {
                                final String classname = freemode.get("classname");
                                TextView inputobj = (TextView) findViewById(textValueMap.get(key + "name"));
                                if (inputobj != null) {
                                    String hint = getResources().getString(R.string.msg_qsr)+name;//请输入
                                    if ("UFDouble".equals(classname)) {
                                        final Double inputlength = ValueFormat.objToDouble(freemode.get("inputlength"));
                                        final Double digits = ValueFormat.objToDouble(freemode.get("digits"));
                                        inputobj.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                        inputobj.setFocusable(true);
                                        inputobj.setFocusableInTouchMode(true);
                                        inputobj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                            @Override
                                            public void onFocusChange(View v, boolean hasFocus) {
                                                if (!hasFocus) {
                                                    // Pattern example: digits 2 and inputlength 8 give
                                                    // "0.00", then four "#" are prepended (i from 1
                                                    // while below 8−2−1), giving "####0.00", so 3.14159
                                                    // shows "3.14".
                                                    String df = "";
                                                    for (int i = 0; i < digits; i++) {
                                                        df += "0";
                                                    }
                                                    if (!"".equals(df)) {
                                                        df = "0." + df;
                                                    } else {
                                                        df = "0";
                                                    }
                                                    for (int i = 1; i < (inputlength - digits - 1); i++) {
                                                        df = "#" + df;
                                                    }
                                                    TextView et = (TextView) v;
                                                    String value = ValueFormat.strToStr(et.getText());
                                                    if (!ValueFormat.isNull(value)) {
                                                        double nnum = ValueFormat.objToDouble(value);
                                                        DecimalFormat decimalFormat = new DecimalFormat(df);
                                                        et.setText(decimalFormat.format(nnum));
                                                    }
                                                }
                                            }
                                        });
                                    } else if ("Integer".equals(classname)) {
                                        inputobj.setFocusable(true);
                                        inputobj.setFocusableInTouchMode(true);
                                        inputobj.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                                        inputobj.setOnClickListener(null);
                                    } else if ("String".equals(classname)) {
                                        inputobj.setFocusable(true);
                                        inputobj.setFocusableInTouchMode(true);
                                        inputobj.setInputType(InputType.TYPE_CLASS_TEXT);
                                        inputobj.setOnClickListener(null);
                                    } else {
                                        hint = getResources().getString(R.string.msg_qxz)+name;//请选择
                                        inputobj.setFocusable(false);
                                        inputobj.setFocusableInTouchMode(false);
                                        inputobj.setOnClickListener(this);
                                    }
                                    inputobj.setHint(hint);
                                    isNotFieldMap.put(key, hint);
                                }
                            }
                        }
                    }
                }

            }
        }
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if (layout_remarks != null) {
            if ("z7nomtvi".equals(tenantId) || "g9exe6pl".equals(tenantId) || "wj6c0iwr".equals(tenantId)) {
                layout_remarks.setVisibility(View.VISIBLE);//显示备注
            }
        }
        // A rule listing vchangerate shows the secondary quantity row; otherwise that row keeps
        // the visibility set earlier.
        boolean isVisible = barFieldSet.contains("vchangerate");
        if(isVisible && layout_nastnum != null){
            View v = layout_nastnum;
            if (v != null) {
                if (!isVisible) {
                    v.setVisibility(View.GONE);
                }else {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Clears the rule and the label data. It runs before a new material or class is loaded, so
     * nothing from the previous one carries over.
     */
    private void initVariableValue() {
        //初始化变量
        barcodeConf = new ArrayList<HashMap<String, String>>();  //mapp_barconfig_b
        barFieldSet = new HashSet<String>();

        dataVo = new HashMap<String, String>();
    }

    /**
     * Reads all lines and joins them without separators; on IOException, the text read so far is
     * returned.
     */
    public String readInStream(BufferedReader inStream) {
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = inStream.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public String getFixWhere() {
        // Extra filter for the base class's queries: this screen's pk_head, plus the login
        // warehouse when the head has no id.
        if (headMap != null) {
            String fixWhere = " and pk_head='" + headMap.get("pk_head") + "'";//根据PK_head区分
            if (ValueFormat.isNull(headMap.get("id"))) {  //根据仓库过滤
                fixWhere += " and pk_stordoc='" + Pfxx.getPk_stordoc() + "'";
            }
            return fixWhere;
        } else {
            return "";
        }
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_printbarcode_collect;
    }

    /**
     * True for one tenant id, which gets document custom fields and stock lookup on scan.
     */
    private boolean isMjxm(){
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");
        if("cltejbre".equals(tenantId)){
            return true;
        }
        return false;
    }

    /**
     * vdef11 isn't in this set; the split checkbox shows it for one template.
     */
    private void initVdefView(boolean isvisibly){//显示或隐藏单据自定义字段
        if(isvisibly){
            findViewById(R.id.layout_vdef1).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_vdef21).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_vdef22).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_vdef23).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_vdef24).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_vdef29).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.layout_vdef1).setVisibility(View.GONE);
            findViewById(R.id.layout_vdef21).setVisibility(View.GONE);
            findViewById(R.id.layout_vdef22).setVisibility(View.GONE);
            findViewById(R.id.layout_vdef23).setVisibility(View.GONE);
            findViewById(R.id.layout_vdef24).setVisibility(View.GONE);
            findViewById(R.id.layout_vdef29).setVisibility(View.GONE);
        }
    }

    private int dp2px(int value) {
        return 0;
    }

    /**
     * Fixed head key, used in headMap, in the rows of getTableName and in the filter of
     * getFixWhere.
     */
    public String getDefaultPk_head(){
        return "BQDY";
    }
}
