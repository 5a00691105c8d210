/*
 * Decodes scanned barcodes against rules in the local database and reports the result to the
 * current screen. getConfig finds the rule from the code after the last "[@]", and getItems lists
 * the rule's item codes. getBarCodeMap splits the value part by the rule's marker and pairs each
 * piece with an item; plain barcodes fall back to a material lookup. The other public methods
 * rebuild that map or item list, so each call queries the database again.
 */
package com.miravo.util.ic;

import android.app.Activity;
import android.content.Context;

import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.ui.inter.IAfterBarCode;
import com.miravo.util.Pfxx;
import com.miravo.util.ValueFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 按条码规则解析条码。
 * 规则条码（标签打印的 genBarcode 生成）：规则各项（mapp_barconfig_b 按 xh）的值用规则的分隔符 marker 连接，
 * 再接 marker + "[@]" + configcode，例如 marker "|"、项目 cinvcode, vbatchcode, nnum、configcode "C1"：
 * "M001|B01|5|[@]C1"。没有 "[@]" 的条码按物料编码或物料条码识别，得到 cinvcode。
 */
public class AnalysisBarCode {

    /** 任务行按这些项目匹配（规则中有此项目时） */
    private static final List<String> WHERE_FIELDS = Arrays.asList("cinvcode", "vbatchcode", "cprojectid", "cvendorid",
            "casscustid", "vfree1", "vfree2", "vfree3", "vfree4", "vfree5", "vfree6", "vfree7", "vfree8", "vfree9", "vfree10");

    /**
     * Shared across all screens; analy_BarCode writes it only after a barcode was recognized.
     */
    private static String lastBarcode;

    public static void setLastBarcode(String barcode) {
        lastBarcode = barcode;
    }

    public static String getLastBarcode() {
        return lastBarcode;
    }

    /**
     * 条码所用的规则（mapp_barconfig 行），非规则条码为 null
     */
    private static HashMap<String, String> getConfig(Context context, String barcode, String wlmType) {
        // Only the last "[@]" counts, so a value that contains "[@]" earlier in the barcode does
        // not move the split.
        int index = barcode == null ? -1 : barcode.lastIndexOf("[@]");
        if (index < 0) {
            return null;
        }
        // Skips the three characters of "[@]": in "M001|B01|5|[@]C1" the code is "C1".
        String code = barcode.substring(index + 3);
        // The code may match either configcode or pk_config. Rows whose dr is anything but '0' are
        // skipped.
        String sql = "select * from mapp_barconfig where ifnull(dr,'0')='0' and (configcode=? or pk_config=?)";
        String[] args = new String[]{code, code};
        // With a type given, a rule of another bartype is not found, and the tagged barcode is
        // then rejected.
        if (!ValueFormat.isNull(wlmType)) {
            sql += " and bartype=?";
            args = new String[]{code, code, wlmType};
        }
        List<HashMap<String, String>> lst = DBCrud.select(context, sql, args);
        // If several rules match, the first returned row is used.
        return lst.isEmpty() ? null : lst.get(0);
    }

    /**
     * 规则的项目编码（按 xh），非规则条码：物料编码一项
     */
    private static List<String> getItems(Context context, String barcode, String wlmType) {
        List<String> items = new ArrayList<>();
        HashMap<String, String> config = getConfig(context, barcode, wlmType);
        if (config != null) {
            for (HashMap<String, String> map : DBCrud.select(context, "select itemcode from mapp_barconfig_b where pk_config=? and ifnull(dr,'0')='0' order by xh", new String[]{config.get("pk_config")})) {
                items.add(map.get("itemcode"));
            }
        } else if (getBarCodeMap(context, barcode, wlmType) != null) {
            items.add("cinvcode");
        }
        return items;
    }

    /**
     * 解析条码：项目编码 → 值；不能识别时为 null
     */
    public static HashMap<String, String> getBarCodeMap(Context context, String barcode, String wlmType) {
        if (ValueFormat.isNull(barcode)) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, String> config = getConfig(context, barcode, wlmType);
        if (config == null) {
            // A tagged barcode whose rule can't be found is rejected instead of being looked up as
            // a material code.
            if (barcode.contains("[@]")) {
                return null;
            }
            // A plain barcode may equal either the material code or its materialbarcode; in both
            // cases the stored code is returned as cinvcode.
            List<HashMap<String, String>> lst = DBCrud.select(context, "select code from mapp_bd_material where ifnull(dr,'0')='0' and (code=? or materialbarcode=?)", new String[]{barcode, barcode});
            if (lst.isEmpty()) {
                return null;
            }
            map.put("cinvcode", lst.get(0).get("code"));
            return map;
        }
        String marker = ValueFormat.strToStr(config.get("marker"));
        // In "M001|B01|5|[@]C1" this keeps "M001|B01|5|", and the trailing marker is then cut off
        // to give "M001|B01|5".
        String values = barcode.substring(0, barcode.lastIndexOf("[@]"));
        if (values.endsWith(marker)) {
            values = values.substring(0, values.length() - marker.length());
        }
        List<String> items = getItems(context, barcode, wlmType);
        // Pattern.quote makes markers such as "|" or "." split literally. Limit -1 keeps empty
        // fields, so "M001||5" gives three parts with an empty middle value.
        String[] parts = marker.isEmpty() ? new String[]{values} : values.split(Pattern.quote(marker), -1);
        // A count that differs from the rule's items, for example 4 parts for 3 items, rejects the
        // barcode rather than pairing values with the wrong items.
        if (parts.length != items.size()) {
            return null;
        }
        for (int i = 0; i < parts.length; i++) {
            map.put(items.get(i), parts[i]);
        }
        return map;
    }

    /**
     * 解析条码并回调界面（callBack 为 true 时）：afterZtbarcode（有总条码时）、afterMaterial。不能识别时抛出异常。
     */
    public static void analy_BarCode(Activity context, String barcode, boolean callBack, String wlmType) throws Exception {
        HashMap<String, String> map = getBarCodeMap(context, barcode, wlmType);
        if (map == null) {
            throw new Exception(context.getString(R.string.msg_bnsbctm) + ":" + barcode);
        }
        if (callBack) {
            // The Activity must implement IAfterBarCode when callBack is true, or this cast throws
            // ClassCastException.
            IAfterBarCode after = (IAfterBarCode) context;
            if (!ValueFormat.isNull(map.get("ztbarcode"))) {
                // When ztbarcode has a value, afterZtbarcode runs before afterMaterial.
                after.afterZtbarcode(map.get("ztbarcode"));
            }
            after.afterMaterial(map, getItems(context, barcode, wlmType), barcode);
        }
        // The barcode is recorded even when callBack is false. An exception above leaves the
        // previous value in place.
        lastBarcode = barcode;
    }

    /**
     * 货位码（可带前缀 [HW]）：当前仓库的货位，callBack 为 true 时回调 afterRack；不是货位码时抛出异常
     */
    public static void analy_RackCode(Activity context, String code, boolean callBack) throws Exception {
        // replace removes every "[HW]", not only a leading one.
        String rackCode = code.replace("[HW]", "");
        String sql = "select pk_rack,name from mapp_bd_rack where ifnull(dr,'0')='0' and code=?";
        String[] args = new String[]{rackCode};
        // Without a current warehouse from Pfxx, a rack with this code in any warehouse matches.
        if (!ValueFormat.isNull(Pfxx.getPk_stordoc())) {
            sql += " and pk_stordoc=?";
            args = new String[]{rackCode, Pfxx.getPk_stordoc()};
        }
        List<HashMap<String, String>> lst = DBCrud.select(context, sql, args);
        if (lst.isEmpty()) {
            throw new Exception(context.getString(R.string.msg_bshwm) + ":" + code);
        }
        // Only the first matching rack is passed to afterRack.
        if (callBack) {
            ((IAfterBarCode) context).afterRack(lst.get(0).get("pk_rack"), lst.get(0).get("name"));
        }
    }

    /**
     * 一物一码（规则中有流水号或序列号）：同一条码只能采集一次
     */
    public static boolean isOneHas(Context context, String barcode, String wlmType) {
        // Each check rebuilds the item list, so this can query the database several times.
        return isLsh(context, barcode, wlmType) || isSerial(context, barcode, wlmType);
    }

    public static boolean isSerial(Context context, String barcode, String wlmType) {
        return getItems(context, barcode, wlmType).contains("serialcode");
    }

    public static boolean isLsh(Context context, String barcode, String wlmType) {
        return getItems(context, barcode, wlmType).contains("lsh");
    }

    /**
     * 条码中用来匹配任务行的项目
     */
    public static List<String> getWhereFields(Context context, String barcode, String wlmType) {
        List<String> fields = new ArrayList<>();
        for (String item : getItems(context, barcode, wlmType)) {
            // The rule's xh order is kept, and items that are not in WHERE_FIELDS, such as nnum or
            // lsh, are left out.
            if (WHERE_FIELDS.contains(item)) {
                fields.add(item);
            }
        }
        return fields;
    }

    private static String getValue(Context context, String barcode, String wlmType, String... keys) {
        HashMap<String, String> map = getBarCodeMap(context, barcode, wlmType);
        for (String key : keys) {
            // Keys are tried in order and the first non-empty value wins. An unrecognized barcode
            // or no match gives "", never null.
            if (map != null && !ValueFormat.isNull(map.get(key))) {
                return map.get(key);
            }
        }
        return "";
    }

    public static String getVbillno(Context context, String barcode, String wlmType) {
        return getValue(context, barcode, wlmType, "billno", "vbillno", "vbillcode");
    }

    public static String getBillid(Context context, String barcode, String wlmType) {
        return getValue(context, barcode, wlmType, "billid", "pk_head");
    }

    public static String getCinvCode(Context context, String barcode, String wlmType) {
        return getValue(context, barcode, wlmType, "cinvcode");
    }
}
