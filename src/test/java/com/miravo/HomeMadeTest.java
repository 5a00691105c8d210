package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.ui.homemade.HomeMadeQtrkActivity;
import com.miravo.ui.homemade.HomeMadeWhsActivity;
import com.miravo.ui.homemade.HomeMadeWhsDetailActivity;
import com.miravo.ui.homemade.HomeMadeXtzhActivity;
import com.miravo.ui.rkgl.QtrkCollectDataActivity;
import com.miravo.ui.rkgl.QtrkRwddActivity;
import com.miravo.util.DownLoadData;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.Pfxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The self-made bills (no task: the scanned materials become the bill's lines and details) and the other-inbound task list, opened
 * with the intents the home grid sends for the seeded menu entries; submits go to the ERP stand-in, the checks run on CollectTest's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMadeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The menu entry's screen for the demo user signed in to this warehouse, with the ERP stand-in's base data downloaded. */
    private AppDriver openErp(Class<?> screen, String title, String beanid, String pk_stordoc) throws Exception {
        AppDriver.stub("reset");
        return AppDriver.start(new Intent(ctx, screen).putExtra("title", title).putExtra("beanid", beanid), () -> {
            AppDriver.signIn(pk_stordoc);
            assertNull(DownLoadData.downloadBaseData(ctx));
        });
    }

    /** A transfer out of S1 (racks A01 R1, A02 R3); S2 原料库 is rack-managed (B01 R2, B02 R4, and the shared rack R1) and serial-managed. */
    private AppDriver openTransfer(String... rows) {
        Application app = RuntimeEnvironment.getApplication();
        return AppDriver.start(new Intent(app, HomeMadeWhsActivity.class).putExtra("title", "转库").putExtra("beanid", "22"), () -> {
            CollectTest.seed(app, "Y");
            for (String sql : new String[]{"update mapp_bd_stordoc set pk_dept='D1'", "insert into mapp_bd_stordoc(pk_stordoc,code,name,csflag,pk_dept,iSerialManage) values('S2','02','原料库','Y','D2','Y')",
                    "insert into mapp_bd_rack(pk_rack,code,name,pk_stordoc) values('R3','A02','A区02','S1'),('R4','B02','B区02','S2'),('R1','A01','A区01','S2')",
                    "insert into mapp_bd_material(pk_material,code,name,serialmanaflag) values('M5','A005','电机','Y')"}) {
                DBCrud.execSql(app, sql);
            }
            for (String sql : rows) {
                DBCrud.execSql(app, sql);
            }
            Pfxx.setPk_stordoc("S1");
            Pfxx.setIsAutoSave(true);
        });
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    @Test
    public void otherInboundScansBecomeLinesAndDetailsAndTheBillIsSubmitted() throws Exception {
        AppDriver app = openErp(HomeMadeQtrkActivity.class, "自制其他入库", "21", "WH02");
        app.type("et_unitprice", "2.50").scan("et_barcode", "M002|B1|0101|4|[@]TM01").scan("et_barcode", "M002|B2|0102|2|[@]TM01");
        assertEquals("ZZQTRK|4A_save|WH02", one("select pk_head||'|'||commitbilltype||'|'||pk_stordoc from mapp_scm_general_h"));
        assertEquals("MAT002|6|2.5|1", one("select pk_material||'|'||nnum||'|'||nprice||'|'||count(1) from mapp_scm_general_b where pk_head='ZZQTRK'"));
        assertEquals("B1 4,B2 2", one("select group_concat(vbatchcode||' '||nnum) from mapp_scm_barcodemx where pk_head='ZZQTRK' and commitbilltype='4A_save'"));
        app.check("ck_hongzi", true).scan("et_barcode", "M001||0103|1|[@]TM01");
        assertEquals("-1", one("select nnum from mapp_scm_barcodemx where lsh='0103'"));
        app.click("btn_submit").viewWithText("其他入库");
        app.dialog("确定");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 QTRK\\d{12} 已生成.*"));
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"4A_save\"") && stored.contains("\"cdispatcherid\":\"BT4A01\"") && stored.contains("\"nprice\":\"2.5\""));
        assertEquals("0", one("select count(1) from mapp_scm_barcodemx"));
        assertNull(app.current());
    }

    @Test
    public void transferIsSavedAsALinePerMethodAndRackAndSubmittedByWarehousesAndMethod() throws Exception {
        AppDriver app = openErp(HomeMadeWhsActivity.class, "转库", "22", "WH01");
        assertEquals("原料仓", text(app, "et_outstor"));
        app.click("et_instor").clickText("CK02  成品仓");
        app.scan("et_barcode", "A-01-01").scan("et_barcode", "M002|B260701|0001|10|[@]TM01");
        assertEquals("zjzk|WH01|原料仓|WH02|成品仓|R0101|A区01排01层|10", one("select zk_method||'|'||zcpk_stordoc||'|'||zc_stordoc||'|'||zrpk_stordoc||'|'||zr_stordoc"
                + "||'|'||zcpk_rack||'|'||zc_hname||'|'||nnum from mapp_scm_general_b where pk_head='ZZZK' and commitbilltype='4K_save'"));
        assertEquals("R0101|B260701", one("select pk_rack||'|'||vbatchcode from mapp_scm_barcodemx"));
        assertEquals("成品仓|", text(app, "et_instor") + "|" + text(app, "et_outrack"));
        app.click("radio_zc").scan("et_barcode", "A-01-02").scan("et_barcode", "M002|B260701|0002|10|[@]TM01");
        assertEquals("zjzk R0101 10,zc R0102 10", one("select group_concat(zk_method||' '||zcpk_rack||' '||nnum) from mapp_scm_general_b"));
        app.scan("et_barcode", "A-01-01").scan("et_barcode", "M004||0201|5|[@]TM01");
        assertEquals("2", one("select count(1) from mapp_scm_barcodemx"));
        app.clickText("M004-L  包装纸箱 大号");
        assertEquals("SKU0042|5", one("select skuid||'|'||nnum from mapp_scm_barcodemx where pk_material='MAT004'"));
        app.click("btn_mx").current(HomeMadeWhsDetailActivity.class);
        app.back().click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 ZKD\\d{12} 已生成.*"));
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"4K_save\"") && stored.contains("\"pk_dept_in\":\"D01\"")
                && stored.contains("{\"zrpk_stordoc\":\"WH02\",\"zcpk_stordoc\":\"WH01\",\"zk_method\":\"zc\"}"));
    }

    @Test
    public void beforeSaveChecksRefuseTheDetailWithTheirMessage() {
        AppDriver app = openTransfer();
        app.scan("et_barcode", CollectTest.LABEL);
        assertEquals("请先选择转入仓库", AppDriver.lastToast());
        app.click("et_instor").clickText("01  成品库");
        app.scan("et_barcode", "A01").scan("et_barcode", "A02").scan("et_barcode", CollectTest.LABEL);
        assertEquals("转入仓库与转出仓库不能相同", AppDriver.lastToast());
        app.click("et_instor").clickText("02  原料库");
        app.scan("et_barcode", "A01").scan("et_barcode", CollectTest.LABEL);
        assertEquals("转入货位与转出货位不能相同", AppDriver.lastToast());
        app.scan("et_barcode", "B01");
        ((RadioButton) app.view("radio_zjzk")).setChecked(false);
        app.scan("et_barcode", CollectTest.LABEL);
        assertEquals("请选择转库方式", AppDriver.lastToast());
        app.click("radio_zjzk").scan("et_barcode", "A003|L0002|[@]C2");
        assertEquals("批次管理的物料，批次号不允许为空", AppDriver.lastToast());
        app.scan("et_barcode", "A005|L0003|[@]C2");
        assertEquals("序列号不能为空", AppDriver.lastToast());
        assertEquals("0", one("select count(1) from mapp_scm_barcodemx"));
    }

    @Test
    public void goodsComparisonSuggestsTheInRackOrListsSeveral() {
        AppDriver app = openTransfer("insert into mapp_bd_goodscomparison(pk_stordoc,pk_material,pk_rack,hname,inpriority) values('S2','M1','R4','B区02',2)");
        ctx.getSharedPreferences(SharedPreferenceUtil.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isgoodscomparison", true).commit();
        app.click("et_instor").clickText("02  原料库");
        app.scan("et_barcode", "A01").scan("et_barcode", CollectTest.UNIQUE);
        assertEquals("R4|B区02", one("select zrpk_rack||'|'||zr_hname from mapp_scm_general_b where pk_head='ZZZK'"));
        DBCrud.execSql(ctx, "insert into mapp_bd_goodscomparison(pk_stordoc,pk_material,pk_rack,hname,inpriority) values('S2','M1','R2','B区01',1)");
        app.scan("et_barcode", "A01").scan("et_barcode", "A001|L0002|[@]C2");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1:B02  B区02", choice.getListView().getAdapter().getItem(0));
        assertEquals("2:B01  B区01", choice.getListView().getAdapter().getItem(1));
        assertEquals("转入仓库是货位管理库，请选择转入货位", AppDriver.lastToast());
        assertNull(AppDriver.dialogText());
    }

    @Test
    public void formConversionIsSubmittedWithItsConversionType() throws Exception {
        AppDriver app = openErp(HomeMadeXtzhActivity.class, "形态转换", "23", "WH02");
        app.scan("et_barcode", "M001||0301|3|[@]TM01").click("btn_submit").dialog("确定");
        String stored = AppDriver.stub("bills?tenant=" + AppDriver.TENANT);
        assertTrue(stored, stored.contains("\"command\":\"4N_save\"") && stored.contains("\"conversionType\":\"1\"") && stored.contains("\"cdispatcherid\":\"BT7001\""));
    }

    @Test
    public void otherInboundIsCollectedFromItsTaskAndSubmitted() throws Exception {
        AppDriver app = openErp(QtrkRwddActivity.class, "其他入库", "24", "WH01").pull("listview");
        app.item("listview", 1).click("btn_collection");
        app.scan("et_barcode", "A-01-01").scan("et_barcode", "M004||0401|40|[@]TM01");
        assertEquals("QR0001-1|40", one("select pk_item||'|'||nnum from mapp_scm_barcodemx"));
        assertFalse(app.view("tv_scannum").isShown());
        Intent sent = app.current(QtrkCollectDataActivity.class).getIntent();
        app = AppDriver.start(sent, () -> {
            AppDriver.signIn("WH01");
            SharedPreferenceUtil.SaveData("tenantId", "d5ioan1m");
        });
        assertEquals("1", text(app, "tv_scannum"));
        assertTrue(app.view("tv_scannum").isShown());
        SharedPreferenceUtil.SaveData("tenantId", AppDriver.TENANT);
        app.click("btn_submit");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().matches("(?s).*单据 QTRK\\d{12} 已生成.*"));
        assertTrue(AppDriver.stub("bills?tenant=" + AppDriver.TENANT).contains("\"pk_item\":\"QR0001-1\""));
    }
}
