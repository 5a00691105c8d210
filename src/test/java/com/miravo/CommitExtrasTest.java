package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.miravo.db.DBCrud;
import com.miravo.ui.rwdd.RwddCollectActivity;
import com.miravo.util.Pfxx;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void exportDataWritesTheScanRecordsToAnXls() throws Exception {
        AppDriver app = collect();
        app.scan("et_barcode", CollectTest.LABEL).scan("et_barcode", "[HW]A01").scan("et_barcode", CollectTest.UNIQUE);
        app.current(RwddCollectActivity.class).exportData(DBCrud.select(ctx, "select * from mapp_scm_barcodemx order by id"), "销售出库");
        String toast = AppDriver.lastToast();
        assertTrue(toast, toast.startsWith("自动导出Excel成功，路径为：") && toast.endsWith(".xls"));
        Sheet sheet = Workbook.getWorkbook(new File(toast.substring(toast.indexOf('：') + 1))).getSheet(0);
        assertTrue(sheet.getName(), sheet.getName().endsWith("扫描记录"));
        assertEquals(3, sheet.getRows());
        assertEquals("条码|数量|货位编码", sheet.getCell(0, 0).getContents() + "|" + sheet.getCell(1, 0).getContents() + "|" + sheet.getCell(2, 0).getContents());
        assertEquals(CollectTest.LABEL + "|4|", sheet.getCell(0, 1).getContents() + "|" + sheet.getCell(1, 1).getContents() + "|" + sheet.getCell(2, 1).getContents());
        assertEquals(CollectTest.UNIQUE + "|1|A01", sheet.getCell(0, 2).getContents() + "|" + sheet.getCell(1, 2).getContents() + "|" + sheet.getCell(2, 2).getContents());
    }
}
