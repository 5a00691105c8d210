package com.miravo.api;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 上传 ERP 服务的报文（issue 4 写全）
 */
public class JsonInfo {

    public static JSONObject uploadRwdd(Context context, HashMap<String, String> head, List<HashMap<String, String>> bodyRows,
                                        List<HashMap<String, String>> detailRows, String[] groupFields, Set<String> noUpFields) throws Exception {
        throw new UnsupportedOperationException("JsonInfo.uploadRwdd");
    }

    public static JSONObject upload4RBarSub(Context context, HashMap<String, String> head, String[] groupFields, Set<String> noUpFields) throws Exception {
        throw new UnsupportedOperationException("JsonInfo.upload4RBarSub");
    }

    public static String getPfxxBase(JSONObject data, String command, String extra, HashMap<String, String> headInfo) throws Exception {
        throw new UnsupportedOperationException("JsonInfo.getPfxxBase");
    }
}
