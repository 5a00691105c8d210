/*
 * Finds USB devices that offer a printer-class interface and gets the user's permission to use
 * one. getUsbPrinterList and the static printerInterface apply the same test, so
 * EpsonL130PrintHelper claims the same interface that made a device count as a printer.
 * requestPermission answers at once when permission is already held. Otherwise it registers a
 * one-shot receiver for its own action and asks UsbManager, which broadcasts the user's answer
 * back through a PendingIntent.
 */
package com.miravo.ui.barcodeprint.printset;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * USB 打印机：列出插着的打印机（有打印机类接口的设备），申请使用权限
 */
public class UsbPrinterUtil {

    /**
     * Links the PendingIntent to the receiver's filter, so both must use this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.miravo.USB_PERMISSION";

    public interface OnUsbPermissionCallback {
        void onUsbPermissionEvent(UsbDevice usbDevice, boolean hasPermission);
    }

    private final Context context;
    private final UsbManager usbManager;

    public UsbPrinterUtil(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbDevice> getUsbPrinterList() {
        List<UsbDevice> printers = new ArrayList<>();
        // getDeviceList returns a HashMap, so the order of printers, and which one counts as
        // first, is not fixed.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (printerInterface(device) != null) {
                printers.add(device);
            }
        }
        return printers;
    }

    /** 设备的打印机类接口，没有为 null */
    static UsbInterface printerInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Only the first printer-class interface is returned; any later ones are ignored.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    /** 已有权限时立即回调；否则向系统申请，用户答复后回调 */
    public void requestPermission(UsbDevice device, final OnUsbPermissionCallback callback) {
        if (usbManager.hasPermission(device)) {
            callback.onUsbPermissionEvent(device, true);
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The receiver removes itself on the first broadcast, so each request handles
                // exactly one answer.
                context.unregisterReceiver(this);
                // The device is read from the broadcast extras, not taken from the method
                // parameter.
                callback.onUsbPermissionEvent((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE),
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Since Android 13, a runtime receiver must declare its export state. Not exported
            // keeps other apps from sending this action.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // setPackage makes the broadcast explicit, so only this app receives it.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // On Android 12 and later the PendingIntent must be mutable so the system can add the
        // device and granted extras that onReceive reads.
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }
}
