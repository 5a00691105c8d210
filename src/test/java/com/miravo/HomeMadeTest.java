package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.ui.homemade.HomeMadeQtrkActivity;
import com.miravo.ui.homemade.HomeMadeWhsActivity;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.Pfxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The self-made bills as the home grid opens them (title, beanid of the seeded menu entries), on CollectTest's materials and
 * barcode rules: no task, the scanned materials become the bill's lines and details.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMadeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private AppDriver open(Class<?> screen, String title, String beanid, String csflag) {
        Application app = RuntimeEnvironment.getApplication();
        return AppDriver.start(new Intent(app, screen).putExtra("title", title).putExtra("beanid", beanid), () -> {
            CollectTest.seed(app, csflag);
            Pfxx.setPk_stordoc("S1");
            Pfxx.setIsAutoSave(true);
        });
    }

    /** A transfer out of S1 (racks A01 R1, A02 R3); S2 原料库 is rack-managed (B01 R2, B02 R4, and the shared rack R1) and serial-managed; Z999 has two SKUs. */
    private AppDriver openTransfer(String... rows) {
        Application app = RuntimeEnvironment.getApplication();
        return AppDriver.start(new Intent(app, HomeMadeWhsActivity.class).putExtra("title", "转库").putExtra("beanid", "22"), () -> {
            CollectTest.seed(app, "Y");
            for (String sql : new String[]{"update mapp_bd_stordoc set pk_dept='D1'", "insert into mapp_bd_stordoc(pk_stordoc,code,name,csflag,pk_dept,iSerialManage) values('S2','02','原料库','Y','D2','Y')",
                    "insert into mapp_bd_rack(pk_rack,code,name,pk_stordoc) values('R3','A02','A区02','S1'),('R4','B02','B区02','S2'),('R1','A01','A区01','S2')",
                    "insert into mapp_bd_material(pk_material,code,name,serialmanaflag) values('M5','A005','电机','Y')",
                    "insert into mapp_bd_sku(id,productId,code,name) values('K1','M9','K1','红色'),('K2','M9','K2','蓝色')"}) {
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
    public void otherInboundScansBecomeLinesAndDetailsOfTheSelfMadeBill() {
        AppDriver app = open(HomeMadeQtrkActivity.class, "自制其他入库", "21", "N");
        app.type("et_unitprice", "2.5").scan("et_barcode", CollectTest.LABEL).scan("et_barcode", "A001|B02|2|[@]C1");
        assertEquals("ZZQTRK|4A_save|已完成", one("select pk_head||'|'||commitbilltype||'|'||ifnull(is_flag,'') from mapp_scm_general_h where pk_head='ZZQTRK'"));
        assertEquals("M1|6|2.5|1", one("select pk_material||'|'||nnum||'|'||nprice||'|'||count(1) from mapp_scm_general_b where pk_head='ZZQTRK'"));
        assertEquals("B01 4,B02 2", one("select group_concat(vbatchcode||' '||nnum) from mapp_scm_barcodemx where pk_head='ZZQTRK' and commitbilltype='4A_save'"));
        app.check("ck_hongzi", true).scan("et_barcode", "A003|B03|1|[@]C1");
        assertEquals("-1", one("select nnum from mapp_scm_barcodemx where vbatchcode='B03'"));
    }

    @Test
    public void transferWithRacksIsSavedAsALinePerWarehouseAndRackPair() {
        AppDriver app = openTransfer();
        assertEquals("成品库", text(app, "et_outstor"));
        app.click("et_instor").clickText("02  原料库");
        app.scan("et_barcode", "A01").scan("et_barcode", "B01").scan("et_barcode", CollectTest.LABEL);
        assertEquals("zjzk|S1|成品库|S2|原料库|R1|R2|B区01|4", one("select zk_method||'|'||zcpk_stordoc||'|'||zc_stordoc||'|'||zrpk_stordoc||'|'||zr_stordoc||'|'||zcpk_rack||'|'||zrpk_rack||'|'||zr_hname||'|'||nnum from mapp_scm_general_b where pk_head='ZZZK' and commitbilltype='4K_save'"));
        assertEquals("R1|B01", one("select pk_rack||'|'||vbatchcode from mapp_scm_barcodemx where pk_head='ZZZK'"));
        assertEquals("", text(app, "et_outrack") + text(app, "et_inrack"));
        assertEquals("原料库", text(app, "et_instor"));
        app.click("radio_zc").scan("et_barcode", "A02").scan("et_barcode", "B02").scan("et_barcode", "A001|B01|1|[@]C1");
        assertEquals("zjzk R1 R2 4,zc R3 R4 1", one("select group_concat(zk_method||' '||zcpk_rack||' '||zrpk_rack||' '||nnum) from mapp_scm_general_b where pk_head='ZZZK'"));
        app.scan("et_barcode", "A01").scan("et_barcode", "B01").scan("et_barcode", "Z999|B01|2|[@]C1");
        assertEquals("2", one("select count(1) from mapp_scm_barcodemx where pk_head='ZZZK'"));
        app.clickText("K2  蓝色");
        assertEquals("K2|2", one("select skuid||'|'||nnum from mapp_scm_barcodemx where pk_material='M9'"));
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
}
