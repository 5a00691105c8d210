/*
 * Reads the stored license row, if any, into a TTSProjectVo holding its module set and check date.
 */
package com.miravo.db;

import android.content.Context;

import com.miravo.util.ValueFormat;
import com.miravo.vo.TTSProjectVo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 许可信息（mapp_license）
 */
public class LicenseDBCrud {

    /**
     * 没有许可记录时返回 null
     */
    public static TTSProjectVo queryLicense(Context context) {
        List<HashMap<String, String>> rows = DBCrud.select(context, "select lstmodules, dcheckdate from mapp_license", null);
        if (rows.isEmpty()) {
            return null;
        }
        TTSProjectVo vo = new TTSProjectVo();
        // Only the first row is read. The modules are split on commas, so "A,B" gives {A, B},
        // while empty text gives a set holding one empty string.
        String modules = ValueFormat.strToStr(rows.get(0).get("lstmodules"));
        vo.set_LstModules(new HashSet<String>(Arrays.asList(modules.split(","))));
        vo.setDcheckdate(rows.get(0).get("dcheckdate"));
        return vo;
    }
}
