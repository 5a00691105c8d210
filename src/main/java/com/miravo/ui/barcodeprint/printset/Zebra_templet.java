/*
 * Reuses DSIP_templet's doPrint, fill and send, overriding only the command hooks. Each label
 * becomes a ZPL block from ^XA to ^XZ encoded as UTF-8, and ^CI28 tells the printer to read the
 * field data as UTF-8.
 */
package com.miravo.ui.barcodeprint.printset;

/**
 * 斑马（Zebra）网络打印机：同一模板转成 ZPL 指令
 */
public class Zebra_templet extends DSIP_templet {

    @Override
    protected String charset() {
        return "UTF-8";
    }

    @Override
    protected String begin() {
        return "^XA^CI28\n";
    }

    @Override
    protected String element(String kind, String x, String y, String value) {
        String at = "^FO" + x + "," + y;
        if ("BARCODE".equals(kind)) {
            // Each element is placed with ^FO at its template x and y, and barcodes are 60 dots
            // high with the human-readable line printed.
            return at + "^BCN,60,Y,N,N^FD" + value + "^FS\n";
        } else if ("QRCODE".equals(kind)) {
            return at + "^BQN,2,4^FDQA," + value + "^FS\n";
        }
        return at + "^A0N,24,24^FD" + value + "^FS\n";
    }

    @Override
    protected String end() {
        return "^XZ\n";
    }
}
