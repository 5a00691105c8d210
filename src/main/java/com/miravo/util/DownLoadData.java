package com.miravo.util;

import android.content.Context;

import com.miravo.vo.DataManagerVO;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 从 ERP 服务下载资料和单据到本地表（issue 4 写全）
 */
public class DownLoadData {

    public static List<String> lastDownLoadPkHeads = new ArrayList<String>();

    public static String downlodadByPage(Context context, DataManagerVO vo, JSONObject postdata, boolean flag) {
        throw new UnsupportedOperationException("DownLoadData.downlodadByPage");
    }

    public static String doDataDown(Context context, DataManagerVO vo, JSONObject query, boolean flag) {
        throw new UnsupportedOperationException("DownLoadData.doDataDown");
    }
}
