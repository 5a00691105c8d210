package com.miravo.util.ic;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * 采集明细（条码明细表）（issue 7 写全）
 */
public class RwddMxUtil {

    public static String mxTableName = "mapp_scm_barcodemx";

    public static void deleteMx(Context context, List<HashMap<String, String>> mxRows, Integer crkFlag) {
        throw new UnsupportedOperationException("RwddMxUtil.deleteMx");
    }
}
