/*
 * Shared codes: bill direction flags 1 to 4 (inbound, outbound, stocktake, other) and a service
 * name.
 */
package com.miravo.util;

public class Constans {

    // 入库
    public static final int RKFLAG = 1;
    // 出库
    public static final int CKFLAG = 2;
    // 盘点
    public static final int PDFLAG = 3;
    // 其他（装箱等）
    public static final int QTFLAG = 4;

    // 单据业务服务
    public static final String BCBILLBUSINESSSERVICE = "bcBillBusiness";
}
