package com.miravo.api.service;

import android.content.Context;

/**
 * ERP 服务的调用（issue 4 写全）
 */
public class JsonWebService {

    public JsonWebService(Context context, boolean showProgress) {
    }

    public String doService(String json, String service) throws Exception {
        throw new UnsupportedOperationException("JsonWebService.doService");
    }
}
