package com.miravo.ui.rwdd;

/**
 * 按入库任务单采集（issue 7 写全）
 */
public class RkRwddCollectActivity extends RwddCollectActivity {
}
