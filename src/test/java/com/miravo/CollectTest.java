/*
 * Opens the collect screens on one seeded bill and checks what scans do to the local tables. The
 * bill is head H1 with line I1 for A001 (10 expected) and line I3 for A003 (5 expected). The tests
 * cover line quantities, barcode detail rows, head and line status, rejection toasts, rack choice,
 * deleting details, camera decoding and submitting to the ERP stub. open passes a setup callback
 * to the driver that seeds the tables, attaches the head row and sets the warehouse and auto-save
 * in Pfxx. Tests then scan through the driver and read results back with one.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miravo.capture.CaptureActivity;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.rwdd.RkRwddActivity;
import com.miravo.ui.rwdd.RkRwddCollectActivity;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.util.DownLoadData;
import com.miravo.util.Pfxx;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The collect screen as the task list starts it (extras headMap, tableName_h, tableName_b, idata, title), on a bill and
 * barcode rules put in the local tables: rule C1 = material|batch|quantity, rule C2 = material|serial number (one per item).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {

    /**
     * Parsed by rule C1 with the "|" marker: material A001, batch B01, quantity 4. The part after
     * [@] names the rule.
     */
    static final String LABEL = "A001|B01|4|[@]C1";
    /**
     * Parsed by rule C2: material A001 and serial L0001. The rule has no quantity field, so each
     * scan counts as 1.
     */
    static final String UNIQUE = "A001|L0001|[@]C2";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * csflag sets whether warehouse S1 needs a rack: "Y" makes a scan wait for one. M3 is
     * batch-managed (wholemanaflag Y), M9 is not on the bill, and rack R2 belongs to S2 rather
     * than the seeded warehouse. The head has checkModeLargerNum '1', which is the setting the
     * over-quantity rejection runs under.
     */
    public static void seed(Context ctx, String csflag) {
        for (String sql : new String[]{
                "insert into mapp_bd_stordoc(pk_stordoc,code,name,csflag) values('S1','01','成品库','" + csflag + "')",
                "insert into mapp_bd_rack(pk_rack,code,name,pk_stordoc) values('R1','A01','A区01','S1'),('R2','B01','B区01','S2')",
                "insert into mapp_bd_material(pk_material,code,name,wholemanaflag,materialbarcode) values('M1','A001','螺丝','N','6901'),('M3','A003','垫片','Y',null),('M9','Z999','扳手','N',null)",
                "insert into mapp_barconfig(pk_config,configcode,bartype,marker) values('P1','C1','01','|'),('P2','C2','01','|'),('P3','C3','02','##')",
                "insert into mapp_barconfig_b(pk_config,xh,itemcode) values('P1',1,'cinvcode'),('P1',2,'vbatchcode'),('P1',3,'nnum'),('P2',1,'cinvcode'),('P2',2,'lsh'),"
                        + "('P3',1,'billno'),('P3',2,'cinvcode'),('P3',3,'vfree1'),('P3',4,'serialcode')",
                "insert into mapp_scm_general_h(pk_head,commitbilltype,downloadbilltype,vbillcode,is_flag,checkModeLargerNum) values('H1','4Csave','4Cquery','XS0001','未完成','1')",
                "insert into mapp_scm_general_b(pk_head,pk_item,commitbilltype,downloadbilltype,pk_material,cinvcode,cinvname,nshouldnum) values"
                        + "('H1','I1','4Csave','4Cquery','M1','A001','螺丝',10),('H1','I3','4Csave','4Cquery','M3','A003','垫片',5)"}) {
            DBCrud.execSql(ctx, sql);
        }
    }

    private AppDriver open(Class<?> screen, String csflag) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, screen).putExtra("tableName_h", "mapp_scm_general_h").putExtra("tableName_b", "mapp_scm_general_b")
                .putExtra("idata", "201").putExtra("title", "销售出库");
        // headMap goes onto the same intent inside the callback, so it reads H1 only after seed
        // has inserted it.
        return AppDriver.start(intent, () -> {
            seed(app, csflag);
            intent.putExtra("headMap", DBCrud.selectOneRow(app, "select * from mapp_scm_general_h where pk_head='H1'"));
            // Pfxx is static state. S1 matches the seeded warehouse, so its csflag decides whether
            // racks apply.
            Pfxx.setPk_stordoc("S1");
            Pfxx.setIsAutoSave(true);
        });
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    private String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /**
     * Trace for I1: LABEL adds 4, UNIQUE adds 1 and the material barcode 6901 of M1 with 5 typed
     * in adds 5, giving 10. That equals nshouldnum, so the line ends as 已完成 with three detail
     * rows.
     */
    @Test
    public void scanningALabelRaisesItsLineAndAddsADetail() {
        AppDriver app = open(RwddCollectActivity.class, "N");
        app.scan("et_barcode", LABEL);
        assertEquals("A001", text(app, "et_cinvcode"));
        assertEquals("4", text(app, "et_ljnnum"));
        assertEquals("4", one("select nnum from mapp_scm_general_b where pk_item='I1'"));
        assertEquals("B01|4|I1|H1|4Csave", one("select vbatchcode||'|'||nnum||'|'||pk_item||'|'||pk_head||'|'||commitbilltype from mapp_scm_barcodemx where vbarcode='" + LABEL + "'"));
        // The first accepted scan moves the head from 未完成 to 进行中.
        assertEquals("进行中", one("select is_flag from mapp_scm_general_h where pk_head='H1'"));
        app.scan("et_barcode", UNIQUE);
        app.scan("et_barcode", "6901");
        app.type("et_nnum", "5");
        app.click("btn_save");
        assertEquals("10", one("select nnum from mapp_scm_general_b where pk_item='I1'"));
        assertEquals("3", one("select count(1) from mapp_scm_barcodemx"));
        assertEquals("已完成", one("select is_flag from mapp_scm_general_b where pk_item='I1'"));
    }

    /**
     * Each bad scan leaves a toast and changes no row, so at the end only the first UNIQUE detail
     * is left: one row, total 1.
     */
    @Test
    public void wrongScansGiveTheirMessageAndChangeNothing() {
        AppDriver app = open(RkRwddCollectActivity.class, "N");
        // Rule C9 is not configured, so the scan is refused as unrecognized and the device
        // vibrates for 200 ms.
        app.scan("et_barcode", "A001|B01|[@]C9");
        assertEquals("不能识别此条码:A001|B01|[@]C9", AppDriver.lastToast());
        assertEquals(200, shadowOf(ctx.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        app.scan("et_barcode", "Z999|B01|1|[@]C1");
        assertEquals("物料Z999不在单据中", AppDriver.lastToast());
        // 11 is above the 10 expected on I1.
        app.scan("et_barcode", "A001|B01|11|[@]C1");
        assertEquals("物料A001的采集数量超出单据数量10", AppDriver.lastToast());
        app.scan("et_barcode", UNIQUE);
        app.scan("et_barcode", UNIQUE);
        assertEquals("此条码已扫描", AppDriver.lastToast());
        // A003 is batch-managed but rule C2 carries no batch. The scan waits until a batch is
        // typed, and the save then records B07 against I3.
        app.scan("et_barcode", "A003|L0002|[@]C2");
        assertEquals("批次管理的物料，批次号不允许为空", AppDriver.lastToast());
        assertEquals("1", one("select count(1) from mapp_scm_barcodemx"));
        assertEquals("1", one("select sum(nnum) from mapp_scm_general_b"));
        app.type("et_batchcode", "B07");
        app.click("btn_save");
        assertEquals("B07", one("select vbatchcode from mapp_scm_barcodemx where pk_item='I3'"));
    }

    /**
     * With csflag Y the label is refused until a rack is chosen. The bare rack code B01 is not
     * recognized, while "[HW]A01" selects R1 and shows its name. The save then writes a detail
     * that carries R1 and that name.
     */
    @Test
    public void aRackManagedWarehouseTakesTheScannedRack() {
        AppDriver app = open(RwddCollectActivity.class, "Y");
        app.scan("et_barcode", LABEL);
        assertEquals("请先选择或扫描货位", AppDriver.lastToast());
        assertEquals("0", one("select count(1) from mapp_scm_barcodemx"));
        app.scan("et_barcode", "B01");
        assertEquals("不能识别此条码:B01", AppDriver.lastToast());
        app.scan("et_barcode", "[HW]A01");
        assertEquals("A区01", text(app, "et_rack"));
        app.click("btn_save");
        assertEquals("R1|A区01", one("select pk_rack||'|'||hname from mapp_scm_barcodemx"));
    }

    /**
     * After LABEL and UNIQUE, I1 holds 5. Tapping list item 1 removes LABEL's detail and gives its
     * 4 back, leaving 1 and only UNIQUE's row. Back returns to the collect screen.
     */
    @Test
    public void deletingADetailGivesItsQuantityBack() {
        AppDriver app = open(RwddCollectActivity.class, "N");
        app.scan("et_barcode", LABEL).scan("et_barcode", UNIQUE).click("btn_mx");
        assertTrue(app.screenText(), app.screenText().contains("已扫描条数：2"));
        assertTrue(app.screenText(), app.screenText().contains("数量 4  批次号 B01\n" + LABEL));
        app.item("lv_mx", 1);
        assertEquals("1", one("select nnum from mapp_scm_general_b where pk_item='I1'"));
        assertEquals(UNIQUE, one("select vbarcode from mapp_scm_barcodemx"));
        app.back();
        assertEquals("XS0001", text(app, "tv_vbillcode"));
    }

    /**
     * Fires surface-changed so CaptureActivity opens its camera. It then reads the private camera
     * field, matches its preview size to a 320x240 frame and feeds that frame a QR code of LABEL.
     * Once the decode settles, LABEL's detail with quantity 4 exists. A second capture closed with
     * back gives the cancellation toast.
     */
    @Test
    public void theCameraReturnsTheDecodedCode() throws Exception {
        AppDriver app = open(RwddCollectActivity.class, "N");
        app.click("btn_titlescan");
        CaptureActivity capture = app.current(CaptureActivity.class);
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        BitMatrix matrix = new QRCodeWriter().encode(LABEL, BarcodeFormat.QR_CODE, 320, 240);
        // This is the size of a 4:2:0 preview frame: 76800 luminance bytes plus half as many
        // chroma bytes, 115200 in all. Only the luminance part is filled in, and the chroma is
        // left at zero.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Dark modules become 0 and light ones 255, so the decoder sees a black-on-white
                // code.
                frame[y * 320 + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        app.settle();
        assertEquals("4", one("select nnum from mapp_scm_barcodemx where vbarcode='" + LABEL + "'"));
        app.click("btn_titlescan").back();
        assertEquals("扫描取消了", AppDriver.lastToast());
    }

    /**
     * Runs the full flow on the stub's data: download base data, refresh the list, find bill
     * CGDD0002, scan a rack and a TM01 label, then submit. The generated bill code is reported,
     * the stub stores the batch, the local head is removed and the task list is the current screen
     * again.
     */
    @Test
    public void aCollectedTaskBillIsSubmittedToTheErpAndLeavesTheDevice() throws Exception {
        AppDriver.stub("reset");
        AppDriver app = RwddListTest.open(RkRwddActivity.class, "采购入库", 11, "WH01");
        DownLoadData.downloadBaseData(ctx);
        app.pull("listview").scan("et_search", "CGDD0002").scan("et_barcode", "A-01-02")
                .scan("et_barcode", "M003|B261215|0001|10|[@]TM01").click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 CGRK\\d{12} 已生成.*"));
        assertTrue(AppDriver.stub("bills?tenant=" + AppDriver.TENANT).contains("B261215"));
        assertEquals("0", one("select count(*) from mapp_scm_general_h where vbillcode='CGDD0002'"));
        assertEquals(RkRwddActivity.class, app.current().getClass());
    }
}
