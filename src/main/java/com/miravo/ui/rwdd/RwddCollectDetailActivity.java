package com.miravo.ui.rwdd;

import android.app.Activity;

/**
 * 采集明细（issue 7 写全）
 */
public class RwddCollectDetailActivity extends Activity {
}
