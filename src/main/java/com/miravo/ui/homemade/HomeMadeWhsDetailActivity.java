package com.miravo.ui.homemade;

import com.miravo.ui.rwdd.RwddCollectDetailActivity;

/**
 * 转库的采集明细
 */
public class HomeMadeWhsDetailActivity extends RwddCollectDetailActivity {
}
