package com.duapps.ad.video2;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {
    File getFile(String key);

    boolean putBitmap(String key, Bitmap bitmap);

    boolean save(String key, InputStream inputStream, StreamUtils.StreamWriteListener streamWriteListener) throws IOException;
}
