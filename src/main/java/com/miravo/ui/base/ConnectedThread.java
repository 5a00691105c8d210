package com.miravo.ui.base;

import android.bluetooth.BluetoothSocket;

/**
 * 读取蓝牙秤的数据（issue 12 写全）
 */
public class ConnectedThread extends Thread {

    public interface OnSendReceiveDataListener {
        void onSendDataSuccess(byte[] data);

        void onSendDataError(byte[] data, String error);

        void onReceiveDataSuccess(String data);

        void onReceiveDataError(String error);
    }

    public ConnectedThread(BluetoothSocket socket) {
    }

    public void setOnSendReceiveDataListener(OnSendReceiveDataListener listener) {
    }
}
