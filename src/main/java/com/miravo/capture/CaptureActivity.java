package com.miravo.capture;

import android.app.Activity;

/**
 * 摄像头扫码（issue 7 写全）
 */
public class CaptureActivity extends Activity {
}
