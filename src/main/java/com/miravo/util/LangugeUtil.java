/*
 * Maps the application's current locale to one of three language codes: any English locale gives
 * en_US, Chinese with country TW gives zh_TW, and every other locale falls back to zh_CN.
 */
package com.miravo.util;

import com.miravo.application.MappApplication;

import java.util.Locale;

public class LangugeUtil {

    public static final String ZHCN = "zh_CN";
    public static final String ZHTW = "zh_TW";
    public static final String ENUS = "en_US";

    /**
     * 当前界面语言
     */
    public static String getLanguage() {
        Locale locale = MappApplication.getContext().getResources().getConfiguration().locale;
        if ("en".equals(locale.getLanguage())) {
            return ENUS;
        }
        if ("zh".equals(locale.getLanguage()) && "TW".equals(locale.getCountry())) {
            return ZHTW;
        }
        return ZHCN;
    }
}
