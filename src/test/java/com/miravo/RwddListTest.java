/*
 * Drives the warehouse task-list screens (RkRwddActivity, CkRwddActivity and their shared
 * RwddActivity) under Robolectric, each test opening a screen through open() or AppDriver.start
 * and then acting through AppDriver. Results are read from the screen text, toasts, dialogs, the
 * intents a screen starts, the local tables through one(), or the received.log file under the
 * stub.dir system property. Tests that need bill details first call DownLoadData.downlodadByPage
 * for a pk_head. Tests that rewrite mapp_datamanager do so before the screen is started, so the
 * screen reads the changed rows.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.rwdd.CkRwddActivity;
import com.miravo.ui.rwdd.RkRwddActivity;
import com.miravo.ui.rwdd.RwddActivity;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.ui.rwdd.RwddCollectDetailActivity;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The task lists, opened from their menu entries' intents, against the ERP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RwddListTest {

    /**
     * The application context, set in setUp before any test body, used for every direct database
     * call.
     */
    private Context ctx;

    /**
     * Runs before every test, so each test starts from AppDriver.reset() and the stub's reset
     * command rather than from what an earlier test left behind.
     */
    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.stub("reset");
        ctx = RuntimeEnvironment.getApplication();
    }

    /** A menu entry opened by the demo user in this warehouse, with the intent MainActivity.switchContent sends. */
    static AppDriver open(Class<?> screen, String label, int id, String pk_stordoc) {
        // beanid travels as a string, so an int such as 11 becomes "11". The sign-in is handed to
        // start as a lambda rather than done here, so it runs as part of starting the screen.
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", label)
                .putExtra("beanid", String.valueOf(id)), () -> AppDriver.signIn(pk_stordoc));
    }

    /**
     * Returns a single value. Several tests join columns with '|' in the SQL so that one string
     * compare checks many values at once.
     */
    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    /**
     * After a pull on the list, the 采购订单入库 heading and CGDD0001 and CGDD0002 must appear for WH01,
     * while CGDD0003 and CGDD0004 must not.
     */
    @Test
    public void pullingDownShowsTheDaysBillsOfTheWarehouse() {
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01").pull("listview");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("采购订单入库") && screen.contains("CGDD0001") && screen.contains("CGDD0002"));
        assertFalse(screen, screen.contains("CGDD0003") || screen.contains("CGDD0004"));
    }

    /**
     * Scanning XSDD0001 and pressing Done must open RwddCollectActivity for a result, with request
     * code 7, the bill's head map and the table names, idata 203, title and beanid of the 销售出库
     * entry.
     */
    @Test
    public void aScannedBillNumberSelectsTheBillAndOpensItsCollection() {
        AppDriver app = open(CkRwddActivity.class, "销售出库", 12, "WH02").pull("listview");
        EditText search = (EditText) app.view("et_search");
        search.setText("XSDD0001");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the work the editor action posted to the main looper; without it no activity would
        // have been started yet.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(app.current()).getNextStartedActivityForResult(); // not opened here
        // Takes the same start off the application's queue as well, so it is not left pending
        // there.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RwddCollectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
        assertEquals("XSDD0001", ((HashMap<?, ?>) started.intent.getSerializableExtra("headMap")).get("vbillcode"));
        assertEquals("mapp_scm_general_h|mapp_scm_general_b|203|销售出库|12", started.intent.getStringExtra("tableName_h") + "|"
                + started.intent.getStringExtra("tableName_b") + "|" + started.intent.getStringExtra("idata") + "|"
                + started.intent.getStringExtra("title") + "|" + started.intent.getStringExtra("beanid"));
        // The scan has also stored the bill: head flag vdef20 is 1, and body line SO0001-1 should
        // take 2.
        assertEquals("1|SO0001-1|2", one("select h.vdef20||'|'||b.pk_item||'|'||b.nshouldnum from mapp_scm_general_h h join mapp_scm_general_b b on h.pk_head=b.pk_head"));
        Intent detail = app.click("btn_print").current(RwddCollectDetailActivity.class).getIntent();
        // The detail screen gets isprint true, crkflag 2 and a where clause holding the commit and
        // download bill types and the bill's pk_head.
        assertEquals("true|2| and commitbilltype='30_4Csave' and downloadbilltype='30_4Cquery' and pk_head='SO0001'", detail.getBooleanExtra("isprint", false)
                + "|" + detail.getIntExtra("crkflag", 0) + "|" + detail.getStringExtra("fixwhere"));
    }

    /**
     * Deleting row 1 (PO0002) must ask 是否删除？ and then remove its head, every body line and its
     * barcode detail, leaving PO0001's head. A left swipe on the remaining row must delete that
     * bill too.
     */
    @Test
    public void deletingAfterTheConfirmationRemovesHeadBodyAndDetails() throws Exception {
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01").pull("listview");
        DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201), new JSONObject().put("pk_head", "PO0002").put("isCollect", "1"), true);
        DBCrud.execSql(ctx, "insert into mapp_scm_barcodemx (pk_head, commitbilltype, downloadbilltype, vbarcode) values ('PO0002', '21_45save', '21_45query', 'X')");
        app.item("listview", 1).click("btn_deletebillno");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("是否删除？"));
        // Expected 0|0|0|1: no PO0002 head, no body rows at all, no barcode rows, and PO0001's
        // head still there.
        assertEquals("0|0|0|1", one("select (select count(*) from mapp_scm_general_h where pk_head='PO0002')||'|'||(select count(*) from mapp_scm_general_b)"
                + "||'|'||(select count(*) from mapp_scm_barcodemx)||'|'||(select count(*) from mapp_scm_general_h where pk_head='PO0001')"));
        assertFalse(app.screenText().contains("CGDD0002"));

        ListView list = (ListView) app.view("listview"); // a swipe to the left on the row shows its delete item
        // Ten pixels below the top of row 1 keeps every event on that row.
        float y = list.getChildAt(1).getTop() + 10;
        long t = SystemClock.uptimeMillis();
        // Down at x=400, move to x=200, up at x=150: a 250-pixel drag to the left. All three
        // events share t as down time and event time.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 150}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
        }
        app.screenText();
        ((ViewGroup) list.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("0", one("select count(*) from mapp_scm_general_h where pk_head='PO0001'"));
    }

    /**
     * With nothing ticked, collect, delete and submit each answer with their own toast. A beanid
     * with no bill type configured (99) must show 没有对应的操作类型 and finish the screen.
     */
    @Test
    public void withoutASelectionOrABillTypeTheListSaysSo() {
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01");
        app.click("btn_collection");
        assertEquals("请选择要采集的数据", AppDriver.lastToast());
        app.click("btn_deletebillno");
        assertEquals("请选择要删除的数据", AppDriver.lastToast());
        app.click("btn_submit");
        assertEquals("请选择要提交的数据", AppDriver.lastToast());
        app = open(RkRwddActivity.class, "采购入库", 99, "WH01");
        assertTrue(AppDriver.dialogText().contains("没有对应的操作类型"));
        assertTrue(app.current().isFinishing());
    }

    /**
     * getSpPlan(false) gives only the condition and getSpPlan(true) prefixes the column it applies
     * to. Positions 0, 3, 4, 5 and 6 of sp_plan give today, the last 90 days, a typed range, 已完成
     * bills and unfinished bills.
     */
    @Test
    public void theDatePlanGivesTheDownloadAndListConditions() {
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01");
        RwddActivity list = app.current(RkRwddActivity.class);
        Spinner plan = (Spinner) app.view("sp_plan");
        String today = DateUtil.getLocalDate();
        assertEquals(" between '" + today + " 00:00:00'   and '" + today + " 23:59:59' ", list.getSpPlan(false));
        plan.setSelection(3);
        // DateUtil.getDate(-89) through today spans 90 days, counting today.
        assertEquals("mapp_scm_general_h.dbilldate  between '" + DateUtil.getDate(-89) + " 00:00:00'   and '" + today + " 23:59:59' ", list.getSpPlan(true));
        plan.setSelection(4);
        assertEquals("", list.getSpPlan(false));
        // An empty range yields an empty condition and a toast asking for both dates.
        assertEquals("请输入开始时间和结束时间", AppDriver.lastToast());
        ((TextView) app.view("start_time_tv")).setText("2026-07-01");
        ((TextView) app.view("end_time_tv")).setText("2026-07-31");
        assertEquals(" between '2026-07-01 00:00:00'   and '2026-07-31 23:59:59' ", list.getSpPlan(false));
        plan.setSelection(5);
        // The 已完成 filter has no date part, so the false form is empty and only the true form
        // carries the is_flag test.
        assertEquals("|mapp_scm_general_h.is_flag = '已完成' ", list.getSpPlan(false) + "|" + list.getSpPlan(true));
        plan.setSelection(6);
        assertEquals("mapp_scm_general_h.is_flag != '已完成' ", list.getSpPlan(true));
    }

    /**
     * The bill number goes out in a like clause with its quote doubled, as in SQL string literals:
     * CG'DD becomes '%CG''DD%'.
     */
    @Test
    public void aBillNumberWithAQuoteGoesToTheErpAsAnEscapedLiteral() throws Exception {
        open(RkRwddActivity.class, "采购入库", 11, "WH01").scan("et_search", "CG'DD");
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.dir"), "received.log")), StandardCharsets.UTF_8);
        // Only the last 21_45query request is checked, so requests earlier in the log cannot
        // satisfy the assert.
        log = log.substring(log.lastIndexOf("\"command\":\"21_45query\""));
        assertTrue(log, log.contains("\"vbillcode\":\" like '%CG''DD%' \""));
    }

    /**
     * When both bills are ticked, one collection opens on PO0001's head, CGDD0001, with both
     * pk_heads joined by a comma in tick order.
     */
    @Test
    public void twoTickedBillsOpenOneCollectionOnTheEarlierBillsHead() throws Exception {
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01").pull("listview");
        for (String pk : new String[]{"PO0001", "PO0002"}) {
            DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201), new JSONObject().put("pk_head", pk).put("isCollect", "1"), true);
        }
        SharedPreferenceUtil.SaveData("tenantId", "wqb88qam"); // a tenant that collects several bills at once
        app.item("sp_plan", 1); // the list is read again, the bills' details are here now
        ListView list = (ListView) app.view("listview");
        // Rows 1 and 2 of the list hold PO0001 and PO0002. The clicks go to each row's own
        // cb_select checkbox.
        list.getChildAt(1).findViewById(R.id.cb_select).performClick();
        list.getChildAt(2).findViewById(R.id.cb_select).performClick();
        app.view("btn_collection").performClick();
        ShadowActivity.IntentForResult started = shadowOf(app.current()).getNextStartedActivityForResult();
        HashMap<?, ?> head = (HashMap<?, ?>) started.intent.getSerializableExtra("headMap");
        assertEquals("PO0001|CGDD0001|PO0001,PO0002", head.get("pk_head") + "|" + head.get("vbillcode") + "|" + started.intent.getStringExtra("pk_heads"));
    }

    /**
     * 201 is pointed at its own empty head table, and a 214 type not offered to this tenant is
     * added. The list must still show the 采购订单入库 bills and must show nothing of 其他入库通知.
     */
    @Test
    public void theListKeepsToTheBillTypesItsConfigurationNames() {
        // The where 1=0 copies the columns of mapp_scm_general_h without any of its rows.
        DBCrud.execSql(ctx, "create table mapp_scm_cg_h as select * from mapp_scm_general_h where 1=0");
        DBCrud.execSql(ctx, "update mapp_datamanager set idatatable='mapp_scm_cg_h' where idata=201"); // its own head table
        DBCrud.execSql(ctx, "insert into mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata)"
                + " values (214, '11', 0, '其他入库通知', 'mapp_scm_general_h', '0', '4A_query', '4A_save', 'N', 255)"); // not offered to this tenant
        AppDriver app = open(RkRwddActivity.class, "采购入库", 11, "WH01").pull("listview");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("采购订单入库") && screen.contains("CGDD0001") && screen.contains("CGDD0002"));
        assertFalse(screen, screen.contains("QTRKTZ0001") || screen.contains("其他入库通知"));
    }

    /**
     * With 205 made the default and 203 not, picking the second djlxs entry and pulling must still
     * send a download. The reply's dialog about the tenant proves the request reached the server.
     */
    @Test
    public void switchingToTheSalesOrdersOfALogisticsTenantStillDownloads() {
        DBCrud.execSql(ctx, "insert into mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata)"
                + " values (205, '12', 0, '其他出库', 'mapp_scm_general_h', '0', '4I_query', '4I_save', 'Y', 204)");
        DBCrud.execSql(ctx, "update mapp_datamanager set isdefault='N' where idata=203");
        AppDriver app = AppDriver.start(new Intent(ctx, CkRwddActivity.class).putExtra("title", "销售出库").putExtra("beanid", "12"), () -> {
            AppDriver.signIn("WH02");
            SharedPreferenceUtil.SaveData("tenantId", "wxpjwn9h");
        });
        app.item("djlxs", 1).pull("listview");
        String dialog = AppDriver.dialogText();
        assertTrue(dialog, dialog.contains("租户 wxpjwn9h 没有开通ERP服务")); // the download was asked for (this ERP has no company for it)
    }

    /**
     * For bill type 281 of beanid 91, sp_plan position 4 shows the date inputs and position 2
     * hides them again.
     */
    @Test
    public void theDateRangeEntryShowsTheDateInputsForEveryBillType() {
        DBCrud.execSql(ctx, "insert into mapp_datamanager (idata, beanid, iorder, memo, idatatable, bbase, downloadbilltype, commitbilltype, isdefault, cidata)"
                + " values (281, '91', 1, '生产完工入库', 'mapp_scm_general_h', '0', '55A2_46query', '55A2_TO_55A4_TO_46', 'Y', 272)");
        AppDriver app = open(RkRwddActivity.class, "生产完工入库", 91, "WH02");
        app.item("sp_plan", 4);
        assertEquals(View.VISIBLE, app.view("time_linear").getVisibility());
        app.item("sp_plan", 2);
        assertEquals(View.GONE, app.view("time_linear").getVisibility());
    }

    /**
     * A submit whose type dialog is confirmed while the server answers every call with an HTML
     * page must end in a toast naming MalformedJsonException.
     */
    @Test
    public void aSubmitThatFailsAfterTheTypeDialogSaysSo() throws Exception {
        AppDriver app = AppDriver.start(new Intent(ctx, CkRwddActivity.class).putExtra("title", "销售出库").putExtra("beanid", "12"), () -> {
            AppDriver.signIn("WH02");
            SharedPreferenceUtil.SaveData("tenantId", "dxrqgy6f");
        }).pull("listview");
        DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 203), new JSONObject().put("pk_head", "SO0101").put("isCollect", "1"), true);
        // Gives line SO0101-1 quantities, so the submit has something to send.
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nnum=2, nassistnum=2 where pk_item='SO0101-1'");
        // The submit only opens the type dialog here; no request is made until 确定 is pressed
        // below.
        app.item("listview", 1).click("btn_submit");
        // Port 0 lets the system choose a free port, which is read back for Pfxx.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers every call with an error page
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an HTML body, so the failure comes from reading the body as JSON,
            // not from the status.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        try {
            Pfxx.setVersion(Pfxx.NC6X); // the ERP behind this gateway
            Pfxx.setServerName("127.0.0.1");
            Pfxx.setPortName(String.valueOf(gateway.getAddress().getPort()));
            // Pressing 确定 sends the submit. It must happen after Pfxx points at the server and
            // before the server stops.
            app.dialog("确定");
        } finally {
            // Stops the server even when the dialog step throws, so the port is not left open.
            gateway.stop(0);
        }
        assertTrue(app.screenText(), String.valueOf(AppDriver.lastToast()).contains("MalformedJsonException"));
    }
}
