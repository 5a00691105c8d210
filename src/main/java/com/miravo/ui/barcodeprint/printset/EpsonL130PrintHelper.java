/*
 * Prints labels on a USB printer as raster images. doPrint either takes the first printer
 * UsbPrinterUtil finds or uses the device it is given. It draws each data row into a bitmap with
 * drawLabel, using the same template format as the label printers, and passes the pages to
 * doPrintBitmaps. Callers with ready-made pages can call doPrintBitmaps directly. That method
 * finds the bulk OUT endpoint, opens and claims the device, and converts all pages with
 * toEscpRaster into one byte stream written in 16 KB chunks. The interface is always released
 * afterwards, and onPrinted runs only when no exception was thrown.
 */
package com.miravo.ui.barcodeprint.printset;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.ValueFormat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Epson L130 经 USB 打印标签：本地模板（vcontent，同标签打印机的模板）画成页，
 * 或服务端渲染好的页图，按 ESC/P 2 光栅图形（360 dpi，单色）发给打印机的批量输出端点，每页走纸一张。
 */
public class EpsonL130PrintHelper {

    /**
     * Fixed page width in dots. Every drawn page has this width, so each raster row is 72 bytes.
     */
    private static final int PAGE_WIDTH = 576;
    /**
     * Text size in pixels. drawText places text on its baseline, so this is added to y so that y
     * marks the top.
     */
    private static final int TEXT_SIZE = 24;
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");

    private final Context context;

    public EpsonL130PrintHelper(Context context) {
        this.context = context;
    }

    /** 打印到第一台插着的 USB 打印机 */
    public void doPrint(Activity activity, ArrayList<HashMap<String, String>> rows, HashMap<String, String> template, Runnable onPrinted) throws Exception {
        List<UsbDevice> printers = new UsbPrinterUtil(activity).getUsbPrinterList();
        // With no printer attached, null is passed on and doPrintBitmaps throws the no-printer
        // message.
        doPrint(activity, rows, printers.isEmpty() ? null : printers.get(0), template, onPrinted);
    }

    public void doPrint(Activity activity, ArrayList<HashMap<String, String>> rows, UsbDevice usbDevice, HashMap<String, String> template, Runnable onPrinted) throws Exception {
        ArrayList<Bitmap> pages = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            // Reads vcontent straight from the template row, with no database lookup as in
            // DSIP_templet.
            pages.add(drawLabel(template.get("vcontent"), row));
        }
        doPrintBitmaps(activity, usbDevice, pages);
        if (onPrinted != null) {
            onPrinted.run();
        }
    }

    /** 模板 vcontent 每行一个元素：TEXT|BARCODE|QRCODE x y 内容（单位：点），内容里的 {字段} 取行数据 */
    private static Bitmap drawLabel(String content, Map<String, String> row) throws WriterException {
        List<String[]> elements = new ArrayList<>();
        int height = 0;
        for (String line : (content == null ? "" : content).split("\\r?\\n")) {
            String[] e = line.trim().split(" ", 4);
            if (e.length == 4) {
                elements.add(e);
                // The page height is the lowest element bottom, allowing 130 below y for a QR code
                // and 70 otherwise. For example, TEXT at y 200 and QRCODE at y 100 give max(270,
                // 230) = 270. A non-numeric coordinate throws NumberFormatException.
                height = Math.max(height, Integer.parseInt(e[2]) + ("QRCODE".equals(e[0]) ? 130 : 70));
            }
        }
        // Kept at least 1 pixel high, so a template with no usable lines still yields a valid
        // blank page.
        Bitmap page = Bitmap.createBitmap(PAGE_WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        for (String[] e : elements) {
            int x = Integer.parseInt(e[1]);
            int y = Integer.parseInt(e[2]);
            Matcher m = FIELD.matcher(e[3]);
            StringBuffer value = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(value, Matcher.quoteReplacement(ValueFormat.strToStr(row.get(m.group(1)))));
            }
            m.appendTail(value);
            if ("BARCODE".equals(e[0]) || "QRCODE".equals(e[0])) {
                boolean qr = "QRCODE".equals(e[0]);
                // QR codes are requested at 120 by 120. Barcodes are requested 60 high, stretching
                // from x to the right edge of the page.
                BitMatrix code = new MultiFormatWriter().encode(value.toString(), qr ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128,
                        qr ? 120 : PAGE_WIDTH - x, qr ? 120 : 60);
                for (int i = 0; i < code.getWidth(); i++) {
                    for (int j = 0; j < code.getHeight(); j++) {
                        if (code.get(i, j)) {
                            // Each dark module is painted as a single-pixel square at its offset
                            // from x and y. Anything past the page edge is clipped by the canvas.
                            canvas.drawRect(x + i, y + j, x + i + 1, y + j + 1, paint);
                        }
                    }
                }
            } else {
                canvas.drawText(value.toString(), x, y + TEXT_SIZE, paint);
            }
        }
        return page;
    }

    public void doPrintBitmaps(Activity activity, UsbDevice usbDevice, ArrayList<Bitmap> pages) throws Exception {
        // printerInterface returns null for a device with no printer-class interface, which gives
        // the same error as a missing device.
        UsbInterface usbInterface = usbDevice == null ? null : UsbPrinterUtil.printerInterface(usbDevice);
        if (usbInterface == null) {
            throw new Exception(context.getString(R.string.msg_qxcrdyj));
        }
        UsbEndpoint out = null;
        // When several bulk OUT endpoints exist, the last one found is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                out = ep;
            }
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is opened only if an endpoint was found. A null connection from either cause
        // is reported as a print failure.
        UsbDeviceConnection connection = out == null ? null : usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new Exception(context.getString(R.string.msg_dysb));
        }
        try {
            // Passing true forces any kernel driver off the interface so the bulk writes can go
            // through.
            connection.claimInterface(usbInterface, true);
            byte[] data = toEscpRaster(pages);
            // Writes in 16384-byte chunks, each with a 5000 ms timeout. For example, 40000 bytes
            // go as 16384, 16384 and 7232. Any short transfer aborts with the print failure
            // message.
            for (int off = 0; off < data.length; off += 16384) {
                int len = Math.min(16384, data.length - off);
                if (connection.bulkTransfer(out, data, off, len, 5000) != len) {
                    throw new Exception(context.getString(R.string.msg_dysb));
                }
            }
        } finally {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    /** ESC/P 2：初始化，光栅图形模式，单位 1/360 英寸；每点行一条 ESC . 光栅再下移一行；每页 FF */
    static byte[] toEscpRaster(List<Bitmap> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, '@', 0x1B, '(', 'G', 1, 0, 1, 0x1B, '(', 'U', 1, 0, 10}, 0, 14);
        for (Bitmap page : pages) {
            int width = page.getWidth();
            // One bit per dot, rounded up to whole bytes. For example, a width of 576 gives 72
            // bytes and a width of 577 gives 73.
            byte[] row = new byte[(width + 7) / 8];
            for (int y = 0; y < page.getHeight(); y++) {
                // The row buffer is reused, so it is cleared before each dot line.
                Arrays.fill(row, (byte) 0);
                for (int x = 0; x < width; x++) {
                    int c = page.getPixel(x, y);
                    // A pixel prints when it is mostly opaque and its channel sum is under 384,
                    // meaning a mean below 128. Mid-gray 128,128,128 sums to exactly 384 and stays
                    // blank.
                    if (Color.alpha(c) > 127 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                        // The leftmost dot is the high bit. For example, x = 10 sets bit 0x20 of
                        // byte 1.
                        row[x >> 3] |= (byte) (0x80 >> (x & 7));
                    }
                }
                // Each row starts with its own graphics header, with the dot width written low
                // byte first and then high byte.
                out.write(new byte[]{0x1B, '.', 0, 10, 10, 1, (byte) width, (byte) (width >> 8)}, 0, 8);
                out.write(row, 0, row.length);
                // After each row comes a carriage return and a one-unit vertical move, so
                // consecutive rows stack without gaps.
                out.write(new byte[]{'\r', 0x1B, '(', 'v', 2, 0, 1, 0}, 0, 8);
            }
            // A form feed ends each page, so every bitmap uses its own sheet.
            out.write(0x0C);
        }
        out.write(new byte[]{0x1B, '@'}, 0, 2);
        return out.toByteArray();
    }
}
