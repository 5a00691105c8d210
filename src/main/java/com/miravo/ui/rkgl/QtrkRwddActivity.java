/*
 * Inbound task list for other receipts: it keeps the inbound flag of RkRwddActivity but collects
 * in QtrkCollectDataActivity.
 */
package com.miravo.ui.rkgl;

import com.miravo.ui.rwdd.RkRwddActivity;

/**
 * 其他入库任务单：采集进入 QtrkCollectDataActivity
 */
public class QtrkRwddActivity extends RkRwddActivity {

    @Override
    public Class<?> getCollectActivity() {
        return QtrkCollectDataActivity.class;
    }
}
