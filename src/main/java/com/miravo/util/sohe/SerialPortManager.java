/*
 * Reads a weighing scale on a serial device node and delivers each reading on the main thread.
 * setSerialPortConfig must come before connect, which sets the line speed with stty, opens the
 * node and starts a reader thread. disconnect clears the shared input field and closes the stream,
 * which ends that thread's loop.
 */
package com.miravo.util.sohe;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 生鲜电子秤串口：打开板上的串口设备节点（如 /dev/ttyS3），按设定波特率读取秤的连续输出，
 * 每行一帧（如 "ST,GS,+0012.50kg"，US 开头为不稳定），解析成 WeightData 在主线程交给监听器。
 */
public class SerialPortManager {

    public interface OnWeightReceivedListener {
        void onWeightReceived(WeightData data);
    }

    /**
     * Matches the first signed decimal and allows spaces after the sign: in "ST,GS,+0012.50kg" it
     * finds "+0012.50".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\s*\\d+(\\.\\d+)?");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnWeightReceivedListener listener;
    private String path;
    private int baudRate;
    /**
     * volatile so the reader thread sees disconnect or a reconnect; the thread keeps reading only
     * while this field still holds its own stream.
     */
    private volatile InputStream input;

    public void setOnWeightReceivedListener(OnWeightReceivedListener listener) {
        this.listener = listener;
    }

    public void setSerialPortConfig(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    /** 打开串口并开始读取（阻塞，在子线程调用）；设备节点不可读写时返回 false */
    public boolean connect() {
        File device = new File(path);
        // Both read and write permission on the node are required; without them, connect fails
        // before running stty.
        if (!device.canRead() || !device.canWrite()) {
            return false;
        }
        try {
            // 串口参数：波特率、原始模式
            new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo").start().waitFor();
            final InputStream stream = new FileInputStream(device);
            // The stream is stored before the thread starts, so the thread's first input == stream
            // check passes.
            input = stream;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    read(stream);
                }
            }, "serial-scale").start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void read(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
            for (String line = reader.readLine(); line != null && input == stream; line = reader.readLine()) {
                Matcher m = NUMBER.matcher(line);
                if (!m.find()) {
                    continue;
                }
                // Spaces after the sign are removed before parsing, so "- 1.5" gives -1.5. A line
                // that starts with US after trimming is unstable; every other line counts as
                // stable.
                final WeightData data = new WeightData(Double.parseDouble(m.group().replace(" ", "")), !line.trim().startsWith("US"));
                // listener is read on the main thread when the post runs, so a listener cleared in
                // between receives nothing.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onWeightReceived(data);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // 串口已关闭
        }
    }

    public void disconnect() {
        InputStream stream = input;
        // input is cleared first, so the reader loop stops even if close throws.
        input = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // 已关闭
            }
        }
    }
}
