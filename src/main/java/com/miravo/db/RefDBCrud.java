package com.miravo.db;

import android.content.Context;

/**
 * 参照（选择框）数据：参照类型及按类型查本地表（issue 5 写全）
 */
public class RefDBCrud {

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

    public static String getNameByID(Context context, String refType, String where, String id) {
        throw new UnsupportedOperationException("RefDBCrud.getNameByID");
    }

    public static String getValueByWhere(Context context, String refType, String where, String selectField, String whereField, String value) {
        throw new UnsupportedOperationException("RefDBCrud.getValueByWhere");
    }

    public static String getIDByCode(Context context, String refType, String where, String code) {
        throw new UnsupportedOperationException("RefDBCrud.getIDByCode");
    }

    // 打印机（issue 5 的版本到来时以其为准）
    public static String getPrintsql() {
        return "select id,printtype,classname,brandlang,ipaddress,port,printtmpid,isdefault from mapp_printset order by id";
    }

    // 打印模板
    public static String getPrinttempsql() {
        return "select ctemplateid,vtemplatecode,vtemplatename,vcontent from mapp_printtemplete where dr=0";
    }
}
