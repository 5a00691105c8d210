package com.miravo.ui.barcodeprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.miravo.AppDriver;
import com.miravo.db.DBCrud;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    static final File PRINTER = new File(System.getProperty("stub.dir"), "printer.log");
    Context ctx;
    long printedBefore;

    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Before
    public void setUp() {
        AppDriver.reset();
        ctx = RuntimeEnvironment.getApplication();
        printedBefore = PRINTER.length();
        DBCrud.insert(ctx, "mapp_printtemplete", map("ctemplateid", "T1", "vtemplatecode", "YS01", "vtemplatename", "物料标签",
                "vcontent", "TEXT 10 10 {cinvname} {nnum}\nQRCODE 10 40 {barcode}"));
        DBCrud.execSql(ctx, "update mapp_printset set isdefault='N'");
        DBCrud.insert(ctx, "mapp_printset", map("printtype", "网络打印机", "classname", "Network", "ipaddress", "127.0.0.1",
                "port", "9100", "printtmpid", "T1", "isdefault", "Y"));
    }

    /** What the network printer stand-in received since the test began (GBK, as DSIP/Network drivers send). */
    String printed() throws Exception {
        for (int i = 0; i < 40 && PRINTER.length() == printedBefore; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        byte[] all = Files.readAllBytes(PRINTER.toPath());
        return new String(all, (int) printedBefore, all.length - (int) printedBefore, Charset.forName("GBK"));
    }

    /** The label screen as the home grid opens it (menu row 51). */
    AppDriver openLabelScreen() {
        return AppDriver.start(new Intent(ctx, PrintBarcodeActivityBth.class).putExtra("title", "标签打印").putExtra("beanid", "51"));
    }

    @Test
    public void printerAddedInPrinterManagementShowsInTheSpinnerAndStaysChosen() {
        AppDriver app = openLabelScreen().click("tv_magprint");
        app.type("et_printtype", "斑马打印机").type("et_ipaddress", "127.0.0.1").check("ck_zebra", true).check("ck_isdefault", true)
                .click("btn_save").back();
        Spinner printers = (Spinner) app.view("sp_printset");
        assertEquals("斑马打印机", printers.getSelectedItem().toString());
        assertEquals(3, printers.getCount());
        app.item("sp_printset", 0);
        assertEquals("Y", DBCrud.selectOne(ctx, "select isdefault from mapp_printset where printtype='蓝牙打印机'"));
        assertEquals("Zebra", DBCrud.selectOne(ctx, "select brandlang from mapp_printset where printtype='斑马打印机'"));
    }

    @Test
    public void printChecksTheMaterialAndNeedsAPrinter() {
        AppDriver app = openLabelScreen().click("btn_print");
        assertEquals("请选择存货编码", AppDriver.lastToast());
        DBCrud.execSql(ctx, "delete from mapp_printset");
        app = openLabelScreen();
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains(ctx.getString(com.miravo.qilibcScmBIP.R.string.msg_mydydczlx_byxhxcz)));
        assertEquals("", app.settle().describe());
    }

    @Test
    public void boxLabelAfterPackingReachesThePrinterAndCloses() throws Exception {
        Intent intent = new Intent(ctx, PrintXmBarcodeActivityBth.class).putExtra("title", "装箱")
                .putExtra("datavo", map("vbarcode", "ZXM0001", "cinvcode", "A1,A2", "cinvname", "螺丝,螺母", "nnum", "8"));
        AppDriver app = AppDriver.start(intent);
        assertTrue(app.screenText(), app.screenText().contains("ZXM0001"));
        app.type("et_printnum", "2").click("btn_print");
        String out = printed();
        assertEquals(out, 2, out.split("QRCODE 10,40,L,4,A,0,\"ZXM0001\"", -1).length - 1);
        assertTrue(out, out.contains("TEXT 10,10,\"TSS24.BF2\",0,1,1,\"螺丝,螺母 8\""));
        assertEquals("", app.describe());
    }
}
