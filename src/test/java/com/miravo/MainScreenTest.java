/*
 * Robolectric tests of the main screen's home grid and warehouse label. startMain rebuilds the
 * function table with four rows before MainActivity starts, with auto-download off. One of the
 * four points at a class that does not exist, and one is not a common function. The grid cells are
 * then found by index: group headers take three cells each. The tests cover opening and removing
 * functions and keeping the picked warehouse across a restart.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.miravo.db.DBCrud;
import com.miravo.ui.MainActivity;
import com.miravo.ui.pubtreeref.PubTreeActivity;
import com.miravo.util.Params;
import com.miravo.util.Pfxx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen as the login opens it; the menu rows are this test's own (其他出库's screen is missing). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static AppDriver startMain() {
        // Each start resets AppDriver first, so the warehouse test's second call starts over while
        // the saved parameter survives.
        AppDriver.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        String screen = PubTreeActivity.class.getName();
        DBCrud.execSql(ctx, "delete from mapp_funcregister");
        // 盘点 has iscommuse 'N' and must stay off the grid; 其他出库 names a class that does not exist.
        DBCrud.execSql(ctx, "insert into mapp_funcregister(id, lable, classname, ifungroup, groupname, iorder, iscommuse) values"
                + " (5, '其他出库', 'com.miravo.ui.Missing', 2, '出库管理', 1, 'Y'), (4, '采购入库', '" + screen + "', 1, '入库管理', 2, 'Y'),"
                + " (3, '其他入库', '" + screen + "', 1, '入库管理', 1, 'Y'), (2, '盘点', '" + screen + "', 3, '库内作业', 1, 'N')");
        // Auto-download is switched off before the screen starts, so no download runs when it
        // opens.
        Pfxx.setIsautodownload(false);
        AppDriver app = AppDriver.start(new Intent(ctx, MainActivity.class));
        Pfxx.setIs_login(true);
        return app;
    }

    private static String text(AppDriver app, String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** The grid's cells: per group a header row of 3, then its items: 其他入库 3, 采购入库 4, 其他出库 9. */
    @Test
    public void gridShowsCommonFunctionsByGroupAndTapOpensOneWhoseHomeButtonReturns() {
        AppDriver app = startMain();
        String text = app.screenText();
        assertTrue(text, text.contains("\n其他入库\n采购入库\n其他出库\n") && !text.contains("盘点"));

        app.item("gridview_home", 9);
        // A row whose class cannot be opened gives a toast naming the function, and no screen
        // opens.
        assertEquals("该功能暂不可用：其他出库", AppDriver.lastToast());
        app.item("gridview_home", 4);
        Intent opened = app.current(PubTreeActivity.class).getIntent();
        assertEquals("采购入库", opened.getStringExtra("title"));
        // The opened screen receives the row's label as title and its id as the string beanid.
        assertEquals("4", opened.getStringExtra("beanid"));

        app.click("btn_mainBack");
        app.current(MainActivity.class);
    }

    @Test
    public void longPressAndConfirmRemovesAFunctionFromHome() {
        AppDriver app = startMain();
        app.longItem("gridview_home", 3);
        assertTrue(AppDriver.dialogText().contains("是否从首页中删除其他入库？"));
        // Confirming sets the row's iscommuse to N rather than deleting it, and the grid is
        // rebuilt without it.
        app.dialog("ok");
        assertEquals("N", DBCrud.selectOne(app.current(), "select iscommuse from mapp_funcregister where id=3"));
        String text = app.screenText();
        assertTrue(text, text.contains("\n采购入库\n其他出库\n") && !text.contains("其他入库"));
    }

    @Test
    public void pickedWarehouseShowsOnHomeAndStaysAfterARestart() {
        AppDriver app = startMain();
        DBCrud.execSql(app.current(), "insert into mapp_bd_stordoc(pk_stordoc, code, name) values ('S1', '01', '成品库'), ('S2', '02', '原料库')");
        app.click("img_nowStor").clickText("02  原料库");
        assertEquals("仓库：原料库", text(app, "tv_nowStor"));
        assertEquals("仓库：原料库", text(app, "tv_stordoc"));
        // The picked warehouse is also saved as the pk_stordoc parameter, and the second start
        // finds it there.
        assertEquals("S2", Params.getParamValue("pk_stordoc"));

        app = startMain();
        // After the restart the in-memory warehouse is empty; the labels come back after the
        // picker is opened and closed.
        assertEquals(null, Pfxx.getPk_stordoc());
        app.click("tv_nowStor").back();
        assertEquals("仓库：原料库", text(app, "tv_nowStor"));
        assertEquals("仓库：原料库", text(app, "tv_stordoc"));
    }
}
