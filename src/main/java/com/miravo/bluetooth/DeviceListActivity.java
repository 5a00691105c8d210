package com.miravo.bluetooth;

import android.app.Activity;

/**
 * 蓝牙设备列表（issue 12 写全）
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
