/*
 * Callback for a server request. onStart comes first, followed by either onSuccess with a status
 * code and parsed data, or onFailed with a code and a message.
 */
package com.duapps.ad.base;

/**
 * 服务器请求回调
 */
public interface AdLoadCallback<T> {
    void onStart();

    void onSuccess(int code, T data);

    void onFailed(int code, String msg);
}
