/*
 * Downloads video files over HTTP into a disk cache and hands back cache keys derived from the
 * URL. init must run first to open the cache under the app cache directory; until then download
 * reports an error and the lookup methods return null. Each download runs on one background
 * thread, so downloads execute one at a time in submission order. A download first looks for an
 * existing entry through getCachedKey and getCachedFile. Otherwise it follows redirects, validates
 * the response, streams it into a cache editor, resumes with Range requests after protocol
 * interruptions, and reports progress, completion or error to the listener.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheManager {
    /**
     * User-Agent sent with every download request. It comes from the system http.agent property,
     * with a fixed string used when that property is empty.
     */
    private static String userAgent;
    static {
        String userAgent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "samplevendorbs/3.2 (Linux; Android; Tapas OTA) Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 (lucid) Firefox/3.6.18";
        }
        CacheManager.userAgent = userAgent;
    }

    /**
     * Asks the channel manager to check and report each key in its channel caches, with the source
     * label download. The loop runs while holding the channelCaches lock.
     */
    public CancelCallback cancelCallback = new CancelCallback() {
        @Override
        public final void execute() {
            VideoChannelManager manager = VideoChannelManager.getInstance();
            String source = "download";
            int size = manager.channelCaches.size();
            synchronized (manager.channelCaches) {
                for (int i = 0; i < size; i++) {
                    manager.checkAndReport(manager.channelCaches.keyAt(i), source);
                }
            }
        }
    };
    public Context context;
    public String baseDir;
    public DiskLruCache diskCache;
    public static final String TAG = CacheManager.class.getSimpleName();
    /**
     * One worker thread, so a second download waits until the first has finished, including all of
     * its retries and redirects.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Created eagerly when the class loads; it stays unusable until init sets baseDir and
     * diskCache.
     */
    private static CacheManager INSTANCE = new CacheManager();

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, used as the cache key.
     * If MD5 is unavailable, the decimal hashCode is used instead.
     */
    static String md5(String content) {
        String digest;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(content.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two with a
                // leading zero: byte 0x0A becomes 266, hex 10a, kept as 0a.
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            digest = sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
            digest = String.valueOf(content.hashCode());
        }

        return digest;
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public final void init(Context context, String relDir) {
        this.context = context;
        File dir = new File(context.getCacheDir(), relDir);
        baseDir = dir.getAbsolutePath();
        // The cache is opened with 100 * 1024 * 1024 = 104,857,600 as its size argument; a single
        // download is capped separately at 50 MiB below.
        diskCache = DiskLruCache.open(dir, 100 * 1024 * 1024);
    }

    public final void download(final String urlString, final DownloadListener listener) {
        // Without init, the listener gets an error at once on the calling thread rather than on
        // the worker.
        if (isNotReady()) {
            listener.onError("base dir empty");
            return;
        }
        executor.execute(new Runnable() {
            public final void run() {
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                DiskLruCache.Editor editor = null;
                try {
                    // A hit needs both a cache snapshot for the URL's MD5 and an existing file;
                    // otherwise the URL is downloaded again.
                    String key = getCachedKey(urlString);
                    if (!TextUtils.isEmpty(key)) {
                        // 已下载缓存，跳过
                        File file = getCachedFile(key);
                        if (file != null && file.exists()) {
                            // fromCache is true here, and the length comes from the file on disk,
                            // cast to int.
                            listener.onCompletion(key, (int) file.length(), true);
                            new StringBuilder().append(urlString).append("-> already downloaded, onCompletion invoked, key is ").append(key);
                            return;
                        }
                    }
                    // 正式开始下载
                    URL url = new URL(urlString);
                    String keyWord = "video";
                    // The key is computed from url before any redirect reassigns it, so redirects
                    // do not change which entry is written.
                    key = md5(url.toString());
                    try {
                        editor = diskCache.edit(key);
                        // Without an editor nothing is written, and the listener gets an error
                        // naming the key.
                        if (editor == null) {
                            listener.onError("editor open fail, key is " + key);
                            return;
                        }
                        outputStream = editor.newOutputStream();
                        // 循环下载
                        int offset = 0;
                        int size = 0;
                        int retryTimes = 0;
                        int jumpTimes = 0;
                        int maxJumpTimes = 10;
                        int downloadedLen = 0;
                        int lastProgress = 0;
                        boolean going;
                        // Each pass opens a fresh connection; going is set again only for a
                        // redirect or a resumable interruption.
                        do {
                            going = false;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.setReadTimeout(600000);// 无数据时间超过10分钟则超时
                            conn.setConnectTimeout(60000);// 连接时间超过1分钟则超时
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("User-Agent", userAgent);
                            conn.setRequestProperty("Connection", "keep-alive");
                            conn.setRequestProperty("Pragma", "no-cache");
                            // size is known only after a first good response, so only resumed
                            // requests ask for the rest. With size 1,000,000 and 400,000 bytes
                            // written, the header is bytes=400000-999999.
                            if (size > 0) {
                                String range = "bytes=" + offset + "-" + (size - 1);
                                (new StringBuilder("retryDownload :")).append(url).append(", range config: ").append(range);
                                conn.setRequestProperty("Range", range);
                            }

                            int responseCode = conn.getResponseCode();
                            switch (responseCode) {
                                // Permanent redirect / Redirect
                                case HttpURLConnection.HTTP_MOVED_PERM:
                                case HttpURLConnection.HTTP_MOVED_TEMP:
                                case HttpURLConnection.HTTP_SEE_OTHER:
                                case 307: // Temporary redirect
                                    // The Location header replaces url. The tenth redirect throws,
                                    // so at most nine are followed.
                                    String redirectedUrl = conn.getHeaderField("Location");
                                    conn.disconnect();
                                    url = new URL(redirectedUrl);
                                    ++jumpTimes;
                                    if (jumpTimes >= maxJumpTimes) {
                                        throw new RuntimeException("too many http jumps! " + url);
                                    }
                                    going = true;
                                    break;
                                // 部分下载成功
                                case HttpURLConnection.HTTP_PARTIAL:
                                case HttpURLConnection.HTTP_OK:
                                    try {
                                        String contentType = conn.getHeaderField("Content-Type");
                                        // Empty types and types containing text or json are
                                        // rejected as not a file. This test is case-sensitive,
                                        // while the video test below lowercases first.
                                        if (TextUtils.isEmpty(contentType) || contentType.contains("text") || contentType.contains("json")) {
                                            throw new RuntimeException((new StringBuilder()).append("contentType is :").append(contentType).append(", obviously not a file, url is ").append(url).toString());
                                        }
                                        if (!TextUtils.isEmpty(keyWord) && !contentType.toLowerCase().contains(keyWord)) {
                                            throw new RuntimeException((new StringBuilder()).append("contentType is :").append(contentType).append(", didn't include ").append(keyWord).append(", url is ").append(url).toString());
                                        }
                                        // The total size is taken only from the first good
                                        // response, because a resumed 206 reports just the
                                        // remaining length.
                                        if (size <= 0) {
                                            size = conn.getContentLength();
                                        }
                                        // The limits are 52,428,800 bytes above and 50,000 below;
                                        // an unknown length of -1 passes both checks.
                                        int UP_LIMIT = 50 * 1024 * 1024;// 50MB
                                        if (size > UP_LIMIT) {
                                            // 整体文件过大
                                            throw new RuntimeException((new StringBuilder()).append("file too large, size is :").append(size).append(", url is ").append(url).toString());
                                        }
                                        int DOWN_LIMIT = 50 * 1000;// 50K
                                        if (size >= 0 && DOWN_LIMIT > size) {
                                            throw new RuntimeException((new StringBuilder()).append("file too small, size is :").append(size).append(", url is ").append(url).toString());
                                        }
                                        // A 200 after bytes were already written means the server
                                        // ignored Range. The output is reopened and the count
                                        // restarts at zero, so a second full copy is not appended.
                                        if (responseCode == HttpURLConnection.HTTP_OK && downloadedLen > 0) {
                                            // 服务器忽略了 Range, 从头重写
                                            closeQuietly(outputStream);
                                            outputStream = editor.newOutputStream();
                                            downloadedLen = 0;
                                        }
                                        inputStream = conn.getInputStream();
                                        byte[] buffer = new byte[4096];
                                        int len;
                                        try {
                                            while ((len = inputStream.read(buffer)) > 0) {
                                                outputStream.write(buffer, 0, len);
                                                downloadedLen += len;
                                                // The long multiply keeps the product in range: 50
                                                // MiB times 100 is about 5.2 billion, beyond int.
                                                // For example, 2,500,000 of 5,000,000 bytes gives
                                                // 50.
                                                int progress = (int) (downloadedLen * 100L / size);
                                                if (progress - lastProgress > 0) {
                                                    lastProgress = progress;
                                                    if (listener != null) {
                                                        listener.onProgress(progress);
                                                        if (progress % 10 == 0) {
                                                            (new StringBuilder()).append("file download progress:").append(progress).append(",url:--->").append(url.toString());
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (ProtocolException e) {
                                            // A ProtocolException mid-stream resumes from the
                                            // bytes already written. continue jumps to the while
                                            // test, so the loop reconnects with a Range header.
                                            going = true;
                                            (new StringBuilder()).append("download is interrupted by ProtocolException msg is :").append(e.getMessage());
                                            if (conn != null) {
                                                conn.disconnect();
                                            }

                                            closeQuietly(inputStream);

                                            offset = downloadedLen;
                                            ++retryTimes;
                                            // The fourth interruption throws, so a download can be
                                            // resumed three times.
                                            if (retryTimes >= 4) {
                                                throw new RuntimeException("too many interruption, to many retries!");
                                            }
                                            continue;
                                        }
                                        outputStream.flush();
                                        // 成功写入下载文件
                                        if (editor.hasErrors) {
                                            editor.cache.completeEdit(editor, false);
                                            editor.cache.removeEntry(editor.entry.index);
                                        } else {
                                            editor.cache.completeEdit(editor, true);
                                        }
                                        editor.committed = true;

                                        diskCache.flush();
                                        (new StringBuilder()).append("complete for ").append(url).append("\n key--->").append(key);
                                        if (listener != null) {
                                            // fromCache is false, and totalLen is the size from
                                            // the first good response.
                                            listener.onCompletion(key, size, false);
                                        }
                                    }
                                    catch (Exception ex) {
                                        // 确保抛异常的时候清理下载文件场所
                                        if (editor != null) {
                                            // Aborting the editor discards the partial entry
                                            // before the exception leaves this block.
                                            editor.abort();
                                        }

                                        throw ex;
                                    }
                                    break;
                                default:
                                    throw new RuntimeException("connect error, response code is " + responseCode);
                            }
                        } while (going);
                    } catch (Exception ex) {
                        if (editor != null) {
                            editor.abort();
                        }
                        // Any failure is wrapped, with the original exception's class name in the
                        // message and the exception attached as the cause.
                        throw new RuntimeException("error in downloading :" + ex.getClass().getName(), ex);
                    }
                }
                catch (Exception ex) {
                    // The listener receives the exception object itself, while earlier errors pass
                    // a String; onError takes Object to allow both.
                    listener.onError(ex);
                }
                finally {
                    // Runs on success, on error and on early return, so the connection and both
                    // streams are released in every case.
                    if (conn != null) {
                        conn.disconnect();
                    }

                    closeQuietly(inputStream, outputStream);
                }
            }
        });
    }

    private boolean isNotReady() {
        // Ready only after init has set both the base directory and the cache.
        return TextUtils.isEmpty(baseDir) || diskCache == null;
    }

    /**
     * Skips nulls and swallows any close failure.
     */
    private static void closeQuietly(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the MD5 key only if the cache already holds a snapshot for it. Not ready, no entry
     * and any exception all give null.
     */
    public final String getCachedKey(String originUrl) {
        if (isNotReady()) {
            return null;
        }
        try {
            String key = md5(originUrl);
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            // not cached before
            if (snapshot == null) {
                return null;
            }
            return key;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public final File getCachedFile(String key) {
        if (isNotReady()) {
            return null;
        }
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            // The first file of the entry is returned as the video file.
            return snapshot.files[0];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * onProgress gets whole percents that only increase; onError receives either a String or a
     * Throwable.
     */
    public interface DownloadListener {
        void onProgress(int percent);
        void onCompletion(String key, int totalLen, boolean fromCache);
        void onError(Object errorMessage);
    }
}
