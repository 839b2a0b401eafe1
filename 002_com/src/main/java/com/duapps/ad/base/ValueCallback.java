/*
 * A package-private callback with one method for a code and a string message and another for a
 * code and a typed value.
 */
package com.duapps.ad.base;

interface ValueCallback<T> {
    void onStringResult(int code,String msg);
    void onResult(int code,T value);
}
