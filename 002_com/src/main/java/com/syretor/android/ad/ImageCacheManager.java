/*
 * Caches ad images as files in a subdirectory of the app cache, named from a hash of the URL, and
 * counts how many callers hold each file. cacheImage first takes a per-URL semaphore, created on
 * demand. It then either reuses an existing file by raising its count, or downloads the image and
 * sets the count to 1. releaseImage lowers the count and deletes the file when the last holder
 * lets go, while clearCache removes the whole directory. The semaphores and lockUsers maps are
 * guarded by the semaphores map's monitor, and refCounts by the class monitor.
 */
package com.syretor.android.ad;

import android.content.Context;

import com.syretor.android.ad.download.ImageDownloader;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.util.UrlHasher;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class ImageCacheManager {
    private static final String cacheDirName = "ad_cache";

    // 同一URL的下载/复制操作互斥，避免重复下载
    private static final HashMap<String, Semaphore> semaphores = new HashMap<>();

    // 每个URL持有或等待信号量的任务数，为0时才移除信号量
    private static final HashMap<String, Integer> lockUsers = new HashMap<>();

    // 记录每个缓存文件被多少任务引用，只在最后一个引用释放时删除文件
    private static final HashMap<String, Integer> refCounts = new HashMap<>();

    /**
     * getCacheDirectory recreates the directory just before it is deleted, and refCounts is left
     * untouched.
     */
    static void clearCache(Context context) {
        deleteRecursively(getCacheDirectory(context));
    }

    /**
     * Runs on every cacheImage call, so a directory removed by clearCache is recreated before the
     * next file is written.
     */
    private static File getCacheDirectory(Context context) {
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        // 如果存在同名文件但不是目录，先删除它
        if (cacheDir.exists() && !cacheDir.isDirectory()) {
            cacheDir.delete();
        }
        // 如果目录不存在，创建目录
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        // Children go first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 缓存图片到缓存目录，已缓存时增加引用计数并复用
     * 缓存失败或发生异常时返回null
     */
    public static String cacheImage(Context context, String imageUrl) {
        try {
            // The lock covers check, download and counting, so a second caller for the same URL
            // waits, then finds the file and only raises its count.
            acquireLock(imageUrl);
            File file = new File(getCacheDirectory(context), "ad_" + UrlHasher.hash(imageUrl));
            // 复用图片
            synchronized (ImageCacheManager.class) {
                if (file.exists()) {
                    String path = file.getAbsolutePath();
                    Integer refCount = refCounts.get(path);
                    // A file left on disk with no recorded count starts at 1; an existing count of
                    // 2 becomes 3.
                    if (refCount == null) {
                        refCounts.put(path, 1);
                        return path;
                    } else {
                        refCounts.put(path, refCount + 1);
                        return path;
                    }
                }
            }
            // 下载图片
            ImageDownloader.download(imageUrl, null, file);
            // 判断下载结果
            if (!file.exists()) {
                return null;
            }
            String path = file.getAbsolutePath();
            synchronized (ImageCacheManager.class) {
                refCounts.put(path, 1);
            }
            return path;
        } catch (Exception e) {
            AdUtils.log("cacheImage exception: %s", e.getMessage());
            return null;
        } finally {
            releaseLock(imageUrl);
        }
    }

    private static void acquireLock(String imageUrl) throws Exception {
        Semaphore semaphore;
        synchronized (semaphores) {
            semaphore = semaphores.get(imageUrl);
            if (semaphore == null) {
                semaphore = new Semaphore(1);
                semaphores.put(imageUrl, semaphore);
            }
            Integer users = lockUsers.get(imageUrl);
            lockUsers.put(imageUrl, users == null ? 1 : users + 1);
        }
        // Waiting happens outside the map lock, so other URLs are not blocked. The waiter was
        // already counted in lockUsers, so the current holder's release keeps the semaphore in
        // place.
        semaphore.acquireUninterruptibly();
    }

    private static void releaseLock(String imageUrl) {
        synchronized (semaphores) {
            Semaphore semaphore = semaphores.get(imageUrl);
            if (semaphore != null) {
                semaphore.release();
                // With one holder and one waiter the count is 2. The holder's release leaves 1,
                // and the waiter's release reaches 0 and removes both entries.
                int users = lockUsers.get(imageUrl) - 1;
                if (users > 0) {
                    lockUsers.put(imageUrl, users);
                } else {
                    semaphores.remove(imageUrl);
                    lockUsers.remove(imageUrl);
                }
            }
        }
    }

    /**
     * 释放图片缓存，引用计数大于1时只减少计数，不删除文件
     * 否则删除文件
     */
    static synchronized void releaseImage(String imagePath) {
        // 引用计数大于1时只减少计数，不删除文件
        Integer refCount = refCounts.get(imagePath);
        // A null or 1 count deletes the file; with 2, the first call lowers it to 1 and the next
        // deletes.
        if (refCount != null && refCount > 1) {
            refCounts.put(imagePath, refCount - 1);
        } else {
            new File(imagePath).delete();
            refCounts.remove(imagePath);
        }
    }
}
