package com.miravo.ui.kctz;

import com.miravo.ui.rwdd.RwddCollectDetailActivity;

/**
 * 扫码装箱的采集明细：本箱已扫描的条码；点一条确认后删除
 */
public class QCZTDetailActivity extends RwddCollectDetailActivity {
}
