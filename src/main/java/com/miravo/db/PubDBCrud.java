/*
 * Small lookups on local base data: the display names of free items by index, and whether a
 * warehouse has storage-location management on.
 */
package com.miravo.db;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class PubDBCrud {

    /**
     * 自由项显示名称：vfree{indexi}name → 名称；className 为空时取全部
     */
    public static HashMap<String, String> selFreeName(Context context, String className) {
        // A null className reads the names of every class; rows with dr other than '0' are always
        // excluded.
        List<HashMap<String, String>> rows = className == null
                ? DBCrud.select(context, "select indexi, showname from mapp_bd_freename where dr='0'", null)
                : DBCrud.select(context, "select indexi, showname from mapp_bd_freename where dr='0' and classname=?", new String[]{className});
        HashMap<String, String> names = new HashMap<String, String>();
        for (HashMap<String, String> row : rows) {
            // Example: indexi 1 with showname "Color" gives the entry "vfree1name" → "Color". A
            // repeated indexi keeps the last row read.
            names.put("vfree" + row.get("indexi") + "name", row.get("showname"));
        }
        return names;
    }

    /**
     * 仓库是否启用货位管理
     */
    public static boolean getCsflag(Context context, String pk_stordoc) {
        List<HashMap<String, String>> rows = DBCrud.select(context, "select csflag from mapp_bd_stordoc where pk_stordoc=?", new String[]{pk_stordoc});
        // False when the warehouse has no row or its csflag is anything other than "Y".
        return !rows.isEmpty() && "Y".equals(rows.get(0).get("csflag"));
    }
}
