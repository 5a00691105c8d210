/*
 * Holds the single static Bluetooth RFCOMM connection to the printer whose address is stored in
 * SharedPreferences. write connects lazily to the stored address when there is no open socket.
 * connect and disconnect replace or close the socket under the class lock.
 */
package com.miravo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.ValueFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机：记住绑定的打印机地址（设置里），保持到它的串口（SPP）连接
 */
public class BluetoothDevice_O {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String KEY_ADDRESS = "printBtAddress";

    /**
     * Shared by all callers; every method that touches it is static synchronized, so connect,
     * write and disconnect never interleave.
     */
    private static BluetoothSocket socket;

    public static String getPrintBtAddress() {
        return SharedPreferenceUtil.getStringData(KEY_ADDRESS);
    }

    /**
     * null 为解除绑定，同时断开连接
     */
    public static void setPrintBtAddress(String address) {
        // The address is stored through strToStr, so passing null also writes a value instead of
        // skipping the save.
        SharedPreferenceUtil.SaveData(KEY_ADDRESS, ValueFormat.strToStr(address));
        if (address == null) {
            disconnect();
        }
    }

    static synchronized void connect(String address) throws IOException {
        // Any previous connection is closed first, even if the new connect then fails.
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || ValueFormat.isNull(address)) {
            throw new IOException("no bluetooth printer");
        }
        BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
        s.connect();
        // Assigned only after connect succeeds, so a failed attempt leaves socket null and the
        // next write tries again.
        socket = s;
    }

    /**
     * 发送打印指令；未连接时连接绑定的打印机
     */
    public static synchronized void write(byte[] data) throws IOException {
        if (socket == null || !socket.isConnected()) {
            // Throws IOException when no address is stored or the device has no Bluetooth adapter.
            connect(getPrintBtAddress());
        }
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * 断开打印机连接（绑定的地址保留，下次打印时重连）
     */
    public static synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
            socket = null;
        }
    }
}
