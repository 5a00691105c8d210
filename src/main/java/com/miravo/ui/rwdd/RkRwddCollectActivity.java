/*
 * Collects against an inbound task and overrides only the in/out flag.
 */
package com.miravo.ui.rwdd;

import com.miravo.util.Constans;

/**
 * 按入库任务单采集
 */
public class RkRwddCollectActivity extends RwddCollectActivity {

    @Override
    public Integer getCRKFlag() {
        return Constans.RKFLAG;
    }
}
