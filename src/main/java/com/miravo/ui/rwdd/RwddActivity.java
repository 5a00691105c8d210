/*
 * Lists task-order bills for one bill-type configuration, downloads them into local header and
 * body tables, and hands a chosen bill to a collection, print or submit step. A scan or
 * pull-to-refresh goes through refresh(), which builds a JSON filter for request(); request()
 * clears uncollected local rows and downloads, and reloadView() then queries the local tables and
 * reselects a row that matches the scanned text. The fields list, myAdapter, tableName_h,
 * tableName_b, lastRefWhere and lastVbillcode are shared by every step. getNowMagVO() indexes
 * dataMagVOs by the bill-type spinner position, so initView() must load and filter dataMagVOs
 * before anything reads the current configuration. Subclasses change behaviour through the empty
 * hooks and by overriding getCollectActivity(), getCRKFlag() and isShowDlg().
 */
package com.miravo.ui.rwdd;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.library.PullToRefreshSwipeMenuListView;
import com.miravo.library.pulltorefresh.interfaces.IXListViewListener;
import com.miravo.library.swipemenu.bean.SwipeMenu;
import com.miravo.library.swipemenu.bean.SwipeMenuItem;
import com.miravo.library.swipemenu.interfaces.OnMenuItemClickListener;
import com.miravo.library.swipemenu.interfaces.SwipeMenuCreator;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.adapter.rwdd.RwddAdapter;
import com.miravo.ui.base.CommitActivity;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.util.Constans;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.JsonUtil;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.UIHelper;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.AnalysisBarCode;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.ReturnXmlVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base screen that listens to its own spinners and to the pull-to-refresh list, so
 * onItemSelected and onRefresh below are the entry points for spinner changes and pull gestures.
 */
public abstract class RwddActivity extends CommitActivity implements AdapterView.OnItemSelectedListener, IXListViewListener {

    /**
     * Query-plan spinner; getSpPlan maps its positions 0 to 6 to date ranges or a completion-flag
     * condition, so the order of R.array.bdcheck must match those positions.
     */
    public Spinner sp_plan;
    /**
     * Start and end date texts in yyyy-MM-dd form, filled by chooseDate and read only when the
     * plan spinner is at position 4.
     */
    public TextView starTimeTv;
    public TextView endTimeTv;
    /**
     * Row holding the custom date pickers; onItemSelected shows it only for position 4.
     */
    public LinearLayout timeLinear;
    public LinearLayout startLinear;
    public LinearLayout endLinear;
    Button btn_collection;
    Button btn_delete;
    /**
     * Key from the "beanid" extra; it selects which DataManagerVO configurations are loaded, and
     * initTableName writes the chosen default back under it.
     */
    String beanID = "";
    /**
     * Local header table of the current configuration; it is empty until initTableName runs, and
     * reloadView calls initTableName when it finds no name.
     */
    public String tableName_h;
    /**
     * Local body table, looked up from the configuration that getCidata points to; every list
     * query joins it to the header on pk_head.
     */
    public String tableName_b;
    /**
     * Bill-type spinner; its selected position is used directly as an index into dataMagVOs, so
     * both must hold the same entries in the same order.
     */
    public Spinner sp_djlxs, trade_type;
    public LinearLayout jt_tradetype;

    /**
     * Shown only for two tenants with commit type 30_4Csave; when it is checked, refresh sends
     * islogistics=Y and searches logisticscode instead of bill codes.
     */
    public CheckBox ck_logistics;
    public Button btn_print;

    /**
     * Configurations for beanID, minus the entries that initView filters out for tenants outside
     * the allowed set.
     */
    public ArrayList<DataManagerVO> dataMagVOs = null;

    // 列表

    public List<HashMap<String, String>> list = new ArrayList<>();

    public PullToRefreshSwipeMenuListView mListView;
    /**
     * Created on the first reloadView and reused after that; methods that read the selected
     * position assume that a reload has already happened.
     */
    public RwddAdapter myAdapter;
    /**
     * Extra WHERE fragment of the last reloadView call; UpdatereloadView and onActivityResult pass
     * it back so that returning from collection keeps the same filter.
     */
    public String lastRefWhere = "";
    /**
     * Bill code of the row last sent to collection, used to reselect that row when the collection
     * screen returns.
     */
    public String lastVbillcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout from getContentViewID, so the title view and every
        // findViewById in initView need this call first.
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent()
                .getStringExtra("title"));

        initView();
    }

    @Override
    public Integer getContentViewID() {
        return R.layout.activity_rwdd;
    }

    /**
     * Gives each list row one red swipe action 90dp wide with a delete icon; tapping it calls
     * deletebillno with the row position the swipe list reports.
     */
    private void creatorSwipeMenu() {
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                Drawable draw = new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25));
                openItem.setBackground(draw);
                // set item width
                openItem.setWidth(dp2px(90));
                // set a icon
                openItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                deletebillno(position);
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics; for example 90dp at
     * density 2.0 gives 180, and the cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Doubles each single quote so a value such as A'B becomes A''B and stays inside a quoted SQL
     * literal; a null input returns null, which string concatenation then writes as the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Wires the buttons, loads configurations, builds both spinners and the list, and shows the
     * tenant-specific controls; the bill-type spinner must be filled before the call to
     * getNowMagVO near the end.
     */
    protected void initView() {
        btn_collection = (Button) findViewById(R.id.btn_collection);
        btn_collection.setOnClickListener(this);
        setBtn_commit((Button) findViewById(R.id.btn_submit));
        btn_delete = (Button) findViewById(R.id.btn_deletebillno);
        btn_delete.setOnClickListener(this);
        btn_print = (Button) findViewById(R.id.btn_print);
        btn_print.setOnClickListener(this);

        sp_djlxs = (Spinner) findViewById(R.id.djlxs);

        timeLinear = (LinearLayout) findViewById(R.id.time_linear);
        startLinear = (LinearLayout) findViewById(R.id.start_time_linear);
        endLinear = (LinearLayout) findViewById(R.id.end_time_linear);

        starTimeTv = (TextView) findViewById(R.id.start_time_tv);
        endTimeTv = (TextView) findViewById(R.id.end_time_tv);

        startLinear.setOnClickListener(this);
        endLinear.setOnClickListener(this);

        Intent intent = getIntent();
        beanID = intent.getStringExtra("beanid");
        dataMagVOs = DataMagDBCrud.getDataManagerByWhere(getBaseContext(), beanID);

        // With no configuration for this bean the screen shows a tip and asks to finish.
        if (dataMagVOs == null || dataMagVOs.size() <= 0) {
            showMessage("" + getResources().getString(R.string.msg_tips),
                    "" + getResources().getString(R.string.msg_mydydczlx_byxhxcz),
                    3);
            finish();

        } else {

            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");
            int select = 0;
            List<String> listStr = new ArrayList<String>();
            // Six idata codes are kept only for three tenant ids and removed for all others; i--
            // makes the loop look again at the element that moved into slot i. Removed entries
            // never reach listStr, so spinner positions still equal dataMagVOs indices. Example:
            // [214, A, B(default)] for another tenant becomes [A, B] and select ends as 1.
            for (int i = 0; i < dataMagVOs.size(); i++) {

                DataManagerVO vo = dataMagVOs.get(i);

                if ("214".equals(vo.getIdata() + "") || "325".equals(vo.getIdata() + "")
                        || "333".equals(vo.getIdata() + "") || "233".equals(vo.getIdata() + "")
                        || "413".equals(vo.getIdata() + "") || "414".equals(vo.getIdata() + "")) {
                    if (!"z7nomtvi".equals(tentId) && !"g9exe6pl".equals(tentId)
                            && !"z221c6lc".equals(tentId)) {
                        dataMagVOs.remove(i);
                        i--;
                        continue;
                    }
                }

                // If several configurations are flagged default, the last one wins because select
                // is overwritten each time.
                if (vo.isdefault()) {
                    select = i;
                }

                listStr.add(vo.getMemo());
            }

            ArrayAdapter<String> adapterOpPlanType = new ArrayAdapter<String>(
                    this, R.layout.simple_spinner_item_select,
                    listStr);
            adapterOpPlanType
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_djlxs.setAdapter(adapterOpPlanType);
            // Android's Spinner reports its initial selection to the listener after layout, and
            // that callback is what first runs initTableName and reloadView.
            sp_djlxs.setSelection(select);
            sp_djlxs.setOnItemSelectedListener(this);
            sp_djlxs.setPopupBackgroundResource(R.drawable.shape_dialog);
            sp_djlxs.setDropDownVerticalOffset(dp2px(5));
        }

        sp_plan = (Spinner) findViewById(R.id.sp_plan);

        // Plan options come from R.array.bdcheck; the same listener handles this spinner and falls
        // into the branch that toggles the custom date row.
        ArrayAdapter<CharSequence> adapterOpPlanType = ArrayAdapter
                .createFromResource(this, R.array.bdcheck,
                        R.layout.simple_spinner_item_select);
        adapterOpPlanType
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_plan.setAdapter(adapterOpPlanType);

        sp_plan.setOnItemSelectedListener(this);
        sp_plan.setPopupBackgroundResource(R.drawable.shape_dialog);
        sp_plan.setDropDownVerticalOffset(dp2px(5));

        mListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.listview);
        mListView.setPullRefreshEnable(true);
        // Only pull-down refresh is enabled; onLoadMore merely stops the footer.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        creatorSwipeMenu();

        // 支持多选
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list's pull-to-refresh header occupies position 0, so the row index is
                // position - 1. Tapping the selected row again clears the selection: tapping
                // position 3 selects index 2, and tapping it again sets -1.
                myAdapter.setSelPosition(position - 1 == myAdapter.getSelPosition() ? -1 : position - 1);
                myAdapter.notifyDataSetChanged();
            }
        });

        String tentId = SharedPreferenceUtil
                .getStringData("tenantId");

        // For this tenant the trade-type row is visible only when the screen title equals the
        // fun_32 string, and getQueryConditon adds the chosen trade type as a vdef1 filter.
        if ("dpiroo0u".equals(tentId)) {
            jt_tradetype = (LinearLayout) this
                    .findViewById(R.id.jt_tradetype);

            String title = getIntent().getStringExtra("title");
            String testTitle = getResources().getString(R.string.fun_32);
            if (jt_tradetype != null) {
                if (title.equals(testTitle)) {
                    jt_tradetype.setVisibility(View.VISIBLE);
                } else {
                    jt_tradetype.setVisibility(View.GONE);
                }
            }

            // trade_type is assigned only inside this branch, and getTradeType, which reads it, is
            // called only for the same tenant.
            trade_type = (Spinner) this.findViewById(R.id.trade_type);
            ArrayAdapter<CharSequence> adapterOpPlan = ArrayAdapter
                    .createFromResource(this, R.array.tradetypes,
                            R.layout.simple_spinner_item_select);
            adapterOpPlan
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            trade_type.setAdapter(adapterOpPlan);
            trade_type.setOnItemSelectedListener(this);
            trade_type.setPopupBackgroundResource(R.drawable.shape_dialog);
            trade_type.setDropDownVerticalOffset(dp2px(5));
        }

        ck_logistics = (CheckBox) findViewById(R.id.ck_logistics);
        // The logistics checkbox stays hidden unless the tenant and the current commit type both
        // match, and refresh and reloadView repeat the same test before using its state.
        if (("j1eiiqbs".equals(tentId) || "wxpjwn9h".equals(tentId))
                && "30_4Csave".equals(getNowMagVO().getCommitbilltype())) {
            ck_logistics.setVisibility(View.VISIBLE);
        }

        // Hands the search field and scan button to the base class, so scanned text can reach
        // afterScan.
        setEt_barcode((EditText) findViewById(R.id.et_search));
        setBtn_scanBarcode((Button) findViewById(R.id.btn_titlescan));
    }

    /**
     * Builds the download filter from a scanned barcode or from the query plan, calls request,
     * then reloads the local list with a matching WHERE fragment and a text to select. A parsed
     * bill code can replace the barcode for the local step; every failure, including JSON errors,
     * ends in the catch at the bottom.
     */
    private void refresh(String barcode) {
        try {
            String barcodeStr = barcode;
            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");

            JSONObject postdata = new JSONObject();

            String opplan = "";
            // When a barcode is given, opplan stays empty so the date range is not sent and the
            // barcode alone decides the filter.
            if (barcode != null && !"".equals(barcode))// 扫描单据条码的时候，不传
            {

            } else {
                opplan = getSpPlan(false);
            }

            // A non-empty plan means no barcode was given, so only dbilldate is sent and
            // barcodeStr is null, which leads to the plain reload further down.
            if (!ValueFormat.isNull(opplan)) {

                postdata.put("dbilldate", opplan);

            } else {
                // Neither a date range nor a barcode: for example, plans 5 and 6 return "" here,
                // so pulling to refresh on them downloads nothing and the list is not reloaded.
                if (barcode == null || "".equals(barcode)) {
                    return;
                }

                // Barcodes containing [@] are parsed with AnalysisBarCode; if a bill number comes
                // out it is sent as ordercode, otherwise the raw barcode is sent as a LIKE
                // fragment.
                if ("bj3py1go".equals(tentId)
                        && "55A4_46hgsave".equals(getNowMagVO()
                        .getCommitbilltype())
                        && barcode.contains("[@]")) {
                    String code = AnalysisBarCode.getVbillno(this, barcode, "");
                    if (!ValueFormat.isNull(code)) {
                        postdata.put("ordercode", code);
                    } else {
                        // This vbillcode value is a SQL-shaped fragment, " like '%...%' ", not a
                        // plain code, unlike the exact code put at the line marked for the
                        // 55A2_46save case.
                        postdata.put("vbillcode", " like '%"
                                + sqlText(barcode) + "%' ");
                    }
                } else if (("z7nomtvi".equals(tentId)
                        || "g9exe6pl".equals(tentId) || "z221c6lc"
                        .equals(tentId))
                        && "WGJ21_45save".equals(getNowMagVO()
                        .getCommitbilltype())
                        && barcode.contains("[@]")) {
                    // If no bill id can be parsed, nothing barcode-related is added and the
                    // download runs with whatever else is in postdata.
                    String billId = AnalysisBarCode.getBillid(this, barcode, "");

                    if (!ValueFormat.isNull(billId)) {

                        postdata.put("pk_head", billId);

                    }
                } else if (("cltejbre".equals(tentId) || "bj3py1go"
                        .equals(tentId))
                        && "55A2_46save".equals(getNowMagVO()
                        .getCommitbilltype())
                        && barcode.contains("[@]")) {
                    String code = AnalysisBarCode.getVbillno(this, barcode, "");
                    if (!ValueFormat.isNull(code)) {
                        postdata.put("vbillcode", code);
                        // barcodeStr takes the parsed code so the local filter and the row
                        // selection below use the bill code rather than the raw scan.
                        barcodeStr = code;
                    } else {
                        postdata.put("vbillcode", " like '%"
                                + sqlText(barcode) + "%' ");
                    }
                } else if ("trtofr7u".equals(tentId)
                        && ("23_45save".equals(getNowMagVO()
                        .getCommitbilltype()) || "21_45tsave"
                        .equals(getNowMagVO().getCommitbilltype()))
                        && !barcode.contains("[@]") && !barcode.startsWith("CG")
                        && !barcode.startsWith("DH")) {
                    // 不传单号条件，下载后在本地按 vdef2 过滤
                } else {
                    postdata.put("vbillcode", " like '%"
                            + sqlText(barcode) + "%' ");
                }

            }

            // Only the logistics flag is added here; the matching local filter on logisticscode is
            // applied in the second half.
            if (("j1eiiqbs".equals(tentId) || "wxpjwn9h".equals(tentId))
                    && "30_4Csave".equals(getNowMagVO().getCommitbilltype())
                    && ck_logistics.isChecked()) {
                postdata.put("islogistics", "Y");
            }

            // Download comes first so the local query below sees freshly stored rows.
            request(postdata);

            // No barcode: reload with only the standard conditions and the query plan, clearing
            // the selection.
            if (barcodeStr == null || "".equals(barcodeStr)) {
                reloadView(true, null, "");

            } else {

                // This second chain mirrors the download branches to choose a local WHERE fragment
                // and a selection text; each branch returns once it applies, and a failed parse
                // falls through to the generic vbillcode LIKE at the end.
                if ("bj3py1go".equals(tentId)
                        && "55A4_46hgsave".equals(getNowMagVO()
                        .getCommitbilltype())
                        && barcodeStr.contains("[@]")) {
                    String code = AnalysisBarCode.getVbillno(this, barcodeStr, "");
                    if (!ValueFormat.isNull(code)) {
                        reloadView(false, tableName_h + ".vdef2" + " = '"
                                + sqlText(code) + "' ", barcodeStr);
                        return;
                    }

                } else if ("55A2_46save".equals(getNowMagVO()
                        .getCommitbilltype())
                        && barcodeStr.contains("[@]")) {

                    String code = AnalysisBarCode.getVbillno(this, barcodeStr, "");
                    if (!ValueFormat.isNull(code)) {
                        reloadView(false, " vbillcode" + " = '" + sqlText(code) + "' ",
                                code);
                        return;
                    }

                } else if (("z7nomtvi".equals(tentId)
                        || "g9exe6pl".equals(tentId) || "z221c6lc"
                        .equals(tentId))
                        && "WGJ21_45save".equals(getNowMagVO()
                        .getCommitbilltype()) && barcodeStr.contains("[@]")) {

                    String billId = AnalysisBarCode.getBillid(this, barcodeStr, "");

                    if (!ValueFormat.isNull(billId)) {

                        reloadView(false,
                                tableName_h + ".pk_head" + " = '" + sqlText(billId)
                                        + "' ", billId);
                        return;
                    }

                } else if (("j1eiiqbs".equals(tentId) || "wxpjwn9h"
                        .equals(tentId))
                        && "30_4Csave".equals(getNowMagVO()
                        .getCommitbilltype()) && ck_logistics.isChecked()) {
                    // With the checkbox ticked, the scan is matched against logisticscode and the
                    // bill-code matching is skipped.
                    reloadView(false, " logisticscode like '%" + sqlText(barcodeStr)
                            + "%' ", barcodeStr);
                    return;
                } else if ("trtofr7u".equals(tentId)
                        && ("23_45save".equals(getNowMagVO()
                        .getCommitbilltype()) || "21_45tsave"
                        .equals(getNowMagVO().getCommitbilltype()))
                        && !barcodeStr.contains("[@]")
                        && !barcodeStr.startsWith("CG")
                        && !barcodeStr.startsWith("DH")) {
                    reloadView(false, tableName_h + "." + "vdef2" + " like '%"
                            + sqlText(barcodeStr) + "%' ", barcodeStr);
                    return;
                }

                // 只显示最近一次下载的单据
                if (("d5ioan1m".equals(tentId) || "wxpjwn9h".equals(tentId))
                        && "55A2_TO_55A4_TO_46".equals(getNowMagVO().getCommitbilltype())) {
                    List<String> rkdList = DownLoadData.lastDownLoadPkHeads;
                    if (rkdList != null && rkdList.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (String pkhead : rkdList) {
                            if (ValueFormat.isNull(pkhead)) {
                                continue;
                            }
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append("'");
                            sb.append(pkhead.replace("'", "''"));
                            sb.append("'");
                        }
                        if (sb.length() > 0) {
                            reloadView(false, tableName_h + ".pk_head in (" + sb + ")", barcodeStr);
                            return;
                        }
                    }
                    reloadView(false, " 1=1 ", barcodeStr);
                    return;
                }

                // B2C screens, known by title or commit type, match the scan against four code
                // columns at once; every other screen matches only vbillcode.
                String ftitle = getIntent().getStringExtra("title");
                String b2cTitle = getResources().getString(R.string.fun_80);
                if (b2cTitle.equals(ftitle)
                        || "B2C_SHDSave".equals(getNowMagVO()
                        .getCommitbilltype())) {
                    String barcodeSql = sqlText(barcodeStr);
                    reloadView(
                            false,
                            " (vbillcode" + " like '%" + barcodeSql + "%' "
                                    + "or " + "cExpressCode" + " like '%"
                                    + barcodeSql + "%' " + "or " + "cshipcode"
                                    + " like '%" + barcodeSql + "%' " + "or "
                                    + "tradeid" + " like '%" + barcodeSql + "%')",
                            barcodeStr);
                } else {
                    reloadView(false, " vbillcode" + " like '%" + sqlText(barcodeStr) + "%' ", barcodeStr);
                }
            }
        } catch (Exception e) {
            showMessage(getResources().getString(R.string.msg_tips),
                    e.getMessage(), 3);
        }

    }

    /**
     * With isWhere true the fragment is prefixed with the header table's dbilldate column; with
     * false it is the bare BETWEEN clause used as the download's dbilldate value. Positions 1 to 3
     * start at DateUtil.getDate(-6), getDate(-29) and getDate(-89), and each range ends at
     * 23:59:59 of the local date.
     */
    public String getSpPlan(boolean isWhere) {
        int plan = sp_plan.getSelectedItemPosition();
        String converStr = "";

        if (plan == 0) { // 当天
            converStr = " between '" + DateUtil.getLocalDate()
                    + " 00:00:00'   and '" + DateUtil.getLocalDate()
                    + " 23:59:59' ";
            if (isWhere) {
                return tableName_h + "." + "dbilldate"
                        + " " + converStr;
            }
            return converStr;
        }

        if (plan == 1) { // 最近一周
            converStr = " between '" + DateUtil.getDate(-6)
                    + " 00:00:00'   and '" + DateUtil.getLocalDate()
                    + " 23:59:59' ";
            if (isWhere) {
                return tableName_h + "." + "dbilldate"
                        + " " + converStr;
            }
            return converStr;
        }

        if (plan == 2) { // 最近一月
            converStr = " between '" + DateUtil.getDate(-29)
                    + " 00:00:00'   and '" + DateUtil.getLocalDate()
                    + " 23:59:59' ";
            if (isWhere) {
                return tableName_h + "." + "dbilldate"
                        + " " + converStr;
            }
            return converStr;
        }

        if (plan == 3) { // 最近三月
            converStr = " between '" + DateUtil.getDate(-89)
                    + " 00:00:00'   and '" + DateUtil.getLocalDate()
                    + " 23:59:59' ";
            if (isWhere) {
                return tableName_h + "." + "dbilldate"
                        + " " + converStr;
            }
            return converStr;
        }

        // The custom range needs both dates; otherwise a toast appears and "" is returned, so
        // refresh skips the download and reloadView adds no date condition.
        if (plan == 4) { // 自定义日期
            if (!ValueFormat.isNull(starTimeTv.getText())
                    && !ValueFormat.isNull(endTimeTv.getText())) {
                String endtimeStr = "";
                if (!ValueFormat.isNull(starTimeTv.getText())
                        && ValueFormat.isNull(endTimeTv.getText())) {
                    endtimeStr = DateUtil.getLocalDate();
                } else {
                    endtimeStr = endTimeTv.getText() + "";
                }

                converStr = " between '" + starTimeTv.getText().toString()
                        + " 00:00:00'   and '" + endtimeStr + " 23:59:59' ";
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.msg_qsrkssjhjssj),
                        Toast.LENGTH_SHORT).show();
                return "";
            }

            if (isWhere) {
                return tableName_h + "." + "dbilldate"
                        + " " + converStr;
            }
            return converStr;
        }

        // Positions 5 and 6 filter only the local list by is_flag against a fixed status literal,
        // with = and != respectively; for the download they return "", so no server date filter is
        // sent.
        if (plan == 5) { // 已完成
            if (isWhere) {
                return tableName_h + "." + "is_flag" + " = '"
                        + "\u5DF2\u5B8C\u6210" + "' ";
            }
            return "";
        }

        if (plan == 6) { // 未完成
            if (isWhere) {
                return tableName_h + "." + "is_flag" + " != '"
                        + "\u5DF2\u5B8C\u6210" + "' ";

            }
            return "";
        }

        return "";
    }

    /**
     * Deletes local data for one bill, or for every checked bill for two tenants, after a
     * confirmation whose result must equal ShowMsgDialog.RESULT_OK. A cancel returns at once;
     * otherwise the list is reloaded with the selection cleared, including after the "select a
     * row" toast.
     */
    private void deletebillno(Integer position) {

        String tentId = SharedPreferenceUtil
                .getStringData("tenantId");

        // 多选模式
        if ("wqb88qam".equals(tentId) || "nzdvj5f6".equals(tentId)) {
            // In multi-select mode the checked rows take priority, and the position passed in is
            // used only when nothing is checked.
            List<Map<String, String>> lst = myAdapter
                    .getSelectDbList();
            if (lst.size() > 0) {
                int con = showMessage(
                        "" + getResources().getString(R.string.msg_tips),
                        ""
                                + getResources()
                                .getString(R.string.msg_is_del),
                        0);
                if (con != ShowMsgDialog.RESULT_OK) {
                    return;
                }

                // One confirmation covers every checked bill, and each bill is then deleted in its
                // own transaction.
                for (int i = 0; i < lst.size(); i++) {
                    Map<String, String> map = lst.get(i);
                    String pk_head = map.get("pk_head");

                    deleteDataByPkhead(pk_head);
                }
            } else {
                if (position.intValue() == -1) {
                    Toast.makeText(
                            this,
                            ""
                                    + getResources().getString(
                                    R.string.msg_qxzyscdsj),
                            Toast.LENGTH_SHORT).show();
                } else {

                    int con = showMessage(
                            "" + getResources().getString(R.string.msg_tips),
                            ""
                                    + getResources().getString(
                                    R.string.msg_is_del),
                            0);
                    if (con != ShowMsgDialog.RESULT_OK) {
                        return;
                    }

                    String pk_head = list.get(position).get("pk_head");

                    deleteDataByPkhead(pk_head);
                }
            }
        } else {
            // 常规模式
            if (position.intValue() == -1) {
                Toast.makeText(
                        this,
                        ""
                                + getResources().getString(
                                R.string.msg_qxzyscdsj),
                        Toast.LENGTH_SHORT).show();
            } else {

                int con = showMessage(
                        "" + getResources().getString(R.string.msg_tips),
                        ""
                                + getResources().getString(R.string.msg_is_del),
                        0);
                if (con != ShowMsgDialog.RESULT_OK) {
                    return;
                }

                String pk_head = list.get(position).get("pk_head");

                deleteDataByPkhead(pk_head);
            }
        }

        reloadView(true, null, "");
    }

    /**
     * Removes one bill's header and body rows and its unsubmitted detail rows inside one
     * transaction. All deletes are limited to the current commit and download bill types through
     * getFixWhere. The detail rows are read before RwddMxUtil.deleteMx gets them together with the
     * in/out flag from getCRKFlag.
     */
    private void deleteDataByPkhead(String pk_head) {
        // 删除单据的本地数据
        try {
            DBCrud.beginTransaction(RwddActivity.this);

            String whereSql = " and pk_head='" + pk_head + "' " + getFixWhere();

            DBCrud.execSql(RwddActivity.this, "delete from " + tableName_h
                    + " where 1=1 " + whereSql);
            DBCrud.execSql(RwddActivity.this, "delete from " + tableName_b
                    + " where 1=1 " + whereSql);

            // The detail rows are selected with the same pk_head and bill-type condition, so only
            // this bill's detail records go to deleteMx.
            List<HashMap<String, String>> postdatas = DBCrud.select(this,
                    "select * from " + RwddMxUtil.mxTableName + " where 1=1 "
                            + whereSql);

            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");

            // For these three tenants the bill's BOM rows and mapp_scm_barcodemx_zj rows are
            // deleted in the same transaction.
            if ("z7nomtvi".equals(tentId) || "g9exe6pl".equals(tentId)
                    || "z221c6lc".equals(tentId)) {

                DBCrud.execSql(
                        this,
                        "delete from mapp_scm_bom where pk_head='" + pk_head
                                + "' " + whereSql);

                DBCrud.execSql(
                        this,
                        "delete from mapp_scm_barcodemx_zj where pk_head='"
                                + pk_head + "' " + whereSql);

            }

            // 删除未提交数据
            RwddMxUtil.deleteMx(this, postdatas, getCRKFlag());

            // successTransaction is reached only when every statement above ran without throwing,
            // and endTransaction in finally always runs.
            DBCrud.successTransaction(RwddActivity.this);
        } finally {
            DBCrud.endTransaction(RwddActivity.this);
        }
    }

    /**
     * Relies on spinner positions matching dataMagVOs indices; initView keeps them aligned by
     * adding a memo only for configurations it keeps.
     */
    protected DataManagerVO getNowMagVO() {
        Integer no = sp_djlxs.getSelectedItemPosition();
        return dataMagVOs.get(no);
    }

    // 扫描后执行
    @Override
    public void afterScan(String result) {
        try {
            QLLog.d(
                    getApplication(),
                    "####PDA扫单号开始####",
                    "标识:" + getNowMagVO().getCommitbilltype() + ";扫描条码:"
                            + result + ";开始时间:"
                            + DateUtil.getTimeStamp2(new Date()));

            if (SharedPreferenceUtil.getBooleanData("isOnlineCheck")) { // 在线
                // Online: refresh downloads and reloads, and reloadView selects a row whose code
                // equals the scan exactly.
                refresh(result);

                String djflag = SharedPreferenceUtil.getStringData("djflag");

                // A non-empty djflag makes request show a message instead, so automatic collection
                // happens only when no djflag is stored.
                if (ValueFormat.isNull(djflag)) {
                    // 直接执行采集动作
                    int selnumber = myAdapter.getSelPosition();
                    if (selnumber != -1) {
                        mListView.setSelection(selnumber);
                        onCollection();
                    }
                }

            } else {// 离线
                String ftitle = getIntent().getStringExtra("title");
                String b2cTitle = getResources().getString(R.string.fun_80);
                boolean isChicked = false;

                // Offline first tries an exact match on local rows: B2C screens compare four
                // columns with =, while others use a vbillcode LIKE whose row is selected only if
                // its code equals the scan.
                if (b2cTitle.equals(ftitle) || "B2C_SHDSave".equals(getNowMagVO().getCommitbilltype())) {
                    String resultSql = sqlText(result);
                    reloadView(true, " (vbillcode" + " = '" + resultSql + "' "
                                    + "or " + "cExpressCode" + " = '" + resultSql + "' "
                                    + "or " + "cshipcode" + " = '" + resultSql + "' "
                                    + "or " + "tradeid" + " = '" + resultSql + "') ",
                            result);
                } else {
                    reloadView(true, " vbillcode" + " like '%" + sqlText(result) + "%' ", result);
                }

                if (myAdapter.getSelPosition() != -1) {
                    isChicked = true;
                }

                String tentId = SharedPreferenceUtil
                        .getStringData("tenantId");

                // For this tenant and commit types, a plain scan without [@] or a CG/DH prefix is
                // matched against header vdef2; rows found count as a hit, but collection is not
                // opened from here.
                if ("trtofr7u".equals(tentId)
                        && ("23_45save".equals(getNowMagVO()
                        .getCommitbilltype()) || "21_45tsave"
                        .equals(getNowMagVO().getCommitbilltype()))
                        && !result.contains("[@]") && !result.startsWith("CG")
                        && !result.startsWith("DH")) {
                    reloadView(false, tableName_h + "." + "vdef2" + " like '%"
                            + sqlText(result) + "%' ", result);
                    if (list != null && list.size() > 0) {
                        isChicked = true;
                    }
                } else if (isChicked) {
                    int selnumber = myAdapter.getSelPosition();
                    mListView.setSelection(selnumber);
                    onCollection();

                } else if ("B2Cjh_save".equals(getNowMagVO()
                        .getCommitbilltype())
                        || "B2Cfh_save".equals(getNowMagVO()
                        .getCommitbilltype()) || "B2C_SHDSave".equals(getNowMagVO()
                        .getCommitbilltype())) {

                } else {
                    // 电商需求：条码是商品条码
                    String cinvcode = AnalysisBarCode.getCinvCode(this, result, "");
                    // Otherwise the scan is read as a goods barcode; if it yields a material code,
                    // the list is limited to bills whose body has that cinvcode, and any rows left
                    // count as a hit with no row selected.
                    if (!ValueFormat.isNull(cinvcode)) {
                        reloadView(true,
                                tableName_b + "." + "cinvcode" + "='"
                                        + sqlText(cinvcode) + "' ", "");
                        if (list != null && list.size() > 0) {
                            isChicked = true;
                        }
                    }
                }

                // No local hit: download by the scan as the online path does, then collect if a
                // row was selected.
                if (!isChicked) {
                    refresh(result);
                    int selnumber = myAdapter.getSelPosition();
                    if (selnumber != -1) {
                        mListView.setSelection(selnumber);
                        onCollection();
                    }
                }

                // 未选中单据时按批次过滤列表
                if (("d5ioan1m".equals(tentId) || "wxpjwn9h".equals(tentId))
                        && "55A2_TO_55A4_TO_46".equals(getNowMagVO().getCommitbilltype())) {

                    if (myAdapter != null && myAdapter.getSelPosition().intValue() == -1) {
                        softFilterListByBatch(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 扫码后先按行批次移软过滤列表，提高扫码定位速度；查不到或未命中时保持原逻辑。
    private void softFilterListByBatch(String barcode) {
        // An empty barcode or a list of one row or fewer leaves nothing to narrow.
        if (list == null || list.size() <= 1 || ValueFormat.isNull(barcode)) {
            return;
        }
        try {
            String safeAll = barcode.replace("'", "''");
            HashMap<String, String> scanMap = AnalysisBarCode.getBarCodeMap(this, barcode, "");
            String batchNo = scanMap != null ? ValueFormat.strToStr(scanMap.get("vbatchcode")).trim() : "";
            String vbillNo = AnalysisBarCode.getVbillno(this, barcode, "");

            // Columns are qualified with the header table because the query joins the body table,
            // which also has commitbilltype and downloadbilltype columns, as the deletes using
            // getFixWhere show.
            String fixWhere = " and " + tableName_h + ".commitbilltype='" + getNowMagVO().getCommitbilltype()
                    + "'  and " + tableName_h + ".downloadbilltype='" + getNowMagVO().getDownloadbilltype() + "' ";
            // The raw scan is matched by LIKE against body batch, header bill code and body
            // barcode; a parsed batch adds another LIKE and a parsed bill number adds an exact
            // match.
            String condition = tableName_b + ".vbatchcode like '%" + safeAll + "%' or "
                    + tableName_h + ".vbillcode like '%" + safeAll + "%' or "
                    + tableName_b + ".vbarcode like '%" + safeAll + "%'";
            if (batchNo.length() > 0) {
                condition += " or " + tableName_b + ".vbatchcode like '%" + batchNo.replace("'", "''") + "%'";
            }
            if (!ValueFormat.isNull(vbillNo)) {
                condition += " or " + tableName_h + ".vbillcode='" + vbillNo.replace("'", "''") + "'";
            }

            List<HashMap<String, String>> matchHeads = DBCrud.select(this,
                    "select distinct " + tableName_h + ".pk_head from " + tableName_h
                            + " left join " + tableName_b + " on "
                            + tableName_h + ".pk_head=" + tableName_b + ".pk_head where (" + condition + ") "
                            + fixWhere);
            boolean isStandardQuery = matchHeads != null && matchHeads.size() > 0;

            // If the targeted columns find nothing, every column of both tables is searched as a
            // fallback.
            if (!isStandardQuery) {
                matchHeads = selectHeadOrBodyByAllColumns(safeAll, fixWhere);
            }

            if (matchHeads == null || matchHeads.size() == 0) {
                return;
            }

            HashSet<String> pkSet = new HashSet<>();
            for (HashMap<String, String> row : matchHeads) {
                pkSet.add(ValueFormat.strToStr(row.get("pk_head")));
            }

            List<HashMap<String, String>> filtered = new ArrayList<>();
            for (HashMap<String, String> row : list) {
                if (pkSet.contains(ValueFormat.strToStr(row.get("pk_head")))) {
                    filtered.add(row);
                }
            }
            // The list is replaced only for a strict, non-empty subset: with 5 rows, 2 matches
            // show 2, while 5 or 0 matches leave the list unchanged. The selection is cleared
            // either way when it is replaced.
            if (filtered.size() > 0 && filtered.size() < list.size()) {
                list = filtered;
                myAdapter.setDbList(list);
                myAdapter.setSelPosition(-1);
                myAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            QLLog.d(getApplication(), "####示例客户批次过滤异常####", e.getMessage());
        }
    }

    /**
     * 按表头和表体的全部字段做模糊匹配。
     */
    private List<HashMap<String, String>> selectHeadOrBodyByAllColumns(String key, String fixWhere) {
        List<HashMap<String, String>> emptyResult = new ArrayList<>();
        try {
            List<HashMap<String, String>> headColumns = DBCrud.select(this, "PRAGMA table_info(" + tableName_h + ")");
            List<HashMap<String, String>> bodyColumns = DBCrud.select(this, "PRAGMA table_info(" + tableName_b + ")");
            StringBuilder condition = new StringBuilder();
            if (headColumns != null) {
                for (HashMap<String, String> col : headColumns) {
                    String colName = ValueFormat.strToStr(col.get("name"));
                    if (colName.length() == 0) {
                        continue;
                    }
                    // Column names are wrapped in double quotes so that names clashing with SQL
                    // keywords still work as identifiers.
                    condition.append(" or ").append(tableName_h).append(".\"").append(colName)
                            .append("\" like '%").append(key).append("%'");
                }
            }
            if (bodyColumns != null) {
                for (HashMap<String, String> col : bodyColumns) {
                    String colName = ValueFormat.strToStr(col.get("name"));
                    if (colName.length() == 0) {
                        continue;
                    }
                    condition.append(" or ").append(tableName_b).append(".\"").append(colName)
                            .append("\" like '%").append(key).append("%'");
                }
            }
            if (condition.length() == 0) {
                return emptyResult;
            }
            return DBCrud.select(this,
                    "select distinct " + tableName_h + ".pk_head from " + tableName_h
                            + " left join " + tableName_b + " on "
                            + tableName_h + ".pk_head=" + tableName_b + ".pk_head where (1=2 " + condition + ") "
                            + fixWhere);
        } catch (Exception e) {
            QLLog.d(getApplication(), "####示例客户批次兜底匹配异常####", e.getMessage());
            return emptyResult;
        }
    }

    /**
     * Reorders the checked rows by header dbilldate ascending: it loads the headers for those
     * pk_heads within the current bill types, maps pk_head to the original row, and rebuilds the
     * same list in query order. Checked rows B (later) and A (earlier) become [A, B]; an empty
     * list, or a query that finds nothing, leaves the order unchanged.
     */
    private List<Map<String, String>> resetLstAsc(List<Map<String, String>> lst) {
        if (lst != null && lst.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lst.size(); i++) {
                String curPkHead = lst.get(i).get("pk_head");
                sb.append(",'" + curPkHead + "'");
            }
            List<HashMap<String, String>> newMxs = DBCrud
                    .select(this, "select * from " + tableName_h
                            + " where pk_head in (" + sb.substring(1)
                            + ")  and commitbilltype='"
                            + getNowMagVO().getCommitbilltype()
                            + "'  and downloadbilltype='"
                            + getNowMagVO().getDownloadbilltype()
                            + "' order by dbilldate ");
            if (newMxs != null && newMxs.size() > 0) {
                Map<String, Map<String, String>> jpHashMap = new HashMap<>();
                for (Map<String, String> map : lst) {
                    jpHashMap.put(map.get("pk_head"), map);
                }
                lst.clear();
                for (HashMap<String, String> map : newMxs) {
                    lst.add(jpHashMap.get(map.get("pk_head")));
                }
            }
        }
        return lst;
    }

    /**
     * 采集的动作
     */
    private void onCollection() {
        if ("B2Cfh_query".equals(getNowMagVO().getDownloadbilltype())) {
            QLLog.d(
                    getApplication(),
                    "####PDA进入采集界面前####",
                    "标识:" + getNowMagVO().getCommitbilltype() + ";时间:"
                            + DateUtil.getTimeStamp2(new Date()));

        }
        String tenantId = SharedPreferenceUtil.getStringData("tenantId");

        try {
            if ("wqb88qam".equals(tenantId) || "nzdvj5f6".equals(tenantId)
                    || "wxpjwn9h".equals(tenantId) || "d5ioan1m".equals(tenantId)) {
                // Checked bills are sorted by date, and their pk_heads are joined with commas for
                // the hook, the detail download and the extras.
                List<Map<String, String>> lst = resetLstAsc(myAdapter
                        .getSelectDbList());
                if (lst.size() > 0) {
                    String pkHeads = "";
                    for (int i = 0; i < lst.size(); i++) {
                        Map<String, String> map = lst.get(i);
                        String pk_head = map.get("pk_head");
                        if (i == 0) {
                            pkHeads = pk_head;
                        } else {
                            pkHeads += "," + pk_head;
                        }

                    }

                    beforOnCollection(pkHeads);

                    if (!"B2Cfh_query".equals(lst.get(0).get("downloadbilltype"))) {
                        // The first checked map's "position" entry, parsed as an index into list,
                        // gives the vdef20 that decides whether details must still be downloaded.
                        requestAPIDetail(pkHeads, list.get(Integer.parseInt(lst.get(0).get("position"))).get("vdef20"));
                    }

                    Intent intent = new Intent(this, getCollectActivity());

                    Bundle bundle = new Bundle();

                    // The first bill's full header row is read from the database, the comma-joined
                    // pk_heads are added to it, and it is passed on as headMap.
                    HashMap<String, String> map = DBCrud.selectOneRow(this,
                            "select distinct " + tableName_h + ".*  from "
                                    + tableName_h + " left join " + tableName_b
                                    + " on " + tableName_h + ".pk_head="
                                    + tableName_b + ".pk_head where 1=1 and " + tableName_h + ".pk_head = '" + lst.get(0).get("pk_head") + "'");

                    map.put("pk_heads", pkHeads);
                    bundle.putSerializable("headMap", map);

                    bundle.putString("tableName_h", tableName_h);
                    bundle.putString("tableName_b", tableName_b);
                    bundle.putString("pk_heads", pkHeads);

                    bundle.putAll(getIntent().getExtras());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 7);
                } else {
                    Integer position = myAdapter.getSelPosition();
                    if (position.intValue() == -1) {
                        Toast.makeText(
                                this,
                                ""
                                        + getResources().getString(
                                        R.string.msg_qxzycjdsj),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Details are downloaded unless the bill type is B2Cfh_query or
                        // 55A2_QUERY; in this single-row path the hook runs after the download,
                        // while in the multi path it runs before.
                        if (!"B2Cfh_query".equals(list.get(position).get("downloadbilltype")) && !"55A2_QUERY".equals(list.get(position).get("downloadbilltype"))) {
                            requestAPIDetail(list.get(position).get("pk_head"), list.get(position).get("vdef20"));
                        }

                        beforOnCollection(list.get(position).get("pk_head"));

                        Intent intent = new Intent(this, getCollectActivity());
                        Bundle bundle = new Bundle();

                        lastVbillcode = list.get(position).get("vbillcode");

                        bundle.putSerializable("headMap", list.get(position));

                        bundle.putString("tableName_h", tableName_h);
                        bundle.putString("tableName_b", tableName_b);

                        String fixWhere = " and " + "pk_head" + " = '"
                                + list.get(position).get("pk_head") + "'"
                                + getFixWhere();

                        bundle.putString("fixwhere", fixWhere);

                        bundle.putAll(getIntent().getExtras());
                        intent.putExtras(bundle);

                        String isHold = list.get(position).get("isHold");
                        String isClosed = list.get(position).get("isClosed");
                        String sysStatus = list.get(position).get("sys_Status");

                        // Status check before collecting: a held bill shows its hold reason, a
                        // closed bill or sys_Status shipconfirm shows a refusal, finapprove or an
                        // empty status opens collection, and any other status is refused. Every
                        // refusal reloads with the selection cleared.
                        if ("1".equals(isHold)) {
                            String chold = list.get(position).get("cHoldReason");
                            showMessage(getResources().getString(R.string.msg_tips),
                                    chold + " --" + getResources().getString(R.string.msg_bdzhzcj),
                                    3);
                            reloadView(true, null, "");
                        } else if ("1".equals(isClosed)) {
                            showMessage(getResources().getString(R.string.msg_tips),
                                    "订单已关闭，不能发货！", 3);
                            reloadView(true, null, "");
                        } else if ("shipconfirm".equals(sysStatus)) {
                            showMessage(getResources().getString(R.string.msg_tips),
                                    "该单已发货！", 3);
                            reloadView(true, null, "");
                        } else if ("shipconfirm".equals(sysStatus) || "finapprove".equals(sysStatus)
                                || ValueFormat.isNull(sysStatus)) {
                            startActivityForResult(intent, 7);
                        } else {
                            showMessage(getResources().getString(R.string.msg_tips),
                                    "订单不是待发货状态，不能发货！", 3);
                            reloadView(true, null, "");
                        }
                    }
                }
            } else {
                Integer position = myAdapter.getSelPosition();

                if (position.intValue() == -1) {
                    Toast.makeText(this,
                            "" + getResources().getString(R.string.msg_qxzycjdsj),
                            Toast.LENGTH_SHORT).show();

                } else {
                    // If requestAPIDetail throws, the catch below shows the message and the
                    // collection screen is never started.
                    if (!"B2Cfh_query".equals(list.get(position).get("downloadbilltype"))) {
                        requestAPIDetail(list.get(position).get("pk_head"), list.get(position).get("vdef20"));
                    }

                    // 补全为空的换算率
                    if ("4RJquery".equals(list.get(position).get("downloadbilltype"))
                            || "4Rquery".equals(list.get(position).get("downloadbilltype"))) {
                        DBCrud.execSql(this,
                                "update mapp_scm_general_b set vchangerate=(select f.measrate from mapp_bd_materialconvert f where f.pk_material = mapp_scm_general_b.pk_material and f.pk_measdoc=mapp_scm_general_b.castunitid) where pk_head = '"
                                        + list.get(position).get("pk_head") + "' and vchangerate is null");
                        DBCrud.execSql(this,
                                "update mapp_scm_general_b set vchangerate=(select f.mainUnitCount from mapp_bd_assisunits f where f.productId = mapp_scm_general_b.pk_material and f.unit=mapp_scm_general_b.castunitid) where pk_head = '"
                                        + list.get(position).get("pk_head") + "' and vchangerate is null");
                    }

                    Intent intent = new Intent(this, getCollectActivity());
                    Bundle bundle = new Bundle();

                    lastVbillcode = list.get(position).get("vbillcode");

                    bundle.putSerializable("headMap", list.get(position));

                    bundle.putString("tableName_h", tableName_h);
                    bundle.putString("tableName_b", tableName_b);
                    // Only this path passes the configuration's idata to the collection screen.
                    bundle.putString("idata", "" + getNowMagVO().getIdata());

                    bundle.putAll(getIntent().getExtras());
                    intent.putExtras(bundle);

                    String isHold = list.get(position).get("isHold");
                    String isClosed = list.get(position).get("isClosed");
                    String sysStatus = list.get(position).get("sys_Status");

                    if ("1".equals(isHold)) {
                        String chold = list.get(position).get("cHoldReason");
                        showMessage(getResources().getString(R.string.msg_tips),
                                chold + " --" + getResources().getString(R.string.msg_bdzhzcj),
                                3);

                        reloadView(true, null, "");

                    } else if ("1".equals(isClosed)) {
                        showMessage(getResources().getString(R.string.msg_tips),
                                "订单已关闭，不能发货！", 3);
                        reloadView(true, null, "");
                    } else if ("shipconfirm".equals(sysStatus)) {
                        showMessage(getResources().getString(R.string.msg_tips),
                                "该单已发货！", 3);
                        reloadView(true, null, "");
                    } else if ("shipconfirm".equals(sysStatus) || "finapprove".equals(sysStatus)
                            || ValueFormat.isNull(sysStatus)) {
                        startActivityForResult(intent, 7);
                    } else {
                        showMessage(getResources().getString(R.string.msg_tips),
                                "订单不是待发货状态，不能发货！", 3);
                        reloadView(true, null, "");
                    }
                }
            }
        } catch (Exception e) {
            showMessage("" + getResources().getString(R.string.msg_tips),
                    e.getMessage(), 3);
        }
    }

    // 下载明细数据
    public void requestAPIDetail(String pkhead, String vdef20) throws Exception {
        if ("0".equals(vdef20)) { // 单据未下载
            JSONObject postdata = new JSONObject();
            try {
                String tentId = SharedPreferenceUtil.getStringData("tenantId");

                // The batch value sent as vdef1 is read from the row at the adapter's selected
                // position, not looked up by pkhead.
                if (("bj3py1go".equals(tentId) && "55A4_46hgsave".equals(getNowMagVO().getCommitbilltype()))||
                        "55A2_4Dquery".equals(getNowMagVO().getDownloadbilltype())) {
                    String bacthcode = "";
                    if (myAdapter != null && list != null) {
                        Integer position = myAdapter.getSelPosition();
                        if (list.get(position) != null) {
                            bacthcode = list.get(position).get("vdef1");
                        }
                    }
                    postdata.put("vdef1", bacthcode);
                }

                // For these tenants the bill's local BOM rows are removed before the download
                // brings fresh ones.
                if (("z7nomtvi".equals(tentId) || "g9exe6pl".equals(tentId) || "z221c6lc".equals(tentId))) {

                    // 清除该单据的BOM数据
                    DBCrud.execSql(this, "delete from " + "mapp_scm_bom"
                            + " where pk_head" + " = '" + pkhead + "'");

                }

                postdata.put("pk_head", pkhead);
                postdata.put("isCollect", "1");

                String result = DownLoadData.downlodadByPage(this,
                        getNowMagVO(), postdata, true);
                if (result != null && !"".equals(result)) {
                    if (("login").equals(result)) {
                        UIHelper.showLoginActivity(this);
                    } else {
                        throw new Exception(result);
                    }
                } else {
                    afterDownload();
                }

                // The post-download hook runs after a success and after the login redirect, but
                // not after a thrown error message.
                requestAPIDetailAfter(pkhead, vdef20);

            } catch (JSONException e) {
                throw new Exception(e.getMessage());
            }
        } else { // 单据已下载则校验单据状态
            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");
            // Already-downloaded bills of commit types containing 4Csave are checked on the server
            // for this tenant, and a non-empty answer is thrown to block collection.
            if ("dpiroo0u".equals(tentId)
                    && getNowMagVO().getCommitbilltype().contains("4Csave")) {

                String checkPrintOrderMsg = checkPrintOrder(pkhead);
                if (!ValueFormat.isNull(checkPrintOrderMsg)) {
                    throw new Exception(checkPrintOrderMsg);
                }
            }

        }

    }

    public void putFixWhere(JSONObject postdata) throws Exception {

    }

    // 请求api检查单据是否存在或单据状态是否有变化
    public String checkPrintOrder(String pkhead) {
        try {

            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");

            JsonWebService ws = new JsonWebService(this, true);

            JSONObject data = new JSONObject();
            data.put("doctype", "checkPrintOrder");
            data.put("pk_org", "= '" + Pfxx.getPk_org() + "'");
            data.put("pk_head", pkhead);
            data.put("tentId", tentId);
            data.put("userId", Pfxx.getUserId());

            String returnMsg = ws.doService(data.toString(), "checkPrintOrder");
            ReturnXmlVO retunnVO = JsonUtil.jsonToReturnVo(JsonUtil
                    .parseJsonStr(returnMsg));


            if ("0".equals(retunnVO.getReturnFlag())) {
                String descStr = retunnVO.getReturnDesc();
                retunnVO.getIswarning();

                return descStr;
            }


        } catch (Exception e) {
            return e.getMessage();
        }


        return null;
    }

    /**
     * Hook called after every successful download in request and in both requestAPIDetail
     * variants.
     */
    public void afterDownload() {
    }

    /**
     * Hook given one pk_head, or the comma-joined pk_heads of checked bills, just before
     * collection.
     */
    public void beforOnCollection(String pkHeads) {
    }

    // 下载明细数据成功后执行
    public void requestAPIDetailAfter(String pkhead, String vdef20) throws Exception {

    }

    // 下载明细数据
    public void requestAPIDetail(HashMap<String, String> postmap) throws Exception {
        if (postmap != null && postmap.size() > 0) {
            if ("0".equals(postmap.get("vdef20"))) { // 单据未下载

                JSONObject postdata = new JSONObject();
                try {
                    postdata.put("pk_head", postmap.get("pk_head"));
                    postdata.put("vbillcode", postmap.get("vbillcode"));
                    postdata.put("isCollect", "1");
                    String result = DownLoadData.downlodadByPage(this,
                            getNowMagVO(), postdata, true);
                    if (result != null && !"".equals(result)) {
                        if (("login").equals(result)) {
                            UIHelper.showLoginActivity(this);
                        } else {
                            throw new Exception(result);
                        }
                    } else {
                        afterDownload();
                    }
                } catch (JSONException e) {
                    throw new Exception(e.getMessage());
                }

            }
        }
    }

    /**
     * Screen that onCollection starts; subclasses return their own collection activity here.
     */
    public Class<?> getCollectActivity() {
        return RwddCollectActivity.class;
    }

    @Override
    public Integer getCRKFlag() {
        return Constans.CKFLAG;
    }

    /**
     * Rebuilds list from the local tables. A non-empty refWhere is appended and the query-plan
     * condition is skipped; with none, the plan applies. Rows come newest dbilldate first.
     * reselect clears the selection, then bartxt selects a matching row, with the last match
     * winning. Callers pass "" rather than null for bartxt, because the first tenant branches call
     * methods on it.
     */
    private void reloadView(boolean reselect, String refWhere, String bartxt) {

        lastRefWhere = refWhere;

        if (ValueFormat.isNull(tableName_h)) {
            initTableName();
        }

        // DISTINCT header.* is needed because the left join repeats a header once for each body
        // row.
        String whereStr = "select distinct " + tableName_h + ".*" + "  from "
                + tableName_h + " left join " + tableName_b + " on "
                + tableName_h + ".pk_head=" + tableName_b + ".pk_head" +
                " where 1=1 ";

        // The flag is true when no extra fragment is given, and it doubles as the isWhere argument
        // that turns the plan condition on. For example, null gives where 1=1 plus bill types,
        // warehouse and the dbilldate range.
        boolean errorb2cFlag = (refWhere == null || refWhere.equals(""));

        if (!errorb2cFlag) {
            whereStr += (" and " + refWhere);
        }
        whereStr += getQueryConditon(errorb2cFlag, true);

        // For 55A2_4Dquery, idata 312 and 313 keep only headers with byproduct N and Y
        // respectively.
        if ("55A2_4Dquery".equals(getNowMagVO().getDownloadbilltype())) {
            if (312 == getNowMagVO().getIdata())// 自制生产入库
            {
                whereStr += " and  " + tableName_h + ".byproduct = 'N'";
            } else if (313 == getNowMagVO().getIdata()) {// 副产品入库
                whereStr += " and  " + tableName_h + ".byproduct = 'Y'";
            }
        }

        list = DBCrud
                .select(this, whereStr + " order by " + tableName_h + ".dbilldate desc");

        // 给列表头部添加格子线，避免空数据的时候格子线消失。
        if (list != null && list.size() > 0) {
            mListView.setHeaderDividersEnabled(true);
        }

        if (myAdapter == null) {
            myAdapter = new RwddAdapter(this, list);
            mListView.setAdapter(myAdapter);

        } else {
            myAdapter.setDbList(list);
        }

        if (reselect) {
            myAdapter.setSelPosition(-1);
        }

        String tentId = SharedPreferenceUtil.getStringData("tenantId");

        // 按扫描内容选中对应单据
        if ("trtofr7u".equals(tentId)
                && ("23_45save".equals(getNowMagVO().getCommitbilltype()) || "21_45tsave"
                .equals(getNowMagVO().getCommitbilltype()))
                && !bartxt.contains("[@]") && !bartxt.startsWith("CG")
                && !bartxt.startsWith("DH")
        ) {
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> map = list.get(i);
                if (bartxt.equals(map.get("vdef2"))) {
                    myAdapter.setSelPosition(i);
                }
            }
        } else if ("bj3py1go".equals(tentId)
                && "55A4_46hgsave".equals(getNowMagVO().getCommitbilltype())
                && bartxt.contains("[@]")) {

            String code = AnalysisBarCode.getVbillno(this, bartxt, "");

            if (!ValueFormat.isNull(code)) {
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, String> map = list.get(i);
                    if (code.equals(map.get("vdef2"))) {
                        myAdapter.setSelPosition(i);
                    }
                }
            }
        } else if (bartxt != null && !"".equals(bartxt)) {
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> map = list.get(i);
                if (bartxt.equals(map.get("vbillcode"))
                        || bartxt.equals(map.get("cExpressCode"))
                        || bartxt.equals(map.get("cshipcode"))
                        || bartxt.equals(map.get("tradeid"))) {
                    myAdapter.setSelPosition(i);
                } else if (("z7nomtvi".equals(tentId)
                        || "g9exe6pl".equals(tentId) || "z221c6lc"
                        .equals(tentId))
                        && "WGJ21_45save".equals(getNowMagVO()
                        .getCommitbilltype())
                        && bartxt.equals(map.get("pk_head"))) {

                    myAdapter.setSelPosition(i);
                }
            }

        }

        // For these tenants every reload also clears the checked rows, so a multi-selection never
        // outlives a reload.
        if ("wqb88qam".equals(tentId) || "nzdvj5f6".equals(tentId)) {
            myAdapter.setSelectDbList(new ArrayList<Map<String, String>>());
        }

        myAdapter.notifyDataSetChanged();
    }

    /**
     * Runs before each download in one transaction. It first deletes body rows of the current bill
     * types for bills that have no body row with a nonzero nassistnum, then deletes headers left
     * without any body row. Bill A with quantities null and 0 is removed entirely, while bill B
     * with one row of 5 keeps all its rows.
     */
    private void clearTable() {
        try {
            DBCrud.beginTransaction(RwddActivity.this);

            String sql = "";

            sql = " pk_head not in (select pk_head from "
                    + tableName_b
                    + " where nassistnum is not null and (nassistnum>0 or nassistnum<0) "
                    + getFixWhere()
                    + " )"
                    + getFixWhere();

            DBCrud.execSql(RwddActivity.this, "delete from " + tableName_b
                    + " where " + sql);

            sql = " pk_head not in (select pk_head from " + tableName_b + ")"
                    + getFixWhere();

            DBCrud.execSql(RwddActivity.this, "delete from " + tableName_h
                    + " where " + sql);

            DBCrud.successTransaction(RwddActivity.this);
        } finally {
            DBCrud.endTransaction(RwddActivity.this);
        }

    }

    /**
     * Unqualified column names, so it fits single-table deletes and selects; joined queries use
     * the qualified form built in getQueryConditon.
     */
    protected String getFixWhere() {
        return " and " + "commitbilltype" + "='"
                + getNowMagVO().getCommitbilltype() + "' and "
                + "downloadbilltype" + "='"
                + getNowMagVO().getDownloadbilltype() + "'";
    }

    /**
     * Clears uncollected local rows and resets the configuration's lastts before downloading, so
     * stored data is replaced by this download. A null or empty result means success: it runs
     * afterDownload and shows the djflag message except for 55A2_4Dquery with idata 313 or
     * B2Cjh_query with idata 803. "login" opens login, and any other text is shown as a tip.
     */
    private void request(JSONObject request_datas) {
        clearTable();
        getNowMagVO().setLastts("");

        if ("B2Cfh_query".equals(getNowMagVO().getDownloadbilltype())) {
            QLLog.d(
                    getApplication(),
                    "####PDA下载单据请求后台前开始####",
                    "标识:" + getNowMagVO().getCommitbilltype() + ";开始时间:"
                            + DateUtil.getTimeStamp2(new Date()));

        }

        String result = DownLoadData.downlodadByPage(this, getNowMagVO(),
                request_datas, true);

        if ("B2Cfh_query".equals(getNowMagVO().getDownloadbilltype())) {
            QLLog.d(
                    getApplication(),
                    "####PDA下载单据请求后台前结束####",
                    "标识:" + getNowMagVO().getCommitbilltype() + ";结束时间:"
                            + DateUtil.getTimeStamp2(new Date()));
        }

        if (result != null && !"".equals(result)) {
            if (("login").equals(result)) {
                UIHelper.showLoginActivity(this);
            } else {
                showMessage("" + getResources().getString(R.string.msg_tips),
                        result, 3);
            }
        } else {
            afterDownload();

            String djflag = SharedPreferenceUtil.getStringData("djflag");

            if (!(("55A2_4Dquery".equals(getNowMagVO().getDownloadbilltype()) && 313 == getNowMagVO().getIdata()) || ("B2Cjh_query".equals(getNowMagVO().getDownloadbilltype()) && 803 == getNowMagVO().getIdata()))) {

                if (!ValueFormat.isNull(djflag)) {
                    showMessage(getResources().getString(R.string.msg_tips),
                            getResources().getString(R.string.msg_dj) + djflag
                                    + getResources().getString(R.string.msg_ybxgxycxxz), 3);
                }
            }
        }

    }

    /**
     * Sets the header table from the current configuration, falling back to mapp_scm_general_h,
     * and sets the body table from the configuration that getCidata points to. It also records
     * this idata as the default for beanID, which initView reads as isdefault next time.
     */
    private void initTableName() {
        if (getNowMagVO() != null) {
            tableName_h = getNowMagVO().getIdatatable();
            if (ValueFormat.isNull(tableName_h)) {
                tableName_h = "mapp_scm_general_h";
            }
            // 获取表体名称
            Integer idata = getNowMagVO().getCidata();
            if (idata != null) {
                DataManagerVO vo = DataMagDBCrud.getDataManager(this,
                        idata);
                tableName_b = vo.getIdatatable();
            }

            DataMagDBCrud.updateDefaultType(this, beanID, getNowMagVO()
                    .getIdata());
        }

    }

    @Override
    public void onRefresh() {
        // After a 2000 ms delay it runs refresh(null), which uses only the query plan, then stops
        // the refresh animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh(null);
                onLoad();
            }
        }, 2000);

    }

    @Override
    public void onLoadMore() {
        // Loading more is disabled in initView, so this only stops the footer after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoad();
            }
        }, 2000);

    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    @Override
    /**
     * 单据类型或查询方案改变
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (parent == sp_djlxs) {
            if ("4RJBarsave".equals(getNowMagVO().getCommitbilltype())) {
                btn_collection.setVisibility(View.GONE);
            } else {
                btn_collection.setVisibility(View.VISIBLE);
            }
            initTableName();
        } else if ("55A2_TO_55A4_TO_46".equals(getNowMagVO().getCommitbilltype())){
            if (position == 4) { // 自定义日期
                timeLinear.setVisibility(View.VISIBLE);
            } else {
                timeLinear.setVisibility(View.GONE);
            }
        } else {
            if (position == 4) { // 自定义日期
                timeLinear.setVisibility(View.VISIBLE);
            } else {
                timeLinear.setVisibility(View.GONE);
            }
        }

        reloadView(false, null, "");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //交通行业 -- 订单类型
    public String getTradeType() {
        // Maps the trade-type position to the literal stored in header vdef1; position 0 gives "",
        // which getQueryConditon treats as no filter.
        int trade = trade_type.getSelectedItemPosition();
        String tradeType = "";

        if (trade == 0) {

            tradeType = "";

        } else if (trade == 1) {

            tradeType = "01外贸订单";

        } else if (trade == 2) {

            tradeType = "02国内定制";

        } else if (trade == 3) {

            tradeType = "03普通订单";

        } else if (trade == 4) {

            tradeType = "04加急订单";

        } else if (trade == 5) {

            tradeType = "05其他快递订单";
        }

        return tradeType;
    }

    /**
     * Builds the standard conditions: header commit and download bill types, then the warehouse
     * when ishwhere, then the plan when isWhere, then the trade type for one tenant. reloadView
     * passes isWhere true only when it has no extra fragment.
     */
    private String getQueryConditon(boolean isWhere, boolean ishwhere) {
        StringBuffer sb = new StringBuffer();

        sb.append(" and " + tableName_h + "." + "commitbilltype" + "='"
                + getNowMagVO().getCommitbilltype() + "' ");

        sb.append(" and " + tableName_h + "." + "downloadbilltype" + "='"
                + getNowMagVO().getDownloadbilltype() + "' ");

        if (!ishwhere) {

        } else {
            String newStordoc = getStordocCondition();
            if (!ValueFormat.isNull(newStordoc)) {
                sb.append(newStordoc);
            }

        }

        if (isWhere) {
            String spplansql = getSpPlan(true);
            if (!ValueFormat.isNull(spplansql)) {
                sb.append(" and ( " + spplansql + ")");

            }
        }

        String tentId = SharedPreferenceUtil.getStringData("tenantId");
        if ("dpiroo0u".equals(tentId)) {
            // 订单类型
            String tradeType = getTradeType();
            if (!ValueFormat.isNull(tradeType)) {
                sb.append(" and " + tableName_h + "." + "vdef1" + " = '"
                        + tradeType + "'");
            }
        }

        return sb.toString();
    }

    /**
     * 仓库的条件
     *
     */
    public String getStordocCondition() {
        // The two B2C titles skip the warehouse filter; every other screen limits headers to the
        // login's Pfxx.getPk_stordoc().
        String newStordoc = "";
        String title = getIntent().getStringExtra("title");
        if ("B2C发货".equals(title) || "B2C拣货".equals(title)) { // B2C取数据时不增加仓库条件
            newStordoc = "";
        } else {
            newStordoc = " and (" + tableName_h + "." + "pk_stordoc" + "='"
                    + Pfxx.getPk_stordoc() + "') ";
        }

        return newStordoc;
    }

    @Override
    public void onBoClick(View view) {
        if (view == btn_delete) {
            deletebillno(myAdapter.getSelPosition());
        } else if (view == btn_collection) {
            onCollection();
        } else if (view == startLinear) {
            chooseDate(starTimeTv);
        } else if (view == endLinear) {
            chooseDate(endTimeTv);
        } else if (view == btn_print) {
            onBoPrint();
        } else {
            super.onBoClick(view);
        }
    }

    /**
     * Opens the detail screen in print mode for the selected row with the table names, in/out
     * flag, fixwhere and isHomeMade. It is started without a result request, so no reload happens
     * on return.
     */
    protected void onBoPrint() {
        int position = myAdapter.getSelPosition();
        if (position == -1) { // 没有数据
            Toast.makeText(this, "" + getResources().getString(R.string.msg_qxzycjdsj),
                    Toast.LENGTH_SHORT).show();

        } else {

            Intent intent = new Intent(RwddActivity.this,
                    RwddCollectDetailActivity.class);
            Bundle bundle = new Bundle();

            String pk_head = list.get(position).get("pk_head");

            bundle.putSerializable("headMap", list.get(position));
            bundle.putString("tableName_h", tableName_h);
            bundle.putString("tableName_b", tableName_b);
            bundle.putBoolean("isprint", true);
            bundle.putInt("crkflag", getCRKFlag());

            String fixWhere = getFixWhere() + " and " + "pk_head" + "='"
                    + pk_head + "'";

            bundle.putString("fixwhere", fixWhere);

            bundle.putBoolean("isHomeMade", isHomeMade());

            bundle.putAll(getIntent().getExtras());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Writes the picked day as yyyy-MM-dd and also stores it in the static Pfxx.dbizDate, so
     * choosing a query date changes that shared value too.
     */
    private void chooseDate(final TextView tv) {
        DateUtil.DateSelectDialog(this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month,
                                          int dayOfMonth) {
                        String dayStr = DateUtil.dateString(year, month,
                                dayOfMonth, "yyyy-MM-dd");
                        tv.setText(dayStr);

                        Pfxx.dbizDate = dayStr;
                    }
                });
    }

    /**
     * Submits the selected bill, or for two tenants all checked bills in one call, and reloads on
     * success; any exception is shown as a toast.
     */
    @Override
    public void onBoCommit() {
        try {
            String tentId = SharedPreferenceUtil
                    .getStringData("tenantId");

            if ("wqb88qam".equals(tentId) || "nzdvj5f6".equals(tentId)) {
                // Checked bills are date-sorted, and their pk_heads are joined onto the first
                // bill's row, found in list through its "position" entry, so one onSubmit covers
                // them all.
                List<Map<String, String>> lst = resetLstAsc(myAdapter
                        .getSelectDbList());
                if (lst.size() > 0) {
                    String pkHeads = "";
                    String vbillCodes = "";
                    for (int i = 0; i < lst.size(); i++) {
                        Map<String, String> map = lst.get(i);
                        String pk_head = map.get("pk_head");
                        String vbillcode = map.get("vbillcode");
                        if (i == 0) {
                            pkHeads = pk_head;
                            vbillCodes = vbillcode;
                        } else {
                            pkHeads += "," + pk_head;
                            vbillCodes += "," + vbillcode;
                        }
                    }

                    HashMap<String, String> map = this.list.get(Integer
                            .parseInt(lst.get(0).get("position")));
                    map.put("pk_heads", pkHeads);

                    if (onSubmit(tableName_h, tableName_b, map, null, false,
                            getFixWhere())) {
                        // After a multi-bill submit the list reloads once per bill code, and the
                        // last code that matches a row leaves that row selected.
                        for (int i = 0; i < vbillCodes.split(",").length; i++) {
                            reloadView(true, null, vbillCodes.split(",")[i]);
                        }

                    }
                } else {
                    int position = myAdapter.getSelPosition();
                    if (position == -1) { // 没有数据

                        Toast.makeText(
                                this,
                                ""
                                        + getResources().getString(
                                        R.string.msg_qxzytjdsj),
                                Toast.LENGTH_SHORT).show();
                        return;

                    } else {
                        String vbillcode = list.get(position).get("vbillcode");
                        if (onSubmit(tableName_h, tableName_b,
                                list.get(position), null, false, getFixWhere())) {
                            reloadView(true, null, vbillcode);

                        }

                    }

                }
            } else {
                // 常规模式
                int position = myAdapter.getSelPosition();
                if (position == -1) { // 没有数据
                    Toast.makeText(
                            this,
                            ""
                                    + getResources().getString(
                                    R.string.msg_qxzytjdsj),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    String vbillcode = list.get(position).get("vbillcode");
                    if (onSubmit(tableName_h, tableName_b, list.get(position),
                            null, false, getFixWhere())) {
                        reloadView(true, null, vbillcode);

                    }

                }
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returning true makes onSubmit always show the choice dialog instead of submitting directly.
     */
    public boolean isShowDlg() {
        return false;
    }

    /**
     * 重写提交方法，如果需要固定选项
     */
    @Override
    public boolean onSubmit(String tableName_h, String tableName_b,
                               HashMap<String, String> headMap,
                               HashMap<String, String> headInfo, Boolean isDelete,
                               String fixWhere) throws Exception {

        // When a dialog is needed, because isShowDlg is true or the row's qiliparam_settranstype
        // is "Y", it returns false so callers skip their reload; the real submit happens in
        // onDialogOk.
        if (isShowDlg() || "Y".equals(headMap.get("qiliparam_settranstype"))) {
            showChooseDlg(tableName_h, tableName_b, headMap, headInfo, isDelete,
                    fixWhere);
            return false;
        } else {
            return super.onSubmit(tableName_h, tableName_b, headMap, headInfo,
                    isDelete, fixWhere);
        }
    }

    @Override
    public boolean onDialogOk(Dialog dialog, String tableName_h,
                                 String tableName_b, HashMap<String, String> headMap,
                                 HashMap<String, String> headInfo, Boolean isDelete, String fixWhere) {
        // The base class first checks the dialog input; super.onSubmit is then called directly,
        // bypassing this override, so the dialog is not shown a second time. A thrown error
        // becomes a toast and a false result.
        boolean result = super.onDialogOk(dialog, tableName_h, tableName_b,
                headMap, headInfo, isDelete, fixWhere);
        if (result) {
            try {
                result = super.onSubmit(tableName_h, tableName_b, headMap,
                        headInfo, isDelete, fixWhere);

            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                result = false;
            }
        }

        if (result) {
            reloadView(true, null, headMap.get("vbillcode"));

        }

        return result;
    }

    /**
     * 点击提交跟采集返回需要回调刷新的界面的固定条件不变
     */
    public void UpdatereloadView() {
        reloadView(true, lastRefWhere, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从采集界面返回刷新界面
        if (requestCode == 7) {
            reloadView(true, lastRefWhere, lastVbillcode);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void afterRack(String pk_rack, String rackname) {

    }

    @Override
    public void afterMaterial(HashMap<String, String> map,
                              List<String> items, String barcode) {

    }
}
