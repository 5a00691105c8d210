/*
 * Exercises CommitActivity features beyond plain scanning: weighing with a Bluetooth scale inside
 * the submit dialog, exporting scan records to an Excel file, the material picture viewer, and
 * uploading a barcode weight rule to the ERP stub. collect opens the sales-out collect screen on
 * the data CollectTest.seed inserts, with no rack required. The scale test instead starts from the
 * outbound task list with a signed-in user and a reset stub.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miravo.db.DBCrud;
import com.miravo.ui.base.FullscreenImageActivity;
import com.miravo.ui.rwdd.CkRwddActivity;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * CommitActivity's extras: the Bluetooth scale in the submit dialog, the material picture, the Excel export and the
 * weight-rule upload.
 */
@RunWith(RobolectricTestRunner.class)
public class CommitExtrasTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    private AppDriver collect() {
        Intent intent = new Intent(ctx, RwddCollectActivity.class).putExtra("tableName_h", "mapp_scm_general_h")
                .putExtra("tableName_b", "mapp_scm_general_b").putExtra("idata", "201").putExtra("title", "销售出库");
        return AppDriver.start(intent, () -> {
            CollectTest.seed(ctx, "N");
            intent.putExtra("headMap", DBCrud.selectOneRow(ctx, "select * from mapp_scm_general_h where pk_head='H1'"));
            Pfxx.setPk_stordoc("S1");
            Pfxx.setIsAutoSave(true);
        });
    }

    /**
     * Pairs a scale, picks list item 1, submits and chooses 称重. The device list shows the name and
     * address, and tapping the device connects. The scale line "+  wn12.50kg" appears in the
     * dialog as 12.5 with a disconnect option. After disconnecting and confirming, 12.5 is saved
     * in vdef3 of head SO0101.
     */
    @Test
    public void theScaleConnectedFromTheSubmitDialogShowsItsWeight() throws Exception {
        AppDriver.stub("reset");
        AppDriver app = AppDriver.start(new Intent(ctx, CkRwddActivity.class).putExtra("title", "销售出库").putExtra("beanid", "12"), () -> {
            AppDriver.signIn("WH02");
            SharedPreferenceUtil.SaveData("tenantId", "dxrqgy6f");
        }).pull("listview");
        AppDriver.pairBluetooth("电子秤", "00:11:22:33:44:55");
        app.item("listview", 1).click("btn_submit").dialog("称重");
        assertTrue(app.screenText(), app.screenText().contains("电子秤\n00:11:22:33:44:55"));
        app.item("lv_devices", 0);
        assertEquals("连接电子秤成功！", AppDriver.lastToast());
        app.bluetoothSends(app.current(CkRwddActivity.class)._socket, "ST,GS,+  wn12.50kg\r\n");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("_12.5_\n<断开称重>"));
        app.dialog("断开称重").dialog("确定");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("<称重>"));
        assertEquals("12.5", DBCrud.selectOne(ctx, "select vdef3 from mapp_scm_general_h where pk_head='SO0101'"));
    }

    /**
     * Three scans give two detail rows, because the rack scan selects R1 and adds no row. The
     * sheet therefore has a header and two rows. LABEL was scanned before the rack, so its rack
     * cell is empty, while UNIQUE carries A01 and quantity 1.
     */
    @Test
    public void exportDataWritesTheScanRecordsToAnXls() throws Exception {
        AppDriver app = collect();
        app.scan("et_barcode", CollectTest.LABEL).scan("et_barcode", "[HW]A01").scan("et_barcode", CollectTest.UNIQUE);
        app.current(RwddCollectActivity.class).exportData(DBCrud.select(ctx, "select * from mapp_scm_barcodemx order by id"), "销售出库");
        String toast = AppDriver.lastToast();
        assertTrue(toast, toast.startsWith("自动导出Excel成功，路径为：") && toast.endsWith(".xls"));
        // The file path is whatever follows the full-width colon in the toast.
        Sheet sheet = Workbook.getWorkbook(new File(toast.substring(toast.indexOf('：') + 1))).getSheet(0);
        assertTrue(sheet.getName(), sheet.getName().endsWith("扫描记录"));
        assertEquals(3, sheet.getRows());
        assertEquals("条码|数量|货位编码", sheet.getCell(0, 0).getContents() + "|" + sheet.getCell(1, 0).getContents() + "|" + sheet.getCell(2, 0).getContents());
        assertEquals(CollectTest.LABEL + "|4|", sheet.getCell(0, 1).getContents() + "|" + sheet.getCell(1, 1).getContents() + "|" + sheet.getCell(2, 1).getContents());
        assertEquals(CollectTest.UNIQUE + "|1|A01", sheet.getCell(0, 2).getContents() + "|" + sheet.getCell(1, 2).getContents() + "|" + sheet.getCell(2, 2).getContents());
    }

    /**
     * Throws ClassCastException while the picture is not yet a BitmapDrawable, which is why the
     * callers wait first.
     */
    private static String size(AppDriver app) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) app.view("material_img")).getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * The image row is for M1, and UNIQUE's material A001 is M1, so the picture button opens the
     * full-screen view. The load finishes off the main thread, so the loop polls up to 100 times
     * at 50 ms, about 5 s. A tap turns 120x60 into 60x120. A003 has no image row, so after its
     * scan the button is hidden.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScannedMaterialsPictureOpensFullScreenAndTurnsPerTap() throws Exception {
        AppDriver app = collect();
        DBCrud.execSql(ctx, "insert into mapp_bd_image(id,productId,imgname,imgurl) values('IMG002','M1','M002','https://isv-pro.yonisv.com/image/M002.png')");
        app.scan("et_barcode", CollectTest.UNIQUE).click("btn_material_img");
        app.current(FullscreenImageActivity.class);
        for (int i = 0; i < 100 && !(((ImageView) app.view("material_img")).getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            app.settle();
        }
        assertEquals("120x60", size(app));
        app.click("material_img");
        assertEquals("60x120", size(app));
        app.back().scan("et_barcode", "A003|L0002|[@]C2");
        assertEquals(View.GONE, app.view("btn_material_img").getVisibility());
    }

    /**
     * M009 does not load. A click listener on the image is what this test waits for as the sign
     * the load attempt ended. The bitmap stays null, and a tap leaves FullscreenImageActivity as
     * the current screen.
     */
    @Test
    public void aPictureThatDoesNotDownloadShowsNothingAndATapKeepsTheScreen() throws Exception {
        AppDriver app = collect();
        DBCrud.execSql(ctx, "insert into mapp_bd_image(id,productId,imgname,imgurl) values('IMG009','M1','M009','https://isv-pro.yonisv.com/image/M009.png')");
        app.scan("et_barcode", CollectTest.UNIQUE).click("btn_material_img");
        for (int i = 0; i < 100 && !app.view("material_img").hasOnClickListeners(); i++) {
            Thread.sleep(50);
            app.settle();
        }
        app.click("material_img");
        assertEquals(null, ((BitmapDrawable) ((ImageView) app.view("material_img")).getDrawable()).getBitmap());
        app.current(FullscreenImageActivity.class);
    }

    /**
     * onSubmitWeightRule returns "1" when the stub accepts the rule. The stub stores it under
     * command BARCODE_RULE_SETsave with the rule JSON unchanged as its data.
     */
    @Test
    public void onSubmitWeightRuleReachesTheErp() throws Exception {
        AppDriver.stub("reset");
        AppDriver app = collect();
        AppDriver.signIn("WH01");
        JSONObject rule = new JSONObject().put("configcode", "TM01").put("weightitem", "nnum");
        assertEquals("1", app.current(RwddCollectActivity.class).onSubmitWeightRule("", rule));
        assertEquals("数据提交成功", AppDriver.lastToast());
        JsonObject stored = JsonParser.parseString(AppDriver.stub("bills?tenant=" + AppDriver.TENANT)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("BARCODE_RULE_SETsave", stored.get("command").getAsString());
        assertEquals(rule.toString(), stored.get("data").toString());
    }
}
