/*
 * Inbound task list whose collect screen is the production completion one.
 */
package com.miravo.ui.scgl;

import com.miravo.ui.rwdd.RkRwddActivity;

/**
 * 生产完工任务单：入库任务单，采集界面按任务行称重打标签
 */
public class ScwgRwddActivity extends RkRwddActivity {

    @Override
    public Class<?> getCollectActivity() {
        return ScwgRwddCollectActivity.class;
    }
}
