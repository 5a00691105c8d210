package com.miravo.ui.rwdd;

/**
 * 出库任务单（出库标志和采集界面用 RwddActivity 的）
 */
public class CkRwddActivity extends RwddActivity {
}
