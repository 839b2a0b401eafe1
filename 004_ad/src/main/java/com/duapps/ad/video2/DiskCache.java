/*
 * Contract for a key-addressed file cache: look up a key's file, store a bitmap, or copy a stream
 * in while reporting progress.
 */
package com.duapps.ad.video2;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {
    File getFile(String key);

    boolean putBitmap(String key, Bitmap bitmap);

    boolean save(String key, InputStream inputStream, IoUtils.CopyListener streamWriteListener) throws IOException;
}
