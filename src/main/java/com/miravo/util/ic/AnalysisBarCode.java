package com.miravo.util.ic;

import android.content.Context;

import java.util.HashMap;

/**
 * 按条码规则解析条码（issue 7 写全）
 */
public class AnalysisBarCode {

    public static String getVbillno(Context context, String barcode, String wlmType) {
        throw new UnsupportedOperationException("AnalysisBarCode.getVbillno");
    }

    public static String getBillid(Context context, String barcode, String wlmType) {
        throw new UnsupportedOperationException("AnalysisBarCode.getBillid");
    }

    public static String getCinvCode(Context context, String barcode, String wlmType) {
        throw new UnsupportedOperationException("AnalysisBarCode.getCinvCode");
    }

    public static HashMap<String, String> getBarCodeMap(Context context, String barcode, String wlmType) {
        throw new UnsupportedOperationException("AnalysisBarCode.getBarCodeMap");
    }
}
