/*
 * Checks the pieces the screens rely on: DBCrud reads and writes, and insertBeanList merging
 * driven by field-mapping rows. It also checks Pfxx loading saved params, ShowMsgDialog buttons
 * and the orientation lock. Each test starts from AppDriver.reset.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.miravo.db.DBCrud;
import com.miravo.ui.LoginNativeActivity;
import com.miravo.ui.dialog.ShowMsgDialog;
import com.miravo.util.OrientationUtil;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;
import com.miravo.vo.BaseVO;
import com.miravo.vo.DataManagerVO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private Context ctx;

    @Before
    public void setUp() {
        AppDriver.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes keys and values in turns: vo("id", "S1", "code", "01") sets id to S1 and code to 01.
     * An odd count throws at kv[i + 1].
     */
    private static BaseVO vo(String... kv) {
        BaseVO vo = new BaseVO();
        for (int i = 0; i < kv.length; i += 2) {
            vo.setValue(kv[i], kv[i + 1]);
        }
        return vo;
    }

    @Test
    public void dbCrudWritesAndReadsTheSchemaTables() {
        HashMap<String, String> head = new HashMap<>();
        head.put("pk_head", "2609792821044969486");
        head.put("vbillcode", "CG001");
        // This key has no column, and the reads below show the insert still goes through.
        head.put("not_a_column", "x");
        DBCrud.insert(ctx, "mapp_scm_general_h", head);
        head.put("vbillcode", "CG002");
        DBCrud.update(ctx, "mapp_scm_general_h", head, "pk_head", "2609792821044969486");
        assertEquals("CG002", DBCrud.selectOne(ctx, "select vbillcode from mapp_scm_general_h where pk_head='2609792821044969486'"));
        assertEquals("2609792821044969486", DBCrud.selectOneRow(ctx, "select * from mapp_scm_general_h").get("pk_head"));
        // No matching row gives an empty map, not null.
        assertTrue(DBCrud.selectOneRow(ctx, "select * from mapp_scm_general_h where 1=0").isEmpty());
    }

    /**
     * The mapping for 901 turns id into the replace key pk_stordoc and fills csflag with the
     * default N. The second batch renames S1 and marks S2 with dr 1, so only S1 is left as 成品仓.
     * lastts becomes the second timestamp and idatacount becomes 1.
     */
    @Test
    public void insertBeanListMapsFieldsReplacesBaseDataAndDropsDeletedRows() {
        DBCrud.execSql(ctx, "insert into mapp_datamanager(idata, idatatable, bbase) values (901, 'mapp_bd_stordoc', '1')");
        DBCrud.execSql(ctx, "insert into mapp_datadownfieldset(idata, cxmlfield, ctofield, creplacekey, fieldtype) values (901, 'id', 'pk_stordoc', 'Y', null)");
        DBCrud.execSql(ctx, "insert into mapp_datadownfieldset(idata, ctofield, fieldtype, cdefvalue) values (901, 'csflag', 'default', 'N')");
        DataManagerVO dm = new DataManagerVO();
        dm.setIdata(901);
        dm.setIdatatable("mapp_bd_stordoc");
        dm.setBbase("1");
        List<BaseVO> first = Arrays.asList(vo("id", "S1", "code", "01", "name", "成品库"), vo("id", "S2", "code", "02", "name", "原料库"));
        DBCrud.insertBeanList(dm, ctx, first, true, "2026-12-01 10:00:00");
        List<BaseVO> second = Arrays.asList(vo("id", "S1", "code", "01", "name", "成品仓"), vo("id", "S2", "dr", "1"));
        DBCrud.insertBeanList(dm, ctx, second, true, "2026-12-02 10:00:00");

        List<HashMap<String, String>> rows = DBCrud.select(ctx, "select pk_stordoc, name, csflag from mapp_bd_stordoc");
        assertEquals(1, rows.size());
        assertEquals("成品仓", rows.get(0).get("name"));
        assertEquals("N", rows.get(0).get("csflag"));
        assertEquals("2026-12-02 10:00:00", DBCrud.selectOne(ctx, "select lastts from mapp_datamanager where idata=901"));
        assertEquals("1", DBCrud.selectOne(ctx, "select idatacount from mapp_datamanager where idata=901"));
    }

    /**
     * Bill data (bbase 0) with the key arriving as id. Downloading H1 again keeps the single row
     * and its local status 已采集.
     */
    @Test
    public void insertBeanListKeepsAStoredBillWhoseKeyArrivesUnderItsDownloadName() {
        DBCrud.execSql(ctx, "insert into mapp_datadownfieldset(idata, cxmlfield, ctofield, creplacekey, fieldtype) values (902, 'id', 'pk_head', 'Y', null)");
        DataManagerVO dm = new DataManagerVO();
        dm.setIdata(902);
        dm.setIdatatable("mapp_scm_general_h");
        dm.setBbase("0");
        dm.setDownloadbilltype("21_45query");
        dm.setCommitbilltype("21_45save");
        DBCrud.insertBeanList(dm, ctx, Arrays.asList(vo("id", "H1", "vbillcode", "CG001")), true, "2026-12-01 10:00:00");
        DBCrud.execSql(ctx, "update mapp_scm_general_h set is_flag='已采集' where pk_head='H1'");
        DBCrud.insertBeanList(dm, ctx, Arrays.asList(vo("id", "H1", "vbillcode", "CG001")), true, "2026-12-02 10:00:00");
        assertEquals("1|已采集", DBCrud.selectOne(ctx, "select count(*)||'|'||group_concat(is_flag) from mapp_scm_general_h where pk_head='H1'"));
    }

    @Test
    public void initPfxxReadsTheSavedParams() {
        Params.saveParamValue(ctx, Params.setParamValue("server", "127.0.0.1"));
        Params.saveParamValue(ctx, Params.setParamValue("version", Pfxx.YonSuite));
        Params.saveParamValue(ctx, Params.setParamValue("lastuser", "demo"));
        Params.saveParamValue(ctx, Params.setParamValue("lastpwd", "secret"));
        Params.saveParamValue(ctx, Params.setParamValue("brecordpwd", "N"));
        // Set in memory but not saved, so initPfxx still reads 127.0.0.1.
        Params.setParamValue("server", "changed in memory only");

        Pfxx.initPfxx(ctx, true);
        assertEquals("127.0.0.1", Pfxx.getServerName());
        assertEquals(Pfxx.YonSuite, Pfxx.getVersion());
        assertEquals("demo", Pfxx.getLoginUser());
        // The saved password is returned only when brecordpwd is Y. With N it comes back empty.
        assertEquals("", Pfxx.getLoginPassword());

        Params.saveParamValue(ctx, Params.setParamValue("brecordpwd", "Y"));
        Pfxx.initPfxx(ctx, true);
        assertEquals("secret", Pfxx.getLoginPassword());
    }

    /**
     * showDialog returns RESULT_OK right away. Type 0 shows a negative button, which closes the
     * dialog, while type 3 hides it.
     */
    @Test
    public void showMsgDialogAnswersOkAndOffersNoOnlyForConfirmations() {
        LoginNativeActivity activity = Robolectric.buildActivity(LoginNativeActivity.class).setup().get();
        assertEquals(ShowMsgDialog.RESULT_OK, new ShowMsgDialog(activity, "提示", "是否删除？", 0).showDialog());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertNotNull(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(confirm.isShowing());

        assertEquals(ShowMsgDialog.RESULT_OK, new ShowMsgDialog(activity, "提示", "数据提交成功", 3).showDialog());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * The first screen in landscape locks landscape, and a later screen in portrait keeps it.
     * reset runs again at the end so the lock does not carry into other tests.
     */
    @Test
    public void orientationIsLockedToTheFirstScreen() {
        OrientationUtil.reset();
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(LoginNativeActivity.class).setup().get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(LoginNativeActivity.class).setup().get().getRequestedOrientation());
        OrientationUtil.reset();
    }
}
