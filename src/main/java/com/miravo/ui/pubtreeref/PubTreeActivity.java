package com.miravo.ui.pubtreeref;

import android.app.Activity;

/**
 * 参照选择（issue 5 写全）
 */
public class PubTreeActivity extends Activity {
}
