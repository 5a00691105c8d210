/*
 * Runs the stock count of bill PDRW0001. setUp resets, opens the task list PdRwddActivity signed
 * into WH01, refreshes it and scans the bill number, so each test starts on that bill's count
 * screen. Scans go to et_barcode: a rack code first, then labels or box codes, each adding to the
 * bill line of its material. one() reads a single SQL value.
 */
package com.miravo.ui.kctz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miravo.AppDriver;
import com.miravo.db.DBCrud;
import com.miravo.util.DownLoadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stock count (StockCaptureActivity) opened from its task list (menu 31) on the ERP stand-in's count bill PDRW0001
 * (warehouse WH01, racks first; lines M002, M003, M001; box ZXM000001 holds two M002 labels of 10).
 */
@RunWith(RobolectricTestRunner.class)
public class StockCaptureTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        AppDriver.stub("reset");
        app = AppDriver.start(new Intent(ctx, PdRwddActivity.class).putExtra("title", "库存盘点").putExtra("beanid", "31"), () -> {
            AppDriver.signIn("WH01");
            DownLoadData.downloadBaseData(ctx);
        });
        app.pull("listview").scan("et_search", "PDRW0001");
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    @Test
    public void aCountedRackAndASurplusLineAreSavedAndSubmitted() throws Exception {
        app.scan("et_barcode", "M003|B260615|0001|20|[@]TM01");
        // A label scanned before any rack is refused.
        assertEquals("请先选择或扫描货位", AppDriver.lastToast());
        app.scan("et_barcode", "A-01-02").scan("et_barcode", "M003|B260615|0001|20|[@]TM01");
        assertEquals("合格", ((TextView) app.view("et_cstate")).getText().toString());
        app.scan("et_barcode", "M004||0009|5|[@]TM01");
        // M003 is counted 20 against 20 expected. M004, which is not on the bill, becomes a
        // surplus line expecting 0. Both rows sit under rack R0102, the key of A-01-02.
        assertEquals("20|20|R0102,5|0|R0102", one("select group_concat(b.nnum||'|'||ifnull(b.nshouldnum,0)||'|'||mx.pk_rack) from mapp_scm_general_b b"
                + " join mapp_scm_barcodemx mx on mx.pk_item=b.pk_item order by b.id"));
        app.click("btn_submit");
        // Submitting reports the new bill number (PDD and twelve digits) and returns to the task
        // list.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 PDD\\d{12} 已生成.*"));
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"4Rsave\"") && stored.contains("M004||0009|5|[@]TM01"));
        assertEquals(PdRwddActivity.class, app.current().getClass());
    }

    @Test
    public void aBoxScanCountsEveryLabelInIt() {
        app.scan("et_barcode", "A-01-01").scan("et_barcode", "ZXM000001");
        // One box scan counts both M002 labels of 10 into line PD0001-1: a total of 20 and two
        // label rows tied to the box.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("物料【M002】\n处理成功1个\n 总数量：20"));
        assertEquals("20|2", one("select nnum||'|'||(select count(*) from mapp_scm_barcodemx where ztbarcode='ZXM000001') from mapp_scm_general_b where pk_item='PD0001-1'"));
        app.scan("et_barcode", "ZXM000001");
        // A box whose labels are all counted is refused, and so is an unknown box code.
        assertEquals("此箱已全部扫描", AppDriver.lastToast());
        app.scan("et_barcode", "ZXM000777");
        assertEquals("箱码 ZXM000777 不在库存中", AppDriver.lastToast());
    }
}
