/*
 * Empty marker interface; HttpRequest holds one but calls nothing on it.
 */
package com.duapps.ad.video2;

public interface ProgressListener {
}
