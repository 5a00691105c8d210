/*
 * After a scan resolves a task line, opens the weighing screen for that line (itemid) with the
 * caller's extras, instead of collecting here.
 */
package com.miravo.ui.scgl;

import android.content.Intent;

import com.miravo.ui.rwdd.RkRwddCollectActivity;

/**
 * 生产完工采集：扫描产品（物料编码或条码）找到任务行后，打开该行的称重界面（itemid）；
 * 明细中长按一条打开它的称重界面补打（mxid）
 */
public class ScwgRwddCollectActivity extends RkRwddCollectActivity {

    @Override
    public void afterSetValue(boolean reset) {
        Intent intent = new Intent(this, ScwgCollectActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("itemid", bodyMap.get("id"));
        // Clears the scan fields before leaving so they are empty on return.
        clearView(true, false);
        startActivity(intent);
    }

    @Override
    public Class<?> getDetailActivity() {
        return ScwgDetailActivity.class;
    }
}
