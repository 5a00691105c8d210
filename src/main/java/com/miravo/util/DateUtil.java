/*
 * Formats dates as text in the device's default time zone and locale, and opens a date picker
 * preset to today. Fresh SimpleDateFormat instances are created per call.
 */
package com.miravo.util;

import android.app.DatePickerDialog;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String getLocalDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * 今天加 days 天，yyyy-MM-dd
     */
    public static String getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // add rolls over month and year boundaries, so the 31st plus 1 gives the 1st of the next
        // month; negative days go back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    public static String getTimeStamp2(Date date) {
        // Includes milliseconds after a dot.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /**
     * 日期选择框，初值为今天
     */
    public static void DateSelectDialog(Context context, DatePickerDialog.OnDateSetListener listener) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, matching what DatePickerDialog expects.
        new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * @param monthOfYear DatePicker 给出的月份，从 0 开始
     */
    public static String dateString(int year, int monthOfYear, int dayOfMonth, String pattern) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time of day and any other fields, so the result is midnight of
        // the chosen date.
        calendar.clear();
        // monthOfYear is zero-based, so 0 is printed as "01" with a "MM" pattern.
        calendar.set(year, monthOfYear, dayOfMonth);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
