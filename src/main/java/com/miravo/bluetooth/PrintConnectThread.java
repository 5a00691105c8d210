/*
 * Connects to a chosen printer address on a background thread through BluetoothDevice_O, and saves
 * the address as the bound printer only if the connection succeeds. The outcome is reported as a
 * toast, and a static flag tells other code that a connection attempt is under way.
 */
package com.miravo.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.miravo.qilibcScmBIP.R;

/**
 * 连接蓝牙打印机的线程：连上后绑定该地址，再按打印即可打印
 */
public class PrintConnectThread extends Thread {

    /** 正在连接 */
    public static volatile boolean isbegin = false;

    private final Context context;
    private final String address;

    public PrintConnectThread(Context context, String address) {
        this.context = context;
        this.address = address;
        // Set in the constructor, before start, so the flag is already true while the thread is
        // still queued.
        isbegin = true;
    }

    @Override
    public void run() {
        String msg;
        try {
            BluetoothDevice_O.connect(address);
            // Reached only when connect returned, so a failed attempt keeps the previously bound
            // address.
            BluetoothDevice_O.setPrintBtAddress(address);
            msg = context.getString(R.string.msg_ljdyjcg);
        } catch (Exception e) {
            msg = context.getString(R.string.msg_ljdyjsb) + e.getMessage();
        } finally {
            // In finally, so the flag clears on success and on failure.
            isbegin = false;
        }
        final String text = msg;
        // The toast is posted to the UI thread because run executes on this worker; a non-Activity
        // context gets no message.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }
}
