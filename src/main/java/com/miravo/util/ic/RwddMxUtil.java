/*
 * Maintains collected barcode detail rows and the task lines they count toward. deleteMx removes
 * detail rows and subtracts their quantities from the matching mapp_scm_general_b line.
 * update_IsFlag derives the status of the lines and the bill head from the lines' nnum and
 * nshouldnum.
 */
package com.miravo.util.ic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.ValueFormat;

import java.util.HashMap;
import java.util.List;

/**
 * 采集明细（条码明细表）：删除明细并退回任务行的采集数量，重算任务行和单据的完成状态
 */
public class RwddMxUtil {

    public static String mxTableName = "mapp_scm_barcodemx";

    /**
     * 删除这些明细，任务行（mapp_scm_general_b）的采集数量减去明细的数量
     */
    public static void deleteMx(Context context, List<HashMap<String, String>> mxRows, Integer crkFlag) {
        SQLiteDatabase db = DBCrud.getDatabase(context);
        for (HashMap<String, String> row : mxRows) {
            // The line is matched on pk_item, pk_head and both bill types, with null bill types
            // compared as empty strings. A null count is treated as 0 before the subtraction.
            db.execSQL("update mapp_scm_general_b set nnum=ifnull(nnum,0)-?,nassistnum=ifnull(nassistnum,0)-? where pk_item=? and pk_head=?"
                            + " and ifnull(commitbilltype,'')=? and ifnull(downloadbilltype,'')=?",
                    new Object[]{ValueFormat.objToDouble(row.get("nnum")), ValueFormat.objToDouble(row.get("nassistnum")), ValueFormat.strToStr(row.get("pk_item")),
                            ValueFormat.strToStr(row.get("pk_head")), ValueFormat.strToStr(row.get("commitbilltype")), ValueFormat.strToStr(row.get("downloadbilltype"))});
            // Each detail row is deleted by id after its quantity has been subtracted from the
            // line.
            db.execSQL("delete from " + mxTableName + " where id=?", new Object[]{row.get("id")});
        }
    }

    /**
     * 重算 fixWhere 范围内任务行（pk_item 非空时只算这一行）和单据表头的完成状态（未完成/进行中/已完成），
     * 自制单据（isHomeMade 且 isDelete）删除已没有采集数量的行；headMap 非空时同时写入其 is_flag
     */
    public static void update_IsFlag(Context context, String tableName_h, String tableName_b, String pk_item, String fixWhere,
                                     boolean isHomeMade, boolean isDelete, HashMap<String, String> headMap) {
        SQLiteDatabase db = DBCrud.getDatabase(context);
        String notFinish = context.getString(R.string.txt_not_finish);
        String doing = context.getString(R.string.txt_jinxingzhong);
        String finish = context.getString(R.string.txt_finish);
        // Empty lines are removed before the status update, so they are not counted in the head
        // totals.
        if (isHomeMade && isDelete) {
            // fixWhere is appended as raw SQL after a complete condition, so it must be empty or
            // start with " and ".
            db.execSQL("delete from " + tableName_b + " where ifnull(nnum,0)=0 " + fixWhere);
        }
        boolean onePk = !ValueFormat.isNull(pk_item);
        // A line with nnum 0 is not finished, one below nshouldnum is in progress, and any other
        // is finished. For example, with nshouldnum 10, nnum 4 is in progress, while 10 or 12 is
        // finished. The stored words come from string resources, so they depend on the app
        // language.
        db.execSQL("update " + tableName_b + " set is_flag=case when ifnull(nnum,0)=0 then ? when ifnull(nnum,0)<ifnull(nshouldnum,0) then ? else ? end where 1=1 "
                + fixWhere + (onePk ? " and pk_item=?" : ""), onePk ? new Object[]{notFinish, doing, finish, pk_item} : new Object[]{notFinish, doing, finish});
        // Counts all lines in fixWhere, the lines marked finished, and the lines with any
        // collected quantity; an empty range gives a total of 0.
        HashMap<String, String> count = DBCrud.select(context, "select count(1) total,sum(case when is_flag=? then 1 else 0 end) done,"
                + "sum(case when ifnull(nnum,0)=0 then 0 else 1 end) doing from " + tableName_b + " where 1=1 " + fixWhere, new String[]{finish}).get(0);
        int total = (int) ValueFormat.objToDouble(count.get("total"));
        // The head is finished only when there is at least one line and every line is finished.
        // Otherwise it is in progress if any line has a quantity, else not finished. For example,
        // 3 lines with 2 finished and 1 at 0 give in progress.
        String flag = total > 0 && total == (int) ValueFormat.objToDouble(count.get("done")) ? finish
                : ValueFormat.objToDouble(count.get("doing")) > 0 ? doing : notFinish;
        db.execSQL("update " + tableName_h + " set is_flag=? where 1=1 " + fixWhere, new Object[]{flag});
        if (headMap != null) {
            // The caller's in-memory head gets the same flag without rereading the table.
            headMap.put("is_flag", flag);
        }
    }
}
