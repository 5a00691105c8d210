/*
 * Null-tolerant helpers that turn loose values (strings, numbers, "null") into doubles and plain
 * number text, round them with BigDecimal, convert between main and assist quantities by a change
 * rate, and format the current date. Parsing and rounding all go through objToDouble, toDecimal
 * and roundingMode, so bad input becomes 0 rather than an exception.
 */
package com.miravo.util;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

/**
 * 取值与数字格式化。精度处理类型 truncationType 即 BigDecimal 的舍入方式（4 为四舍五入）。
 */
public class ValueFormat {

    /**
     * null、空白文本和 "null" 视为空
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        String str = obj.toString().trim();
        return str.length() == 0 || "null".equals(str);
    }

    public static String strToStr(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String isNullDefault(String value, String def) {
        return isNull(value) ? def : value;
    }

    public static double objToDouble(Object obj) {
        if (isNull(obj)) {
            return 0;
        }
        try {
            // Unparseable text such as "abc" also gives 0, so it can't be told apart from a real
            // zero.
            return Double.parseDouble(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static BigDecimal toDecimal(Object obj) {
        if (obj instanceof Double) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its
            // long binary expansion.
            return BigDecimal.valueOf((Double) obj);
        }
        return BigDecimal.valueOf(objToDouble(obj));
    }

    /**
     * 数字文本，去掉多余的 0，不用科学计数法，如 8.0 为 "8"
     */
    public static String objToNumberStr(Object obj) {
        // stripTrailingZeros turns 100.0 into 1E+2, and toPlainString prints it back as "100".
        String str = toDecimal(obj).stripTrailingZeros().toPlainString();
        return "-0".equals(str) ? "0" : str;
    }

    public static String objToNumberStr(Object obj, Integer scale, Integer truncationType) {
        // A null scale means 4 places. For example, 2.34567 with scale 2 and type 4 gives 2.35,
        // and it is then printed without trailing zeros, so 2.50 prints as "2.5".
        BigDecimal value = toDecimal(obj).setScale(scale == null ? 4 : scale, roundingMode(truncationType));
        return objToNumberStr(value.doubleValue());
    }

    public static String formatNum(double value, int scale, Integer truncationType) {
        return objToNumberStr(value, scale, truncationType);
    }

    private static RoundingMode roundingMode(Integer truncationType) {
        // RoundingMode.valueOf(int) takes the BigDecimal ROUND_ constants: 0 UP, 1 DOWN, 2
        // CEILING, 3 FLOOR, 4 HALF_UP, and so on up to 7. Values outside 0 to 7 throw
        // IllegalArgumentException.
        return RoundingMode.valueOf(truncationType == null ? BigDecimal.ROUND_HALF_UP : truncationType);
    }

    /**
     * 主数量换算辅数量：主数量 / 换算率
     */
    public static String numToCastNum(Context context, String num, String changeRate, Integer scale, Integer truncationType) {
        double rate = objToDouble(changeRate);
        // A zero, empty or unparseable rate skips the division and returns the main quantity as
        // number text, avoiding a division by zero.
        if (rate == 0) {
            return objToNumberStr(num);
        }
        // Scale and rounding are applied inside divide: 10 / 3 with scale 2 and type 4 gives 3.33.
        BigDecimal cast = toDecimal(num).divide(BigDecimal.valueOf(rate), scale == null ? 4 : scale, roundingMode(truncationType));
        return objToNumberStr(cast.doubleValue());
    }

    /**
     * 辅数量换算主数量：辅数量 × 换算率
     */
    public static String castNumToNum(Context context, String castNum, String changeRate, Integer scale, Integer truncationType) {
        double rate = objToDouble(changeRate);
        if (rate == 0) {
            return objToNumberStr(castNum);
        }
        // Here the product is rounded afterwards by objToNumberStr. For example, 2.5 × 1.333 =
        // 3.3325, which gives 3.33 at scale 2 with HALF_UP.
        return objToNumberStr(toDecimal(castNum).multiply(BigDecimal.valueOf(rate)).doubleValue(), scale, truncationType);
    }

    public static double add(double v1, double v2) {
        // Adding as BigDecimal avoids binary drift: 0.1 + 0.2 gives 0.3, not 0.30000000000000004.
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static Double sub(Double v1, Double v2) {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static boolean isSetEqual(Set<String> set1, Set<String> set2) {
        // Equal sizes plus containsAll means the two sets hold the same elements; if either set is
        // null, the result is false.
        return set1 != null && set2 != null && set1.size() == set2.size() && set1.containsAll(set2);
    }

    public static String getNowDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * 当前时间，可用于文件名
     */
    public static String getNowDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public static String getNowDatemm() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
