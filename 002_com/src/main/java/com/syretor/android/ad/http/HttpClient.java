/*
 * Performs HTTP GET requests with 15-second timeouts. A static NetAPIInterface, once set with
 * setNetAPI, handles every get and download instead. Otherwise open builds the connection, adds
 * the headers and throws IOException for any status but 200. get then reads the whole body as
 * UTF-8 text.
 */
package com.syretor.android.ad.http;

import com.syretor.android.ad.NetAPIInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * GET 请求; 应用设置了 NetAPIInterface 时由它完成
 */
public class HttpClient {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Static and shared by all callers; null means requests go through HttpURLConnection.
     */
    private static NetAPIInterface netAPI;

    public static void setNetAPI(NetAPIInterface api) {
        netAPI = api;
    }

    public static NetAPIInterface getNetAPI() {
        return netAPI;
    }

    public static String fetch(String url, HashMap<String, String> headers) throws Exception {
        return get(url, headers);
    }

    public static String get(String url, HashMap<String, String> headers) throws Exception {
        // Read once into a local so a concurrent setNetAPI cannot change it between the check and
        // the call.
        NetAPIInterface api = netAPI;
        if (api != null) {
            return api.get(url, headers);
        }
        HttpURLConnection conn = open(url, headers);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // The whole body is held in memory and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 打开连接, 响应码不是 200 时抛出异常
     */
    public static HttpURLConnection open(String url, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request. For example, a 404 gives IOException "HTTP 404: "
        // plus the URL, and so does any other non-200 code such as 204.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return conn;
    }
}
