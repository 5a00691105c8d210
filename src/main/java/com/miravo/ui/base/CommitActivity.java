/*
 * Runs the shared submit flow for scanning screens: a confirmation dialog collects header values,
 * then onSubmit checks the locally stored head, body and barcode-detail rows, builds the upload
 * JSON and sends it to the business service. showChooseDlg builds one of three dialog layouts, and
 * onDialogOk must take the matching branch because it reads the widgets that branch created and
 * writes their values into both the header table and the head map that onSubmit later reads.
 * Picker results return through onActivityResult by request code: 80 and 84 to 87 for reference
 * pickers, 99 for a Bluetooth scale. After a successful reply, onSubmit deletes the committed rows
 * in one transaction and may finish the activity with RESULT_OK.
 */
package com.miravo.ui.base;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miravo.api.JsonInfo;
import com.miravo.api.service.JsonWebService;
import com.miravo.bluetooth.DeviceListActivity;
import com.miravo.db.DBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.library.pulltorefresh.interfaces.IXListViewListener;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.ui.rwdd.RkRwddActivity;
import com.miravo.ui.rwdd.RkRwddCollectActivity;
import com.miravo.util.Constans;
import com.miravo.util.DateUtil;
import com.miravo.util.DeviceIdUtil;
import com.miravo.util.JsonUtil;
import com.miravo.util.MD5Util;
import com.miravo.util.Pfxx;
import com.miravo.util.QLLog;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.RwddMxUtil;
import com.miravo.vo.ReturnXmlVO;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONObject;

/**
 * 带提交功能的扫描页面基类：提交确认框、单据提交、称重
 */
public abstract class CommitActivity extends ScanActivity implements AdapterView.OnItemSelectedListener, IXListViewListener {

    /**
     * Only this button triggers onBoCommit in onBoClick. It is wired only through setBtn_commit,
     * which also makes this activity its click listener, so assigning the field directly leaves
     * the button without a handler.
     */
    Button btn_commit = null;
    public String idata = "";

    public Set<String> headset = new HashSet<String>();
    public Set<String> headvbillset = new HashSet<String>();

    //物流单号
    EditText et_billno;
    //柜号
    EditText et_gh;

    /**
     * Transaction-type row of the main dialog. The tag of et_rdcl holds the chosen pk_billtypeid,
     * which onDialogOk requires and saves as both cdispatcherid and vtrantypecode. For 4N_save its
     * visible text is matched by name to set mcType.
     */
    public LinearLayout ly_rdcl;
    public TextView tv_rdcl;
    public EditText et_rdcl = null;

    //领料员
    public LinearLayout layout_lingliaoyuan = null;
    /**
     * The tag holds the pk_psndoc of the chosen person and is saved as cbizid. Request 85 clears
     * it whenever the department changes, because the person picker is filtered by the department
     * tag.
     */
    public EditText et_lingliaoyuan = null;
    public TextView tv_lingliaoyuan = null;

    //领料部门
    public LinearLayout layout_dept = null;
    /**
     * The tag holds the department id. It filters the person picker (request 84) and is saved as
     * cdptid. It is filled automatically from the chosen person only while its text is still
     * empty.
     */
    public EditText et_lldept = null;

    //备注
    public LinearLayout layout_beizhu = null;
    /**
     * Shown for the listed commit types and for the notes-only layout. Its text is saved as vnote
     * through escapeSql because notes are free text.
     */
    public EditText et_beizhu = null;


    //供应商编码
    public LinearLayout layout_supplier = null;
    /**
     * The tag holds the supplier id from request 86. onDialogOk refuses to continue for 45save
     * while it is empty.
     */
    public EditText et_supplier = null;


    //币种编码
    public LinearLayout layout_currency = null;
    /**
     * The tag holds the currency id from request 87. It is required for 45save and saved as
     * pk_currtype.
     */
    public EditText et_currency = null;

    //转换类型
    public LinearLayout layout_conversionType = null;
    /**
     * onDialogOk turns the selected position plus one into conversionType, so "1" for the first
     * entry and "2" for the second. When the only entry is the my_ydd text, the value is "3"
     * instead.
     */
    public Spinner conversion_type = null;
    /**
     * These four settings come back with the currency picker (request 87). They stay empty strings
     * until a currency is chosen, and onDialogOk writes them as they are into the header row and
     * the head map.
     */
    String moneyRount = "";
    String priceRount = "";
    String priceDigit = "";
    String moneyDigit = "";


    //称重
    public EditText et_chengzhong = null;
    /**
     * Created only for the weighing layout of showChooseDlg. Its text starts at "0.0", is
     * overwritten by handler when the scale reports, and is saved as vdef3 by onDialogOk.
     */
    public LinearLayout layout_chengzhong = null;
    public Button btn_weigh = null;
    /**
     * Built with the no-argument constructor while the activity is created, so it runs on the main
     * thread. The scale listener parses a weight on its receiving thread, stores it in fmsg and
     * posts a message here. handleMessage then copies fmsg into et_chengzhong, because views may
     * only be changed on the main thread.
     */
    Handler handler = new Handler() {
        // 在主线程中处理从子线程发送过来的消息
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            et_chengzhong.setText(fmsg);
        }
    };

    /**
     * Set in onActivityResult for request 99 from the MAC address that DeviceListActivity returns.
     * Its name appears in the toast shown after a successful connect.
     */
    BluetoothDevice _device = null;
    // 本机蓝牙设备
    private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
    // 蓝牙通信socket
    public BluetoothSocket _socket = null;
    boolean bRun = true;
    //蓝牙读取到的重量
    private String fmsg = "";
    /**
     * Passed to createRfcommSocketToServiceRecord so the scale connection uses the serial-port
     * service record.
     */
    private final static String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB"; // SPP服务UUID号
    /**
     * Replaced by a new thread after each successful connection in onActivityResult. It reads from
     * the socket it was given, so closing _socket in onDialogWeigh or onDestroy removes its data
     * source.
     */
    ConnectedThread connectedThread = null;


    /**
     * 提交按钮的处理函数
     */
    public abstract void onBoCommit();

    /**
     * Compared with Constans.CKFLAG, RKFLAG and PDFLAG to choose the wording of quantity messages,
     * the person label and the tree type. It is also passed to RwddMxUtil.deleteMx when committed
     * detail rows are removed.
     */
    public abstract Integer getCRKFlag();

    /**
     * 处理action按钮的动作
     */
    @Override
    public void onBoClick(View v) {
        // Only the commit button is handled here. Every other view goes to the ScanActivity
        // handler, so subclasses add buttons there rather than here.
        if (v == btn_commit) {
            onBoCommit();
        } else {
            super.onBoClick(v);
        }


    }


    public Button getBtn_commit() {
        return btn_commit;
    }

    /**
     * Registers this activity as the listener so that onBoClick sees clicks on the new button.
     * Passing null throws at once.
     */
    public void setBtn_commit(Button btn_commit) {
        this.btn_commit = btn_commit;
        this.btn_commit.setOnClickListener(this);
    }

    /***
     * 提交单据数据并处理服务器的返回结果
     *
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    public boolean onSubmit(String headName, String body, HashMap<String, String> head, HashMap<String, String> headInfo, Boolean blBack, String fixWhere) throws Exception {
        // Validates, uploads and cleans up one bill. Checks run in a fixed order: date prompts,
        // completion prompts, quantity checks against body and detail rows, then transaction-type
        // defaults. Any dialog refusal or failed check returns false with nothing sent.
        // delStockData runs before all checks, so it happens even when a later check cancels the
        // submit.
        delStockData();
        // Stays true unless the server reply carries flag "0". It is the method's return value,
        // and it is also what a warning-driven resubmit returns.
        boolean succflag = true;//提交是否成功
        String display = "";//显示窗口的信息
        String iswarning = "";
        String warningclass = "";
        // Set only after a successful reply. When it ends up true, the activity finishes with
        // RESULT_OK after the result dialog.
        boolean addPL = false;

        String tenantId = SharedPreferenceUtil.getStringData("tenantId");


        try {

            // The date prompts run only when a server date is known and the isbusinessdate
            // preference is on. Both dates are parsed with a day-only pattern, so only the
            // calendar day counts and the time of day is ignored.
            if (!ValueFormat.isNull(Pfxx.srvDate) && SharedPreferenceUtil.getBooleanData("isbusinessdate")) {
                String nowTime = ValueFormat.strToStr(Pfxx.srvDate);
                String localTime = DateUtil.getLocalDate();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date now = sdf.parse(nowTime);
                Date loc = sdf.parse(localTime);

                if (!now.equals(loc)) {
                    // The dialog shows the local date. Any result other than RESULT_OK cancels the
                    // submit before the completion checks run.
                    int result = (new ShowMsgDialog(this, getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_datacheck_msg1, localTime), 0)).showDialog();

                    if (result != ShowMsgDialog.RESULT_OK) {
                        return false;
                    }
                }
                //过账日期!=业务日期!=当前日期
                if (!ValueFormat.isNull(Pfxx.dbizDate) && !sdf.parse(Pfxx.dbizDate).equals(loc)) {
                    // This second prompt compares the business date with the local date on its
                    // own. A user can therefore face two confirmations when both dates differ from
                    // the device date.
                    int result = (new ShowMsgDialog(this, getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_datacheck_msg2, Pfxx.dbizDate) + getResources().getString(R.string.msg_datacheck_msg3, localTime), 0)).showDialog();

                    if (result != ShowMsgDialog.RESULT_OK) {
                        return false;
                    }
                }
            }
            // is_flag holds localized status text rather than a code, so it is compared with
            // string resources. A null value counts as not finished.
            String isflag = head.get("is_flag");
            String pk_head = head.get("pk_head");

            String msg = "";
            // Both the not-finished and the in-progress states start a note in msg. That note
            // later drives a confirmation or a block, depending on checkModeAll.
            if (ValueFormat.isNull(isflag) || getResources().getString(R.string.txt_not_finish).equals(isflag)) {
                msg += "" + getResources().getString(R.string.msg_dqdjwwc);
            } else if (getResources().getString(R.string.txt_jinxingzhong).equals(isflag)) {
                msg += "" + getResources().getString(R.string.msg_dqdjjxz);
                // For these bill types an unfinished scan is not allowed through. A mode-3 dialog
                // is shown, and when it returns RESULT_OK the submit stops.
                if ("B2C_SHDSave".equals(head.get("commitbilltype"))) {
                    int result = showMessage(getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_thrkzdcjhzjxtj), 3);
                    if (result == ShowMsgDialog.RESULT_OK) {
                        return false;
                    }
                }
                // The same stop applies to 4331_4Csave only for this one tenant id. Other tenants
                // fall through to the general prompt.
                if ("dpiroo0u".equals(tenantId) && "4331_4Csave".equals(head.get("commitbilltype"))) {
                    int result = showMessage(getResources().getString(R.string.msg_tips), "销售出库不采集完所有货物不允许提交！", 3);
                    if (result == ShowMsgDialog.RESULT_OK) {
                        return false;
                    }
                }
            }
            // The comparison is by reference, which works because msg stays the empty literal
            // until the lines above append to it. Any append creates a new string, even when the
            // appended resource is empty.
            if (msg != "") {
                // Screens opened with the fun_80 title replace the note with a fixed message, and
                // a RESULT_OK from that dialog stops the submit.
                if (getIntent().getStringExtra("title").equals(getResources().getString(R.string.fun_80))) {
                    msg = getResources().getString(R.string.msg_b2cmessage_006);
                    int result = showMessage("" + getResources().getString(R.string.msg_tips), msg, 3);
                    if (result == ShowMsgDialog.RESULT_OK) {
                        return false;
                    }
                } else {
                    // checkModeAll "1" blocks an unfinished bill. Any other non-empty value asks
                    // whether to continue. An empty value shows nothing here, although msg is kept
                    // for the later prompt in the quantity branch.
                    String checkModeAll = head.get("checkModeAll");
                    if (!ValueFormat.isNull(checkModeAll)) {
                        if ("1".equals(checkModeAll)) {
                            msg += "," + getResources().getString(R.string.msg_bntj);
                            int result = showMessage("" + getResources().getString(R.string.msg_tips), msg, 3);
                            if (result == ShowMsgDialog.RESULT_OK) {
                                return false;
                            }
                        } else {
                            msg += "," + getResources().getString(R.string.msg_shifoujixu);
                            int result = showMessage("" + getResources().getString(R.string.msg_tips), msg, 0);
                            if (result != ShowMsgDialog.RESULT_OK) {
                                return false;
                            }

                        }
                    }

                }
            }



            /*B2C出库的实收实发校验*/
            if ("B2C_SHDSave".equals(head.get("commitbilltype"))) {
                // A B2C_SHDSave row fails when it was scanned (nnum > 0) but its count differs
                // from the bill. For example, nshouldnum 10 with nnum 7 blocks the submit, while a
                // row still at nnum 0 is not checked.
                String sql = "select pk_material,vbatchcode,nnum,nshouldnum from " + body + " where pk_head='" + pk_head + "' " + fixWhere + " and (nnum < nshouldnum " + " or  nnum > nshouldnum)" + "and nnum >0 ";
                List<HashMap<String, String>> lst_b = DBCrud.select(this, sql);
                if (!lst_b.isEmpty()) {
                    showMessage(getResources().getString(R.string.msg_tips), getResources().getString(R.string.msg_b2c_cjslydjsl), 2);
                    return false;
                }


            }


            // Keeps rows with a scanned quantity plus rows without a bill quantity. Rows with a
            // bill quantity but nnum 0 are left out, which is why the smaller-quantity check
            // queries them separately later.
            String sql = "select * from " + body + " where (nnum!=0 or nshouldnum is null) and pk_head='" + pk_head + "' " + fixWhere;
            List<HashMap<String, String>> lst_b = DBCrud.select(this, sql);

            /*取出存在条码明细的表体行*/
            if ("4RJsave".equals(head.get("commitbilltype")) || "4Rsave".equals(head.get("commitbilltype"))) {
                // For 4RJsave and 4Rsave, the rows sent are instead those that have at least one
                // barcode-detail row, whatever their nnum.
                sql = "select * from " + body + " where pk_item in (select pk_item from " + RwddMxUtil.mxTableName + ") and pk_head='" + pk_head + "' " + fixWhere;
                lst_b = DBCrud.select(this, sql);
            }

            // With nothing to send, the submit stops with a toast. 4RJBarsave is exempt because
            // its JSON is built later from the head alone.
            if (lst_b.size() <= 0 && !"4RJBarsave".equals(head.get("commitbilltype"))) {
                Toast.makeText(CommitActivity.this, getResources().getString(R.string.msg_cjsjhckysc), Toast.LENGTH_SHORT).show();
                return false;
            }
            // For this tenant, each body nnum must equal the sum of its detail nnum. For example,
            // a body row with nnum 5 and details 2 and 2 gives 4 ≠ 5, so the submit is blocked
            // with that row's material code. The comparison uses doubles.
            if ("4RJsave".equals(head.get("commitbilltype")) && "z0og41w1".equals(tenantId)) {
                HashMap<String, String> b_map = new HashMap<>();
                String where = "";
                for (HashMap<String, String> map : lst_b) {
                    String pk_item = map.get("pk_item");
                    b_map.put(pk_item, map.get("nnum"));
                    where = where + "'" + pk_item + "',";
                }
                where = where.substring(0, where.length() - 1);
                sql = "select pk_item,sum(nnum) nnum,cinvcode from " + RwddMxUtil.mxTableName + " where 1=1 and pk_item in (" + where + ") group by pk_item,cinvcode";
                List<HashMap<String, String>> lst = DBCrud.select(this, sql);
                for (HashMap<String, String> map : lst) {
                    double dmxsl = ValueFormat.objToDouble(map.get("nnum"));
                    double dbsl = ValueFormat.objToDouble(b_map.get(map.get("pk_item")));
                    if (dmxsl != dbsl) {
                        showMessage("" + getResources().getString(R.string.msg_tips), "物料编码" + map.get("cinvcode") + ",表体数量和明细数量不匹配，请检查！", 3);
                        return false;
                    }
                }

            }

            // Every barcode-detail row of the bill. The same list is uploaded, cleaned up with
            // RwddMxUtil.deleteMx after success, and for some tenants changed in place before the
            // JSON is built.
            sql = "select * from " + RwddMxUtil.mxTableName + " where pk_head='" + pk_head + "' " + fixWhere;
            List<HashMap<String, String>> lst_zj = DBCrud.select(this, sql);


            // For 4331_4N_4Csave, component rows flagged fbillrowflag "1" are added to both the
            // body list and the detail list, and the head is set to mcType "1" and conversionType
            // "2" before upload.
            if ("4331_4N_4Csave".equals(head.get("commitbilltype"))) {
                //追加组件条码行
                String items = "";

                for (HashMap<String, String> _map : lst_b) {
                    items = items + "," + "'" + _map.get("pk_material") + "'";
                }

                head.put("mcType", "1");
                head.put("conversionType", "2");
                sql = "select * from mapp_scm_barcodemx_zj where 1=1 and pk_head='" + pk_head + "' " + fixWhere;

                List<HashMap<String, String>> lst_barcodmx = DBCrud.select(this, sql);
                if (lst_barcodmx != null && lst_barcodmx.size() > 0) {
                    for (int i = 0; i < lst_barcodmx.size(); i++) {
                        HashMap<String, String> _map = lst_barcodmx.get(i);
                        if ("1".equals(_map.get("fbillrowflag"))) {
                            // The loop index is appended to pk_item so that added rows get their
                            // own keys. For example, pk_item "P1" at index 3 becomes "P13". The
                            // change is made on the map only and is not written back to the table.
                            _map.put("pk_item", _map.get("pk_item") + i);
                            lst_b.add(_map);
                            lst_zj.add(_map);
                        }
                    }
                }
            }
            if ("4N_save".equals(head.get("commitbilltype"))) {
                // Hook for 4N_save. The base version accepts everything, and a subclass returning
                // false cancels the submit.
                if (!checkCommitData(head, lst_b, lst_zj)) {
                    return false;
                }
            }
            boolean bmadehom = isHomeMade();
            // Quantity checks run unless the subclass reports isHomeMade or the bill is
            // 4RJBarsave. For 4RJsave or 4Rsave they are also skipped when the head's vdef1 is
            // "Y".
            if (!bmadehom && !"4RJBarsave".equals(head.get("commitbilltype"))) {
                if (("4RJsave".equals(head.get("commitbilltype")) || "4Rsave".equals(head.get("commitbilltype"))) && !"Y".equals(head.get("vdef1"))) {
                    // For 4RJsave or 4Rsave, any body row still at zero or null quantity brings up
                    // one confirmation. Any result other than RESULT_OK stops the submit.
                    sql = "select * from " + body + " where (nnum = 0 or nnum is null) and pk_head='" + pk_head + "' " + fixWhere;
                    List<HashMap<String, String>> listnum = DBCrud.select(this, sql);
                    String stockmsg = "";
                    if (listnum != null && listnum.size() > 0) {
                        stockmsg = getResources().getString(R.string.msg_stocksub_msg1);
                    }
                    if (stockmsg != "") {
                        int result = showMessage("" + getResources().getString(R.string.msg_tips), stockmsg, 0);
                        if (result != ShowMsgDialog.RESULT_OK) {
                            return false;
                        }
                    }
                } else {
                    String checkModeLargerNum = head.get("checkModeLargerNum");
                    String checkModeSmallerNum = head.get("checkModeSmallerNum");

                    if (!ValueFormat.isNull(checkModeLargerNum) || !ValueFormat.isNull(checkModeSmallerNum)) {
                        // Sums the detail quantities per body row (pk_item) so that scanned totals
                        // can be compared with bill quantities. Keying the map by pk_item lets the
                        // loop below find each row's total.
                        sql = "select sum(nnum) as snum,* from " + RwddMxUtil.mxTableName + " where pk_head = '" + pk_head + "' " + fixWhere + " group by pk_item";
                        List<HashMap<String, String>> lst = DBCrud.select(this, sql);
                        Map<String, HashMap<String, String>> lstmap = new HashMap<>();
                        for (HashMap<String, String> map : lst) {
                            lstmap.put(map.get("pk_item"), map);
                        }
                        // The verb in the message follows the outbound, inbound or stock-count
                        // flag. An unknown flag keeps the inbound wording.
                        String mxtxt = getResources().getString(R.string.txt_ru);
                        if (getCRKFlag() == Constans.CKFLAG) {
                            mxtxt = getResources().getString(R.string.txt_fa);
                        } else if (getCRKFlag() == Constans.RKFLAG) {
                            mxtxt = getResources().getString(R.string.txt_ru);
                        } else if (getCRKFlag() == Constans.PDFLAG) {
                            mxtxt = getResources().getString(R.string.txt_pan);
                        }
                        String msgbntj = getResources().getString(R.string.msg_yxwl) + getResources().getString(R.string.msg_shi) + mxtxt + getResources().getString(R.string.msg_slhj);
                        String msgsl = "";
                        String msgsl1 = "";
                        // Rows without a bill quantity are skipped. A row with no detail rows
                        // counts as scanned "0". For example, nshouldnum 10 with a summed 12 adds
                        // "C001(12 > 10)" to the over-list; with 8 it adds "C001(8 < 10)" to the
                        // under-list. Each list is filled only when its mode is set.
                        for (HashMap<String, String> map : lst_b) {
                            String pk_item = map.get("pk_item");
                            String cinvcode = map.get("cinvcode");
                            String nshouldnum = map.get("nshouldnum");
                            if (ValueFormat.isNull(nshouldnum)) {//没有单据数量的行不比较
                                continue;
                            }
                            String nnum = "0";
                            if (lstmap.containsKey(pk_item)) {
                                HashMap<String, String> _map = lstmap.get(pk_item);
                                nnum = _map.get("snum");
                            }
                            BigDecimal dnshouldnum = new BigDecimal(nshouldnum);
                            BigDecimal dnnum = new BigDecimal(nnum);

                            if (dnshouldnum.compareTo(dnnum) < 0) {
                                if (!ValueFormat.isNull(checkModeLargerNum)) {
                                    msgsl = msgsl + cinvcode + "(" + dnnum + " > " + dnshouldnum + ") \n";
                                }
                            } else if (dnshouldnum.compareTo(dnnum) > 0) {
                                if (!ValueFormat.isNull(checkModeSmallerNum)) {
                                    msgsl1 = msgsl1 + cinvcode + "(" + dnnum + " < " + dnshouldnum + ") \n";
                                }
                            }
                        }
                        // Rows with a bill quantity but nothing scanned were left out of lst_b, so
                        // they are loaded here. With mode "1" or "2" each adds a line such as
                        // "C002(0 < 5)" to the under-list.
                        sql = "select * from " + body + " where ifnull(nnum,0) == 0 and pk_head='" + pk_head + "' " + fixWhere;
                        List<HashMap<String, String>> listnum = DBCrud.select(this, sql);
                        if (!ValueFormat.isNull(checkModeSmallerNum)) {
                            if ("1".equals(checkModeSmallerNum) || "2".equals(checkModeSmallerNum)) {
                                if (listnum != null && listnum.size() > 0) {
                                    for (HashMap<String, String> map : listnum) {
                                        String cinvcode = map.get("cinvcode");
                                        String nshouldnum = map.get("nshouldnum");
                                        if (ValueFormat.isNull(nshouldnum)) {//没有单据数量的行不比较
                                            continue;
                                        }
                                        BigDecimal dnshouldnum = new BigDecimal(nshouldnum);
                                        BigDecimal dnnum = new BigDecimal(0.0);
                                        if (!ValueFormat.isNull(checkModeSmallerNum)) {
                                            msgsl1 = msgsl1 + cinvcode + "(" + dnnum + " < " + dnshouldnum + ") \n";
                                        }
                                    }

                                }
                            }
                        }
                        // Over-quantities are handled first. The under-list is used only when no
                        // over-list message was built, so one submit never shows both.
                        if (!ValueFormat.isNull(checkModeLargerNum) && !ValueFormat.isNull(msgsl)) {
                            msgbntj += getResources().getString(R.string.msg_bndy) + getResources().getString(R.string.msg_ying) + mxtxt + getResources().getString(R.string.mx_quantity);
                            // Mode "1" lists the offending rows and always stops. Any other mode
                            // asks for confirmation, and only RESULT_NO stops, so other dialog
                            // results let the submit go on.
                            if ("1".equals(checkModeLargerNum)) {
                                msgbntj += ": " + msgsl;
                                showMessage("" + getResources().getString(R.string.msg_tips), msgbntj, 3);
                                return false;
                            } else {
                                msgbntj += "，" + getResources().getString(R.string.msg_qraczbcm) + "\n";
                                msgbntj = msgbntj + msgsl;
                                int result = showMessage("" + getResources().getString(R.string.msg_tips), msgbntj, 0);
                                if (result == ShowMsgDialog.RESULT_NO) {
                                    return false;
                                }
                            }

                        } else if (!ValueFormat.isNull(checkModeSmallerNum) && !ValueFormat.isNull(msgsl1)) {
                            // Under-quantities stop the submit when checkModeSmallerNum is "1" or
                            // checkModeLargerNum is "3". Otherwise the user confirms, and only
                            // RESULT_NO stops.
                            msgbntj += getResources().getString(R.string.msg_bnxy) + getResources().getString(R.string.msg_ying) + mxtxt + getResources().getString(R.string.mx_quantity);
                            if (!ValueFormat.isNull(checkModeSmallerNum)) {
                                if ("1".equals(checkModeSmallerNum) || "3".equals(checkModeLargerNum)) {
                                    msgbntj += ": " + msgsl1;
                                    showMessage("" + getResources().getString(R.string.msg_tips), msgbntj, 3);
                                    return false;
                                } else {
                                    msgbntj += "，" + getResources().getString(R.string.msg_qrtjm) + "\n";
                                    msgbntj = msgbntj + msgsl1;

                                    int result = showMessage("" + getResources().getString(R.string.msg_tips), msgbntj, 0);
                                    if (result == ShowMsgDialog.RESULT_NO) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }


                    // In this branch the completion note built earlier is shown again with a
                    // continue question. Any result other than RESULT_OK cancels.
                    if (msg != "") {
                        msg += getResources().getString(R.string.msg_shifoujixu);
                        int result = showMessage("" + getResources().getString(R.string.msg_tips), msg, 0);
                        if (result != ShowMsgDialog.RESULT_OK) {
                            return false;
                        }
                    }
                }
            }

            //齐套件检查
            if ("z7nomtvi".equals(tenantId) || "g9exe6pl".equals(tenantId) || "z221c6lc".equals(tenantId)) {
                sql = "select * from mapp_scm_barcodemx_zj where pk_head = '" + pk_head + "' " + fixWhere;
                List<HashMap<String, String>> listall = DBCrud.select(this, sql);
                if (listall != null && listall.size() > 0) {
                    for (HashMap<String, String> map : listall) {
                        if (ValueFormat.isNull(map.get("pk_item"))) {
                            showMessage("" + getResources().getString(R.string.msg_tips), "配件" + map.get("vbarcode") + "齐套件检查不通过！");
                            return false;
                        }
                    }
                }
            }

            //交易类型
            if (ValueFormat.isNull(head.get("vtrantypecode"))) {
                String typecode = "";
                if ("21_23save".equals(head.get("commitbilltype"))) {
                    typecode = "A35001";
                } else if ("21_45save".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("23_45save".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("21_45tsave".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("45save".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("WGJ21_45save".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("45LLSsave".equals(head.get("commitbilltype"))) {
                    typecode = "A15001";
                } else if ("4Y_4Esave".equals(head.get("commitbilltype"))) {
                    typecode = "A07001";
                } else if ("SF4Y_4Esave".equals(head.get("commitbilltype"))) {
                    typecode = "A07001";
                } else if ("30_4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("4331_4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("4331_4N_4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A70001";
                    // For this type the head's billtype is also set from the A30001 row, while
                    // vtrantypecode is taken from A70001.
                    String source = "select pk_billtypeid from mapp_bd_billtype where billtypecode = 'A30001'";
                    HashMap<String, String> mapsource = DBCrud.selectOneRow(getBaseContext(), source);
                    head.put("billtype", mapsource.get("pk_billtypeid"));
                } else if ("4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("XS4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("SF4331_4Csave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("5X_4Ysave".equals(head.get("commitbilltype"))) {
                    typecode = "A09001";
                } else if ("SF5X_4Ysave".equals(head.get("commitbilltype"))) {
                    typecode = "A09001";
                } else if ("4Qsave".equals(head.get("commitbilltype"))) {
                    typecode = "A71001";
                } else if ("4K_save".equals(head.get("commitbilltype"))) {
                    typecode = "A11001";
                } else if ("4RJsave".equals(head.get("commitbilltype"))) {
                    typecode = "A13001";
                } else if ("4Rsave".equals(head.get("commitbilltype"))) {
                    typecode = "A13002";
                } else if ("30_Yhsave".equals(head.get("commitbilltype"))) {
                    typecode = "A30001";
                } else if ("4455_4Dsave".equals(head.get("commitbilltype"))) {
                    typecode = "A19001";
                } else if ("4455_4Dsave_TL".equals(head.get("commitbilltype"))) {
                    typecode = "A19001";
                } else if ("55A2_4Dsave_TL".equals(head.get("commitbilltype"))) {
                    typecode = "A19001";
                } else if ("4455_4Isave".equals(head.get("commitbilltype"))) {
                    typecode = "A10001";
                } else if ("55A2_4Dsave".equals(head.get("commitbilltype"))) {
                    typecode = "A19001";
                } else if ("55A2_46save".equals(head.get("commitbilltype"))) {
                    typecode = "A18001";
                } else if ("61_4Dsave".equals(head.get("commitbilltype"))) {
                    typecode = "A19001";
                } else if ("55A2_55A4save".equals(head.get("commitbilltype"))) {
                    typecode = "RF001";
                } else if ("55A4_46hgsave".equals(head.get("commitbilltype"))) {
                    typecode = "A18001";
                } else if ("55A4_46fpsave".equals(head.get("commitbilltype"))) {
                    typecode = "A18001";
                } else if ("WG46save".equals(head.get("commitbilltype"))) {
                    typecode = "A18001";
                } else if ("23_47save".equals(head.get("commitbilltype"))) {
                    typecode = "A21001";
                }
                // The bill-type code is turned into the local pk_billtypeid when that row exists,
                // and the id is also saved as cdispatcherid. When no row exists, the raw code is
                // sent as vtrantypecode and cdispatcherid is left alone.
                if (!ValueFormat.isNull(typecode)) {
                    String source = "select pk_billtypeid from mapp_bd_billtype where billtypecode = '" + typecode + "'";
                    String billtype = DBCrud.selectOne(getBaseContext(), source);
                    if (!ValueFormat.isNull(billtype)) {
                        head.put("vtrantypecode", billtype);
                        head.put("cdispatcherid", billtype);
                    } else {
                        head.put("vtrantypecode", typecode);
                    }
                }

                // These tenant rules replace both fields for two bill types. They run after the
                // general mapping, so they win when both apply.
                if ("z7nomtvi".equals(tenantId) || "g9exe6pl".equals(tenantId) || "z221c6lc".equals(tenantId)) {
                    if ("46_sfsave".equals(head.get("commitbilltype"))) {
                        List<HashMap<String, String>> lst = DBCrud.select(getBaseContext(), "select pk_billtypeid from mapp_bd_billtype where billtypecode in ('A18001','A19001')");
                        String pk_billtypeid = "";
                        for (HashMap<String, String> map : lst) {
                            // Every matching id is followed by ";". Two rows with ids x and y give
                            // "x;y;", trailing separator included.
                            pk_billtypeid += map.get("pk_billtypeid") + ";";
                        }
                        head.put("vtrantypecode", pk_billtypeid);
                        head.put("cdispatcherid", pk_billtypeid);
                    } else if ("46_csave".equals(head.get("commitbilltype"))) {
                        String source = "select pk_billtypeid from mapp_bd_billtype where billtypecode = 'A18001'";
                        HashMap<String, String> map = DBCrud.selectOneRow(getBaseContext(), source);
                        String billtype = map.get("pk_billtypeid");
                        head.put("vtrantypecode", billtype);
                        head.put("cdispatcherid", billtype);
                    }
                }

            }
            // For this tenant, a project barcode identical to the item barcode is blanked in the
            // detail rows before upload.
            if ("wj6c0iwr".equals(tenantId)) {
                for (HashMap<String, String> map : lst_zj) {
                    if (!ValueFormat.isNull(map.get("xmbarcode")) && !ValueFormat.isNull(map.get("vbarcode"))) {
                        if (map.get("vbarcode").equals(map.get("xmbarcode"))) {
                            map.put("xmbarcode", "");
                        }
                    }
                }
            }
            //按项目取SL0004
            if ("vjh0cajb".equals(tenantId) || "wxpjwn9h".equals(tenantId)) {
                // For these tenants, each detail row that has a project code gets that project's
                // SL0004 value looked up and added, so it travels in the upload.
                for (HashMap<String, String> map : lst_zj) {
                    if (!ValueFormat.isNull(map.get("cprojectid"))) {
                        sql = "select SL0004 from mapp_bd_project where code = '" + map.get("cprojectid") + "'";
                        String recivesl = DBCrud.selectOne(this, sql);
                        map.put("SL0004", recivesl);
                    }
                }
            }
            QLLog.d(getApplication(), "####PDA提交数据开始####", "提交标识:" + head.get("commitbilltype") + ";提交单据号:" + head.get("vbillcode") + ";提交时间:" + DateUtil.getTimeStamp2(new Date()));
            /*构造提交用的json*/
            JSONObject ujson = JsonInfo.uploadRwdd(this, head, lst_b, lst_zj, getGroupField(), getNoUpField());
            String wlUpdata = JsonInfo.getPfxxBase(ujson, head.get("commitbilltype"), "", headInfo);
            if ("p8umjh9d".equals(tenantId) && "21_45save".equals(head.get("commitbilltype"))) {
                QLLog.d(getApplication(), "####PDA提交数据####", wlUpdata);
            } else if ("dpiroo0u".equals(tenantId) && head.get("commitbilltype").contains("4C")) {
                QLLog.d(getApplication(), "####PDA销售出提交数据####", wlUpdata);
            }
            // 4RJBarsave replaces the JSON built above with one made from the head alone, since
            // that type is allowed to have no body rows.
            if ("4RJBarsave".equals(head.get("commitbilltype"))) {
                ujson = JsonInfo.upload4RBarSub(this, head, getGroupField(), getNoUpField());
                wlUpdata = JsonInfo.getPfxxBase(ujson, head.get("commitbilltype"), "", headInfo);
            }
            // A true result ends the submit before anything is sent. The call also makes sure
            // every body row carries the md5json tag that goes with this upload.
            if (CheckMd5json(wlUpdata, head.get("commitbilltype"), lst_b, body)) {
                return false;
            }

            JsonWebService webService = new JsonWebService(this, true);
            // The call is synchronous, and the whole reply is logged. An IOException from it is
            // caught at the end of this method and shown in a dialog.
            String strServer = webService.doService(wlUpdata, Constans.BCBILLBUSINESSSERVICE);
            QLLog.d(getApplication(), "####PDA提交数据结束####", "提交标识:" + head.get("commitbilltype") + ";返回时间:" + DateUtil.getTimeStamp2(new Date()) + ";返回JSON:" + strServer);
            ReturnXmlVO oreturnvo = JsonUtil.jsonToReturnVo(JsonUtil.parseJsonStr(strServer));


            // Flag "0" is the failure reply. Its text becomes the message, and its warning fields
            // decide whether the user may resend with that warning accepted.
            if ("0".equals(oreturnvo.getReturnFlag())) {
                display += "" + oreturnvo.getReturnDesc();
                iswarning = oreturnvo.getIswarning();
                warningclass = oreturnvo.getWarningclass();

                //返回到货单主键时，删除对应的表体和条码明细
                if (("bo2qkx1y".equals(tenantId) || "g9exe6pl".equals(tenantId)) && "45LLSsave".equals(head.get("commitbilltype"))) {
                    // For these tenants, a failure text can still carry keys of arrival rows that
                    // were created. Those body and detail rows are deleted so they are not sent
                    // again. For example, "生单成功到货单主键[a,b]rest" gives the keys a and b, builds
                    // ",'a','b'", uses "'a','b'" in the IN clause, and leaves "rest" as the
                    // message.
                    if (display.contains("生单成功到货单主键[")) {
                        String mxstr = display.substring(display.indexOf("[") + 1, display.indexOf("]"));
                        String[] strs = mxstr.split(",");
                        StringBuffer ss = new StringBuffer();
                        for (String str : strs) {
                            ss.append(",'" + escapeSql(str) + "'");
                        }

                        // Both deletes run in one transaction so that body and detail rows for
                        // those keys go together.
                        DBCrud.beginTransaction(this);
                        sql = "delete from mapp_scm_general_b where llsdhhid in (" + ss.substring(1) + ") " + fixWhere;
                        DBCrud.execSql(this, sql);
                        sql = "delete from mapp_scm_barcodemx where llsdhhid in (" + ss.substring(1) + ") " + fixWhere;
                        DBCrud.execSql(this, sql);
                        DBCrud.successTransaction(this);
                        DBCrud.endTransaction(this);

                        display = display.substring(display.indexOf("]") + 1);
                    }
                }

                succflag = false;

            } else {
                // Any flag other than "0" counts as success. beforeSuccSubmit sees the reply
                // before local rows are removed.
                beforeSuccSubmit(oreturnvo);
                // Replies starting with [AutoAudit] or [AutoPush] show the server text without
                // that prefix. Other replies get the standard success text added.
                if (oreturnvo.getReturnDesc() != null && oreturnvo.getReturnDesc().startsWith("[AutoAudit]")) {
                    display = oreturnvo.getReturnDesc().replace("[AutoAudit]", "");
                } else if (oreturnvo.getReturnDesc() != null && oreturnvo.getReturnDesc().startsWith("[AutoPush]")) {
                    display = oreturnvo.getReturnDesc().replace("[AutoPush]", "");
                } else {
                    display += "" + getResources().getString(R.string.msg_sjtjcg);
                }

                try {
                    // Local cleanup runs in one transaction. successTransaction is reached only
                    // after every delete, and endTransaction runs in finally in every case.
                    DBCrud.beginTransaction(this);

                    //上下游自由化删除处理
                    String functionname = getResources().getString(R.string.fun_77);
                    String title = getIntent().getStringExtra("title");
                    // For these tenants on the fun_77 screen, a committed row is reduced instead
                    // of deleted, and the head is deleted only once no body rows are left. addPL
                    // turns true only when at least one row was fully received.
                    if (("lx5z25za".equals(tenantId) || "iku4yass".equals(tenantId)) && title.equals(functionname)) {
                        //回填待回填数量，再从表体删除实收数量
                        addPL = false;
                        sql = "select * from " + body + " where pk_head=? " + fixWhere;
                        List<HashMap<String, String>> slst = DBCrud.select(this, sql, new String[]{pk_head});

                        //删除已经完成了的表体行，表体行都完成了再删除表头
                        for (int i = 0; i < slst.size(); i++) {
                            HashMap<String, String> smap = slst.get(i);
                            //原单据数量
                            double shouldnum = ValueFormat.objToDouble(smap.get("nshouldnum"));
                            //实收数量
                            double nnum = ValueFormat.objToDouble(smap.get("nnum"));
                            //原单据辅数量
                            double shouldassistnum = ValueFormat.objToDouble(smap.get("nshouldassistnum"));
                            //实收辅数量
                            double nassistnum = 0.0;
                            // A rate of exactly "1.0" means the assist quantity equals the main
                            // quantity. Otherwise the stored assist quantity is used.
                            if (!ValueFormat.isNull(smap.get("vchangerate")) && "1.0".equals(smap.get("vchangerate"))) {
                                nassistnum = nnum;
                            } else {
                                nassistnum = ValueFormat.objToDouble(smap.get("nassistnum"));
                            }

                            // The scanned amount is taken off the remaining quantity and the scan
                            // is reset. For example, nshouldnum 10 with nnum 4 leaves nshouldnum 6
                            // and nnum 0, ready for the next scan.
                            sql = "update " + body + " set nshouldnum = " + (shouldnum - nnum) + ",nshouldassistnum = " + (shouldassistnum - nassistnum) + ",nnum = 0,nassistnum = 0 where pk_item='" + smap.get("pk_item") + "' " + fixWhere;
                            DBCrud.execSql(this, sql);
                            //原单据数量 == 实收数量
                            if (shouldnum == nnum) {
                                sql = "delete from " + body + " where pk_head=? and pk_item=? " + fixWhere;
                                DBCrud.getDatabase(this).execSQL(sql, new Object[]{pk_head, smap.get("pk_item")});
                                sql = "delete from " + headName + " where pk_head=? and not exists (select 1 from " + body + " where pk_head=?) " + fixWhere;
                                DBCrud.getDatabase(this).execSQL(sql, new Object[]{pk_head, pk_head});
                                addPL = true;
                            }
                        }

                    } else {
                        String customcode = SharedPreferenceUtil.getStringData("tenantId");
                        if ("wqb88qam".equals(customcode) || "nzdvj5f6".equals(customcode)) {
                            if ("23_45query".equals(head.get("downloadbilltype")) || "4Y_4Equery".equals(head.get("downloadbilltype"))) {
                                // Drops everything before the second "and" of fixWhere. For
                                // example, " and a='1' and b='2'" becomes "and b='2'", so the
                                // delete matches across bills that differ only in the first
                                // condition.
                                String deleteWhere = fixWhere.substring(fixWhere.indexOf("and", 2), fixWhere.length());
                                // pk_head is matched both as one quoted key and as the raw
                                // contents of an IN list, so a head key that is itself a list of
                                // quoted keys also removes those bills.
                                sql = "delete from " + body + " where (pk_head='" + pk_head + "'" + " or pk_head in (" + pk_head + ")) " + deleteWhere;
                                DBCrud.execSql(this, sql);
                                sql = "delete from " + headName + " where (pk_head='" + pk_head + "'" + " or pk_head in (" + pk_head + ")) " + deleteWhere;
                                DBCrud.execSql(this, sql);
                            } else {
                                sql = "delete from " + body + " where pk_head='" + pk_head + "' " + fixWhere;
                                DBCrud.execSql(this, sql);
                                sql = "delete from " + headName + " where pk_head='" + pk_head + "' " + fixWhere;
                                DBCrud.execSql(this, sql);
                            }
                            addPL = true;
                        } else {

                            // Default cleanup removes the bill's body rows and head. Whether the
                            // screen closes afterwards is decided by the caller's blBack.
                            sql = "delete from " + body + " where pk_head='" + pk_head + "' " + fixWhere;
                            DBCrud.execSql(this, sql);
                            sql = "delete from " + headName + " where pk_head='" + pk_head + "' " + fixWhere;
                            DBCrud.execSql(this, sql);
                            addPL = blBack;
                        }
                    }

                    //清理明细数据
                    RwddMxUtil.deleteMx(this, lst_zj, getCRKFlag());

                    if ("z7nomtvi".equals(tenantId) || "g9exe6pl".equals(tenantId) || "z221c6lc".equals(tenantId)) {
                        sql = "delete from mapp_scm_barcodemx_zj where pk_head='" + pk_head + "' " + fixWhere;
                        DBCrud.execSql(this, sql);
                    }

                    // The batch stock table is cleared in full, not only for this bill.
                    DBCrud.execSql(this, "delete from mapp_vbatchcode_stock");
                    if (("bo2qkx1y".equals(tenantId) || "g9exe6pl".equals(tenantId)) && "45LLSsave".equals(head.get("commitbilltype"))) {
                        DBCrud.execSql(this, "delete from mapp_scm_general_b_llsmsrk");
                    }
                    DBCrud.successTransaction(this);
                    // The md5json tag is cleared only after a successful commit, so the next
                    // submit creates a new one. afterSubmit runs inside the transaction, after it
                    // has been marked successful.
                    MD5Util.setMd5json("");
                    afterSubmit();
                } catch (Exception e) {
                    // Only the message of the original exception is kept when it is rethrown. The
                    // transaction is still ended by the finally block.
                    throw new Exception(e.getMessage());
                } finally {
                    DBCrud.endTransaction(this);
                }
            }



            // A warning reply can be accepted. On RESULT_OK, headInfo gets warningclass set to "Y"
            // and the whole submit runs again, checks and dialogs included, and this call returns
            // that result. The resend carries the same md5json because the tag was written to the
            // body rows.
            if ("Y".equals(iswarning)) {
                ShowMsgDialog msgDialog = new ShowMsgDialog(this, "" + getResources().getString(R.string.msg_tips), display, 0);
                int result = msgDialog.showDialog();
                if (result == ShowMsgDialog.RESULT_OK) {
                    if (headInfo == null) {
                        headInfo = new HashMap<>();
                    }
                    headInfo.put(warningclass, "Y");
                    return onSubmit(headName, body, head, headInfo, blBack, fixWhere);
                }

            } else if ("B2Cfh_save".equals(head.get("commitbilltype")) && "Y".equals(head.get("vdef2"))) {
                // For B2Cfh_save with vdef2 "Y", the zdjhwc extra "Y" makes the result a short
                // toast once, then clears the extra so later submits show the dialog.
                String zdjhwc = getIntent().getStringExtra("zdjhwc");
                if ("Y".equals(zdjhwc)) {
                    getIntent().putExtra("zdjhwc", "");
                    Toast.makeText(this, display, Toast.LENGTH_SHORT).show();
                } else {
                    ShowMsgDialog msgDialog = new ShowMsgDialog(this, "" + getResources().getString(R.string.msg_tips), display, 2);
                    msgDialog.showDialog();
                }
            } else {
                // QCZXsave shows its result in dialog mode 4, every other type in mode 2.
                if (!"QCZXsave".equals(head.get("commitbilltype"))) {//单据类型非全程追溯
                    ShowMsgDialog msgDialog = new ShowMsgDialog(this, "" + getResources().getString(R.string.msg_tips), display, 2);
                    msgDialog.showDialog();
                } else {//单据类型为全程追溯
                    ShowMsgDialog msgDialog = new ShowMsgDialog(this, "" + getResources().getString(R.string.msg_tips), display, 4);
                    msgDialog.showDialog();
                }
            }

            if (succflag) {
                if (getCRKFlag() == Constans.CKFLAG) {
                } else if (getCRKFlag() == Constans.PDFLAG) {
                }
            }
            //刷新数据
            if (addPL) {
                // Finishing with RESULT_OK tells the opening screen to reload, because the bill
                // was removed or its quantities changed.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish(); //刷新数据
            }
            return succflag;
        } catch (IOException e) {
            // Only IOException is shown here. Any other exception, including the rethrow from the
            // cleanup transaction, reaches the caller.
            ShowMsgDialog msgDialog = new ShowMsgDialog(this, "" + getResources().getString(R.string.msg_tips), e.getMessage(), 2);
            msgDialog.showDialog();
            return false;
        }
    }

    /**
     * Tags the upload so the server can recognise a repeat. A new tag is made from the device id
     * and the current timestamp. If the first body row already has a tag from an earlier attempt,
     * that tag replaces the new one; otherwise every body row is given the new tag in memory and
     * in the table, keyed by the row id.
     */
    private Boolean CheckMd5json(String wlUpdata, String commitbilltype, List<HashMap<String, String>> lst_b, String tableName) throws Exception {
        /*生成本次提交的md5标识，防止重复提交*/
        MD5Util.setMd5json(MD5Util.calc(DeviceIdUtil.getDeviceId(this) + "-" + DateUtil.getTimeStamp2(new Date())));

        String sqlcheck = "select * from mapp_scm_general_b where 1=1  and pk_head='2609792821044969486' and downloadbilltype='SF4331_4Cquery' and commitbilltype='4331_4N_4Csave' ";
        DBCrud.select(this, sqlcheck);

        // Nothing is read or written for getInvSER and getInvLSH, or when there are no body rows.
        // Those uploads keep the newly made tag.
        if (lst_b != null && lst_b.size() > 0 && !"getInvSER".equals(commitbilltype) && !"getInvLSH".equals(commitbilltype)) {
            // 查看是否已提交过
            if (!ValueFormat.isNull(lst_b.get(0).get("md5json"))) {
                MD5Util.setMd5json(lst_b.get(0).get("md5json"));
            } else {
                for (HashMap<String, String> map : lst_b) {
                    map.put("md5json", MD5Util.getMd5json());
                    String sql = "update " + tableName + " set md5json='" + MD5Util.getMd5json() + "' where id=" + map.get("id");
                    DBCrud.execSql(this, sql);

                }
            }
        }

        DBCrud.select(this, sqlcheck);
        return false;
    }

    /**
     * 提交条码重量规则
     */
    public String onSubmitWeightRule(String tag, JSONObject json) {
        // Uploads a barcode weight rule with the fixed type BARCODE_RULE_SETsave and returns the
        // reply flag, "0" meaning failure. Any exception, including a parse failure, is logged and
        // turned into "", so callers must treat "" as not sent.
        try {


            String wlUpdata = JsonInfo.getPfxxBase(json, "BARCODE_RULE_SETsave", "", null);
            JsonWebService webService = new JsonWebService(this, true);
            String strServer = webService.doService(wlUpdata, Constans.BCBILLBUSINESSSERVICE);
            ReturnXmlVO oreturnvo = JsonUtil.jsonToReturnVo(JsonUtil.parseJsonStr(strServer));
            // On failure the server text is shown; on any other flag the standard success text is
            // shown.
            if ("0".equals(oreturnvo.getReturnFlag())) {
                Toast.makeText(CommitActivity.this, "" + oreturnvo.getReturnDesc(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CommitActivity.this, "" + getResources().getString(R.string.msg_sjtjcg), Toast.LENGTH_SHORT).show();
            }
            return oreturnvo.getReturnFlag();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes the given scan rows to a new .xls file with the columns barcode, quantity and
     * location code. The file name is functionname followed by the current date-time. The path is
     * shown in a toast, and the media scanner is told about the file.
     */
    public void exportData(List<HashMap<String, String>> listDownload, String functionname) {
        WritableWorkbook book = null;
        String name = functionname + ValueFormat.getNowDateTime() + ".xls";
        String path = "";
        try {
            //Sdcard是否挂载
            String exStorageState = Environment.getExternalStorageState();
            // With external storage mounted, the file goes into a fixed error folder that is
            // created when missing. Otherwise it is written directly in the external storage root.
            if (exStorageState.equals(Environment.MEDIA_MOUNTED)) {
                //创建excel文件
                String filePath = "/storage/emulated/0/error/";
                path = filePath;
                File dir = new File(filePath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                book = Workbook.createWorkbook(new File(filePath + name));

            } else {
                String filePath = Environment.getExternalStorageDirectory() + "/";
                path = filePath;

                //创建excel文件
                book = Workbook.createWorkbook(new File(filePath + name));
            }
        } catch (IOException e) {
            // A failure to create the workbook leaves book null, so nothing is written and no
            // toast is shown.
            e.printStackTrace();
            book = null;
        }

        if (book != null) {
            //生成工作表，参数0表示这是第一页
            WritableSheet wsheet = book.createSheet(ValueFormat.getNowDateTime() + getResources().getString(R.string.txt_smjl), 0);

            // Row 0 holds the headers. Data starts at row 1, so listDownload entry i goes to sheet
            // row i + 1.
            String[] titles = {"条码", "数量", "货位编码"};

            for (int j = 0; j < titles.length; j++) {
                Label labelC = new Label(j, 0, titles[j]);
                // 将定义好的单元格添加到工作表中
                try {
                    wsheet.addCell(labelC);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }


            HashMap<String, String> map;
            ArrayList<String> childlst;
            Label label;
            for (int i = 0; i < listDownload.size(); i++) {
                map = listDownload.get(i);
                childlst = new ArrayList<String>();
                childlst.add(map.get("vbarcode"));
                childlst.add(map.get("nnum"));

                // pk_rack is turned into the location code through the rack reference, so the
                // sheet shows codes rather than internal ids.
                String rack = RefDBCrud.getValueByWhere(getBaseContext(), RefDBCrud.REF_RACK, null, RefDBCrud.SELECT_CODE, RefDBCrud.SELECT_ID, map.get("pk_rack"));
                childlst.add(rack);

                int j = 0;
                for (String str : childlst) {
                    label = new Label(j++, i + 1, str);
                    // 将定义好的单元格添加到工作表中
                    try {
                        // A cell that fails to write is only logged. The rest of the sheet is
                        // still written.
                        wsheet.addCell(label);
                    } catch (WriteException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // write must come before close, otherwise the added cells are not saved. The toast
                // shows the full path only when both succeed.
                book.write();
                book.close();
                Toast.makeText(CommitActivity.this, "" + getResources().getString(R.string.msg_zddcecxlcgljw) + path + name, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            } finally {
                // The media scan request is sent even when writing failed.
                Pfxx.notifySystemToScan(getApplication(), path + name);
            }
        }

    }


    /**
     * Keys left out of every uploaded row: display names, local ids and bill-type markers that
     * exist only on the device. A new set is built on each call, and entries added twice are kept
     * once.
     */
    public Set<String> getNoUpField() {
        Set<String> nofields = new HashSet<>();
        nofields.add("id");
        nofields.add("itemid");//行号
        nofields.add("downloadbilltype");
        nofields.add("commitbilltype");
        nofields.add("castunitname");//辅单位名称
        nofields.add("cqualitylevelcode");//质量等级
        nofields.add("vfree1name");//自由项
        nofields.add("vfree2name");//自由项
        nofields.add("vfree3name");//自由项
        nofields.add("vfree4name");//自由项
        nofields.add("vfree5name");//自由项
        nofields.add("vfree6name");//自由项
        nofields.add("vfree7name");//自由项
        nofields.add("vfree8name");//自由项
        nofields.add("vfree9name");//自由项
        nofields.add("vfree10name");//自由项
        nofields.add("hname");//货位
        nofields.add("cprojectname");//项目
        nofields.add("deptname");//部门
        nofields.add("psnname");//人员
        nofields.add("cvendorname");//供货商
        nofields.add("cvmivendername");//供应商名称
        nofields.add("cproductorname");//生产商名称
        nofields.add("cstatename");//条码状态名称
        nofields.add("cproductorname");//生产商名称
        nofields.add("wholemanaflag");//是否整体
        nofields.add("is_flag");//完成状态


        nofields.add("zc_stordoc");//转出仓库
        nofields.add("zr_stordoc");//转入仓库
        nofields.add("zr_hname");//转入货位名称
        nofields.add("zc_hname");//转出货位名称
        nofields.add("zr_hname");//转入货位名称
        nofields.add("barinfo");//条码信息


        return nofields;

    }


    /**
     * Runs inside the cleanup transaction, after it has been marked successful and after the
     * md5json tag has been cleared. An exception here is rethrown from onSubmit.
     */
    protected void afterSubmit() {
    }


    /**
     * 提交前的确认信息弹出窗
     */
    protected void showChooseDlg(final String headName, final String body, final HashMap<String, String> head, final HashMap<String, String> headInfo, final Boolean blback, final String fixWhere) {

        // Builds the pre-submit dialog. Two tenant-specific layouts, for a cabinet number or a
        // logistics bill number, return early. All other cases use the full layout, with pickers
        // prefilled from the header and body tables. The OK button of every layout calls
        // onDialogOk, which must use the same tenant and type conditions to read the right
        // widgets.
        String customcode = SharedPreferenceUtil.getStringData("tenantId");

        // QCZXsave for these tenants, unless isct is "Y", shows only the cabinet-number field.
        // et_gh is set here and read in the matching branch of onDialogOk.
        if (("xwadzfy7".equals(customcode) || "wxpjwn9h".equals(customcode)) && "QCZXsave".equals(head.get("commitbilltype")) && !"Y".equals(head.get("isct"))) {
            final String pk_head = head.get("pk_head");
            final Dialog getQuDialog = new Dialog(CommitActivity.this, R.style.Dialogtheme);
            LayoutInflater inflater = LayoutInflater.from(CommitActivity.this);
            View dlgView = inflater.inflate(R.layout.dialog_rwdd_commitinfo_qczx_zjhm, null);
            et_gh = (EditText) dlgView.findViewById(R.id.et_gh);


            // A cabinet number stored earlier in vdef5 is shown again, so reopening the dialog
            // keeps the last value.
            String sql = "select vdef5 from " + headName + " where pk_head = '" + pk_head + "' " + fixWhere;
            String gh = DBCrud.selectOne(getBaseContext(), sql);
            if(!ValueFormat.isNull(gh)){
                et_gh.setText(gh);
            }

            Button dialog_ok = (Button) dlgView.findViewById(R.id.dialog_ok);
            Button dialog_return = (Button) dlgView.findViewById(R.id.dialog_return);

            dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK does not close the dialog directly. onDialogOk validates the input first
                    // and closes it only when the input passes.
                    onDialogOk(getQuDialog, headName, body, head, headInfo, blback, fixWhere);
                }
            });
            dialog_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getQuDialog.dismiss();
                }
            });
            getQuDialog.setContentView(dlgView);
            getQuDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getQuDialog.show();
            return;
        } else if (("wqb88qam".equals(customcode) || "wxpjwn9h".equals(customcode))&&("4331_4Csave".equals(head.get("commitbilltype")) || "30_4Csave".equals(head.get("commitbilltype")))) {
            final String pk_head = head.get("pk_head");
            final Dialog getQuDialog = new Dialog(CommitActivity.this, R.style.Dialogtheme);
            LayoutInflater inflater = LayoutInflater.from(CommitActivity.this);
            View dlgView = inflater.inflate(R.layout.dialog_rwdd_commitinfo_qczx_zjhm, null);
            et_billno = (EditText) dlgView.findViewById(R.id.et_billno);
            dlgView.findViewById(R.id.linear_billno).setVisibility(View.VISIBLE);
            dlgView.findViewById(R.id.linear_gh).setVisibility(View.GONE);

            // A logistics bill number stored earlier in cLogisticsBillNo is shown again.
            String sql = "select cLogisticsBillNo from " + headName + " where pk_head = '" + pk_head + "' " + fixWhere;
            String logisticsBillNo = DBCrud.selectOne(getBaseContext(), sql);
            if(!ValueFormat.isNull(logisticsBillNo)){
                et_billno.setText(logisticsBillNo);
            }

            Button dialog_ok = (Button) dlgView.findViewById(R.id.dialog_ok);
            Button dialog_return = (Button) dlgView.findViewById(R.id.dialog_return);

            dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogOk(getQuDialog, headName, body, head, headInfo, blback, fixWhere);
                }
            });
            dialog_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getQuDialog.dismiss();
                }
            });
            getQuDialog.setContentView(dlgView);
            getQuDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getQuDialog.show();
            return;

        }
        final String pk_head = head.get("pk_head");
        final Dialog selectDialog = new Dialog(CommitActivity.this, R.style.Dialogtheme);
        LayoutInflater inflater = LayoutInflater.from(CommitActivity.this);
        View dlgView = inflater.inflate(R.layout.dialog_rwdd_commitinfo, null);
        // The stored transaction type is preferred. When it is empty, the default comes from the
        // bill-type code that onTypeDisplay maps to this commit type.
        String sql = "select cdispatcherid from " + headName + " where pk_head = '" + pk_head + "' " + fixWhere;
        String dispatcherId = DBCrud.selectOne(getBaseContext(), sql);

        if(ValueFormat.isNull(dispatcherId)){
            //关联交易类型--取ref_id
            String alSta = "select pk_billtypeid from mapp_bd_billtype where billtypecode = '" + onTypeDisplay(head.get("commitbilltype")).get("billtypecode") + "'";
            HashMap<String, String> map = DBCrud.selectOneRow(getBaseContext(), alSta);
            dispatcherId = map.get("pk_billtypeid");
        }


        ly_rdcl = (LinearLayout)dlgView.findViewById(R.id.ly_rdcl);
        tv_rdcl = (TextView) dlgView.findViewById(R.id.tv_rdcl);
        et_rdcl = (EditText) dlgView.findViewById(R.id.et_rdcl);
        // Opens the transaction-type tree, request 80. getTreeType wins when it is not empty;
        // otherwise the tree type from onTypeDisplay is used.
        et_rdcl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //交易类型refer
                Intent i = new Intent();
                i.setClass(CommitActivity.this, PubTreeActivity.class);
                String treeType = ValueFormat.isNull(getTreeType()) ? onTypeDisplay(head.get("commitbilltype")).get("TreeType"): getTreeType();

                i.putExtra("treetype", treeType);
                startActivityForResult(i, 80);
            }
        });

        // For these tenants the row is relabelled as a receiving transaction. The value it holds
        // is the same.
        if("clqhya0p".equals(customcode) || "g9exe6pl".equals(customcode)){
            tv_rdcl.setText(getResources().getString(R.string.receiving_transaction));
            et_rdcl.setHint(getResources().getString(R.string.please_receiving_transaction));
        }

        //转换类型
        layout_conversionType = (LinearLayout) dlgView.findViewById(R.id.layout_conversionType);
        conversion_type = (Spinner) dlgView.findViewById(R.id.conversion_type);
        // Only 4N_save shows the conversion spinner, with two choices. Its selection becomes
        // conversionType in onDialogOk, and the transaction-type field is disabled for this type.
        if ("4N_save".equals(head.get("commitbilltype"))) {
            if(layout_conversionType != null){
                layout_conversionType.setVisibility(View.VISIBLE);
            }

            if (conversion_type != null) {
                conversion_type.setOnItemSelectedListener(this);
                conversion_type.setPopupBackgroundResource(R.drawable.shape_dialog);
                conversion_type.setDropDownVerticalOffset(dp2px(5));
                ArrayList<String> adaplist = new ArrayList<String>();
                adaplist.add(getResources().getString(R.string.my_ydy));
                adaplist.add(getResources().getString(R.string.my_ddy));

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_select, adaplist);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                conversion_type.setAdapter(dataAdapter);
            }
            // For the ZZXTZH bill, a conversionType already on the head fixes the spinner: "1"
            // selects the first entry, "2" the second. Either way the spinner is locked.
            if ("ZZXTZH".equals(head.get("pk_head"))) {
                if ("1".equals(head.get("conversionType"))) {
                    conversion_type.setSelection(0);
                    conversion_type.setEnabled(false);
                } else if ("2".equals(head.get("conversionType"))) {
                    conversion_type.setSelection(1);
                    conversion_type.setEnabled(false);
                }
            }
            et_rdcl.setEnabled(false);
        }

        // With a known type, the tag gets the id and the visible name is looked up only when a
        // tree type is known. A tag without a name still counts in onDialogOk, which checks only
        // the tag.
        if (!ValueFormat.isNull(dispatcherId)) {
            et_rdcl.setTag(dispatcherId);
            String treeType = ValueFormat.isNull(getTreeType()) ? onTypeDisplay(head.get("commitbilltype")).get("TreeType"): getTreeType();
            if(!ValueFormat.isNull(treeType)){
                et_rdcl.setText(RefDBCrud.getNameByID(this, treeType, null, dispatcherId));
            }
        } else {
            // Fixed pk_head values pick a parent bill type, and the default child of that parent
            // becomes the type. 4455_4Dsave shares the 4D parent with ZZCLCK. Any other case
            // leaves pk_billtype empty.
            String pk_billtype = "";
            if ("ZZQTRK".equals(pk_head)) {
                pk_billtype = "4A";
            } else if ("ZZQTCK".equals(pk_head)) {
                pk_billtype = "4I";
            } else if ("ZZCCP".equals(pk_head)) {
                pk_billtype = "46";
            } else if ("ZZCLCK".equals(pk_head) || "4455_4Dsave".equals(head.get("commitbilltype"))) {
                pk_billtype = "4D";
            } else if ("ZZCGRK".equals(pk_head)) {
                pk_billtype = "15";
            } else if ("ZZXTZH".equals(pk_head) || "ZZZZCX".equals(pk_head)) {
                pk_billtype = "70";
            }

            String treeSql = "select pk_billtypeid from mapp_bd_billtype where parentbilltype = '" + pk_billtype + "' and is_default = '1'";
            // For ZZZZCX, the child is chosen by name, assembly or disassembly, from the head's
            // isAssembly flag. The spinner is cut to the single my_ydd entry, which onDialogOk
            // turns into conversionType "3".
            if("ZZZZCX".equals(pk_head)){
                String isAssembly = head.get("isAssembly");
                treeSql = "Y".equals(isAssembly) ? "select pk_billtypeid from mapp_bd_billtype where parentbilltype = '" + pk_billtype + "' and billtypename = '组装'" : "select pk_billtypeid from mapp_bd_billtype where parentbilltype = '" + pk_billtype + "' and billtypename = '拆卸'";

                if(conversion_type != null){
                    ArrayList<String> adaplist = new ArrayList<String>();
                    adaplist.add(getResources().getString(R.string.my_ydd));
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_select, adaplist);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    conversion_type.setAdapter(dataAdapter);
                }

            }

            HashMap<String, String> treecode = DBCrud.selectOneRow(getBaseContext(), treeSql);
            // With no default row, the tag stays empty and onDialogOk asks the user to pick a
            // type.
            if(treecode != null && treecode.size() >0){
                et_rdcl.setTag(treecode.get("pk_billtypeid"));
                if(!ValueFormat.isNull(getTreeType())){
                    et_rdcl.setText(RefDBCrud.getNameByID(this, getTreeType(), null,treecode.get("pk_billtypeid")));
                }
            }
        }
        //供应商编码
        layout_supplier = (LinearLayout) dlgView.findViewById(R.id.layout_supplier);
        et_supplier = (EditText) dlgView.findViewById(R.id.et_supplier);

        //币种编码
        layout_currency = (LinearLayout) dlgView.findViewById(R.id.layout_currency);
        et_currency = (EditText) dlgView.findViewById(R.id.et_currency);

        //领料员
        layout_lingliaoyuan = (LinearLayout) dlgView.findViewById(R.id.layout_lingliaoyuan);
        et_lingliaoyuan = (EditText) dlgView.findViewById(R.id.et_lingliaoyuan);
        tv_lingliaoyuan = (TextView) dlgView.findViewById(R.id.tv_lingliaoyuan);
        // Inbound screens and the ZZQTCK bill label the person field as salesperson; all others as
        // material receiver.
        if (getCRKFlag() == Constans.RKFLAG) {
            tv_lingliaoyuan.setText(R.string.receiving_yewuyuan);
            et_lingliaoyuan.setHint(R.string.please_receiving_yewuyuan);
        } else if ("ZZQTCK".equals(pk_head)) {
            tv_lingliaoyuan.setText(R.string.receiving_yewuyuan);
            et_lingliaoyuan.setHint(R.string.please_receiving_yewuyuan);
        } else {
            tv_lingliaoyuan.setText(R.string.receiving_lingliaoyuan);
            et_lingliaoyuan.setHint(R.string.please_receiving_lingliaoyuan);
        }

        // A cbizid on the head is a person code. The matching person fills the field and sets the
        // head's cdptvid to that person's department, which the department field shows a few lines
        // later.
        if (!ValueFormat.isNull(head.get("cbizid"))) {
            sql = "select * from mapp_bd_psndoc where psncode = '" + head.get("cbizid") + "'";
            HashMap<String, String> psn = DBCrud.selectOneRow(this, sql);
            if (psn != null) {
                et_lingliaoyuan.setTag(psn.get("pk_psndoc"));
                et_lingliaoyuan.setText(psn.get("psnname"));
                head.put("cdptvid",psn.get("pk_deptdoc"));
            }
        } else {
            // Without a head value, the first body row's cbizid is used the same way. No match
            // leaves the field empty.
            sql = "select cbizid,cbizname from mapp_scm_general_b where pk_head = '" + pk_head + "' " + fixWhere;
            HashMap<String, String> bparam = DBCrud.selectOneRow(this, sql);
            if (bparam != null && !ValueFormat.isNull(bparam.get("cbizid"))) {
                sql = "select * from mapp_bd_psndoc where psncode = '" + bparam.get("cbizid") + "'";
                HashMap<String, String> psn = DBCrud.selectOneRow(this, sql);
                if (psn != null) {
                    et_lingliaoyuan.setTag(psn.get("pk_psndoc"));
                    et_lingliaoyuan.setText(psn.get("psnname"));
                    head.put("cdptvid",psn.get("pk_deptdoc"));
                }
            }
        }

        //领料部门
        layout_dept = (LinearLayout) dlgView.findViewById(R.id.layout_dept);
        et_lldept = (EditText) dlgView.findViewById(R.id.et_lldept);
        //备注
        layout_beizhu = (LinearLayout) dlgView.findViewById(R.id.layout_beizhu);
        et_beizhu = (EditText) dlgView.findViewById(R.id.et_beizhu);
        // These commit types show notes, person and department, and their values are written to
        // the header in onDialogOk. Other types keep those rows in their layout state.
        if ("4D_save".equals(head.get("commitbilltype")) || "4I_save".equals(head.get("commitbilltype"))
                || "4A_save".equals(head.get("commitbilltype")) || "46_save".equals(head.get("commitbilltype"))
                || "45save".equals(head.get("commitbilltype")) || "4Ctsave".equals(head.get("commitbilltype"))
                || "4N_save".equals(head.get("commitbilltype"))) {

            if (layout_beizhu != null) {
                layout_beizhu.setVisibility(View.VISIBLE);
            }
            if (et_beizhu != null) {
                et_beizhu.setText(head.get("vnote"));
            }

            if (layout_lingliaoyuan != null) {
                layout_lingliaoyuan.setVisibility(View.VISIBLE);
            }
            if (et_lingliaoyuan != null) {
                // Request 84 passes the department tag as a filter, so only that department's
                // people are listed.
                et_lingliaoyuan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //人员refer
                        Intent i = new Intent();
                        i.setClass(CommitActivity.this, PubTreeActivity.class);
                        i.putExtra("treetype", RefDBCrud.REF_PSN);
                        i.putExtra("strwhere", ValueFormat.strToStr(et_lldept.getTag()));
                        startActivityForResult(i, 84);
                    }
                });
            }

            if (layout_dept != null) {
                layout_dept.setVisibility(View.VISIBLE);
            }
            if (et_lldept != null) {
                // Request 85 lists departments of the current organisation. The department is
                // prefilled from the head's cdptvid, which may have been set just above from the
                // person.
                et_lldept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //领料部门refer
                        Intent i = new Intent();
                        i.setClass(CommitActivity.this, PubTreeActivity.class);
                        i.putExtra("treetype", RefDBCrud.REF_DEPT);
                        i.putExtra("strwhere", Pfxx.getPk_org());
                        startActivityForResult(i, 85);
                    }
                });

                et_lldept.setTag(head.get("cdptvid"));
                et_lldept.setText(RefDBCrud.getNameByID(this, RefDBCrud.REF_DEPT, null, head.get("cdptvid")));
            }
            // Only 45save shows supplier (request 86) and currency (request 87), and onDialogOk
            // requires both for this type.
            if ("45save".equals(head.get("commitbilltype"))) {
                if (layout_supplier != null) {
                    layout_supplier.setVisibility(View.VISIBLE);
                }
                if (et_supplier != null) {
                    et_supplier.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //供应商refer
                            Intent i = new Intent();
                            i.setClass(CommitActivity.this, PubTreeActivity.class);
                            i.putExtra("treetype", RefDBCrud.REF_SUPPLIER);
                            i.putExtra("strwhere", Pfxx.getPk_org());
                            startActivityForResult(i, 86);
                        }
                    });
                }

                if (layout_currency != null) {
                    layout_currency.setVisibility(View.VISIBLE);
                }
                if (et_currency != null) {
                    et_currency.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //币种refer
                            Intent i = new Intent();
                            i.setClass(CommitActivity.this, PubTreeActivity.class);
                            i.putExtra("treetype", RefDBCrud.REF_CURRTYPE);
                            i.putExtra("strwhere", Pfxx.getPk_org());
                            startActivityForResult(i, 87);
                        }
                    });
                }
            }
            // 4Ctsave shows currency only, and it is optional there.
            if ("4Ctsave".equals(head.get("commitbilltype"))) {
                if (layout_currency != null) {
                    layout_currency.setVisibility(View.VISIBLE);
                }
                if (et_currency != null) {
                    et_currency.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //币种refer
                            Intent i = new Intent();
                            i.setClass(CommitActivity.this, PubTreeActivity.class);
                            i.putExtra("treetype", RefDBCrud.REF_CURRTYPE);
                            i.putExtra("strwhere", Pfxx.getPk_org());
                            startActivityForResult(i, 87);
                        }
                    });
                }
            }
        }

        // For these tenants, sales outbound types hide the transaction type and show the weighing
        // row instead. onDialogOk saves the weight as vdef3 and skips the transaction-type check.
        if (("dxrqgy6f".equals(customcode) || "f5fe7ej6".equals(customcode)) && ("B2Cfh_save".equals(head.get("commitbilltype")) || "B2Cfh_save".equals(head.get("commitbilltype")) || "30_4Csave".equals(head.get("commitbilltype")) || "4331_4Csave".equals(head.get("commitbilltype")) || "4Csave".equals(head.get("commitbilltype")))) {
            ly_rdcl.setVisibility(View.GONE);
            layout_chengzhong=(LinearLayout) dlgView.findViewById(R.id.layout_chengzhong);
            layout_chengzhong.setVisibility(View.VISIBLE);
            btn_weigh = (Button) dlgView.findViewById(R.id.btn_weigh);
            btn_weigh.setVisibility(View.VISIBLE);
            et_chengzhong = (EditText) dlgView.findViewById(R.id.et_chengzhong);
            et_chengzhong.setText("0.0");
            // The button text follows the connection state, so a scale still connected from an
            // earlier dialog shows the disconnect text.
            if (_socket == null) {
                btn_weigh.setText("称重");
            } else {
                btn_weigh.setText("断开称重");
            }
            btn_weigh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDialogWeigh();
                }
            });
        }
        //只显示备注，交易类型按单据类型取默认值
        if(("z7nomtvi".equals(customcode) || "wxpjwn9h".equals(customcode) || "z221c6lc".equals(customcode)) &&
                ("SF4RJsave".equals(head.get("commitbilltype")) || "4Rsave".equals(head.get("commitbilltype")) || "4RJsave".equals(head.get("commitbilltype")))){

            // For these tenants and types only the notes stay visible. The hidden transaction type
            // is then filled below so that onDialogOk's type check passes.
            if(ly_rdcl != null){
                ly_rdcl.setVisibility(View.GONE);
            }
            if(layout_conversionType != null){
                layout_conversionType.setVisibility(View.GONE);
            }
            if(layout_supplier != null){
                layout_supplier.setVisibility(View.GONE);
            }
            if(layout_currency != null){
                layout_currency.setVisibility(View.GONE);
            }
            if(layout_dept != null){
                layout_dept.setVisibility(View.GONE);
            }
            if(layout_lingliaoyuan != null){
                layout_lingliaoyuan.setVisibility(View.GONE);
            }
            if(layout_beizhu != null){
                layout_beizhu.setVisibility(View.VISIBLE);
            }
            if(et_beizhu != null){
                et_beizhu.setText(head.get("vnote"));
            }


            if(et_rdcl != null ){
                // A type that is already set is kept. Otherwise 4RJsave gets A13001's id, and
                // 4Rsave and SF4RJsave both get A13002's id. With no matching row, the tag stays
                // empty and the OK check fails.
                String pk_billtypeid = ValueFormat.strToStr(et_rdcl.getTag());
                if(ValueFormat.isNull(pk_billtypeid)){
                    String billtypecode = "4RJsave".equals(head.get("commitbilltype")) ? "A13001" : "A13002";
                    sql = "select pk_billtypeid from mapp_bd_billtype where billtypecode = '" + billtypecode + "'";

                    HashMap<String, String> map = DBCrud.selectOneRow(this, sql);
                    if(map != null && map.size() >0){
                        et_rdcl.setTag(map.get("pk_billtypeid"));
                    }
                }
            }

        }


        Button dialog_ok = (Button) dlgView.findViewById(R.id.dialog_ok);
        Button dialog_return = (Button) dlgView.findViewById(R.id.dialog_return);

        dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same onDialogOk entry point as the tenant layouts; its branch is picked
                // again from the tenant and commit type.
                onDialogOk(selectDialog, headName, body, head, headInfo, blback, fixWhere);
            }
        });

        dialog_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog.dismiss();
            }
        });
        selectDialog.setContentView(dlgView);
        selectDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        selectDialog.show();
    }

    /**
     * Maps a commit type to the bill-type code used for the default transaction type and to the
     * reference tree used by the picker. An unknown type yields empty strings for both, and
     * callers fall back or skip on empty values.
     */
    protected HashMap<String, String> onTypeDisplay(String commitBillType) {
        HashMap<String, String> map = new HashMap<String, String>();
        String typecode = "";
        String treeType = "";
        if ("21_45save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CGRKTYPE;
            typecode = "A15001";
        } else if ("23_45save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CGRKTYPE;
            typecode = "A15001";
        } else if ("21_45tsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CGRKTYPE;
            typecode = "A15001";
        } else if ("45save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CGRKTYPE;
            typecode = "A15001";
        } else if ("WGJ21_45save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CGRKTYPE;
            typecode = "A15001";
        } else if ("4Y_4Esave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_DBRKLLTYPE;
            typecode = "A07001";
        } else if ("SF4Y_4Esave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_DBRKLLTYPE;
            typecode = "A07001";
        } else if ("30_4Csave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_XSCBILLTYPE;
            typecode = "A30001";
        } else if ("4331_4Csave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_XSCBILLTYPE;
            typecode = "A30001";
        } else if ("4Csave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_XSCBILLTYPE;
            typecode = "A30001";
        } else if ("4331_4N_4Csave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_XSCBILLTYPE;
            typecode = "A30001";
        } else if ("30_Yhsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_XSCBILLTYPE;
            typecode = "A30001";
        } else if ("5X_4Ysave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_DBCKLLTYPE;
            typecode = "A09001";
        } else if ("SF5X_4Ysave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_DBCKLLTYPE;
            typecode = "A09001";
        } else if ("4455_4Dsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CLBILLTYPE;
            typecode = "A19001";
        } else if ("4455_4Dsave_TL".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CLBILLTYPE;
            typecode = "A19001";
        } else if ("55A2_4Dsave_TL".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CLBILLTYPE;
            typecode = "A19001";
        } else if ("4455_4Isave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CLBILLTYPE;
            typecode = "A10001";
        } else if ("55A2_4Dsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_QTCBILLTYPE;//refid
            typecode = "A19001";
        } else if ("55A2_46save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CCPBILLTYPE;//refid
            typecode = "A18001";
        } else if ("61_4Dsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CLBILLTYPE;//refid
            typecode = "A19001";
        } else if ("55A2_55A4save".equals(commitBillType)) {
            treeType = RefDBCrud.REF_WGBGTYPE;//refid
            typecode = "RF001";
        } else if ("55A4_46fpsave".equals(commitBillType)) {
            treeType = RefDBCrud.REF_CCPBILLTYPE;//refid
            typecode = "A18001";
        }

        map.put("billtypecode", typecode);
        map.put("TreeType", treeType);
        return map;
    }


    /**
     * Subclasses return true to skip the quantity checks in onSubmit.
     */
    public boolean isHomeMade() {
        return false;
    }

    /**
     * Grouping fields passed to JsonInfo when the upload is built. The base class passes null.
     */
    public String[] getGroupField() {
        return null;
    }

    /**
     * Extra check for 4N_save only, with access to the head, body rows and detail rows, including
     * any component rows added. Returning false cancels the submit.
     */
    protected boolean checkCommitData(HashMap<String, String> head,

            List<HashMap<String, String>> bodylst,

            List<HashMap<String, String>> mxlst) throws Exception{
    	return true;
    }

    /**
     * Called with a successful reply before local rows are deleted. It runs outside the cleanup
     * transaction.
     */
    protected void beforeSuccSubmit(ReturnXmlVO vo) {

    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Cancelled pickers change nothing. super.onActivityResult still runs for every request
        // code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 80) {
                String id = data.getStringExtra("pk_id");
                String code = data.getStringExtra("code");
                String name = data.getStringExtra("name");
                // The picked type sets the tag used as cdispatcherid. Its code or name also resets
                // the spinner: assembly or disassembly leave only my_ydd ("3"); material or batch
                // conversion give the two-entry list ("1" or "2").
                et_rdcl.setText(name);
                et_rdcl.setTag(id);

                //判断虚拟交易类型
                if ("A70003".equals(code) || "组装".equals(name) ||"A70004".equals(code) || "拆卸".equals(name)) {
                    if(conversion_type != null){
                        ArrayList<String> adaplist = new ArrayList<String>();
                        adaplist.add(getResources().getString(R.string.my_ydd));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_select, adaplist);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        conversion_type.setAdapter(dataAdapter);
                    }

                } else if ("A70001".equals(code) || "物料转换".equals(name) ||"A70002".equals(code) || "批次号转换".equals(name) ) {
                    if(conversion_type != null){
                        ArrayList<String> adaplist = new ArrayList<String>();
                        adaplist.add(getResources().getString(R.string.my_ydy));
                        adaplist.add(getResources().getString(R.string.my_ddy));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_select, adaplist);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        conversion_type.setAdapter(dataAdapter);
                    }

                }
            } else if (requestCode == 84) {
                // A picked person fills the field. When the department is still empty, it is
                // filled from that person's record, keeping person and department consistent.
                String id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                et_lingliaoyuan.setText(name);
                et_lingliaoyuan.setTag(id);
                if (ValueFormat.isNull(et_lldept.getText())) {
                    String sql = "select * from mapp_bd_psndoc where pk_psndoc = '" + id + "'";
                    HashMap<String, String> psnMap = DBCrud.selectOneRow(this, sql);
                    if (psnMap != null && psnMap.size() > 0) {
                        et_lldept.setText(psnMap.get("deptname"));
                        et_lldept.setTag(psnMap.get("pk_deptdoc"));
                    }
                }

            } else if (requestCode == 85) {
                // Changing the department clears the person, because the person picker is filtered
                // by department and the old choice may not belong to the new one.
                String id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                et_lldept.setText(name);
                et_lldept.setTag(id);
                et_lingliaoyuan.setText("");
                et_lingliaoyuan.setTag("");
            } else if (requestCode == 86) {
                String id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                et_supplier.setTag(id);
                et_supplier.setText(name);
            } else if (requestCode == 87) {
                // The currency picker also returns rounding and digit settings. They are kept in
                // fields until onDialogOk writes them into the header.
                String id = data.getStringExtra("pk_id");
                String name = data.getStringExtra("name");
                et_currency.setTag(id);
                et_currency.setText(name);
                moneyRount = data.getStringExtra("moneyRount");
                priceRount = data.getStringExtra("priceRount");
                priceDigit = data.getStringExtra("priceDigit");
                moneyDigit = data.getStringExtra("moneyDigit");
            }

            else if (requestCode == 99) {
                // 获得蓝牙MAC地址
                String address = data.getExtras()
                        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                // The address from DeviceListActivity selects the remote device, and an RFCOMM
                // socket to the serial-port service is created.
                _device = _bluetooth.getRemoteDevice(address);

                try {
                    _socket = _device.createRfcommSocketToServiceRecord(UUID
                            .fromString(MY_UUID));
                } catch (IOException e) {
                    // If the socket cannot be created, the user is told and _socket keeps its old
                    // value.
                    toastMessage(getResources().getString(R.string.msg_lyljsb));
                    return;
                }

                // 建立连接
                try {
                    // connect runs synchronously in this callback. Only on success does the button
                    // switch to the disconnect text.
                    _socket.connect();
                    btn_weigh.setText("断开称重");
                    toastMessage("连接"
                            + _device.getName() + "成功！");
                } catch (IOException e) {
                    try {
                        toastMessage("连接失败");
                        // A failed connection closes and clears the socket, so the next press of
                        // the weigh button opens device selection again.
                        _socket.close();
                        _socket = null;
                    } catch (IOException ee) {
                        toastMessage("连接失败");
                    }

                    return;
                }

                // 打开接收线程
                connectedThread = new ConnectedThread(_socket);
                // A new reading thread is started for each successful connection. Its listener
                // only acts on received data; send callbacks and errors are ignored.
                connectedThread.start();
                connectedThread.setOnSendReceiveDataListener(new ConnectedThread.OnSendReceiveDataListener() {
                    @Override
                    public void onSendDataSuccess(byte[] bytes_datas) {
                    }

                    @Override
                    public void onSendDataError(byte[] bytes_errorData, String error) {
                    }

                    @Override
                    public void onReceiveDataSuccess(String data) {
                        Log.e("重量！！！！！",data);
                        // Incoming text is split into CRLF-separated lines. A line containing "+"
                        // is cut to the text after "wn". A line containing "kg", once start is
                        // above 0, gives the text before "kg". For example, "+wn12.5kg" gives
                        // start 3 and the weight "12.5". Without "wn", start becomes 1 and only
                        // the first character is cut.
                        String[] lines = data.split("\r\n");
                        String weight_str = "";
                        int start = 0;
                        for(String line:lines){
                            if(line.indexOf("+")>=0){
                                start = line.indexOf("wn");
                                start = start+2;
                                line = line.substring(start);
                            }
                            if(line.indexOf("kg")>=0&&start>0){
                                weight_str = line.substring(0, line.indexOf("kg"));
                                Message msg = new Message();
                                msg.obj = weight_str;
                                // The number is normalised and stored in fmsg before the message
                                // is sent, because handleMessage reads fmsg rather than the
                                // message. Only the first line with a weight in each chunk is
                                // used.
                                fmsg = ValueFormat.objToNumberStr(weight_str);
                                handler.sendMessage(msg);
                                break;
                            }
                        }


                    }

                    @Override
                    public void onReceiveDataError(String error) {

                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        //关闭电子秤的连接，接收线程随之结束
        if (_socket != null) {
            // Closing the scale socket when the activity is destroyed releases the connection even
            // if the user never pressed disconnect. Errors on close are ignored and the field is
            // cleared.
            try {
                _socket.close();
            } catch (IOException e) {
            }
            _socket = null;
        }
        super.onDestroy();
    }

    /**
     * Toast输出
     *
     * @param msg
     */
    public void toastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside a quoted SQL literal. For example, a'b
        // becomes a''b, and null stays null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Runs when OK is pressed. It checks the input, writes it to the header row of this bill,
     * mirrors it into head for onSubmit and closes the dialog. It returns false, leaving the
     * dialog open, when a required value is missing. The tenant and type conditions must match
     * showChooseDlg, since each branch reads only the widgets that layout created.
     */
    public boolean onDialogOk(Dialog selectDialog, String headName, String body, HashMap<String, String> head, HashMap<String, String> headInfo, Boolean blback, String fixWhere) {
        String customcode = SharedPreferenceUtil.getStringData("tenantId");
        //全程追溯柜号
        if (("xwadzfy7".equals(customcode) || "wxpjwn9h".equals(customcode)) && "QCZXsave".equals(head.get("commitbilltype")) && !"Y".equals(head.get("isct"))) {
            // The cabinet number is required. It is saved to vdef5 both in the table and in head.
            String gh = ValueFormat.strToStr(et_gh.getText());
            if (gh == null || "".equals(gh)) {
                Toast.makeText(this, "请输入柜号！", Toast.LENGTH_SHORT).show();
                return false;
            }

            selectDialog.dismiss();

            String sql = "update " + headName + " set vdef5='" + escapeSql(gh) + "' where pk_head = '" + head.get("pk_head") + "' " + fixWhere;
            DBCrud.execSql(this,sql);
            head.put("vdef5", gh);

            return true;
        } else if (("wqb88qam".equals(customcode) || "wxpjwn9h".equals(customcode)) && ("4331_4Csave".equals(head.get("commitbilltype")) || "30_4Csave".equals(head.get("commitbilltype")))) {
            // The logistics bill number is required. It is saved to cLogisticsBillNo both in the
            // table and in head.
            String logisticsBillNo = ValueFormat.strToStr(et_billno.getText());
            if (logisticsBillNo == null || "".equals(logisticsBillNo)) {
                Toast.makeText(this, "请输入物流单号！", Toast.LENGTH_SHORT).show();
                return false;
            }

            selectDialog.dismiss();

            String sql = "update " + headName + " set cLogisticsBillNo='" + escapeSql(logisticsBillNo) + "' where pk_head = '" + head.get("pk_head") + "' " + fixWhere;
            DBCrud.execSql(this,sql);
            head.put("cLogisticsBillNo", logisticsBillNo);

            return true;
        }else if (("dxrqgy6f".equals(customcode) || "f5fe7ej6".equals(customcode)) && ("B2Cfh_save".equals(head.get("commitbilltype")) ||"B2Cfh_save".equals(head.get("commitbilltype")) || "30_4Csave".equals(head.get("commitbilltype")) || "4331_4Csave".equals(head.get("commitbilltype")) || "4Csave".equals(head.get("commitbilltype")))) {
            // The weight text from the scale field, possibly edited by hand, is saved as vdef3.
            // This branch requires no transaction type.
            String sql = "update " + headName + " set vdef3='" + escapeSql("" + et_chengzhong.getText()) + "' where pk_head = '" + head.get("pk_head") + "' " + fixWhere;
            DBCrud.execSql(this,sql);
            head.put("vdef3", "" + et_chengzhong.getText());
        } else {
            String pk_head = head.get("pk_head");
            // An empty transaction-type tag blocks confirmation. The tag is set by the picker, by
            // the stored or default type, or by the tenant notes-only default.
            String dispatcherid = et_rdcl.getTag() == null ? "" : et_rdcl.getTag().toString();
            if (dispatcherid == null || "".equals(dispatcherid)) {
                Toast.makeText(this, getResources().getString(R.string.msg_qxzsflb), Toast.LENGTH_SHORT).show();
                return false;
            }


            if (("z7nomtvi".equals(customcode) || "wxpjwn9h".equals(customcode)|| "z221c6lc".equals(customcode)) && ("SF4RJsave".equals(head.get("commitbilltype")) || "4Rsave".equals(head.get("commitbilltype"))|| "4RJsave".equals(head.get("commitbilltype")))) {
                if (et_beizhu != null) {
                    String beizhu = ValueFormat.strToStr(et_beizhu.getText().toString());
                    // Notes are written to the table only when head already has a vnote key, but
                    // head always gets the new text.
                    if(head.containsKey("vnote")){
                        String sql = "update " + headName + " set vnote='" + escapeSql(beizhu) + "' where pk_head = '" + pk_head + "' " + fixWhere;
                        DBCrud.execSql(this,sql);
                    }
                    head.put("vnote", beizhu);
                }
            }


            if ("4D_save".equals(head.get("commitbilltype")) || "4I_save".equals(head.get("commitbilltype"))
                    || "4A_save".equals(head.get("commitbilltype")) || "46_save".equals(head.get("commitbilltype"))
                    || "45save".equals(head.get("commitbilltype")) || "4Ctsave".equals(head.get("commitbilltype"))
                    || "4N_save".equals(head.get("commitbilltype"))) {

                String lingliaoyuanbm = ValueFormat.strToStr(et_lingliaoyuan.getTag());
                String lingliaobm = ValueFormat.strToStr(et_lldept.getTag());
                String beizhu = ValueFormat.strToStr(et_beizhu.getText().toString());

                String et_gys = "";
                String et_bz = "";
                // 4A_save and 45save read supplier and currency. Only 45save requires them. Other
                // types send empty strings for both, and 4Ctsave reads only currency.
                if ("4A_save".equals(head.get("commitbilltype"))||"45save".equals(head.get("commitbilltype"))) {
                    et_gys = ValueFormat.strToStr(et_supplier.getTag());
                    et_bz = ValueFormat.strToStr(et_currency.getTag());
                    if("45save".equals(head.get("commitbilltype"))){
                        if (et_gys == null || "".equals(et_gys)) {
                            Toast.makeText(this, getResources().getString(R.string.supplier_primary_hint)+"!", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        if (et_bz == null || "".equals(et_bz)) {
                            Toast.makeText(this, getResources().getString(R.string.mx_currency_hint)+"!", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                }
                if ("4Ctsave".equals(head.get("commitbilltype"))) {
                    et_bz = ValueFormat.strToStr(et_currency.getTag());
                }

                //转换类型
                String conversiontype = "";
                String mc_type = "";
                if("4N_save".equals(head.get("commitbilltype"))){
                    // For 4N_save, the single my_ydd entry gives "3"; otherwise position 0 gives
                    // "1" and position 1 gives "2". mcType comes from the picked type's name:
                    // material conversion "1", batch "2", assembly "3", disassembly "4", any other
                    // "".
                    if(getResources().getString(R.string.my_ydd).equals(conversion_type.getSelectedItem())){
                        conversiontype = "3";
                    }else {
                        conversiontype =  "" +  (conversion_type.getSelectedItemPosition() + 1);
                    }

                    String type = ValueFormat.strToStr(et_rdcl.getText());
                    if("物料转换".equals(type) ){
                        mc_type = "1";
                    }else if("批次号转换".equals(type) ){
                        mc_type = "2";
                    }else if("组装".equals(type) ){
                        mc_type = "3";
                    }else if("拆卸".equals(type) ){
                        mc_type = "4";
                    }
                }

                // All dialog values are written in one update and mirrored into head. Only the
                // notes go through escapeSql; the other values are ids and settings taken from
                // pickers.
                String sql = "update " + headName + " set cdptid='" + lingliaobm + "',cbizid='" + lingliaoyuanbm + "',"
                        + "vnote = '" + escapeSql(beizhu) + "',pk_supplier='" + et_gys + "',pk_currtype='" + et_bz + "'"
                        + ",moneyRount = '" + moneyRount + "',priceRount = '" + priceRount + "',priceDigit = '" + priceDigit + "'"
                        + ",moneyDigit = '" + moneyDigit+ "',conversionType = '" + conversiontype+ "',mcType = '" + mc_type
                        + "'  where pk_head = '" + pk_head + "' " + fixWhere;
                DBCrud.execSql(this,sql);
                head.put("cbizid", lingliaoyuanbm);
                head.put("cdptid", lingliaobm);
                head.put("vnote", beizhu);
                head.put("pk_supplier", et_gys);
                head.put("pk_currtype", et_bz);
                head.put("moneyRount", moneyRount);
                head.put("priceRount", priceRount);
                head.put("priceDigit", priceDigit);
                head.put("moneyDigit", moneyDigit);
                head.put("conversionType", conversiontype);
                head.put("mcType", mc_type);
            }


            //业务类型刷新
            selectDialog.dismiss();

            // The chosen type is saved as cdispatcherid and also put into vtrantypecode. Because
            // vtrantypecode is then not empty, onSubmit keeps it and skips its own mapping.
            String sql = "update " + headName + " set cdispatcherid='" + dispatcherid + "' where pk_head = '" + pk_head + "' " + fixWhere;
            DBCrud.execSql(this,sql);
            head.put("cdispatcherid", dispatcherid);

            head.put("vtrantypecode", dispatcherid);

        }
        return true;
    }

    public void onDialogWeigh() {
        //称重重量
        if (!_bluetooth.isEnabled()) {
            // Toggles the scale connection. With Bluetooth off it only shows a toast. With no
            // socket it opens device selection (request 99), whose result connects. Otherwise it
            // disconnects.
            Toast.makeText(CommitActivity.this, " 打开蓝牙中...", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (_socket == null) {

            Intent serverIntent = new Intent(CommitActivity.this,
                    DeviceListActivity.class); // 选择蓝牙设备
            startActivityForResult(serverIntent,
                    99);

        } else {
            try {
                // Disconnecting waits two seconds on the calling thread before the button is reset
                // and the socket closed. Clearing _socket makes the next press start device
                // selection again.
                bRun = false;
                Thread.sleep(2000);
                btn_weigh.setText("称重");
                _socket.close();
                _socket = null;
            } catch (IOException e) {
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

    }

    private int dp2px(int dp) {
        // Converts density-independent pixels with the screen metrics. For example, 5 dp at
        // density 2.0 gives 10 px, which is used as the spinner drop-down offset.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * 根据交易类型，调用相应的参照树
     *5X入库和出库的关联交易类型区分
     * @return
     */
    public String getTreeType () {
        // A tree type is chosen only for the NC5X and U8C versions: inbound screens, or any screen
        // flagged inbound, get the inbound list, and all others the outbound list. Other versions
        // get "", and callers then use the tree type from onTypeDisplay.
        if (Pfxx.NC5X.equals(Pfxx.getVersion())||Pfxx.U8C.equals(Pfxx.getVersion())) {
            if(this instanceof RkRwddActivity || this instanceof RkRwddCollectActivity || getCRKFlag() == Constans.RKFLAG){

                return RefDBCrud.REF_RKRDCL;
            }else {
                return RefDBCrud.REF_CKRDCL;
            }
        }


        return "";
    }

    /**
     * 获取表体中需要展示的字段的集合
     * @return
     */
    public ArrayList<String> getFields() {
        // Builds the ordered list of body columns to display: fixed material, batch, date, vendor,
        // state, customer and project columns, then vfree1 to vfree10, then pk_rack. A new list is
        // built on each call, so callers may change it.
        ArrayList<String> list = new ArrayList<String>();

        list.add("pk_material");
        list.add("cinvcode");
        list.add("cinvname");
        list.add("vbatchcode");
        list.add("dproducedate");
        list.add("vbatchcode");
        list.add("dexpirationdate");
        list.add("cvendorname");
        list.add("cvmivendername");
        list.add("cstateid");
        list.add("casscustid");
        list.add("cprojectid");
        list.add("serialcode");

        for (int i = 1; i <= 10; i ++) {
            list.add("vfree" + i);
        }
        list.add("pk_rack");


        return list;
    }
}
