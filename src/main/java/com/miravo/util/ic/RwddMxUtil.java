package com.miravo.util.ic;

import android.content.Context;

import com.miravo.db.DBCrud;

import java.util.HashMap;
import java.util.List;

/**
 * 采集明细（条码明细表）（issue 7 写全）
 */
public class RwddMxUtil {

    public static String mxTableName = "mapp_scm_barcodemx";

    public static void deleteMx(Context context, List<HashMap<String, String>> mxRows, Integer crkFlag) {
        // 占位（issue 7 写全）：只删除这些明细行，任务单列表的删除和提交要用到
        for (HashMap<String, String> row : mxRows) {
            DBCrud.deleteWhere(context, mxTableName, "id", row.get("id"));
        }
    }
}
