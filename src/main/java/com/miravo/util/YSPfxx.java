/*
 * Supplies fixed login and service addresses for cloud tenant login. Each getter returns the first
 * entry of its array through firstOf, and the tenant code arguments are ignored, so every tenant
 * shares one host and one URL.
 */
package com.miravo.util;

public class YSPfxx {

    private static final String[] HOST_LST = {
            "c4.yonyoucloud.com"
    };

    private static final String[] TENANT_URL_LST = {
            "https://c4.yonyoucloud.com/iuap-ipaas-base/nativeapp/login?appCode=YOUR_APP_CODE&appKey=YOUR_APP_KEY"
    };

    private static final String[] SERVICE_URL_LST = {
            "https://isv-pro.yonisv.com/yonbip-yisv-c4-mfc-qilibcmm-be/"
    };

    private static final String[] CORE_CODE_LST = {
            "YS_Core4"
    };

    private static String firstOf(String[] urls) {
        // A null or empty array, or an empty first entry, yields an empty string instead of
        // throwing.
        return (urls == null || urls.length == 0 || ValueFormat.isNull(urls[0])) ? "" : urls[0];
    }

    public static String[] getTenantCodeLst() {
        // Returns a copy so callers cannot change the private array.
        return CORE_CODE_LST.clone();
    }

    // 参数未使用，始终返回登录 host
    public static String getHost(String tenantCode) {
        return getLoginHost();
    }

    public static String getLoginHost() {
        return firstOf(HOST_LST);
    }

    public static String getTenantUrl(String tenantCode) {
        return firstOf(TENANT_URL_LST);
    }

    public static String getYSJsonWebUrl() {
        return firstOf(SERVICE_URL_LST);
    }

    public static String getLoginPageUrl() {
        return firstOf(TENANT_URL_LST);
    }
}
