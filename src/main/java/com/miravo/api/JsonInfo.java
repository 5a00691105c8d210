/*
 * Builds the JSON that is sent to the ERP service. uploadRwdd splits body rows into bills by the
 * values of the group fields, and drops excluded or null fields from every row. upload4RBarSub
 * reads a bill's barcode detail rows from the local database and sums them into body rows, then
 * hands them to uploadRwdd. getPfxxBase wraps any such data object in the envelope of command,
 * organization, warehouse, operator, date and warning answers, and returns it as text.
 */
package com.miravo.api;

import android.content.Context;

import com.miravo.db.DBCrud;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;
import com.miravo.util.ic.RwddMxUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发给 ERP 服务的报文
 */
public class JsonInfo {

    /**
     * 单据上传：{"head":表头, "bills":[{"group":分组字段的值, "body":[表体]}], "detail":[条码明细]}。
     * 给了 groupFields 时表体按这些字段的值分组，每组生成一张单据；noUpFields 中的字段不上传。
     */
    public static JSONObject uploadRwdd(Context context, HashMap<String, String> head, List<HashMap<String, String>> bodyRows,
                                        List<HashMap<String, String>> detailRows, String[] groupFields, Set<String> noUpFields) throws Exception {
        // Keyed by the group's JSON text, so rows whose group fields all have equal values share
        // one bill. LinkedHashMap keeps bills in the order their first row appears.
        Map<String, JSONObject> bills = new LinkedHashMap<String, JSONObject>();
        for (HashMap<String, String> row : bodyRows) {
            JSONObject group = new JSONObject();
            // With no groupFields every group is the empty object, so all rows land in one bill.
            if (groupFields != null) {
                for (String field : groupFields) {
                    group.put(field, ValueFormat.strToStr(row.get(field)));
                }
            }
            // Example: with groupFields {"pk_stordoc"} and rows with the values A, B, A, rows 1
            // and 3 go to bill A, row 2 goes to bill B, and A comes first.
            JSONObject bill = bills.get(group.toString());
            if (bill == null) {
                bill = new JSONObject();
                bill.put("group", group);
                bill.put("body", new JSONArray());
                bills.put(group.toString(), bill);
            }
            bill.getJSONArray("body").put(toJson(row, noUpFields));
        }
        // Detail rows are not grouped: every detail row goes into one top-level list, whatever
        // bill its body row fell into.
        JSONArray detail = new JSONArray();
        if (detailRows != null) {
            for (HashMap<String, String> row : detailRows) {
                detail.put(toJson(row, noUpFields));
            }
        }
        JSONObject json = new JSONObject();
        json.put("head", toJson(head, noUpFields));
        // The bills come out in first-seen group order, each holding its group values and its body
        // array.
        json.put("bills", new JSONArray(bills.values()));
        json.put("detail", detail);
        return json;
    }

    /**
     * 按条码提交（没有表体）：表体由本单的条码明细按物料、货位、批次汇总数量而来。
     */
    public static JSONObject upload4RBarSub(Context context, HashMap<String, String> head, String[] groupFields, Set<String> noUpFields) throws Exception {
        // Only detail rows for this head's pk_head and commitbilltype are read; the same list is
        // sent unchanged as "detail".
        List<HashMap<String, String>> details = DBCrud.select(context, "select * from " + RwddMxUtil.mxTableName
                + " where pk_head=? and commitbilltype=?", new String[]{head.get("pk_head"), head.get("commitbilltype")});
        Map<String, HashMap<String, String>> sums = new LinkedHashMap<String, HashMap<String, String>>();
        for (HashMap<String, String> detailRow : details) {
            // Example: two rows with material M1, rack R1 and batch B1, with nnum 2 and 3, share
            // the key "M1|R1|B1" and become one body row with nnum 5.
            String key = detailRow.get("pk_material") + "|" + detailRow.get("pk_rack") + "|" + detailRow.get("vbatchcode");
            HashMap<String, String> sum = sums.get(key);
            if (sum == null) {
                // The first row for a key is copied, so every field other than the two summed
                // quantities comes from that row. pk_item is overwritten with the key.
                sum = new HashMap<String, String>(detailRow);
                sum.put("pk_item", key);
                sums.put(key, sum);
            } else {
                // Only nnum and nassistnum are added; each is converted to double, summed by
                // ValueFormat.add and stored back as text.
                for (String field : new String[]{"nnum", "nassistnum"}) {
                    sum.put(field, ValueFormat.objToNumberStr(ValueFormat.add(ValueFormat.objToDouble(sum.get(field)),
                            ValueFormat.objToDouble(detailRow.get(field)))));
                }
            }
        }
        // The summed rows become the body and the raw rows become the detail, so the service
        // receives both views of the same barcodes.
        return uploadRwdd(context, head, new ArrayList<HashMap<String, String>>(sums.values()), details, groupFields, noUpFields);
    }

    /**
     * 报文信封：命令（单据提交为 commitbilltype，下载为 downloadbilltype）、组织、仓库、操作员、业务日期、
     * 对服务端警告的回答（headInfo：警告类别 = Y）、数据。租户和防重复标识在请求头中（JsonWebService）。
     */
    public static String getPfxxBase(JSONObject data, String command, String extra, HashMap<String, String> headInfo) throws Exception {
        JSONObject base = new JSONObject();
        base.put("command", command);
        // "extra" is put only when ValueFormat.isNull rejects it; otherwise the key is absent.
        if (!ValueFormat.isNull(extra)) {
            base.put("extra", extra);
        }
        base.put("pk_org", ValueFormat.strToStr(Pfxx.getPk_org()));
        base.put("pk_stordoc", ValueFormat.strToStr(Pfxx.getPk_stordoc()));
        // Read from SharedPreferences at call time, under the same key that JsonWebService sends
        // as a request header.
        base.put("userId", SharedPreferenceUtil.getStringData("userId"));
        base.put("dbizdate", ValueFormat.strToStr(Pfxx.dbizDate));
        // A null headInfo becomes an empty object, so the "headInfo" key is always present.
        base.put("headInfo", new JSONObject(headInfo == null ? new HashMap<String, String>() : headInfo));
        base.put("data", data);
        return base.toString();
    }

    /**
     * Copies one row into a JSON object, skipping keys listed in noUpFields and entries whose
     * value is null; a null noUpFields excludes nothing.
     */
    private static JSONObject toJson(Map<String, String> row, Set<String> noUpFields) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : row.entrySet()) {
            if ((noUpFields == null || !noUpFields.contains(entry.getKey())) && entry.getValue() != null) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }
}
