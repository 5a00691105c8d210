/*
 * Reads a connected Bluetooth socket on its own thread and passes each chunk to a listener as
 * text. run loops on read until the end of the stream. An IOException is reported once through
 * onReceiveDataError, and then the thread ends. Only the receive callbacks are invoked here, and
 * the thread never closes the socket.
 */
package com.miravo.ui.base;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取蓝牙秤的数据：连接后不断读取socket的输入流，每次读到的文本交给监听器
 */
public class ConnectedThread extends Thread {

    public interface OnSendReceiveDataListener {
        void onSendDataSuccess(byte[] data);

        void onSendDataError(byte[] data, String error);

        void onReceiveDataSuccess(String data);

        void onReceiveDataError(String error);
    }

    private final BluetoothSocket socket;
    /**
     * volatile lets the reading thread see a listener set from another thread. Chunks that arrive
     * while no listener is set are dropped.
     */
    private volatile OnSendReceiveDataListener listener;

    public ConnectedThread(BluetoothSocket socket) {
        this.socket = socket;
    }

    public void setOnSendReceiveDataListener(OnSendReceiveDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (listener != null) {
                    // Each read is decoded with the platform default charset, so one reading may
                    // arrive split across several calls.
                    listener.onReceiveDataSuccess(new String(buffer, 0, len));
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onReceiveDataError(e.getMessage());
            }
        }
    }
}
