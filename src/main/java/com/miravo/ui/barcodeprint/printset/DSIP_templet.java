/*
 * Turns label rows into printer command text and sends all of it in one transfer. doPrint takes
 * the template text from the printtmp row, or looks it up by ctemplateid in mapp_printtemplete.
 * For each label it wraps the template lines with begin(), element() and end(), filling {field}
 * placeholders through fill(). Subclasses change the command dialect by overriding those hooks and
 * charset(). The labels are collected into one byte buffer and passed to send(), which picks TCP
 * or Bluetooth from the printer row's ipaddress.
 */
package com.miravo.ui.barcodeprint.printset;

import android.content.Context;

import com.miravo.bluetooth.BluetoothDevice_O;
import com.miravo.db.DBCrud;
import com.miravo.qilibcScmBIP.R;
import com.miravo.util.ValueFormat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 默认打印机（TSPL 指令的标签打印机）。模板内容 vcontent 每行一个元素：TEXT|BARCODE|QRCODE x y 内容，
 * 内容里的 {字段} 换成标签的值。有 IP 地址的打印机走网络（端口默认 9100），否则走绑定的蓝牙打印机。
 */
public class DSIP_templet implements IPrintSet {

    /**
     * Matches placeholders such as {lot}. The word inside the braces is the key read from the
     * label row.
     */
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");

    @Override
    public boolean doPrint(Context context, List<HashMap<String, String>> printdata, HashMap<String, String> printtmp,
                           HashMap<String, String> printset) throws Exception {
        String content = printtmp == null ? null : printtmp.get("vcontent");
        // Only a template row without vcontent is looked up by id. A null printtmp leaves content
        // null, and the next check throws.
        if (content == null && printtmp != null) {
            List<HashMap<String, String>> rows = DBCrud.select(context, "select vcontent from mapp_printtemplete where ctemplateid=?",
                    new String[]{ValueFormat.strToStr(printtmp.get("ctemplateid"))});
            content = rows == null || rows.isEmpty() ? null : rows.get(0).get("vcontent");
        }
        if (ValueFormat.isNull(content)) {
            throw new Exception(context.getString(R.string.msg_dymbwnr));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (HashMap<String, String> label : printdata) {
            StringBuilder sb = new StringBuilder(begin());
            for (String line : content.split("\\r?\\n")) {
                // The limit of 4 keeps spaces inside the content. For example, "TEXT 10 20 Batch
                // {lot}" splits into kind TEXT, x 10, y 20 and value "Batch {lot}". Lines with
                // fewer than four parts are skipped.
                String[] e = line.trim().split(" ", 4);
                if (e.length == 4) {
                    sb.append(element(e[0], e[1], e[2], fill(e[3], label)));
                }
            }
            sb.append(end());
            // Each label is encoded separately with the subclass's charset() before being appended
            // to the shared buffer.
            data.write(sb.toString().getBytes(Charset.forName(charset())));
        }
        send(printset, data.toByteArray());
        return true;
    }

    private static String fill(String text, HashMap<String, String> label) {
        Matcher m = FIELD.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement makes a $ or \ in a field value print literally instead of being
            // read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(ValueFormat.strToStr(label.get(m.group(1)))));
        }
        return m.appendTail(sb).toString();
    }

    protected String charset() {
        return "GBK";
    }

    protected String begin() {
        return "SIZE 60 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n";
    }

    protected String element(String kind, String x, String y, String value) {
        value = value.replace("\"", "\\[\"]");
        if ("BARCODE".equals(kind)) {
            return "BARCODE " + x + "," + y + ",\"128\",60,1,0,2,2,\"" + value + "\"\r\n";
        } else if ("QRCODE".equals(kind)) {
            return "QRCODE " + x + "," + y + ",L,4,A,0,\"" + value + "\"\r\n";
        }
        // Any kind other than BARCODE or QRCODE is printed as text.
        return "TEXT " + x + "," + y + ",\"TSS24.BF2\",0,1,1,\"" + value + "\"\r\n";
    }

    protected String end() {
        return "PRINT 1,1\r\n";
    }

    /**
     * 发给打印机：IP 打印机用 TCP，否则用绑定的蓝牙打印机
     */
    static void send(HashMap<String, String> printset, byte[] data) throws Exception {
        String ip = printset.get("ipaddress");
        // An empty ipaddress means a Bluetooth printer, and the bytes go to BluetoothDevice_O
        // instead of a socket.
        if (ValueFormat.isNull(ip)) {
            BluetoothDevice_O.write(data);
            return;
        }
        String port = printset.get("port");
        try (Socket socket = new Socket()) {
            // The port falls back to 9100 when empty, and a non-numeric port throws
            // NumberFormatException. Connecting waits at most 5000 ms, and try-with-resources
            // closes the socket after the flush.
            socket.connect(new InetSocketAddress(ip.trim(), ValueFormat.isNull(port) ? 9100 : Integer.parseInt(port.trim())), 5000);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }
}
