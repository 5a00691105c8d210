/*
 * downlodadByPage drives the download. It posts the query or lastts with the page number and size,
 * then parses the reply and turns its rows into BaseVOs. It hands them to save, records their
 * pk_head values and saves any bodies. It stops when "more" is not "Y". lastDownLoadPkHeads is
 * shared static state, reset per call and read by callers after it returns. downloadBaseData runs
 * every base manager in turn and stops at the first failure.
 */
package com.miravo.util;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miravo.api.JsonInfo;
import com.miravo.api.service.JsonWebService;
import com.miravo.db.DBCrud;
import com.miravo.db.DataMagDBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.vo.BaseVO;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.SkuVO;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从 ERP 服务下载资料和单据到本地表（服务 pdaDownload）。
 * 按页下载数据管理（mapp_datamanager）的数据集，命令为它的 downloadbilltype；没有查询条件时按它的 lastts 增量下载。
 * 每页的记录交给 DBCrud 的写入方法：单位换算（133、134）、SKU、图片、多语言各有其方法，其他按字段对照表写入。
 * 单据的表头带 vdef20 "0"；查询条件有 isCollect 时服务一并回表体，写入表体数据管理（cidata）的表，表头改为 "1"。
 * 返回 null 为成功，"login" 为需要重新登录，否则为错误信息。
 */
public class DownLoadData {

    public static final String SERVICE = "pdaDownload";
    /**
     * Sent with every request; the loop ends on the "more" flag, not on comparing row counts to
     * this size.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * Holds only the latest call's heads, gathered across all of its pages.
     */
    public static List<String> lastDownLoadPkHeads = new ArrayList<String>();

    public static String downlodadByPage(Context context, DataManagerVO vo, JSONObject postdata, boolean flag) {
        lastDownLoadPkHeads = new ArrayList<String>();
        try {
            // A query counts only when it has at least one key.
            boolean query = postdata != null && postdata.length() > 0;
            // Loaded once before paging; null when there is no cidata, and then bodies in replies
            // are ignored.
            DataManagerVO bodyVO = vo.getCidata() == null ? null : DataMagDBCrud.getDataManager(context, vo.getCidata());
            // Ends only by returning: on a failure flag, when "more" is not "Y", or through the
            // catch.
            for (int page = 1; ; page++) {
                JSONObject data = new JSONObject();
                data.put("query", query ? postdata : new JSONObject());
                // With a query, lastts is sent empty so the filtered download is not limited to
                // changes since the last one.
                data.put("lastts", query ? "" : ValueFormat.strToStr(vo.getLastts()));
                data.put("page", page);
                data.put("pagesize", PAGE_SIZE);
                String text = new JsonWebService(context, true).doService(
                        JsonInfo.getPfxxBase(data, vo.getDownloadbilltype(), "", null), SERVICE);
                JsonObject ret = JsonUtil.parseJsonStr(text);
                // Only returnFlag "0" is a failure; a missing flag is treated as success.
                if ("0".equals(getString(ret, "returnFlag"))) {
                    // Falls back to the raw reply text when returnDesc is missing or empty.
                    return "Y".equals(getString(ret, "relogin")) ? "login" : ValueFormat.isNullDefault(getString(ret, "returnDesc"), text);
                }
                JsonObject result = ret.getAsJsonObject("data");
                String lastts = getString(result, "lastts");
                // A missing rows array yields an empty list, which still goes through save.
                List<BaseVO> rows = toVOs(result.getAsJsonArray("rows"), vo);
                save(context, vo, rows, flag, lastts);
                for (BaseVO row : rows) {
                    if (row.getValue("pk_head") != null) {
                        lastDownLoadPkHeads.add((String) row.getValue("pk_head"));
                    }
                }
                if (result.has("bodies") && bodyVO != null) {
                    save(context, bodyVO, toVOs(result.getAsJsonArray("bodies"), bodyVO), flag, lastts);
                    // Updates every head gathered so far in this call, not only this page's.
                    for (String pk_head : lastDownLoadPkHeads) {
                        DBCrud.getDatabase(context).execSQL("update " + vo.getIdatatable() + " set vdef20='1' where pk_head=?"
                                + " and downloadbilltype=? and commitbilltype=?", new Object[]{pk_head, vo.getDownloadbilltype(), vo.getCommitbilltype()});
                    }
                }
                if (!"Y".equals(getString(result, "more"))) {
                    return null;
                }
            }
        } catch (Exception e) {
            // Any exception, from the request, parsing or the database, becomes the localized
            // prefix plus its message.
            return context.getString(R.string.msg_fwqljsb) + "：" + e.getMessage();
        }
    }

    public static String doDataDown(Context context, DataManagerVO vo, JSONObject query, boolean flag) {
        return downlodadByPage(context, vo, query, flag);
    }

    /**
     * 下载全部基础资料（bbase 为 1 的数据管理），出错时提示并返回第一个错误
     */
    public static String downloadBaseData(Context context) {
        for (DataManagerVO vo : DataMagDBCrud.getBaseDataManagers(context)) {
            // No query and flag true, so each manager downloads incrementally and its lastts is
            // stored.
            String msg = downlodadByPage(context, vo, null, true);
            // "login" opens the login screen instead of showing a toast.
            if ("login".equals(msg)) {
                UIHelper.showLoginActivity(context);
                return msg;
            } else if (!ValueFormat.isNull(msg)) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return msg;
            }
        }
        return null;
    }

    private static void save(Context context, DataManagerVO vo, List<BaseVO> rows, boolean flag, String lastts) {
        String table = vo.getIdatatable();
        Integer idata = vo.getIdata();
        if (idata == 133 || idata == 134) {
            DBCrud.insertMcBeanList(context, rows, table, idata);
        } else if ("mapp_bd_sku".equals(table)) {
            List<SkuVO> skus = new ArrayList<SkuVO>();
            for (BaseVO row : rows) {
                // The cast holds because toVOs builds SkuVO objects for this table.
                skus.add((SkuVO) row);
            }
            DBCrud.deleteSkuByProductId(context, skus, table);
            DBCrud.insertSkuBeanList(context, skus, table, idata);
        } else if ("mapp_bd_image".equals(table)) {
            DBCrud.insertImgBeanList(context, rows, table, idata);
        } else if ("mapp_bd_datamanagerfield_dy".equals(table)) {
            DBCrud.insertLangDataMangBeanList(context, rows, table, idata);
        } else {
            // The generic path gets flag and lastts itself and returns, so the lastts update below
            // applies only to the four special cases.
            DBCrud.insertBeanList(vo, context, rows, flag, lastts);
            return;
        }
        if (flag) {
            // Runs after every page, so lastts advances page by page.
            DBCrud.getDatabase(context).execSQL("update mapp_datamanager set lastts=? where idata=?", new Object[]{lastts, idata});
        }
    }

    // 值都存为文本（DBCrud 不写 Integer 值）
    private static List<BaseVO> toVOs(JsonArray array, DataManagerVO vo) {
        List<BaseVO> rows = new ArrayList<BaseVO>();
        if (array == null) {
            return rows;
        }
        for (JsonElement element : array) {
            // SKU rows are built as SkuVO so save can cast them.
            BaseVO row = "mapp_bd_sku".equals(vo.getIdatatable()) ? new SkuVO() : new BaseVO();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // Nested objects, arrays and JSON null are skipped; numbers and booleans become
                // text, so 5 is stored as "5" and true as "true".
                if (entry.getValue().isJsonPrimitive()) {
                    row.setValue(entry.getKey(), entry.getValue().getAsString());
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static String getString(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        // Null for a missing key or JSON null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
