package com.miravo;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.miravo.db.DBCrud;
import com.miravo.ui.homemade.HomeMadeQtrkActivity;
import com.miravo.util.Pfxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
