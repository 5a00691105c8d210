/*
 * Submits inbound bills from the task list to the ERP stub and checks what the stub stores and
 * what the local tables keep. setUp resets the state, opens the 采购入库 list for WH01 and refreshes
 * it. It then downloads PO0001's body and writes 200 (assist 2) on its first line, the state a
 * collect screen leaves. Tests pick list item 2 and submit, then read the result from the dialog,
 * the stub's stored bills and the local tables.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.content.Intent;

import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.ui.rwdd.RkRwddActivity;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bill submitted from the inbound task list through CommitActivity, JsonInfo and JsonWebService to the ERP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ErpSubmitTest {

    private Context ctx;
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.stub("reset");
        ctx = RuntimeEnvironment.getApplication();
        app = RwddListTest.open(RkRwddActivity.class, "采购入库", 11, "WH01").pull("listview");
        collect("update mapp_scm_general_b set nnum=200, nassistnum=2 where pk_item='PO0001-1'");
    }

    /** What the collect screen leaves: the bill's body downloaded, quantities written. */
    private void collect(String sql) throws Exception {
        // The download returns null on success. A message here means the bill body did not arrive,
        // and every test would fail later.
        assertEquals(null, DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201),
                new JSONObject().put("pk_head", "PO0001").put("isCollect", "1"), true));
        if (sql != null) {
            DBCrud.execSql(ctx, sql);
        }
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    /**
     * The stub receives 21_45save with PO0001-1 at 200 and the local head is deleted. Downloading
     * again shows the stub's expected quantities now 300 and 40, ordered by pk_item.
     */
    @Test
    public void aSubmittedBillIsStoredAndLowersTheTask() throws Exception {
        app.item("listview", 2).click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 CGRK\\d{12} 已生成.*"));
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"21_45save\"") && stored.contains("\"pk_item\":\"PO0001-1\",") && stored.contains("\"nnum\":\"200"));
        assertEquals("0", one("select count(*) from mapp_scm_general_h where pk_head='PO0001'"));
        collect(null);
        assertEquals("300|40", one("select group_concat(nshouldnum, '|') from (select nshouldnum from mapp_scm_general_b order by pk_item)"));
    }

    @Test
    public void theServersRefusalIsShownAndItsWarningAskedBeforeResending() throws Exception {
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nnum=50 where pk_item='PO0001-2'");
        app.item("listview", 2).click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("物料 M002 是批次管理的，批次号不能为空"));
        assertEquals("[]", AppDriver.stub("bills?tenant=" + AppDriver.TENANT));
        assertEquals("1", one("select count(*) from mapp_scm_general_h where pk_head='PO0001'"));

        DBCrud.execSql(ctx, "update mapp_scm_general_b set vbatchcode='B261215' where pk_item='PO0001-2'");
        app.click("btn_submit");
        // received.log is written by the stub into the directory named by the stub.dir system
        // property.
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.dir"), "received.log")), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\"headInfo\":{\"overQuantity\":\"Y\"}"));
        assertTrue(AppDriver.stub("bills?tenant=" + AppDriver.TENANT).contains("B261215"));
    }

    @Test
    public void aLineWithoutAnExpectedQuantityIsLeftOutOfTheQuantityCheck() throws Exception {
        DBCrud.execSql(ctx, "update mapp_scm_general_h set checkModeLargerNum='1' where pk_head='PO0001'");
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nshouldnum=null where pk_item='PO0001-1'");
        app.current(RkRwddActivity.class).UpdatereloadView();
        app.item("listview", 2).click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 CGRK\\d{12} 已生成.*"));
    }

    /**
     * isbusinessdate is on while dbizDate is null, and the submit must still succeed. The finally
     * block puts the static Pfxx dates back so later tests are not affected.
     */
    @Test
    public void theBusinessDateCheckGoesOnWithoutABusinessDate() throws Exception {
        ctx.getSharedPreferences(SharedPreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isbusinessdate", true).commit();
        Pfxx.srvDate = DateUtil.getLocalDate();
        Pfxx.dbizDate = null;
        try {
            app.item("listview", 2).click("btn_submit");
            assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 CGRK\\d{12} 已生成.*"));
        } finally {
            Pfxx.srvDate = null;
            Pfxx.dbizDate = DateUtil.getLocalDate();
        }
    }

    @Test
    public void aConfirmedWarningResubmitsAndClosesTheCollectScreen() throws Exception {
        app.item("listview", 2).click("btn_collection");
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nnum=600 where pk_item='PO0001-1'");
        app.click("btn_submit");
        assertTrue(AppDriver.stub("bills?tenant=" + AppDriver.TENANT).contains("\"nnum\":\"600"));
        assertEquals(RkRwddActivity.class, app.current().getClass());
    }

    /**
     * A separate write-back list is opened with its own tenant, and its setup clears all local
     * bills. PO0201 and PO0202 are downloaded and given 50, 10 and 5. After only PO0201 is
     * submitted, PO0201-1 is gone and PO0201-2 has 30 expected and 0 collected. PO0202-1 keeps
     * 60/5, and PO0201's head stays.
     */
    @Test
    public void theWriteBackFlowLowersOnlyTheSubmittedBillAndDropsItsFinishedLines() throws Exception {
        AppDriver list = AppDriver.start(new Intent(ctx, RkRwddActivity.class).putExtra("title", "上下游回写").putExtra("beanid", "11"), () -> {
            AppDriver.signIn("WH01");
            SharedPreferenceUtil.SaveData("tenantId", "lx5z25za");
            DBCrud.execSql(ctx, "delete from mapp_scm_general_h");
            DBCrud.execSql(ctx, "delete from mapp_scm_general_b");
        }).pull("listview");
        for (String pk_head : new String[]{"PO0201", "PO0202"}) {
            DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201), new JSONObject().put("pk_head", pk_head).put("isCollect", "1"), true);
        }
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nnum=case pk_item when 'PO0201-1' then 50 when 'PO0201-2' then 10 else 5 end");
        list.item("listview", 2).click("btn_submit");
        assertTrue(AppDriver.stub("bills?tenant=lx5z25za").contains("PO0201-2"));
        assertEquals("PO0201-2 30/0|PO0202-1 60/5", one("select group_concat(pk_item||' '||nshouldnum||'/'||nnum, '|') from (select * from mapp_scm_general_b order by pk_item)"));
        assertEquals("1", one("select count(*) from mapp_scm_general_h where pk_head='PO0201'"));
    }
}
