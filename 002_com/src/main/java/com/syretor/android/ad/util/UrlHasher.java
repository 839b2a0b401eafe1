/*
 * Turns a URL into its 32-character lowercase MD5 hex.
 */
package com.syretor.android.ad.util;

/**
 * 由 URL 得到缓存文件名
 */
public class UrlHasher {

    public static String hash(String url) {
        return HashUtil.md5(url);
    }
}
