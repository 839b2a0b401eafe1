package com.syretor.android.ad;

import java.io.File;
import java.util.HashMap;

/**
 * Network layer passed through SyretorAdLoader.init to HttpClient.setNetAPI; init also accepts
 * null here.
 */
public interface NetAPIInterface {

    /**
     * @param requestUrl  请求的url
     * @param headers     请求附带的参数
     * @return 返回这个请求url的响应内容
     */
    String get(String requestUrl, HashMap<String, String> headers) throws Exception;

    /**
     * @param requestUrl             请求的url
     * @param headers                请求附带的参数
     * @param filePath               保存到本地的文件
     * @return 返回下载得到的本地文件
     */
    File downloadFile(String requestUrl, HashMap<String, String> headers, File filePath) throws Exception;
}
