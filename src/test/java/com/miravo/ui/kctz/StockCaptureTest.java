package com.miravo.ui.kctz;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.miravo.AppDriver;
import com.miravo.db.DBCrud;
import com.miravo.util.Pfxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stock count screen as the stock-count task list starts it, on a count bill put in the local tables:
 * rack-managed warehouse S1, bill H1 (rack first) with a line for A001 at rack A01; rule C1 = material|batch|quantity.
 */
@RunWith(RobolectricTestRunner.class)
public class StockCaptureTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    private AppDriver open() {
        Intent intent = new Intent(ctx, StockCaptureActivity.class).putExtra("tableName_h", "mapp_scm_general_h")
                .putExtra("tableName_b", "mapp_scm_general_b").putExtra("idata", "261").putExtra("title", "库存盘点").putExtra("beanid", "31");
        return AppDriver.start(intent, () -> {
            for (String sql : new String[]{
                    "insert into mapp_bd_stordoc(pk_stordoc,code,name,csflag) values('S1','01','成品库','Y')",
                    "insert into mapp_bd_rack(pk_rack,code,name,pk_stordoc) values('R1','A01','A区01','S1'),('R2','A02','A区02','S1')",
                    "insert into mapp_bd_material(pk_material,code,name,wholemanaflag) values('M1','A001','螺丝','N'),('M2','A002','螺母','N')",
                    "insert into mapp_bd_stockstatus(id,code,name) values('ST1','01','合格')",
                    "insert into mapp_barconfig(pk_config,configcode,bartype,marker) values('P1','C1','01','|')",
                    "insert into mapp_barconfig_b(pk_config,xh,itemcode) values('P1',1,'cinvcode'),('P1',2,'vbatchcode'),('P1',3,'nnum')",
                    "insert into mapp_scm_general_h(pk_head,commitbilltype,downloadbilltype,vbillcode,is_flag,qiliparam_rackmode) values('H1','4Rsave','4Rquery','PD0001','未完成','1')",
                    "insert into mapp_scm_general_b(pk_head,pk_item,commitbilltype,downloadbilltype,pk_material,cinvcode,cinvname,pk_rack,hname,nshouldnum) values"
                            + "('H1','I1','4Rsave','4Rquery','M1','A001','螺丝','R1','A区01',10)"}) {
                DBCrud.execSql(ctx, sql);
            }
            intent.putExtra("headMap", DBCrud.selectOneRow(ctx, "select * from mapp_scm_general_h where pk_head='H1'"));
            Pfxx.setPk_stordoc("S1");
            Pfxx.setIsAutoSave(true);
        });
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    @Test
    public void aCountedRackAndSurplusLinesAreSaved() {
        AppDriver app = open();
        app.scan("et_barcode", "A001|B01|4|[@]C1");
        assertEquals("请先选择或扫描货位", AppDriver.lastToast());
        app.scan("et_barcode", "A01");
        assertEquals("A区01", ((TextView) app.view("et_rack")).getText().toString());
        app.scan("et_barcode", "A001|B01|4|[@]C1");
        assertEquals("合格", ((TextView) app.view("et_cstate")).getText().toString());
        app.scan("et_barcode", "A002|B02|3|[@]C1");
        app.scan("et_barcode", "A02").scan("et_barcode", "A001|B01|2|[@]C1");
        assertEquals("4|R1|ST1", one("select nnum||'|'||pk_rack||'|'||cstateid from mapp_scm_barcodemx where pk_item='I1'"));
        assertEquals("3|0|A002|R1,2|0|A001|R2", one("select group_concat(b.nnum||'|'||b.nshouldnum||'|'||b.cinvcode||'|'||mx.pk_rack) from mapp_scm_general_b b"
                + " join mapp_scm_barcodemx mx on mx.pk_item=b.pk_item where b.pk_item!='I1'"));
    }
}
