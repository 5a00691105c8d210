/*
 * Keeps system parameters in a static in-memory map loaded from mapp_params. initParams must run
 * before getParamValue returns anything. setParamValue changes only memory and returns a row,
 * saveParamValue writes that row, and savePkstordoc chains both steps.
 */
package com.miravo.util;

import android.content.Context;

import com.miravo.db.DBCrud;

import java.util.HashMap;
import java.util.List;

/**
 * 系统参数：保存在本地表 mapp_params（paramcode, paramvalue），并缓存在内存中。
 */
public class Params {

    private static final String TABLE = "mapp_params";

    private static final HashMap<String, String> params = new HashMap<String, String>();

    public static void initParams(Context context) {
        // Clearing first makes a reload drop keys that were removed from the table.
        params.clear();
        List<HashMap<String, String>> rows = DBCrud.select(context, "select paramcode, paramvalue from " + TABLE);
        for (HashMap<String, String> row : rows) {
            // If the table holds the same paramcode twice, the later row wins.
            params.put(row.get("paramcode"), row.get("paramvalue"));
        }
    }

    public static String getParamValue(String key) {
        return params.get(key);
    }

    /**
     * 修改内存中的参数值，返回待保存的参数行
     */
    public static HashMap<String, String> setParamValue(String key, String value) {
        params.put(key, value);
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("paramcode", key);
        row.put("paramvalue", value);
        return row;
    }

    public static void saveParamValue(Context context, HashMap<String, String> row) {
        // Deleting before inserting keeps at most one row per paramcode.
        DBCrud.deleteWhere(context, TABLE, "paramcode", row.get("paramcode"));
        DBCrud.insert(context, TABLE, row);
    }

    public static void savePkstordoc(Context context, String pk_stordoc) {
        saveParamValue(context, setParamValue("pk_stordoc", pk_stordoc));
    }
}
