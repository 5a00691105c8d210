/*
 * Reads the local mapp_datamanager table, which maps menu functions and base data to download and
 * commit bill types, and the mapp_funcregister menu table. Each query goes through DBCrud.select,
 * whose rows are string maps, and turns the rows into DataManagerVO or SlidingMenuBean objects.
 * updateDefaultType is the one write: it records a function's chosen bill type.
 */
package com.miravo.db;

import android.content.Context;

import com.miravo.util.ValueFormat;
import com.miravo.vo.DataManagerVO;
import com.miravo.vo.sliding.SlidingMenuBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据管理（mapp_datamanager）和功能菜单（mapp_funcregister）
 */
public class DataMagDBCrud {

    /**
     * 菜单功能（beanid 为 mapp_funcregister.id）对应的单据类型
     */
    public static ArrayList<DataManagerVO> getDataManagerByWhere(Context context, String beanid) {
        // Rows are ordered by iorder, then by idata for equal iorder.
        return toDataManagers(DBCrud.select(context, "select * from mapp_datamanager where beanid=? order by iorder, idata", new String[]{beanid}));
    }

    public static DataManagerVO getDataManager(Context context, Integer idata) {
        List<DataManagerVO> list = toDataManagers(DBCrud.select(context, "select * from mapp_datamanager where idata=?", new String[]{String.valueOf(idata)}));
        // Returns null when no row has this idata, otherwise the first match.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 基础资料（bbase 为 1），下载顺序
     */
    public static ArrayList<DataManagerVO> getBaseDataManagers(Context context) {
        // Only rows whose bbase is the text '1', in the same iorder, idata order.
        return toDataManagers(DBCrud.select(context, "select * from mapp_datamanager where bbase='1' order by iorder, idata", null));
    }

    /**
     * 记住菜单功能上次选的单据类型
     */
    public static void updateDefaultType(Context context, String beanid, Integer idata) {
        // Example: beanid "b" and idata 3 set isdefault to 'Y' on b's row 3 and to 'N' on b's
        // other rows; rows of other beanids are untouched.
        DBCrud.getDatabase(context).execSQL("update mapp_datamanager set isdefault=(case when idata=? then 'Y' else 'N' end) where beanid=?",
                new Object[]{idata, beanid});
    }

    /**
     * 是否启用了条码组托
     */
    public static boolean isHasTMZT(Context context) {
        // The count comes back as text and is compared with "0"; it is true when any
        // commitbilltype starts with "TMZT".
        return !"0".equals(DBCrud.selectOne(context, "select count(*) from mapp_datamanager where commitbilltype like 'TMZT%'"));
    }

    /**
     * 功能菜单；iscommuse 为 Y 时只取首页常用的，ifungroup 不为空时只取该组
     */
    public static ArrayList<SlidingMenuBean> getSlidingMenus(Context context, String iscommuse, String ifungroup) {
        // "1=1" lets each optional filter be appended as " and ...".
        String sql = "select * from mapp_funcregister where 1=1";
        List<String> args = new ArrayList<String>();
        // Arguments are added in the same order as their placeholders.
        if (!ValueFormat.isNull(iscommuse)) {
            sql += " and iscommuse=?";
            args.add(iscommuse);
        }
        if (!ValueFormat.isNull(ifungroup)) {
            sql += " and ifungroup=?";
            args.add(ifungroup);
        }
        ArrayList<SlidingMenuBean> menus = new ArrayList<SlidingMenuBean>();
        for (HashMap<String, String> row : DBCrud.select(context, sql + " order by ifungroup, iorder", args.toArray(new String[0]))) {
            SlidingMenuBean bean = new SlidingMenuBean();
            // id must be integer text, because parseInt throws otherwise; ifungroup and iorder go
            // through objToDouble and are truncated to int.
            bean.setId(Integer.parseInt(row.get("id")));
            bean.setLable(row.get("lable"));
            bean.setClassname(row.get("classname"));
            bean.setIfungroup((int) ValueFormat.objToDouble(row.get("ifungroup")));
            bean.setGroupname(row.get("groupname"));
            bean.setIorder((int) ValueFormat.objToDouble(row.get("iorder")));
            menus.add(bean);
        }
        return menus;
    }

    private static ArrayList<DataManagerVO> toDataManagers(List<HashMap<String, String>> rows) {
        ArrayList<DataManagerVO> list = new ArrayList<DataManagerVO>();
        for (HashMap<String, String> row : rows) {
            DataManagerVO vo = new DataManagerVO();
            // idata must be integer text, or Integer.valueOf throws.
            vo.setIdata(Integer.valueOf(row.get("idata")));
            vo.setIdatatable(row.get("idatatable"));
            vo.setBbase(row.get("bbase"));
            vo.setDownloadbilltype(row.get("downloadbilltype"));
            vo.setCommitbilltype(row.get("commitbilltype"));
            vo.setIsdefault(row.get("isdefault"));
            vo.setMemo(row.get("memo"));
            // cidata is left null when ValueFormat.isNull accepts it, otherwise it is parsed as an
            // Integer.
            vo.setCidata(ValueFormat.isNull(row.get("cidata")) ? null : Integer.valueOf(row.get("cidata")));
            vo.setLastts(row.get("lastts"));
            list.add(vo);
        }
        return list;
    }
}
