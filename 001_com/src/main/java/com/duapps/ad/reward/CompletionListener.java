/*
 * Single-method callback, taking no arguments, signalling that something has finished.
 */
package com.duapps.ad.reward;

public interface CompletionListener {
    void onComplete();
}
