/*
 * Downloads a URL to a target file. When HttpClient has a NetAPIInterface set, the whole job is
 * handed to it. Otherwise the HttpClient connection is streamed into a .tmp file beside the
 * target, which is then renamed to the target.
 */
package com.syretor.android.ad.download;

import com.syretor.android.ad.NetAPIInterface;
import com.syretor.android.ad.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * 下载文件到 target; 应用设置了 NetAPIInterface 时由它完成
 */
public class ImageDownloader {

    public static File download(String url, HashMap<String, String> headers, File target) throws Exception {
        NetAPIInterface api = HttpClient.getNetAPI();
        if (api != null) {
            return api.downloadFile(url, headers, target);
        }
        // 先写临时文件, 完整下载后再改名, 失败时不留下半个文件
        File temp = new File(target.getPath() + ".tmp");
        // open throws for any status other than 200 before the temp file is created.
        HttpURLConnection conn = HttpClient.open(url, headers);
        try {
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // The output is closed before the input, and both are closed before the connection
                // is disconnected.
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        // When the rename fails, the temp file is deleted and target is still returned.
        if (!temp.renameTo(target)) {
            temp.delete();
        }
        return target;
    }
}
