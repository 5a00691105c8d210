package com.miravo.ui.homemade;

import com.miravo.ui.rwdd.RwddCollectDetailActivity;

/**
 * 自制其他入库的采集明细
 */
public class HomeMadeQtrkDetailActivity extends RwddCollectDetailActivity {
}
