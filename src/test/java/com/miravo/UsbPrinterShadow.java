/*
 * Shadows UsbDeviceConnection under Robolectric so that what the app sends to a printer can be
 * checked. plugIn registers a printer-class device with permission granted and clears earlier
 * output. Every bulkTransfer call appends its bytes to SENT. When a chunk ends with ESC @,
 * printPages parses the whole of SENT again and writes each page of its raster as a PNG through
 * page(n). Pages are therefore numbered across every job since the last plugIn.
 */
package com.miravo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The USB printer of a run or a test, in Robolectric's USB host: plugIn() attaches a printer-class device (permission
 * granted), and this shadow of its connection keeps what the app sends to it (bulk transfers) in target/usb-printer.prn;
 * at the end of each job (ESC @) it prints the pages of its ESC/P 2 raster as target/usb-printer-N.png (N from 1).
 * Use with @Config(shadows = UsbPrinterShadow.class).
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterShadow extends ShadowUsbDeviceConnection {

    /**
     * Everything sent to the printer since plugIn, in order.
     */
    public static final File SENT = new File("target/usb-printer.prn");

    public static UsbDevice plugIn() {
        SENT.delete();
        // Deletes page 1, 2 and so on until one is missing, so pages from an earlier run cannot be
        // taken for new ones.
        for (int n = 1; page(n).delete(); n++) {
        }
        // One printer-class interface with a single bulk endpoint at address 0x01 taking 512-byte
        // packets.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0, 50);
        config.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0001, 0, 0, 0, "EPSON", "L130", "1.00",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context app = RuntimeEnvironment.getApplication();
        // The true grants permission, so the app can open the device without a permission prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static byte[] sent() throws IOException {
        // An empty array, not an exception, when nothing has been sent yet.
        return SENT.exists() ? Files.readAllBytes(SENT.toPath()) : new byte[0];
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try (FileOutputStream out = new FileOutputStream(SENT, true)) {
            out.write(buffer, offset, length);
            // Only a chunk whose last two bytes are ESC @ ends a job. The whole file is then
            // parsed again, so earlier pages are written again under the same numbers.
            if (length >= 2 && buffer[offset + length - 2] == 0x1B && buffer[offset + length - 1] == '@') {
                printPages(sent());
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public static File page(int n) {
        return new File("target/usb-printer-" + n + ".png");
    }

    /** ESC . 0 v h 1 nL nH data: one raster row; CR ESC ( v: next row; FF: end of page. */
    private static void printPages(byte[] b) throws IOException {
        List<byte[]> rows = new ArrayList<>();
        int width = 0;
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B && b[i + 1] == '.') {
                // Bytes 6 and 7 after ESC hold the width in dots, low byte first. A width of 384
                // gives (384 + 7) / 8 = 48 data bytes starting at i + 8.
                width = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                rows.add(Arrays.copyOfRange(b, i + 8, i + 8 + (width + 7) / 8));
                // Skips the 8 command bytes, the row data and the next 8 bytes (CR and ESC ( v
                // with its four parameter bytes), counting the loop's own i++.
                i += 7 + (width + 7) / 8 + 8;
            } else if (b[i] == 0x0C) {
                // A page takes the width of its last row and as many lines as rows have been
                // collected since the previous FF.
                BufferedImage image = new BufferedImage(width, rows.size(), BufferedImage.TYPE_BYTE_BINARY);
                for (int y = 0; y < rows.size(); y++) {
                    for (int x = 0; x < width; x++) {
                        image.setRGB(x, y, (rows.get(y)[x >> 3] & 0x80 >> (x & 7)) != 0 ? 0xFF000000 : 0xFFFFFFFF);
                    }
                }
                ImageIO.write(image, "png", page(++n));
                // The row list restarts for the next page, while n keeps counting.
                rows.clear();
            }
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
