/*
 * Inbound task list: it sets the inbound flag and opens RkRwddCollectActivity for collection.
 */
package com.miravo.ui.rwdd;

import com.miravo.util.Constans;

/**
 * 入库任务单
 */
public class RkRwddActivity extends RwddActivity {

    @Override
    public Integer getCRKFlag() {
        return Constans.RKFLAG;
    }

    @Override
    public Class<?> getCollectActivity() {
        return RkRwddCollectActivity.class;
    }
}
