/*
 * Drives the label-printing screens through AppDriver and checks two things: the bytes that reach
 * printer.log and the bills sent while printing. setUp records the log's length first. open() then
 * prepares login, base data, org and a default Network printer row before the screen starts, and
 * each test clicks through the form. printed() returns only the bytes written after the recorded
 * length, decoded as GBK, and qrcodes() pulls out the QR payloads so that labels are compared as
 * barcode strings. A test that prints twice must re-read the length between prints.
 */
package com.miravo.ui.barcodeprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.miravo.AppDriver;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.DateUtil;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ic.AnalysisBarCode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Label printing from the screens' starts, on the ERP stand-in's base data (materials, barcode rule TM01
 * cinvcode|vbatchcode|lsh|nnum, templates YS01/YS02) and its network printer on 127.0.0.1:9100.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * With no stub.dir property the parent is null, so the file is just printer.log relative to
     * the working directory.
     */
    static final File PRINTER = new File(System.getProperty("stub.dir"), "printer.log");
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Byte offset into printer.log taken in setUp; printed() reads only from here to the end, so
     * earlier tests' output is skipped.
     */
    long printedBefore;

    /**
     * Builds a row or extras map from alternating keys and values, e.g. map("nnum", "5", "lsh",
     * "0001") gives {nnum=5, lsh=0001}; a repeated key keeps its last value, and an odd count
     * throws ArrayIndexOutOfBoundsException on the unpaired key.
     */
    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.stub("reset");
        // Read after the reset call, so the offset matches the log as the reset leaves it.
        printedBefore = PRINTER.length();
    }

    /** A screen as the app opens it after login and the main screen (base data, the warehouse's org), with the network printer as default. */
    AppDriver open(Intent intent) {
        return open(intent, () -> { });
    }

    /** The same, with more set up (another tenant's settings, local rows) before the screen opens. */
    AppDriver open(Intent intent, Runnable more) {
        return AppDriver.start(intent, () -> {
            AppDriver.signIn("WH02");
            DownLoadData.downloadBaseData(ctx);
            Pfxx.setPk_org("ORG01");
            // Clears every existing default first, so the Network row inserted next is the only
            // row with isdefault Y.
            DBCrud.execSql(ctx, "update mapp_printset set isdefault='N'");
            DBCrud.insert(ctx, "mapp_printset", map("printtype", "网络打印机", "classname", "Network", "ipaddress", "127.0.0.1",
                    "printtmpid", "PT01", "isdefault", "Y"));
            // Runs last, after the org and the printer row are in place, so its settings and rows
            // can build on them or override them.
            more.run();
        });
    }

    /** The label screen as the home grid opens it (menu row 51). */
    AppDriver openLabelScreen() {
        return open(new Intent(ctx, PrintBarcodeActivityBth.class).putExtra("title", "标签打印").putExtra("beanid", "51"));
    }

    /** What the network printer stand-in received since the test began (GBK, as the DSIP/Network drivers send). */
    String printed() throws Exception {
        // Polls every 50 ms, at most 40 times (about 2 s), until the log grows past printedBefore;
        // if nothing arrives the result is an empty string, and the test then fails on its
        // assertions, not here.
        for (int i = 0; i < 40 && PRINTER.length() == printedBefore; i++) {
            Thread.sleep(50);
        }
        // The first growth may be only part of a print, so it waits another 100 ms for the rest
        // before reading.
        Thread.sleep(100);
        byte[] all = Files.readAllBytes(PRINTER.toPath());
        // Decodes only the bytes from printedBefore to the end; the int casts assume the log stays
        // under 2 GB, and a log shorter than printedBefore would give a negative length and throw.
        return new String(all, (int) printedBefore, all.length - (int) printedBefore, Charset.forName("GBK"));
    }

    static List<String> qrcodes(String printed) {
        List<String> codes = new ArrayList<>();
        // Only QR commands with exactly this position and these settings match, so a Zebra
        // printer's ZPL yields no codes; QRCODE 20,100,L,4,A,0,"M001|B1|0001|3|[@]TM01" gives
        // M001|B1|0001|3|[@]TM01, and a payload cannot hold a double quote.
        Matcher m = Pattern.compile("QRCODE 20,100,L,4,A,0,\"([^\"]*)\"").matcher(printed);
        while (m.find()) {
            codes.add(m.group(1));
        }
        return codes;
    }

    @Test
    public void freeLabelPrintedTwiceCarriesTheStandInsNumbersAndScansBack() throws Exception {
        // Picks the second material class and its second material, which the assertions show to be
        // M002.
        AppDriver app = openLabelScreen().click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 1);
        // No batch is typed, so the app generates one before printing.
        app.type("et_nnum", "5").type("et_printnum", "2").click("btn_print");
        List<String> codes = qrcodes(printed());
        String batch = ((TextView) app.view("et_batchcode")).getText().toString();
        assertTrue(batch, batch.matches("B\\d{8}"));
        assertEquals(codes.toString(), 2, codes.size());
        for (int i = 0; i < 2; i++) {
            HashMap<String, String> label = AnalysisBarCode.getBarCodeMap(ctx, codes.get(i), "");
            assertEquals("M002", label.get("cinvcode"));
            assertEquals(batch, label.get("vbatchcode"));
            // Each copy gets its own flow number counting from 0001: the first copy 0001, the
            // second 0002, with material, batch and quantity unchanged.
            assertEquals("000" + (i + 1), label.get("lsh"));
            assertEquals("5", label.get("nnum"));
        }
    }

    @Test
    public void bluetoothPrinterIsPickedAndConnectedOnFirstPrintThenPrints() throws Exception {
        AppDriver.pairBluetooth("标签打印机", "00:11:22:33:44:66");
        AppDriver app = openLabelScreen().item("sp_printset", 0).click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 0);
        // The first print only connects: it opens the device list, the first entry is chosen, and
        // one second is allowed for the success toast; the label is sent by the second click.
        app.type("et_nnum", "3").type("et_batchcode", "B1").click("btn_print").item("lv_devices", 0).waitFor(1000);
        assertEquals("连接打印机成功", AppDriver.lastToast());
        app.click("btn_print");
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66").createRfcommSocketToServiceRecord(null);
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Sized by available() and read once, so it holds every byte buffered at this point.
        byte[] label = new byte[sent.available()];
        sent.read(label);
        assertEquals("[M001|B1|0001|3|[@]TM01]", qrcodes(new String(label, "GBK")).toString());
    }

    @Test
    public void printerAddedInPrinterManagementShowsInTheSpinnerStaysChosenAndPrintsItsCommands() throws Exception {
        // Adds a printer through printer management and goes back; ck_zebra stores brandlang
        // Zebra, and ck_isdefault makes the new row the spinner's selection on return.
        AppDriver app = openLabelScreen().click("tv_magprint");
        app.type("et_printtype", "斑马打印机").type("et_ipaddress", "127.0.0.1").check("ck_zebra", true).check("ck_isdefault", true)
                .click("btn_save").back();
        Spinner printers = (Spinner) app.view("sp_printset");
        assertEquals("斑马打印机", printers.getSelectedItem().toString());
        // Three entries: the Network row from open(), the bluetooth printer row and the new Zebra
        // printer.
        assertEquals(3, printers.getCount());
        // Choosing a spinner entry writes it back as the default, as the isdefault check on the
        // bluetooth row shows.
        app.item("sp_printset", 0);
        assertEquals("Y", DBCrud.selectOne(ctx, "select isdefault from mapp_printset where printtype='蓝牙打印机'"));
        assertEquals("Zebra", DBCrud.selectOne(ctx, "select brandlang from mapp_printset where printtype='斑马打印机'"));
        // Position 2 is the Zebra printer, so the output is ZPL rather than the QRCODE commands
        // that qrcodes() reads.
        app.item("sp_printset", 2).click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 0);
        app.type("et_nnum", "3").type("et_batchcode", "B1").click("btn_print");
        String zpl = printed();
        assertTrue(zpl, zpl.startsWith("^XA^CI28\n^FO20,10^A0N,24,24^FD") && zpl.contains("^FO20,100^BQN,2,4^FDQA,M001|B1|0001|3|[@]TM01^FS\n^XZ"));
    }

    @Test
    public void splitPrintOfAHandedInLabelUploadsBothPartsThenPrintsTwoLabels() throws Exception {
        // A handed-in label arrives as datavo: flow number 0007, quantity 10.
        AppDriver app = open(new Intent(ctx, PrintBarcodeActivityBth.class).putExtra("title", "条码明细").putExtra("datavo", map("pk_material",
                "MAT002", "cinvcode", "M002", "vbatchcode", "B260701", "lsh", "0007", "nnum", "10", "vbarcode", "M002|B260701|0007|10|[@]TM01")));
        // Splits 3 off and keeps 7; the split part gets a new flow number 0001 while the rest
        // keeps 0007, and the split part prints first.
        app.check("ck_decoding", true).type("et_decodingnnum", "3").type("et_nnum", "7").click("btn_print");
        assertEquals(Arrays.asList("M002|B260701|0001|3|[@]TM01", "M002|B260701|0007|7|[@]TM01"), qrcodes(printed()));
        String bills = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(bills, bills.contains("\"command\":\"PDACMSave\"") && bills.contains("\"vbarcode\":\"M002|B260701|0001|3|[@]TM01\""));
        assertEquals("", app.describe());
    }

    @Test
    public void splitPrintOfTwoCopiesGivesTheSplitPartOneFlowNumber() throws Exception {
        AppDriver app = open(new Intent(ctx, PrintBarcodeActivityBth.class).putExtra("title", "条码明细").putExtra("datavo", map("pk_material",
                "MAT002", "cinvcode", "M002", "vbatchcode", "B260701", "lsh", "0007", "nnum", "10", "vbarcode", "M002|B260701|0007|10|[@]TM01")));
        // With two copies the pair repeats in order: split, rest, split, rest. The split part
        // keeps flow number 0001 in both copies, unlike free labels, whose flow number counts up
        // per copy.
        app.type("et_printnum", "2").check("ck_decoding", true).type("et_decodingnnum", "3").type("et_nnum", "7").click("btn_print");
        List<String> split = Arrays.asList("M002|B260701|0001|3|[@]TM01", "M002|B260701|0007|7|[@]TM01");
        assertEquals(Arrays.asList(split.get(0), split.get(1), split.get(0), split.get(1)), qrcodes(printed()));
    }

    @Test
    public void aScannedLabelPrefillsTheFormStaysOnItWithoutBeingCollectedReprintsAndSplits() throws Exception {
        AppDriver app = openLabelScreen().scan("et_barcode", "M002|B260701|0007|10|[@]TM01");
        assertEquals("M002", ((TextView) app.view("et_cinvcode")).getText().toString());
        assertEquals("B260701", ((TextView) app.view("et_batchcode")).getText().toString());
        assertEquals("0007", ((TextView) app.view("et_lsh")).getText().toString());
        assertEquals("10", ((TextView) app.view("et_nnum")).getText().toString());
        // The scan fills the form only; no row goes into mapp_scm_barcodemx.
        assertEquals("0", DBCrud.selectOne(ctx, "select count(*) from mapp_scm_barcodemx"));
        app.click("btn_print");
        assertEquals("[M002|B260701|0007|10|[@]TM01]", qrcodes(printed()).toString());
        // Moves the offset past the reprint so printed() returns only the split's labels.
        printedBefore = PRINTER.length();
        app.check("ck_decoding", true).type("et_decodingnnum", "3").waitFor(900).click("btn_print");
        // The rest, 7, is not typed: it is the scanned 10 minus the 3 split off.
        assertEquals(Arrays.asList("M002|B260701|0001|3|[@]TM01", "M002|B260701|0007|7|[@]TM01"), qrcodes(printed()));
        assertTrue(AppDriver.stub("bills?tenant=" + AppDriver.TENANT).contains("\"command\":\"PDACMSave\""));
    }

    /** Picks the production date in the date dialog the field opens. */
    static AppDriver produced(AppDriver app, int year, int month, int day) {
        app.click("et_dproducedate");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month - 1, day);
        return app.dialog("ok");
    }

    @Test
    public void expiryFollowsTheProductionDateOnTheLabelAndFutureOrExpiredDatesAreTold() throws Exception {
        AppDriver app = openLabelScreen().click("et_cinvbas").item("lv_ref", 2).click("et_cinvcode").item("lv_ref", 2);
        produced(app, 2026, 6, 15).type("et_batchcode", "B1").type("et_nnum", "4").click("btn_print");
        // Expiry is one year after production, less a day: 2026-06-15 gives 2027-06-14, and rule
        // TM04 carries both dates.
        assertEquals("[M007|B1|2026-06-15|2027-06-14|4|[@]TM04]", qrcodes(printed()).toString());
        produced(app, 2099, 1, 1);
        // A production date after today is refused with a toast naming today's date.
        assertEquals(ctx.getString(R.string.msg_scrqbndyxtrq, DateUtil.getLocalDate()), AppDriver.lastToast());
        produced(app, 2025, 1, 1);
        // An expiry already past (2025-12-31) asks for confirmation in a dialog, yet the expiry
        // field already shows it.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains(ctx.getString(R.string.msg_wlygqsfjxbc)));
        assertEquals("2025-12-31", ((TextView) app.view("et_dexpirationdate")).getText().toString());
    }

    @Test
    public void printChecksTheMaterialTheSplitSourceAndNeedsAPrinter() {
        AppDriver app = openLabelScreen().click("btn_print");
        assertEquals("请选择存货编码", AppDriver.lastToast());
        app.check("ck_decoding", true);
        assertEquals("请扫描流水号或者箱码！", AppDriver.lastToast());
        // Split mode needs a scanned label, so the box is unchecked again.
        assertFalse(((CheckBox) app.view("ck_decoding")).isChecked());
        DBCrud.execSql(ctx, "delete from mapp_printset");
        // With every printer row deleted, a screen started directly without open()'s setup shows
        // the msg_mydydczlx_byxhxcz dialog.
        app = AppDriver.start(new Intent(ctx, PrintBarcodeActivityBth.class));
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains(ctx.getString(R.string.msg_mydydczlx_byxhxcz)));
        assertEquals("", app.settle().describe());
    }

    @Test
    public void theSecondaryQuantityTakesTheSecondaryUnitsDecimals() {
        AppDriver app = openLabelScreen(); // M001 counted in 个 (no decimals), its stock unit 盒 (2 decimals) holds 100
        // Inserted after the screen opened but before the material is picked, and it still takes
        // effect when the material is chosen.
        DBCrud.insert(ctx, "mapp_bd_materialconvert", map("pk_material", "MAT001", "pk_measdoc", "BOX", "measrate", "100", "isstockmeasdoc", "Y"));
        app.click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 0).type("et_nnum", "5").type("et_printnum", "1");
        // 5 pieces at 100 per box is 0.05 boxes, written with the box unit's two decimals.
        assertEquals("0.05", ((TextView) app.view("et_nastnum")).getText().toString());
    }

    @Test
    public void theSealTemplateAtTheFirstPositionNeedsItsSealNumber() {
        AppDriver app = open(new Intent(ctx, PrintBarcodeActivityBth.class), () -> {
            // The tenant and template are set before the screen opens; the test expects this
            // template at position 0 of sp_printsize.
            SharedPreferenceUtil.SaveData("tenantId", "cltejbre");
            DBCrud.insert(ctx, "mapp_printtemplete", map("ctemplateid", "1001ZZ100000MJXM7CNU", "vtemplatecode", "MJXH01",
                    "vtemplatename", "封装标签", "vcontent", "QRCODE 20 100 {barcode}"));
        });
        app.item("sp_printsize", 0).click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 1).type("et_nnum", "5").click("btn_print");
        assertEquals("请输入封装流水号！", AppDriver.lastToast());
    }

    @Test
    public void aFailedCodeRequestStopsThePrintInsteadOfPrintingEmptyCodes() {
        AppDriver app = openLabelScreen().click("et_cinvbas").item("lv_ref", 1).click("et_cinvcode").item("lv_ref", 1).type("et_nnum", "5");
        Pfxx.setVersion(Pfxx.NC6X); // the code service is then asked on 127.0.0.1:9, where nothing answers
        Pfxx.setServerName("127.0.0.1");
        Pfxx.setPortName("9");
        // The code request fails, so printing stops: a toast appears, the batch stays empty, and
        // printer.log keeps its length from setUp.
        app.click("btn_print");
        assertEquals(ctx.getString(R.string.msg_qsdsrpcxlhlsh), AppDriver.lastToast());
        assertEquals("", ((TextView) app.view("et_batchcode")).getText().toString());
        assertEquals(printedBefore, PRINTER.length());
    }

    @Test
    public void boxLabelAfterPackingReachesThePrinterAndCloses() throws Exception {
        AppDriver app = open(new Intent(ctx, PrintXmBarcodeActivityBth.class).putExtra("title", "装箱")
                .putExtra("datavo", map("vbarcode", "ZXM0001", "cinvcode", "M001,M004", "cinvname", "六角螺栓,包装纸箱", "nnum", "8")));
        assertTrue(app.screenText(), app.screenText().contains("ZXM0001"));
        // The template at position 1 prints a CODE 128 barcode of the box code.
        app.item("sp_printsize", 1).type("et_printnum", "2").click("btn_print");
        String out = printed();
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one
        // counts the BARCODE commands even when one ends the text: two copies give 3 pieces, hence
        // 2.
        assertEquals(out, 2, out.split("BARCODE 20,70,\"128\",60,1,0,2,2,\"ZXM0001\"", -1).length - 1);
        assertTrue(out, out.contains("TEXT 20,10,\"TSS24.BF2\",0,1,1,\"六角螺栓,包装纸箱\""));
        assertEquals("", app.describe());
    }
}
