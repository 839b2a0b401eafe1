/*
 * Fetches native video ads for one placement, keeps at most ten that carry a video controller, and
 * downloads their videos one at a time through CacheManager, delivering each cached video as a
 * ready result. Requests (message 10) and download preparation (message 152) run on a
 * per-placement HandlerThread. EventReporter callbacks report playback, mark parcel states and
 * trigger new requests or downloads. Downloads wait until the network, a required Wi-Fi connection
 * or a config update arrives. loadAd registers the event listeners and supplies the AdConfig that
 * downloadNext consults when offline.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.base.NativeAdData;
import com.duapps.ad.manager.AdLoadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 下载并缓存视频广告素材
 */
public class VideoCacheLoader extends BaseVideoAd<VideoAdItem>
        implements Handler.Callback, EventReporter.EventListener {
    private static final String TAG = VideoCacheLoader.class.getSimpleName();

    /**
     * Created in the constructor, so requestAd works even before loadAd; messages 10 and 152 run
     * one after another on this thread.
     */
    private final Handler handler;
    /**
     * Counts refetches after an empty or failed load. Refetching goes on while it is at most
     * getMaxRetry(), so max+1 retries come before the error result; a usable batch resets it to
     * zero.
     */
    private int retryCount = 0;

    /**
     * Parcels whose video still needs downloading, taken from the head; a parcel whose first
     * download failed while offline is put back at index 0.
     */
    private final List<NativeAdParcel> pendingAds =
            Collections.synchronizedList(new LinkedList<NativeAdParcel>());
    /**
     * Ads by key, mirrored into VideoAdRegistry.adsByKey; both lose an entry on the RAD event.
     */
    private final Map<String, NativeAdParcel> cachedAds = new ConcurrentHashMap<String, NativeAdParcel>();
    /**
     * The current batch of at most ten parcels, replaced whenever a new batch arrives.
     */
    private final List<NativeAdParcel> readyAds =
            Collections.synchronizedList(new LinkedList<NativeAdParcel>());

    /**
     * Non-null while a download runs; downloadNext starts nothing while it is set, so only one
     * video downloads at a time.
     */
    private NativeAdParcel downloadingAd;
    /**
     * True from sending a native ad request until either listener callback; message 10 and loadAd
     * do nothing while it is set.
     */
    private boolean refreshing;

    /**
     * Together with downloadFailCount, gives how many batch ads remain unplayed: readyAds.size()
     * minus starts minus final download failures.
     */
    private int startEventCount = 0;
    private int downloadFailCount = 0;
    /**
     * Limits to ten the refreshes made after the queue runs dry on failures; a successful download
     * resets it.
     */
    private int downloadErrorRetryCount;
    private AdLoadListener arrivalListener = new AdLoadListener() {
        @Override
        public final void onAdsLoaded(List<NativeAdData> ads) {
            refreshing = false;
            if (ads == null || ads.size() <= 0) {
                // error is always null here, so the 1001 message is what gets sent once retries
                // are used up.
                AdError error = null;
                AdLogger.debug(TAG, placementId + "->noAdsLoaded will retry......" + (error != null ? error.getErrorMessage() : "adError null"));
                if (retryCount <= getMaxRetry()) {
                    scheduleRefresh(25000L, "--> noAdsLoaded");
                    ++retryCount;
                } else {
                    if (error != null) {
                        sendResult(4, error);
                    } else {
                        sendResult(4, new AdError(1001,
                                placementId + "->No video ad available, please check your config."));
                    }
                }
                return;
            }

            AdLogger.debug(TAG, placementId + "->onAdLoaded: count -> " + ads.size());
            List<NativeAdParcel> list = new ArrayList<>();
            // Only ads with a video controller are kept.
            for (NativeAdData ad : ads) {
                if (ad.getVideoController() != null) {
                    list.add(new NativeAdParcel(ad, placementId));
                }
            }
            int size = list.size();
            // Caps the batch at ten; for example, 14 usable ads cache the first 10 and drop the
            // rest.
            int cache_size = size < 10 ? size : 10;
            if (size <= 0) {
                AdError error = null;
                AdLogger.debug(TAG, placementId + "->noAdsLoaded will retry......" + (error != null ? error.getErrorMessage() : "adError null"));
                if (retryCount <= getMaxRetry()) {
                    scheduleRefresh(25000L, "--> noAdsLoaded");
                    ++retryCount;
                } else {
                    if (error != null) {
                        sendResult(4, error);
                    } else {
                        sendResult(4, new AdError(1001,
                                placementId + "->No video ad available, please check your config."));
                    }
                }
                return;
            }
            // Counters are reset with the batch so that remain in onEvent starts from the new
            // size.
            synchronized (cachedAds) {
                readyAds.clear();
                startEventCount = 0;
                downloadFailCount = 0;
                retryCount = 0;
                for (int index = 0; index < cache_size; index++) {
                    NativeAdParcel adParcel = list.get(index);
                    cachedAds.put(adParcel.getKey(), adParcel);
                    VideoAdRegistry.getInstance().adsByKey.put(adParcel.getKey(), adParcel);
                    readyAds.add(adParcel);
                }
                AdLogger.debug(TAG, placementId + "->store data into cache list -- list.size = " + readyAds.size());
            }
            // Cancels any queued refresh and hands download preparation to the handler thread
            // through message 152.
            handler.removeMessages(10);
            handler.sendEmptyMessage(152);
        }

        @Override
        public final void onError(AdError error) {
            // Clearing refreshing first lets the scheduled refresh send a new request.
            refreshing = false;
            Log.w("AD_LOAD_ERROR", placementId + "->" + error.getErrorCode() + " ---> ad load error:" + error.getErrorMessage());
            AdLogger.debug(TAG, placementId + "->noAdsLoaded will retry......" + (error != null ? error.getErrorMessage() : "adError null"));
            if (retryCount <= getMaxRetry()) {
                scheduleRefresh(25000L, "--> noAdsLoaded");
                ++retryCount;
            } else {
                if (error != null) {
                    sendResult(4, error);
                } else {
                    sendResult(4, new AdError(1001,
                            placementId + "->No video ad available, please check your config."));
                }
            }

        }
    };
    /**
     * Each flag records which EventReporter event should resume work: Wi-Fi for downloads,
     * connectivity for requests, config update for downloads.
     */
    private boolean waitingNetworkForDownload = false;
    private boolean waitingForRequestNetwork = false;
    private boolean waitingForConfig = false;

    public VideoCacheLoader(Context context, int placementId) {
        super(context, placementId, "download");

        HandlerThread thread = new HandlerThread("dlVideo:" + placementId);
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public final void loadAd(Context context, AdConfig loadState) {
        // A new config is stored on every call, even when initialization is skipped.
        if (loadState != null) {
            this.loadState = loadState;
            AdLogger.debug(TAG, placementId + "-> isEmpty ->" + loadState.isDefault + "-> isOnlyWifi ->" + loadState.requiresConnectEvi("download"));

        }
        if (initialized || refreshing) {
            return;
        }

        // Event ids are offset by placementId so onEvent's default branch can subtract it; for
        // example, for placement 5 event 246 maps back to 241.
        EventReporter.instance.addListener(65281 + placementId, this);
        EventReporter.instance.addListener(1048563 + placementId, this);
        EventReporter.instance.addListener(241 + placementId, this);
        initialized = true;
    }

    @Override
    public final void scheduleRetry(long delayMillis) {
    }

    @Override
    public final void requestAd() {
        // Sends message 10 with no obj, so the logged reason is null.
        handler.sendEmptyMessage(10);
    }

    @Override
    public final boolean onEvent(int event, String reqId, Object data) {
        switch (event) {
            case 8:
                // Each wait flag is cleared before acting, so one notice resumes the work only
                // once.
                if ("CW_AVAILABLE".equals(reqId)) {
                    // wifi连接上报的消息
                    if (waitingNetworkForDownload) {
                        waitingNetworkForDownload = false;
                        AdLogger.debug(TAG, placementId + "->network satisfy msg key is " + reqId + " start to download Next");
                        downloadNext();
                    }
                } else if ("CN_AVAILABLE".equals(reqId)) {
                    if (waitingForRequestNetwork) {
                        waitingForRequestNetwork = false;
                        AdLogger.debug(TAG, placementId + "->network satisfy msg key is " + reqId + " start to triggerRequestAd");
                        scheduleRefresh(0, "network coming");
                    }
                }
                break;
            case 9:
                // load state更新完成
                AdLogger.debug(TAG, placementId + "->video config update ");
                if (waitingForConfig) {
                    waitingForConfig = false;
                    downloadNext();
                }
                break;
            default:
                switch (event - placementId) {
                    // Refreshes in 1 s only when reqId is "download" and data carries this
                    // placement.
                    case 241:
                        if (!"download".equals(reqId)) {
                            break;
                        }
                        if ((int) data != placementId) { // 缓存的广告池子空了，请求新的素材
                            break;
                        }
                        scheduleRefresh(1000L, placementId + "->cache empty , trigger next");
                        break;
                    // Playback lifecycle events update the cached parcel's state and forward
                    // results; parcels from other placements are ignored.
                    case 65281:
                        NativeAdParcel adParcel = (NativeAdParcel) data;
                        if (adParcel.placementId != placementId) {
                            break;
                        }
                        if ("RAC".equals(reqId)) { // request channel success
                            sendResult(1, null);
                        }
                        if ("RVS".equals(reqId)) { // request 开始播放
                            // readyCount comes from VideoChannelManager for the "download"
                            // channel, not from this loader's lists.
                            int readyCount = VideoChannelManager.getInstance().getCachedCount(placementId, "download");
                            if (readyCount < 3) {
                                AdLogger.debug(TAG, placementId + "->ready size less than 3, download next");
                                downloadNext();
                            }
                            // Start, end and click each update the cached parcel, which may be
                            // absent once RAD has removed it.
                            NativeAdParcel cached = cachedAds.get(adParcel.getKey());
                            if (cached != null) {
                                cached.layoutType = NativeAdParcel.AdLayoutType.TYPE_FOUR;
                            }
                            ++startEventCount;
                            // For example, 10 ads in the batch, 7 starts and 3 failed downloads
                            // give 0, which triggers an immediate refresh.
                            int remain = readyAds.size() - startEventCount - downloadFailCount;
                            if ((readyCount <= 0 && downloadingAd == null) || remain <= 0) { // 触发播放的次数尚未缓存的广告数量
                                scheduleRefresh(0, placementId + "->triggerRequestAd by start event, remain count->" + remain + ",readyCount->" + readyCount + ",downloading:" + (downloadingAd != null));
                            }
                        }
                        if ("RVE".equals(reqId)) {  // request 播放结束
                            NativeAdParcel cached = cachedAds.get(adParcel.getKey());
                            if (cached != null) {
                                cached.layoutType = NativeAdParcel.AdLayoutType.TYPE_FIVE;
                            }
                            sendResult(5, null);
                        }
                        if ("RVC".equals(reqId)) {// request 点击
                            NativeAdParcel cached = cachedAds.get(adParcel.getKey());
                            if (cached != null) {
                                cached.interactive = true;
                            }
                            if (VideoAdSdk.callback != null) {
                                try {
                                    VideoAdSdk.callback.onClick(placementId, "download");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sendResult(6, null);
                        }
                        if ("RAD".equals(reqId)) { // request 已展示
                            // Removing the key from both maps drops the shown ad from cache
                            // lookups.
                            String cacheKey = adParcel.getKey();
                            NativeAdParcel cached = cachedAds.get(cacheKey);
                            if (cached != null) {
                                cachedAds.remove(cacheKey);
                                VideoAdRegistry.getInstance().adsByKey.remove(cacheKey);
                            }
                            sendResult(7, null);
                        }
                        break;
                    // Analytics events; each recognised reqId is reported with its own event code
                    // and the autoplay and fullscreen flags.
                    case 1048563:
                        if (data == null) {
                            break;
                        }
                        EventReporter.EventPayload obj = (EventReporter.EventPayload) data;
                        if (obj == null || obj.target == null) {
                            break;
                        }
                        NativeAdParcel adParcel2 = (NativeAdParcel) obj.target;
                        if (adParcel2.placementId != placementId) {
                            break;
                        }
                        if ("RAC".equals(reqId)) { // request channel success
                        }
                        if ("RVS".equals(reqId)) { // request 开始播放
                            reportEvent(1, adParcel2, obj.autoPlay, obj.fullscreen);
                        }
                        if ("PKP".equals(reqId)) {
                            AdLogger.debug(TAG, placementId + "->kep point data:" + obj.progress + "," + obj.duration + "," + obj.position);
                            // Rounds progress to quarters: 0.3 gives 1 and event 100, 0.5 gives 2
                            // and event 101, and anything else, such as 0.75 giving 3, reports
                            // 102.
                            int result = Math.round(obj.progress / (1f / 4));
                            int event_ = 102;
                            if (result == 1) {
                                event_ = 100;
                            } else if (result == 2) {
                                event_ = 101;
                            }
                            reportEvent(event_, adParcel2, obj.autoPlay, obj.fullscreen);
                        }
                        if ("RVE".equals(reqId)) {  // request 播放结束
                            reportEvent(2, adParcel2, obj.autoPlay, obj.fullscreen);
                        }
                        if ("RVCC".equals(reqId)) {// request 点击
                            reportEvent(3, adParcel2, obj.autoPlay, obj.fullscreen);
                        }
                        if ("RVR".equals(reqId)) { // replay
                            reportEvent(4, adParcel2, obj.autoPlay, obj.fullscreen);
                        }
                        break;
                    default:
                        break;

                }
        }
        return false;
    }

    private void reportEvent(int event, NativeAdParcel adParcel2, boolean autoPlay, boolean fullScreen) {
        // The boolean flags are sent as 1 or 0 together with the parcel's log and ad ids.
        AdEventReporter.reportDownloadEvent(appContext, placementId, event, adParcel2.logId, adParcel2.adId, autoPlay ? 1 : 0, fullScreen ? 1 : 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                // Removing queued copies collapses several refresh requests into this one.
                handler.removeMessages(10);
                if (refreshing) {
                    break;
                }
                if (!AdStatusChecker.isNetworkAvailable(appContext)) {
                    // 无网络连接，延迟30S重试
                    handler.sendEmptyMessageDelayed(10, 30000L);
                    // 监听网络连接变化事件
                    waitingForRequestNetwork = true;
                    // Only the request side is flagged; a later CN_AVAILABLE event schedules an
                    // immediate refresh on top of the 30 s retry.
                    EventReporter.instance.addListener(8, this);
                    break;
                }
                // The reason string from scheduleRefresh, used only for logging.
                String reqId = (String) msg.obj;
                refreshing = true;
                AdLogger.debug(TAG, placementId + "-> start to refresh , reason is :" + reqId);
                // The result arrives in arrivalListener, which clears refreshing.
                VideoAdSdk.loadNativeAds(appContext, placementId, arrivalListener);
                break;
            case 152:
                handler.removeMessages(152);
                prepareDownloads();
                break;
        }
        return false;
    }

    /**
     * Scans the batch for TYPE_ONE parcels. Those whose video CacheManager already holds are
     * marked TYPE_THREE and reported ready at once; the rest are queued in pendingAds for
     * download.
     */
    private void prepareDownloads() {
        if (readyAds == null || readyAds.size() <= 0) {
            return;
        }

        int readyCount = 0;
        synchronized (pendingAds) {
            for (NativeAdParcel adParcel : readyAds) {
                if (adParcel.layoutType != NativeAdParcel.AdLayoutType.TYPE_ONE) {
                    continue;
                }
                String videoCacheKey = CacheManager.getInstance().getCachedKey(adParcel.videoUrl);
                if (!TextUtils.isEmpty(videoCacheKey)) {
                    readyCount++;
                    adParcel.videoCacheKey = videoCacheKey;
                    adParcel.layoutType = NativeAdParcel.AdLayoutType.TYPE_THREE;
                    onAdReady(adParcel);
                } else {
                    pendingAds.add(adParcel);
                }
            }
        }
        AdLogger.debug(TAG, placementId + "->readyAdSize:"
                + readyCount + ",needDownloadAdSize:" + pendingAds.size());
        // 缓存区域广告个数小于等于3，开始缓存
        if (readyCount <= 3) {
            // For example, a batch with 2 videos already cached starts the first queued download;
            // with 4 cached, downloads wait for later play events.
            downloadNext();
        }
    }

    /**
     * Posts message 10 carrying the reason; because handling message 10 clears queued copies,
     * closely spaced calls produce one request.
     */
    private void scheduleRefresh(long delayMillis, String reason) {
        handler.sendMessageDelayed(handler.obtainMessage(10, reason), delayMillis);
    }

    /**
     * 广告素材下载成功，通知客户端去渲染广告
     */
    private void onAdReady(final NativeAdParcel nativeAdParcel) {
        AdLogger.debug(TAG, placementId + "->onAdReady: video res -> " + nativeAdParcel.videoCacheKey);
        // Each ready video is delivered as a DownloadVideoAdapter with result code 3.
        sendResult(3, new DownloadVideoAdapter(nativeAdParcel, placementId));
    }

    /**
     * Returns true when a download starts or the loader waits for network, and false when the
     * queue is empty, the config must refresh first, or a download is already running.
     */
    private boolean downloadNext() {
        if (pendingAds.size() <= 0) {
            AdLogger.error(TAG, placementId + "trigger downloadNext but no ad in ad queue", null);
            return false;
        }
        // The network is checked before the busy check, so a wait flag can be set even while
        // another download is running.
        if (!isNetworkSatisfied()) {
            // 如果是等待配置更新或者网络连接，则忽略
            if (loadState.isDefault) {
                AdLogger.debug(TAG, placementId + "->network not satisfy --> config empty");
                EventReporter.instance.addListener(9, this);
                waitingForConfig = true;
                return false;
            }

            AdLogger.debug(TAG, placementId + "->network not satisfy wait for network");
            EventReporter.instance.addListener(8, this);
            waitingNetworkForDownload = true;
            return true;
        }
        if (downloadingAd != null) {
            AdLogger.debug(TAG, placementId + "already downloading");
            return false;
        }
        // Takes the oldest queued parcel.
        startDownload(pendingAds.remove(0));
        return true;
    }

    /**
     * 开始下载广告素材
     */
    private void startDownload(final NativeAdParcel parcel) {
        if (parcel == null) {
            return;
        }
        downloadingAd = parcel;
        parcel.layoutType = NativeAdParcel.AdLayoutType.TYPE_TWO;
        final long startTime = SystemClock.elapsedRealtime();
        CacheManager.getInstance().download(parcel.videoUrl, new CacheManager.DownloadListener() {

            @Override
            public final void onProgress(int progress) {
                if (progress % 20 == 0) {
                    AdLogger.printDebug("cache res downloading progress: " + progress);
                }
            }

            @Override
            public final void onCompletion(String videoCacheKey, int bytes, boolean cache) {
                downloadingAd = null;
                downloadErrorRetryCount = 0;
                parcel.videoCacheKey = videoCacheKey;
                parcel.layoutType = NativeAdParcel.AdLayoutType.TYPE_THREE;
                onAdReady(parcel);
                long cost = SystemClock.elapsedRealtime() - startTime;
                // Only fresh downloads are reported, with the ad id, log id, elapsed ms, byte
                // count and wall-clock time in a JSON string.
                if (!cache) {
                    try {
                        String data = new JSONStringer().object().key("key").value("vde").key("id").value(parcel.adId)
                                .key("logid").value(parcel.logId).key("tsi").value(cost).key("len").value(bytes)
                                .key("ts").value(System.currentTimeMillis()).endObject().toString();
                        AdEventReporter.report(VideoAdSdk.appContext, data);
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public final void onError(Object error) {
                downloadingAd = null;
                // retry one more time
                AdLogger.error(TAG, placementId + "->download error : " + error, null);
                if (parcel.downloadRetries <= 0) {
                    // retry
                    ++parcel.downloadRetries;
                    if (!isNetworkSatisfied()) {
                        // 如果是等待配置更新或者网络连接，则忽略
                        pendingAds.add(0, parcel); // 网络恢复后先重下这个
                        if (loadState.isDefault) {
                            AdLogger.debug(TAG, placementId + "->network not satisfy --> config empty");
                            EventReporter.instance.addListener(9, VideoCacheLoader.this);
                            waitingForConfig = true;
                        } else {
                            AdLogger.debug(TAG, placementId + "->network not satisfy wait for network");
                            EventReporter.instance.addListener(8, VideoCacheLoader.this);
                            waitingNetworkForDownload = true;
                        }

                    } else {
                        startDownload(parcel);
                    }
                } else {
                    // 下载失败，去下一个
                    ++downloadFailCount;
                    parcel.layoutType = NativeAdParcel.AdLayoutType.TYPE_SIX;
                    if (pendingAds.size() <= 0) { //  已经没有可用的广告素材了
                        int readyCount = VideoChannelManager.getInstance().getCachedCount(placementId, "download");
                        AdLogger.debug(TAG, placementId + "->readyAdCount is :" + readyCount + "，downloadErrorRetryCount is " + downloadErrorRetryCount);
                        // With at most one ready ad, a refresh runs in 3 s for each of the first
                        // ten such failures. The counter keeps rising past ten, so later failures
                        // schedule nothing until a success resets it.
                        if (readyCount <= 1) {
                            if (downloadErrorRetryCount < 10) {
                                scheduleRefresh(3000L, "onError, downloadErrorRetryCount :" + downloadErrorRetryCount + ",readyAdCount :" + readyCount);
                            }
                            downloadErrorRetryCount++;
                        }
                    } else {
                        AdLogger.debug(TAG, placementId + "->error happens again, trigger downloadNext");
                        downloadNext(); // 立刻去下载下一个广告
                    }
                }
                // Runtime exceptions get an extra debug line with their message.
                if (error instanceof RuntimeException) {
                    RuntimeException runtimeExp = (RuntimeException) error;
                    AdLogger.printDebug("cache download error: " + runtimeExp + "\n" + runtimeExp.getMessage());
                }
            }
        });
    }

    /**
     * Returns false when offline. Otherwise it reloads the placement's AdConfig into loadState
     * and, when that config requires a connection type for downloads, accepts only Wi-Fi.
     */
    private boolean isNetworkSatisfied() {
        // 如果没网络，不进行拉取和下载操作
        if (!AdStatusChecker.isNetworkAvailable(appContext)) {
            return false;
        }
        // 更新下最新的server config
        loadState = AdConfig.load(placementId);
        if (loadState.requiresConnectEvi("download")) { // 需要判断状态
            if (AdStatusChecker.getNetworkType(appContext)
                    == ConnectivityManager.TYPE_WIFI) {
                return true; // wifi is ok
            } else {
                return false; // wifi is not satisfy
            }
        }
        return true; // no need to check wifi state
    }
}
