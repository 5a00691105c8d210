/*
 * Checks how DownLoadData brings stub data into the local tables. The cases are auto-download from
 * the main screen, merging repeated base-data downloads, a write the local schema refuses,
 * downloading bill bodies, and server settings with an expired session. setUp resets the driver
 * and the stub, then signs in with warehouse WH01, so every test begins from fresh stub data and a
 * live session.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.ui.MainActivity;
import com.miravo.util.DownLoadData;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads from the ERP stand-in into the local schema through DownLoadData. */
@RunWith(RobolectricTestRunner.class)
public class ErpDownloadTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.stub("reset");
        ctx = RuntimeEnvironment.getApplication();
        AppDriver.signIn("WH01");
    }

    private String one(String sql) {
        return DBCrud.selectOne(ctx, sql);
    }

    /**
     * isautodownload is saved as Y before MainActivity starts, so opening it is enough to fill the
     * stores, conversion, barcode-distribution and bill-type tables checked here.
     */
    @Test
    public void theMainScreenDownloadsTheBaseDataWhenAutoDownloadIsOn() {
        AppDriver.start(new Intent(ctx, MainActivity.class), () -> {
            Params.saveParamValue(ctx, Params.setParamValue("isautodownload", "Y"));
            AppDriver.signIn("WH01");
        });
        assertEquals("原料仓", one("select name from mapp_bd_stordoc where pk_stordoc='WH01'"));
        assertEquals("100", one("select measrate from mapp_bd_materialconvert where pk_material='MAT001' and pk_measdoc='BOX'"));
        assertEquals("BC01", one("select pk_config from mapp_bardistribute where pk_marbasclass='C01'"));
        assertEquals("A15001", one("select billtypecode from mapp_bd_billtype where pk_billtypeid='BT4501'"));
    }

    /**
     * The first download stores 7 materials and a lastts for 120. Moving lastts for 120 back and
     * clearing it for 121 sets up the second download. Afterwards MAT001 keeps its local name,
     * MAT005 gets the server name back and the local MAT009 is gone, so there are still 7
     * materials. The SKU table ends with only SKU0041 and SKU0042, and the local SKU-OLD is
     * dropped.
     */
    @Test
    public void baseDataIsMappedReplacedIncrementallyAndLosesDeletedRows() {
        assertNull(DownLoadData.downloadBaseData(ctx));
        assertEquals("7", one("select count(*) from mapp_bd_material"));
        assertEquals("2026-03-02 10:00:00", one("select lastts from mapp_datamanager where idata=120"));
        assertEquals("小号", one("select vfree1 from mapp_bd_sku where id='SKU0041'"));

        DBCrud.execSql(ctx, "update mapp_bd_material set name='本地名' where pk_material in ('MAT001','MAT005')");
        DBCrud.execSql(ctx, "insert into mapp_bd_material (pk_material, code) values ('MAT009', 'M009')");
        DBCrud.execSql(ctx, "update mapp_datamanager set lastts='2026-02-01 00:00:00' where idata=120");
        DBCrud.execSql(ctx, "insert into mapp_bd_sku (id, productId) values ('SKU-OLD', 'MAT004')");
        DBCrud.execSql(ctx, "update mapp_datamanager set lastts='' where idata=121");
        assertNull(DownLoadData.downloadBaseData(ctx));
        assertEquals("本地名", one("select name from mapp_bd_material where pk_material='MAT001'"));
        assertEquals("三相异步电机", one("select name from mapp_bd_material where pk_material='MAT005'"));
        assertEquals("6", one("select count(*) from mapp_bd_material where pk_material!='MAT005'"));
        assertEquals("0", one("select count(*) from mapp_bd_material where pk_material='MAT009'"));
        assertEquals("SKU0041,SKU0042", one("select group_concat(id) from (select id from mapp_bd_sku order by id)"));
    }

    /**
     * With down_temp dropped, every download in the loop returns a message that names the table.
     * It leaves no transaction open and does not advance lastts for 122.
     */
    @Test
    public void aDownloadTheLocalSchemaRefusesReportsItsErrorAndEndsItsTransaction() {
        DBCrud.execSql(ctx, "drop table down_temp");
        // material (field mapping), SKU, picture, language and conversion data each have their own writer
        for (int idata : new int[]{120, 121, 122, 123, 133}) {
            String msg = DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, idata), null, true);
            assertTrue(idata + ": " + msg, msg != null && msg.contains("down_temp"));
            assertFalse(String.valueOf(idata), DBCrud.getDatabase(ctx).inTransaction());
        }
        assertEquals("", one("select ifnull(lastts, '') from mapp_datamanager where idata=122"));
    }

    /**
     * isCollect "1" asks for PO0001's body. The head gets vdef20 1 and status 未完成, and the line
     * its assist quantity 5. A second download keeps the locally collected 7 on the same 2 lines
     * instead of resetting it.
     */
    @Test
    public void billBodiesComeWhenAskedAndKeepWhatWasCollected() throws Exception {
        JSONObject query = new JSONObject().put("pk_head", "PO0001").put("isCollect", "1");
        assertNull(DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201), query, true));
        assertEquals("[PO0001]", DownLoadData.lastDownLoadPkHeads.toString());
        assertEquals("1|未完成|原料仓", one("select vdef20||'|'||is_flag||'|'||stordoc_name from mapp_scm_general_h where pk_head='PO0001'"));
        assertEquals("5", one("select nshouldassistnum from mapp_scm_general_b where pk_item='PO0001-1'"));
        DBCrud.execSql(ctx, "update mapp_scm_general_b set nnum=7 where pk_item='PO0001-1'");
        assertNull(DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 201), query, true));
        assertEquals("2|7", one("select count(*)||'|'||sum(nnum) from mapp_scm_general_b where pk_head='PO0001'"));
    }

    /**
     * With a saved server and port reloaded through initPfxx, idata 119 downloads 5 measurement
     * units. After userId is blanked, the same download returns "login".
     */
    @Test
    public void otherVersionsUseTheSetServerAndAnExpiredSessionAsksForLogin() {
        Params.saveParamValue(ctx, Params.setParamValue("server", "localhost"));
        Params.saveParamValue(ctx, Params.setParamValue("port", "8080"));
        Pfxx.initPfxx(ctx, true);
        assertNull(DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 119), null, true));
        assertEquals("5", one("select count(*) from mapp_bd_measdoc"));
        SharedPreferenceUtil.SaveData("userId", "");
        assertEquals("login", DownLoadData.downlodadByPage(ctx, DataMagDBCrud.getDataManager(ctx, 119), null, true));
    }
}
