/*
 * Robolectric tests of PubTreeActivity opened with the treetype and strwhere extras, together with
 * RefDBCrud's lookups by id, code and where clause. Each test inserts its own reference rows after
 * AppDriver.reset. It opens the picker, clicks a row by its "code  name" text, and reads the
 * result intent from the finished picker. strwhere works differently per type: as a value, as a
 * doc-list code or as raw SQL.
 */
package com.miravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miravo.db.DBCrud;
import com.miravo.db.RefDBCrud;
import com.miravo.ui.pubtreeref.PubTreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reference picker as the screens open it (treetype, strwhere), and the lookups they make by id and code. */
@RunWith(RobolectricTestRunner.class)
public class RefPickerTest {

    private Context ctx;

    @Before
    public void setUp() {
        AppDriver.reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    private AppDriver open(String treetype, String strwhere) {
        return AppDriver.start(new Intent(ctx, PubTreeActivity.class).putExtra("treetype", treetype).putExtra("strwhere", strwhere));
    }

    private static Intent pick(AppDriver app, String text) {
        // The picker is captured before the click, because clicking a row finishes it with
        // RESULT_OK and the result intent.
        Activity picker = app.current(PubTreeActivity.class);
        app.clickText(text);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void plainListIsSearchedAndReturnsThePickedRowWithItsColumns() {
        DBCrud.execSql(ctx, "insert into mapp_bd_currtype(pk_currtype, code, name, moneyDigit) values ('C1', 'CNY', '人民币', '2'), ('C2', 'USD', '美元', '3')");
        // strwhere is an org value here; the search text 美 leaves only USD showing.
        AppDriver app = open(RefDBCrud.REF_CURRTYPE, "ORG1").type("et_ref_search", "美");
        assertTrue(app.screenText(), app.screenText().contains("USD  美元") && !app.screenText().contains("CNY"));
        Intent result = pick(app, "USD  美元");
        assertEquals("C2", result.getStringExtra("pk_id"));
        assertEquals("USD", result.getStringExtra("code"));
        assertEquals("美元", result.getStringExtra("name"));
        // Columns beyond id, code and name, such as moneyDigit, come back as extras of the same
        // name.
        assertEquals("3", result.getStringExtra("moneyDigit"));
    }

    @Test
    public void strwhereFiltersByValueByDocListOrAsSqlAndTransactionTypesByTheirBillType() {
        DBCrud.execSql(ctx, "insert into mapp_bd_rack(pk_rack, code, name, pk_stordoc) values ('R1', 'A01', '一号架', 'S1'), ('R2', 'B01', '二号架', 'S2')");
        DBCrud.execSql(ctx, "insert into mapp_bd_customdoc(id, code, name, doclistcode) values ('D1', '01', '新箱', 'XG'), ('D2', '02', '托盘', 'TG')");
        DBCrud.execSql(ctx, "insert into mapp_bd_freevalue(id, indexi, code, name) values ('F1', '1', 'R', '红'), ('F2', '2', 'L', '大')");
        DBCrud.execSql(ctx, "insert into mapp_bd_billtype(pk_billtypeid, billtypecode, billtypename, parentbilltype) values ('T1', 'A08001', '其他入库', '4A'), ('T2', 'A10001', '其他出库', '4I')");
        assertEquals("R2", pick(open(RefDBCrud.REF_RACK, "S2"), "B01  二号架").getStringExtra("pk_id"));
        // Each pattern's lookahead proves that the first name is absent anywhere, while the second
        // is shown.
        assertTrue(open(RefDBCrud.REF_RACK, "S2").screenText().matches("(?s)(?!.*一号架).*二号架.*"));
        assertTrue(open(RefDBCrud.REF_ZIDINGYIDANGANYL, "TG").screenText().matches("(?s)(?!.*新箱).*托盘.*"));
        // For free values, strwhere is used as a SQL condition, spaces included.
        assertTrue(open(RefDBCrud.REF_FREEVALUE, " indexi = 2 ").screenText().matches("(?s)(?!.*红).*大.*"));
        // With no strwhere, transaction types are still limited to those whose parent bill type is
        // 4A.
        assertTrue(open(RefDBCrud.REF_QTRBILLTYPE, null).screenText().matches("(?s)(?!.*其他出库).*其他入库.*"));

        assertEquals("R1", RefDBCrud.getIDByCode(ctx, RefDBCrud.REF_RACK, "", "A01"));
        assertEquals("B01", RefDBCrud.getValueByWhere(ctx, RefDBCrud.REF_RACK, null, RefDBCrud.SELECT_CODE, RefDBCrud.SELECT_ID, "R2"));
        // A null id, or an empty reference type, gives "" rather than a name.
        assertEquals("", RefDBCrud.getNameByID(ctx, RefDBCrud.REF_RACK, null, null));
        assertEquals("", RefDBCrud.getNameByID(ctx, "", null, "R1"));
    }

    @Test
    public void treeShowsChildrenUnderTheirParentAndReturnsThePickedNode() {
        // A null parent and an empty parent both count as roots, and the child inserted before its
        // parent is still listed under it.
        DBCrud.execSql(ctx, "insert into mapp_marbasclass(pk_marbasclass, code, name, pk_parent) values ('M2', '02', '包材', null), ('M11', '0101', '饮料', 'M1'), ('M1', '01', '食品', '')");
        AppDriver app = open(RefDBCrud.REF_INVBAS, "");
        // A child is shown indented with two full-width spaces, under its parent and before the
        // next root.
        assertTrue(app.screenText(), app.screenText().contains("01  食品\n　　0101  饮料\n02  包材\n"));
        assertEquals("M11", pick(app, "　　0101  饮料").getStringExtra("pk_id"));
    }

    @Test
    public void namesFollowTheLanguageOfTheScreen() {
        DBCrud.execSql(ctx, "insert into mapp_bd_stordoc(pk_stordoc, code, name) values ('S1', '01', '成品库')");
        DBCrud.execSql(ctx, "insert into mapp_bd_datamanagerfield_dy(datamanagerid, fieldval, fieldlang) values ('S1', 'Finished goods', 'enus')");
        // Under the default locale, the name comes from the enus row of the language table.
        assertEquals("Finished goods", RefDBCrud.getNameByID(ctx, RefDBCrud.REF_STOR, null, "S1"));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        // With the zh-rCN qualifiers, the same lookup falls back to the warehouse's own name.
        assertEquals("成品库", RefDBCrud.getNameByID(ctx, RefDBCrud.REF_STOR, null, "S1"));
    }
}
