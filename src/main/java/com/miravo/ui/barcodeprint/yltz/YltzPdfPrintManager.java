/*
 * Asks the ERP web service to render labels and returns the pages as bitmaps for doPrintBitmaps.
 * downloadPages builds a JSON request from the template id, template code and data rows, then
 * blocks until the service answers. It checks returnFlag and decodes each Base64 PNG string in
 * data.pages into a Bitmap, keeping the service's page order.
 */
package com.miravo.ui.barcodeprint.yltz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miravo.api.service.JsonWebService;
import com.miravo.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 服务端渲染的标签：把模板（id、编码）和标签数据交给 ERP 服务，服务按模板渲染，
 * 返回每页的图片（PNG，Base64），解码成位图交给打印机。同步调用。
 */
public class YltzPdfPrintManager {

    private static final String SERVICE = "yltzPdfPrint";

    public static ArrayList<Bitmap> downloadPages(Context context, String ctemplateid, String templateCode, JSONArray data) throws Exception {
        JSONObject request = new JSONObject();
        request.put("ctemplateid", ctemplateid);
        request.put("templatecode", templateCode);
        request.put("data", data);
        JsonObject response = JsonUtil.parseJsonStr(new JsonWebService(context, true).doService(request.toString(), SERVICE));
        // Any flag other than "1" throws, with the service's returnDesc as the message.
        if (!"1".equals(response.get("returnFlag").getAsString())) {
            throw new Exception(response.get("returnDesc").getAsString());
        }
        ArrayList<Bitmap> pages = new ArrayList<>();
        for (JsonElement page : response.getAsJsonObject("data").getAsJsonArray("pages")) {
            // Each array element is one page as a Base64 string, decoded with the default Base64
            // flags.
            byte[] png = Base64.decode(page.getAsString(), Base64.DEFAULT);
            pages.add(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        return pages;
    }
}
