/*
 * Wraps the first USB printer reported by UsbPrinterUtil in a TScaleLabel, or returns null when
 * none is attached.
 */
package com.miravo.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.miravo.ui.barcodeprint.printset.UsbPrinterUtil;
import com.tscale.labelprinter.TScaleLabel;

import java.util.List;

/**
 * TScale 秤的 USB 标签打印机
 */
public class TScaleUtils {

    /** 第一台插着的 USB 打印机，没有为 null */
    public static TScaleLabel getUSBPrinter(Context context) {
        List<UsbDevice> printers = new UsbPrinterUtil(context).getUsbPrinterList();
        return printers.isEmpty() ? null : new TScaleLabel(printers.get(0));
    }
}
