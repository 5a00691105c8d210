/*
 * Drives the packing screen QCZXActivity and checks its rows in mapp_scm_general_b and
 * mapp_scm_barcodemx, the QCZXsave bill it sends, and the datavo handed to
 * PrintXmBarcodeActivityBth after submit. open() resets and starts the screen signed into the
 * given warehouse, so each test picks its warehouse and needs no setUp; one() reads a single SQL
 * value. Scans count only after a mode is checked: ck_ckzx takes only labels in stock in this
 * warehouse, ck_rkzx only labels not yet in stock, and ck_cx first needs a box code.
 */
package com.miravo.ui.kctz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miravo.AppDriver;
import com.miravo.db.DBCrud;
import com.miravo.ui.barcodeprint.PrintXmBarcodeActivityBth;
import com.miravo.util.DownLoadData;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Packing by barcode (QCZXActivity) opened from its menu entry (32) against the ERP stand-in: motors P001 SN2607001/2 in
 * stock in WH02; in WH01 M003 label 0001 (no box), box ZXM000001 (two M002 labels of 10), box ZXM000002 (an M001 label of 50).
 */
@RunWith(RobolectricTestRunner.class)
public class QCZXTest {

    /**
     * Two serial labels of rule TM02, and an M001 label of 50 whose batch and flow number are
     * empty.
     */
    static final String SN1 = "P001|SN2607001|[@]TM02", SN2 = "P001|SN2607002|[@]TM02", M001 = "M001|||50|[@]TM01";
    private final Application ctx = RuntimeEnvironment.getApplication();

    private AppDriver open(String pk_stordoc) throws Exception {
        AppDriver.stub("reset");
        return AppDriver.start(new Intent(ctx, QCZXActivity.class).putExtra("title", "扫码装箱").putExtra("beanid", "32"), () -> {
            AppDriver.signIn(pk_stordoc);
            DownLoadData.downloadBaseData(ctx);
        });
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    @Test
    public void packedItemsAreSubmittedAndTheBoxCodeComesBackForItsLabel() throws Exception {
        AppDriver app = open("WH02");
        app.scan("et_barcode", SN1);
        // A scan before any mode is checked is refused.
        assertEquals("扫码前必须勾选一个：拆箱、入库装箱或出库装箱", AppDriver.lastToast());
        app.check("ck_ckzx", true).scan("et_barcode", SN1).scan("et_barcode", SN2);
        // While ck_delete is checked, scanning a label removes it instead of adding it.
        app.check("ck_delete", true).scan("et_barcode", SN2);
        assertEquals("已移除", AppDriver.lastToast());
        app.check("ck_delete", false).scan("et_barcode", SN2);
        // After the remove and rescan, two labels remain, both in stock (isyrk Y), and the single
        // mapp_scm_general_b row counts 2.
        assertEquals("2|Y|2", one("select count(*)||'|'||min(isyrk)||'|'||(select nnum from mapp_scm_general_b) from mapp_scm_barcodemx"));
        app.click("btn_submit");
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"QCZXsave\"") && stored.contains("\"xmbarcode\":\"ZXM000101\"") && stored.contains("\"vdef1\":\"1\""));
        // Submitting opens the box label screen, with datavo holding the new box code, the
        // material and the count.
        HashMap<?, ?> label = (HashMap<?, ?>) app.current(PrintXmBarcodeActivityBth.class).getIntent().getSerializableExtra("datavo");
        assertEquals("ZXM000101|P001|2", label.get("vbarcode") + "|" + label.get("cinvcode") + "|" + label.get("nnum"));
    }

    @Test
    public void anUnpackedBoxSplitsItsQuantityBetweenStayingAndUnpacked() throws Exception {
        AppDriver app = open("WH01");
        // In unpack mode a label scanned before any box code is refused.
        app.click("ck_cx").scan("et_barcode", M001);
        assertEquals("请先扫描箱码", AppDriver.lastToast());
        app.scan("et_barcode", "ZXM000002");
        // The box's 50 is held on its line and as ymnnum on the label row.
        assertEquals("ZXM000002|50|50", one("select b.ztbarcode||'|'||b.nnum||'|'||mx.ymnnum from mapp_scm_general_b b join mapp_scm_barcodemx mx on mx.pk_item=b.pk_item"));
        app.scan("et_barcode", M001);
        // The unpack quantity starts at the label's full 50.
        assertEquals("50", ((TextView) app.view("et_cxnnum")).getText().toString());
        app.type("et_nnum", "20").click("btn_save");
        // Keeping 20 in the box leaves 50 - 20 = 30 to unpack.
        assertEquals("20|30", one("select nnum||'|'||cxnnum from mapp_scm_barcodemx"));
        app.click("ck_sfcc");
        // Once any row has an unpack quantity above 0, ck_sfcc cannot be unchecked.
        assertTrue(AppDriver.dialogText().contains("有物料的拆箱数量大于0，不能取消是否拆出"));
        app.scan("et_barcode", "ZXM000001");
        // The second box adds its two labels, giving three rows; the lowest box code is now
        // ZXM000001.
        assertEquals("ZXM000001|3", one("select min(ztbarcode)||'|'||count(*) from mapp_scm_barcodemx"));
        app.click("btn_submit");
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"isct\":\"Y\"") && stored.contains("\"nnum\":\"20\",\"single\"") && stored.contains("\"cxnnum\":\"30\""));
    }

    @Test
    public void aLabelInStockInAnotherWarehouseIsNotPackedAsInStockHere() throws Exception {
        AppDriver app = open("WH01");
        app.check("ck_ckzx", true).scan("et_barcode", SN1);
        // SN1 is in stock only in WH02, so signed into WH01 the ck_ckzx mode refuses it and stores
        // nothing.
        assertEquals("此条码不在库存中，不允许选择出库装箱", AppDriver.lastToast());
        assertEquals("0", one("select count(*) from mapp_scm_barcodemx"));
    }

    @Test
    public void theModeWarehouseStockDuplicateAndPlainCodeChecks() throws Exception {
        AppDriver app = open("WH02");
        app.check("ck_rkzx", true).scan("et_barcode", "M003|B260615|0001|20|[@]TM01");
        // Signed into WH02, a label belonging to WH01 is refused, and so is SN1, which is already
        // in stock.
        assertEquals("条码仓库与当前仓库不一致", AppDriver.lastToast());
        app.scan("et_barcode", SN1);
        assertEquals("此条码已入库，不允许选择入库装箱", AppDriver.lastToast());
        app.scan("et_barcode", "M004||0100|5|[@]TM01").type("et_batchcode", "B1").scan("et_barcode", "9999[@]SN");
        // The plain code 9999 is looked up and not found.
        assertEquals("明码 9999 不存在", AppDriver.lastToast());
        app.scan("et_barcode", "M004||0100|5|[@]TM01");
        // Rescanning the same label is refused, leaving one row with isyrk N.
        assertEquals("此条码已扫描", AppDriver.lastToast());
        assertEquals("1|N", one("select count(*)||'|'||isyrk from mapp_scm_barcodemx"));
    }
}
