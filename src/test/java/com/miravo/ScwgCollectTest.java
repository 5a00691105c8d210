/*
 * Follows production completion by weight: openWeighing goes from the home grid through the task
 * list to the weighing screen of line P002 on bill SCDD0003. The scale reading comes from a file
 * that setUp writes. The tests then weigh, save, print and reprint, or show the messages for a
 * missing printer, an expired login, missing barcode rules and missing templates. Printing is
 * checked through UsbPrinterShadow's page files, and the serial scale test drives
 * SerialPortManager straight from a file.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.miravo.db.DBCrud;
import com.miravo.ui.MainActivity;
import com.miravo.ui.scgl.ScwgCollectActivity;
import com.miravo.util.MessageEvent;
import com.miravo.util.Params;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.sohe.SerialPortManager;
import com.miravo.util.sohe.WeightData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Production completion by weight: from the home grid's 生产完工 to the weighing screen of a task line, against the ERP stand-in, the scale stand-in and the USB printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbPrinterShadow.class)
public class ScwgCollectTest {

    /**
     * The scale file read by the weighing screen. setUp fills it with 125.40kg before each test.
     */
    private static final File SCALE = new File("target/scale/weight");
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        AppDriver.stub("reset");
        ctx = RuntimeEnvironment.getApplication();
        SCALE.getParentFile().mkdirs();
        // The file is rewritten before every test, so each test weighs 125.40.
        Files.write(SCALE.toPath(), "125.40kg\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Home grid (warehouse 成品仓) → 生产完工 → today's bills → SCDD0003 → scan the product: its line opens for weighing. */
    private AppDriver openWeighing() {
        AppDriver app = AppDriver.start(new Intent(ctx, MainActivity.class), () -> {
            // Saves isautodownload as Y before sign-in, so the setting is in place when the home
            // screen starts.
            Params.saveParamValue(ctx, Params.setParamValue("isautodownload", "Y"));
            AppDriver.signIn("WH02");
        }).settle();
        // Scanning SCDD0003 picks the bill; scanning product P002 opens its line for weighing.
        app.clickText("生产完工").pull("listview").scan("et_search", "SCDD0003").scan("et_barcode", "P002");
        app.current(ScwgCollectActivity.class);
        return app;
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    private static String text(AppDriver app, String id) {
        return ((EditText) app.view(id)).getText().toString();
    }

    /** The weigh button takes the scale's reading once the stand-in has delivered it. */
    private static void weigh(AppDriver app) throws InterruptedException {
        // At most 50 tries 100 ms apart, about five seconds. Each try presses btn_weigh and the
        // loop stops once et_mz has a value.
        for (int i = 0; i < 50 && text(app, "et_mz").isEmpty(); i++) {
            Thread.sleep(100);
            app.click("btn_weigh");
        }
    }

    /**
     * Plugs in a printer, picks box and tray types with 2 trays, then weighs and checks the net
     * weight for two label types. It then saves, checks the stored barcode and the print request,
     * reprints from the detail list and decodes the printed label.
     */
    @Test
    public void aWeighedLineIsSavedWithARuleBarcodeAndItsLabelPrintedAndReprinted() throws Exception {
        UsbPrinterShadow.plugIn();
        AppDriver app = openWeighing();
        app.click("et_zxlx").item("lv_ref", 0).click("et_ztlx").item("lv_ref", 0).type("et_ts", "2");
        // The box and tray picks are stored per warehouse in mapp_bd_selectref.
        assertEquals("XG01|TG02", one("select pk_zxtype||'|'||pk_zttype from mapp_bd_selectref where pk_stordoc='WH02'"));
        weigh(app);
        assertEquals("125.40", text(app, "et_mz"));
        assertEquals("107.9", text(app, "et_nnum")); // 125.40 - box 1.5 - 2 x tray 8
        ((Spinner) app.view("sp_bqlx")).setSelection(1); // 净重标签: the tares' short names
        app.click("btn_weigh");
        assertEquals("109.2", text(app, "et_nnum")); // 125.40 - 1.2 - 2 x 7.5
        // The label type picked on sp_bqlx is stored as pk_printtype 2.
        assertEquals("2", one("select pk_printtype from mapp_bd_selectref where pk_stordoc='WH02'"));

        app.click("btn_save");
        // The barcode is built by rule from the product, a flow number, the net weight and a fixed
        // tail.
        String barcode = "P002|0001|109.2|[@]TM03";
        // The saved row holds the barcode, net 109.2, the tray count 2 in vbdefine1 and the gross
        // 125.40 in vbdefine5.
        assertEquals(barcode + " 109.2 2 125.40", one("select vbarcode||' '||nnum||' '||vbdefine1||' '||vbdefine5 from mapp_scm_barcodemx"));
        assertEquals("109.2", one("select nnum from mapp_scm_general_b where pk_item='MO0003-1'"));
        String log = new String(Files.readAllBytes(new File(System.getProperty("stub.dir"), "received.log").toPath()), StandardCharsets.UTF_8);
        // The log must show a yltzPdfPrint call with template PT11 whose line contains this
        // barcode.
        assertTrue(log, log.matches("(?s).*/yltzPdfPrint\t[^\n]*\"ctemplateid\":\"PT11\"[^\n]*" + Pattern.quote(barcode) + ".*"));
        assertTrue(UsbPrinterShadow.page(1).exists());
        // Saving clears the gross field for the next weighing.
        assertTrue(text(app, "et_mz").isEmpty());

        // A long press on the first saved detail reopens the weighing screen with that detail's
        // gross weight.
        app.back().click("btn_mx").longItem("lv_mx", 0);
        app.current(ScwgCollectActivity.class);
        assertEquals("125.40", text(app, "et_mz"));
        ((Spinner) app.view("sp_printsize")).setSelection(1); // u8cYLTZ01: drawn on the device by the Epson helper
        app.click("btn_print");
        // The second print is page 2, since UsbPrinterShadow numbers pages from plugIn on.
        BufferedImage label = ImageIO.read(UsbPrinterShadow.page(2));
        int[] pixels = label.getRGB(0, 0, label.getWidth(), label.getHeight(), null, 0, label.getWidth());
        assertEquals(barcode, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(label.getWidth(), label.getHeight(), pixels)))).getText());

        // An event with what set to 123 posted on the default EventBus must finish the screen.
        MessageEvent close = new MessageEvent();
        close.what = 123;
        EventBus.getDefault().post(close);
        assertTrue(app.current().isFinishing());
    }

    /**
     * Without a printer the screen warns at once. Each save then fails on a different check, in
     * this order: a lapsed login, a material with no barcode rule, no barcode rules at all. No
     * barcode row is ever written. Without the templates the line no longer opens.
     */
    @Test
    public void withoutPrinterRuleOrTemplateTheScreenSaysSo() throws Exception {
        AppDriver app = openWeighing();
        assertEquals("请先插入打印机！", AppDriver.lastToast());
        app.click("et_zxlx").back().current(ScwgCollectActivity.class); // backing out of the picker keeps the screen
        weigh(app);
        String user = SharedPreferenceUtil.getStringData("userId");
        SharedPreferenceUtil.SaveData("userId", "gone"); // the login has lapsed: no flow number, no barcode
        app.click("btn_save");
        assertEquals("登录已失效，请重新登录", AppDriver.lastToast());
        assertEquals("0", one("select count(*) from mapp_scm_barcodemx"));
        SharedPreferenceUtil.SaveData("userId", user);
        // The material's barcode distribution row goes first, so this save fails on the material
        // alone. The next one fails because mapp_barconfig is emptied too.
        DBCrud.execSql(ctx, "delete from mapp_bardistribute where pk_material='MAT006'");
        weigh(app);
        app.click("btn_save");
        assertEquals("物料冷冻虾仁未在条码配置档案里匹配条码规则", AppDriver.lastToast());
        DBCrud.execSql(ctx, "delete from mapp_barconfig");
        app.click("btn_save");
        assertEquals("您还没有维护条码规则", AppDriver.lastToast());
        assertEquals("0", one("select count(*) from mapp_scm_barcodemx"));

        DBCrud.execSql(ctx, "delete from mapp_printtemplete where vtemplatecode like 'u8c%'");
        // Back on the bill, a rescan of P002 finds no template and must leave the weighing screen
        // closed.
        app.back().scan("et_barcode", "P002");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("没有对应的操作类型，不允许后续操作"));
        assertFalse(app.current() instanceof ScwgCollectActivity);
    }

    /** The board's serial scale (SerialPortManager): a file stands for the device node, its frames for the scale's output. */
    @Test
    public void theSerialScaleHandsOnEachFrameWithItsStability() throws Exception {
        // Two frames: the first US (unstable) with 3.10 kg, the second ST (stable) with 12.50 kg.
        // Each ends in CR LF.
        File port = new File("target/scale/ttyS3");
        Files.write(port.toPath(), "US,GS,+0003.10kg\r\nST,GS,+0012.50kg\r\n".getBytes(StandardCharsets.US_ASCII));
        List<WeightData> got = new ArrayList<>();
        SerialPortManager scale = new SerialPortManager();
        scale.setOnWeightReceivedListener(got::add);
        scale.setSerialPortConfig(port.getPath(), 9600);
        assertTrue(scale.connect());
        // Up to 50 rounds of 50 ms, idling the main looper each time so callbacks posted there
        // run, until two frames have arrived.
        for (int i = 0; i < 50 && got.size() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(got.get(0).isStable());
        assertTrue(got.get(1).isStable());
        assertEquals(12.5, got.get(1).getWeight(), 1e-9);
        scale.disconnect();
        // A path that does not exist must make connect return false.
        scale.setSerialPortConfig("target/scale/no-such-port", 9600);
        assertFalse(scale.connect());
    }
}
