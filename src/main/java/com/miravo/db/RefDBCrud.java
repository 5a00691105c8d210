/*
 * Serves picker (reference) data from local tables. A static registry maps each reference type to
 * a Ref that names its table, its key, code and name columns, an optional filter column or raw-SQL
 * where mode, an optional parent column and one fixed condition. getRefsql builds a uniform
 * "pk_id, code, name" select from a Ref and collects its ? arguments in order. getRefList runs
 * that select sorted by code, and getValueByWhere wraps it as a subquery to look up one column by
 * id or by code.
 */
package com.miravo.db;

import android.content.Context;

import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 参照（选择框）数据：每种参照类型对应的本地表，按类型查行、名称、编码和主键
 */
public class RefDBCrud {

    /**
     * Alias names produced by getRefsql, used as the where column in getValueByWhere.
     */
    public static final String SELECT_CODE = "code";
    public static final String SELECT_ID = "pk_id";

    // 仓库
    public static final String REF_STOR = "REF_STOR";
    // 货位
    public static final String REF_RACK = "REF_RACK";
    // 人员
    public static final String REF_PSN = "REF_PSN";
    // 部门
    public static final String REF_DEPT = "REF_DEPT";
    // 供应商
    public static final String REF_SUPPLIER = "REF_SUPPLIER";
    // 币种
    public static final String REF_CURRTYPE = "REF_CURRTYPE";
    // 物料分类
    public static final String REF_INVBAS = "REF_INVBAS";
    // 物料
    public static final String REF_MATERIAL = "REF_MATERIAL";
    // 批次
    public static final String REF_BATCHCODE = "REF_BATCHCODE";
    // 自由项值
    public static final String REF_FREEVALUE = "REF_FREEVALUE";
    // 特征
    public static final String REF_TEZHENG = "REF_TEZHENG";
    // 自定义档案
    public static final String REF_ZIDINGYIDANGAN = "REF_ZIDINGYIDANGAN";
    // 自定义档案（按档案编码）
    public static final String REF_ZIDINGYIDANGANYL = "REF_ZIDINGYIDANGANYL";
    // 入库收发类别
    public static final String REF_RKRDCL = "REF_RKRDCL";
    // 出库收发类别
    public static final String REF_CKRDCL = "REF_CKRDCL";
    // 采购入库交易类型
    public static final String REF_CGRKTYPE = "REF_CGRKTYPE";
    // 调拨入库交易类型
    public static final String REF_DBRKLLTYPE = "REF_DBRKLLTYPE";
    // 调拨出库交易类型
    public static final String REF_DBCKLLTYPE = "REF_DBCKLLTYPE";
    // 销售出库交易类型
    public static final String REF_XSCBILLTYPE = "REF_XSCBILLTYPE";
    // 材料出库交易类型
    public static final String REF_CLBILLTYPE = "REF_CLBILLTYPE";
    // 其他出库交易类型
    public static final String REF_QTCBILLTYPE = "REF_QTCBILLTYPE";
    // 其他入库交易类型
    public static final String REF_QTRBILLTYPE = "REF_QTRBILLTYPE";
    // 产成品入库交易类型
    public static final String REF_CCPBILLTYPE = "REF_CCPBILLTYPE";
    // 完工报告交易类型
    public static final String REF_WGBGTYPE = "REF_WGBGTYPE";

    /**
     * 一种参照：本地表、主键/编码/名称列；filter 为 strwhere（一个值）比较的列，sqlWhere 表示 strwhere 是一段 SQL 条件，都没有时不用 strwhere；
     * parent 为上级列（树形参照）；fixed 为该参照固定的条件（一个 ? 参数）及其值；extra 为随结果带回的其他列
     */
    private static class Ref {
        /**
         * fixedCond holds one "?" that is filled from fixedVal; filter and sqlWhere decide how
         * strwhere is used.
         */
        String table, pk, code, name, filter, parent, fixedCond, fixedVal;
        boolean sqlWhere;
        /**
         * Empty by default so getRefsql's loop adds no columns for most types.
         */
        String[] extra = new String[0];

        Ref(String table, String pk, String code, String name) {
            this.table = table;
            this.pk = pk;
            this.code = code;
            this.name = name;
        }

        /**
         * Each builder returns this, so the static block can chain settings on one Ref.
         */
        Ref filter(String column) {
            filter = column;
            return this;
        }

        Ref sqlWhere() {
            sqlWhere = true;
            return this;
        }

        Ref tree(String column) {
            parent = column;
            return this;
        }

        Ref fixed(String condition, String value) {
            fixedCond = condition;
            fixedVal = value;
            return this;
        }
    }

    /**
     * Filled once in the static initializer and only read afterwards.
     */
    private static final HashMap<String, Ref> REFS = new HashMap<String, Ref>();

    static {
        REFS.put(REF_STOR, new Ref("mapp_bd_stordoc", "pk_stordoc", "code", "name"));
        REFS.put(REF_RACK, new Ref("mapp_bd_rack", "pk_rack", "code", "name").filter("pk_stordoc"));
        REFS.put(REF_PSN, new Ref("mapp_bd_psndoc", "pk_psndoc", "psncode", "psnname").filter("pk_deptdoc"));
        REFS.put(REF_DEPT, new Ref("mapp_bd_deptdoc", "pk_deptdoc", "code", "name").filter("pk_org").tree("pk_parent"));
        REFS.put(REF_SUPPLIER, new Ref("mapp_bd_supplier", "pk_supplier", "code", "name").filter("pk_org"));
        Ref currtype = new Ref("mapp_bd_currtype", "pk_currtype", "code", "name");
        // Currency rows also carry these four columns after pk_id, code and name.
        currtype.extra = new String[]{"moneyRount", "priceRount", "priceDigit", "moneyDigit"};
        REFS.put(REF_CURRTYPE, currtype);
        REFS.put(REF_INVBAS, new Ref("mapp_marbasclass", "pk_marbasclass", "code", "name").sqlWhere().tree("pk_parent"));
        REFS.put(REF_MATERIAL, new Ref("mapp_bd_material", "pk_material", "code", "name").sqlWhere());
        // The batch code serves as key, code and name; the fixed condition drops empty batch
        // codes, and "distinct" gives one row per batch however many stock rows share it.
        REFS.put(REF_BATCHCODE, new Ref("mapp_stock", "vbatchcode", "vbatchcode", "vbatchcode").fixed("vbatchcode <> ?", ""));
        REFS.put(REF_FREEVALUE, new Ref("mapp_bd_freevalue", "id", "code", "name").sqlWhere());
        // Three reference types share this one Ref object; each is narrowed by the doclistcode the
        // caller passes as strwhere.
        Ref customdoc = new Ref("mapp_bd_customdoc", "id", "code", "name").filter("doclistcode").tree("pk_parent");
        REFS.put(REF_TEZHENG, customdoc);
        REFS.put(REF_ZIDINGYIDANGAN, customdoc);
        REFS.put(REF_ZIDINGYIDANGANYL, customdoc);
        REFS.put(REF_RKRDCL, new Ref("mapp_bd_rdcl", "pk_rdcl", "code", "name").fixed("rdflag = ?", "0"));
        REFS.put(REF_CKRDCL, new Ref("mapp_bd_rdcl", "pk_rdcl", "code", "name").fixed("rdflag = ?", "1"));
        // 交易类型：mapp_bd_billtype 中上级单据类型为该值的行
        String[][] billtypes = {{REF_CGRKTYPE, "15"}, {REF_DBRKLLTYPE, "4E"}, {REF_DBCKLLTYPE, "4Y"}, {REF_XSCBILLTYPE, "4C"},
                {REF_CLBILLTYPE, "4D"}, {REF_QTCBILLTYPE, "4I"}, {REF_QTRBILLTYPE, "4A"}, {REF_CCPBILLTYPE, "46"}, {REF_WGBGTYPE, "55A4"}};
        // Each bill-type reference reads mapp_bd_billtype, restricted to rows whose parentbilltype
        // equals the paired code.
        for (String[] type : billtypes) {
            REFS.put(type[0], new Ref("mapp_bd_billtype", "pk_billtypeid", "billtypecode", "billtypename").fixed("parentbilltype = ?", type[1]));
        }
    }

    /**
     * 参照的查询语句，列为 pk_id、code、name（树形参照另有 pid，币种另有精度列）；参数值加入 args。
     * strwhere：有比较列的参照为一个值（组织、仓库、部门、档案编码），物料、物料分类、自由项为一段 SQL 条件（如 " indexi = 1 "）
     */
    private static String getRefsql(Ref ref, String strwhere, List<String> args) {
        // Every reference returns the same aliases, so callers can read pk_id, code and name
        // without knowing the table.
        StringBuilder sql = new StringBuilder("select distinct " + ref.pk + " as pk_id, " + ref.code + " as code, " + ref.name + " as name");
        if (ref.parent != null) {
            sql.append(", ").append(ref.parent).append(" as pid");
        }
        for (String column : ref.extra) {
            sql.append(", ").append(column);
        }
        sql.append(" from ").append(ref.table).append(" where dr = 0");
        // The fixed argument is added first because its "?" comes before the filter's "?" in the
        // SQL.
        if (ref.fixedCond != null) {
            sql.append(" and ").append(ref.fixedCond);
            args.add(ref.fixedVal);
        }
        if (!ValueFormat.isNull(strwhere)) {
            // Example: REF_RACK with strwhere "S1" appends " and pk_stordoc = ?" and adds "S1" to
            // args. REF_MATERIAL appends the text itself in parentheses, and a reference with
            // neither ignores strwhere.
            if (ref.filter != null) {
                sql.append(" and ").append(ref.filter).append(" = ?");
                args.add(strwhere);
            } else if (ref.sqlWhere) {
                sql.append(" and (").append(strwhere).append(")");
            }
        }
        // The assembled select, with "pk_id" and "name" as the key and name columns, goes through
        // DBCrud.getLangRefsql and that result is returned.
        return DBCrud.getLangRefsql(sql.toString(), "pk_id", "name");
    }

    /**
     * 参照的全部行（按编码排序）；未知的参照类型没有行
     */
    public static List<HashMap<String, String>> getRefList(Context context, String refType, String strwhere) {
        Ref ref = REFS.get(refType);
        if (ref == null) {
            // Unknown types get an empty list without a query.
            return new ArrayList<HashMap<String, String>>();
        }
        List<String> args = new ArrayList<String>();
        String sql = getRefsql(ref, strwhere, args) + " order by code";
        return DBCrud.select(context, sql, args.toArray(new String[0]));
    }

    public static String getNameByID(Context context, String refType, String where, String id) {
        return getValueByWhere(context, refType, where, "name", SELECT_ID, id);
    }

    /**
     * 参照中 whereField（SELECT_ID / SELECT_CODE）等于 value 的行的 selectField 值，没有时为 ""
     */
    public static String getValueByWhere(Context context, String refType, String where, String selectField, String whereField, String value) {
        Ref ref = REFS.get(refType);
        // An unknown type or an empty value returns "" without querying.
        if (ref == null || ValueFormat.isNull(value)) {
            return "";
        }
        List<String> args = new ArrayList<String>();
        // Example: getIDByCode with REF_STOR and code "01" selects pk_id from the warehouse
        // reference query where code = ?.
        String sql = "select " + selectField + " from (" + getRefsql(ref, where, args) + ") where " + whereField + " = ?";
        // The lookup value is added last, because its "?" follows every placeholder inside the
        // subquery.
        args.add(value);
        List<HashMap<String, String>> rows = DBCrud.select(context, sql, args.toArray(new String[0]));
        // Only the first matching row is used; no match gives "".
        return rows.isEmpty() ? "" : ValueFormat.strToStr(rows.get(0).get(selectField));
    }

    public static String getIDByCode(Context context, String refType, String where, String code) {
        return getValueByWhere(context, refType, where, SELECT_ID, SELECT_CODE, code);
    }

    /**
     * 打印机设置
     */
    public static String getPrintsql() {
        // Returns the SQL text only; the caller runs it.
        return "select * from mapp_printset order by id";
    }

    /**
     * 打印模板
     */
    public static String getPrinttempsql() {
        return "select * from mapp_printtemplete where dr = 0";
    }
}
