package com.miravo.ui.homemade;

import android.app.Activity;

/**
 * 自制形态转换（issue 8 写全；此处只为标签打印的返回 Intent 能编译）
 */
public class HomeMadeXtzhActivity extends Activity {
}
