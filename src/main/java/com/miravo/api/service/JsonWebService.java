/*
 * Sends a JSON string by HTTP POST to the service base URL plus a service name, and returns the
 * response text. doService starts one worker thread for the request and blocks the caller until
 * that thread ends. It then rethrows the worker's exception, if any, on the calling thread. post
 * sets the login headers and treats a non-200 answer as a failure only when its body is not a JSON
 * object.
 */
package com.miravo.api.service;

import android.content.Context;

import com.miravo.util.MD5Util;
import com.miravo.util.Pfxx;
import com.miravo.util.SharedPreferenceUtil;
import com.miravo.util.YSPfxx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * ERP 服务的调用：把 JSON 以 POST 发给 服务地址 + 服务名，返回服务的 JSON 文本。
 * 服务地址：YonSuite 版本为 YSPfxx.getYSJsonWebUrl()，其他版本为 http://参数 server:参数 port/。
 * 请求头带登录保存的租户、用户、身份（tenantId、userId、yxyId）和本次提交的防重复标识（md5json，发送时读取）。
 * 调用方在主线程上同步等待结果，所以请求在工作线程中进行，本方法等它结束。
 */
public class JsonWebService {

    /**
     * Milliseconds: 20 s to connect, then 60 s for each read, so a stalled call blocks doService
     * for at most about that long per phase.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Both arguments are ignored; the instance holds no state.
     */
    public JsonWebService(Context context, boolean showProgress) {
    }

    public static String getServiceUrl() {
        if (Pfxx.YonSuite.equals(Pfxx.getVersion())) {
            return YSPfxx.getYSJsonWebUrl();
        }
        return "http://" + Pfxx.getServerName() + ":" + Pfxx.getPortName() + "/";
    }

    public String doService(final String json, String service) throws Exception {
        final String url = getServiceUrl() + service;
        // One-element arrays let the anonymous Runnable hand back its result or error, because
        // captured locals must be final.
        final String[] result = new String[1];
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = post(url, json);
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        // join waits for the worker, so the caller gets the same blocking behaviour as a direct
        // call.
        thread.join();
        if (error[0] != null) {
            throw error[0];
        }
        return result[0];
    }

    private String post(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("tenantId", SharedPreferenceUtil.getStringData("tenantId"));
            conn.setRequestProperty("userId", SharedPreferenceUtil.getStringData("userId"));
            conn.setRequestProperty("yxyId", SharedPreferenceUtil.getStringData("yxyId"));
            // Read at send time, so each request carries whatever value is current when it is
            // posted.
            conn.setRequestProperty("md5json", MD5Util.getMd5json());
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream; it can be null, in which
            // case the text stays "".
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream body = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // Reads 8 KB chunks until read returns -1 at end of stream, then decodes all
                    // the bytes at once as UTF-8.
                    for (int n; (n = body.read(buf)) > 0; ) {
                        bytes.write(buf, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            // 拒绝时服务也回 JSON（returnFlag 0）；不是 JSON 的出错回答作为网络错误
            if (status != HttpURLConnection.HTTP_OK && !text.trim().startsWith("{")) {
                // Example: a 500 with an HTML body throws; a 500 whose body starts with "{" is
                // returned as normal text for the caller to inspect.
                throw new IOException("HTTP " + status + " " + text);
            }
            return text;
        } finally {
            // In finally, so the connection is released on success, on a thrown error and on the
            // early throw above.
            conn.disconnect();
        }
    }
}
