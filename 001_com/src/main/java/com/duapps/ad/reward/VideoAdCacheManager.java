/*
 * Keeps a per-placement pool of video ads ready to play: it requests ad lists, stores up to 10 of
 * them as CachedVideoAd entries, downloads their videos one at a time through VideoCache, and
 * tells listeners when each one is ready. List requests run as message 10 on a private handler
 * thread; a stored list triggers message 152, which checks the file cache and queues the rest for
 * downloadNext and startDownload. Playback and network events come through EventCenter on ids
 * offset by placementId and drive state changes, stats reports and new requests. currentDownload,
 * refreshing and the waiting flags are shared across these paths and allow only one download at a
 * time.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.AdResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class VideoAdCacheManager extends BaseAdManager<AdProvider> implements Handler.Callback, EventCenter.EventListener {
    private static final String TAG = VideoAdCacheManager.class.getSimpleName();

    /**
     * Bound to a dedicated HandlerThread, so handleMessage and the work it starts run off the main
     * thread.
     */
    private final Handler handler;

    /**
     * True from sending a list request until loadListener reports back; while it is set, message
     * 10 is dropped and init schedules nothing.
     */
    private boolean refreshing;
    /**
     * Counts failed list requests in a row; reset only when a non-empty list is stored.
     */
    private int loadRetryCount = 0;

    /**
     * Ads whose video still has to be fetched; downloadNext takes from the head, and a retried
     * failure goes back to the head.
     */
    private final List<CachedVideoAd> downloadQueue = Collections.synchronizedList(new LinkedList<CachedVideoAd>());

    /**
     * Every stored ad, keyed by getKey, until an RAD event removes it; it is not cleared when a
     * new list arrives.
     */
    private final Map<String, CachedVideoAd> adsByKey = new ConcurrentHashMap<>();

    /**
     * Cached video ad data
     */
    private final List<CachedVideoAd> cachedAds = Collections.synchronizedList(new LinkedList<CachedVideoAd>());


    /**
     * The ad being downloaded, or null; while it is non-null, downloadNext starts nothing.
     */
    private CachedVideoAd currentDownload;

    /**
     * Play starts and failed downloads for the current list; subtracted from cachedAds.size they
     * give the number of ads still usable.
     */
    private int startedCount = 0;
    private int errorCount = 0;


    public VideoAdCacheManager(Context context, int placementId) {
        super(context, placementId, "download");
        HandlerThread handlerThread = new HandlerThread("dlVideo:" + placementId);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
    }

    @Override
    public final void init(Context context, AdConfig adOption) {
        // A new config replaces the old one even when already initialised; the rest runs only
        // once.
        if (adOption != null) {
            this.adConfig = adOption;
        }
        if (inited || refreshing) {
            return;
        }
        // Zero delay: the first list request is queued at once on the handler thread.
        scheduleRefresh(0, "init");

        // event ids are offset by the placement id
        EventCenter.instance.register(65281 + placementId, this);
        // For placement 5 these ids are 65286, 1048568 and 246.
        EventCenter.instance.register(1048563 + placementId, this);
        EventCenter.instance.register(241 + placementId, this);
        inited = true;
    }


    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final boolean onEvent(int eventId, String msg, Object obj) {
        // Ids 8 and 9 are not offset: each is subscribed to only while a matching waiting flag is
        // set, and a cleared flag turns the event into a no-op.
        switch (eventId) {
            case 9:
                if (waitingForConfig) {
                    waitingForConfig = false;
                    downloadNext();
                }
                return false;
            case 8:
                // CW_AVAILABLE resumes a paused download, while CN_AVAILABLE reruns a list request
                // that was blocked by missing network.
                if ("CW_AVAILABLE".equals(msg)) {
                    if (waitingForNetwork) {
                        waitingForNetwork = false;
                        downloadNext();
                    }
                } else if ("CN_AVAILABLE".equals(msg)) {
                    if (waitingForNetworkToRequest) {
                        waitingForNetworkToRequest = false;
                        scheduleRefresh(0, "network coming");
                    }
                }
                return false;
        }

        // The payload must be this placement's id, and other ids are ignored; a match requests a
        // new list after one second.
        if (eventId == 241 + placementId) {
            if ("download".equals(msg)) {
                int pid = (Integer) obj;
                if (pid != placementId) {
                    return false;
                }
                scheduleRefresh(1000, placementId + "->cache empty , trigger next");
            }
        } else if (eventId == 65281 + placementId) {
            CachedVideoAd video = (CachedVideoAd) obj;
            if (video.placement != placementId) {
                return false;
            }
            int readySize;
            // Each message code below is tested by its own if, but a message equals only one code,
            // so at most one branch runs.
            if ("RAC".equals(msg)) {
                notifyListener(1, null);
            }
            // A play start: downloading is topped up while fewer than 3 ads are ready, the ad is
            // marked PLAYING, and the start is counted.
            if ("RVS".equals(msg)) {
                readySize = AdCacheCounter.getInstance().getReadyCount(placementId, "download");
                if (readySize < 3) {
                    downloadNext();
                }
                CachedVideoAd cachedVideoAd = adsByKey.get(video.getKey());
                if (null != cachedVideoAd) {
                    cachedVideoAd.downloadState = CachedVideoAd.DownloadState.PLAYING;
                }
                startedCount++;

                // Usable ads left in the current list; e.g. 10 cached, 6 started and 4 failed
                // gives 0.
                int remain = cachedAds.size() - startedCount - errorCount;

                // A new list is requested when nothing is ready and nothing is downloading, or
                // when no usable ads remain.
                if (((readySize <= 0 && currentDownload == null) || remain <= 0)) {
                    scheduleRefresh(0, placementId + "->triggerRequestAd by start event, remain count->" + remain + ",readyCount->" + readySize + ",downloading:" + (currentDownload != null));
                }
            }
            CachedVideoAd cachedVideoAd;
            if ("RVE".equals(msg)) {
                cachedVideoAd = adsByKey.get(video.getKey());
                if (null != cachedVideoAd) {
                    cachedVideoAd.downloadState = CachedVideoAd.DownloadState.PLAYED;
                }
            }
            if ("RVC".equals(msg)) {
                cachedVideoAd = adsByKey.get(video.getKey());
                if (null != cachedVideoAd) {
                    cachedVideoAd.clicked = true;
                }
            }
            // The final result for one ad: it leaves both caches and counts as shown only if it
            // reached PLAYED, and an unknown key reports not shown and not clicked.
            if ("RAD".equals(msg)) {
                String key = video.getKey();
                CachedVideoAd cachedAd = adsByKey.get(key);
                boolean showed = false;
                boolean clicked = false;
                if (cachedAd != null) {
                    adsByKey.remove(key);
                    AdMemoryCache.getInstance().videoAds.remove(key);
                    showed = cachedAd.downloadState == CachedVideoAd.DownloadState.PLAYED;
                    clicked = cachedAd.clicked;
                }
                notifyListener(2, new AdResult(showed, clicked));
            }
        } else if (eventId == 1048563 + placementId) {
            // These events only feed stats; the payload's target must be a CachedVideoAd of this
            // placement.
            if (obj == null) {
                return false;
            }
            EventCenter.EventPayload ep = (EventCenter.EventPayload) obj;
            if (ep.target == null) {
                return false;
            }
            CachedVideoAd video = (CachedVideoAd) ep.target;
            if (video.placement != placementId) {
                return false;
            }
            if ("RAC".equals(msg)) {

            } else if ("RVS".equals(msg)) {
                // start
                reportVideoEvent(1, video, ep.muted, ep.overtime);
            }
            if ("PKP".equals(msg)) {
                int progress = 100;
                VideoSdk.warmUp();
                // Progress is counted in quarters: 0.3 / 0.25 = 1.2 rounds to 1 and reports 100,
                // 0.5 gives 101, and 0.75, 1.0 or 0 fall to the default and give 102.
                float progressQuarter = ep.progress / 0.25f;
                int round = Math.round(progressQuarter);

                switch (round) {
                    case 1:
                        progress = 100;
                        break;
                    case 2:
                        progress = 101;
                        break;
                    default:
                        progress = 102;
                        break;
                }
                reportVideoEvent(progress, video, ep.muted, ep.overtime);
            }
            if ("RVE".equals(msg)) {
                // complete
                reportVideoEvent(2, video, ep.muted, ep.overtime);
            }
            if ("RVCC".equals(msg)) {
                reportVideoEvent(3, video, ep.muted, ep.overtime);
            }
            if ("RVR".equals(msg)) {
                reportVideoEvent(4, video, ep.muted, ep.overtime);
            }
        }
        return false;
    }

    /**
     * Sends one stats record with the ad's key prefix as logid, its id in an array under ids, and
     * mute and ot as 0 or 1.
     */
    private void reportVideoEvent(int action, CachedVideoAd video, boolean muted, boolean overtime) {
        AdStatsReporter.reportShow(context, "download", placementId, action,
                -1L,
                new AdStatsReporter.KeyValue("logid", video.keyPrefix),
                new AdStatsReporter.KeyValue("ids", new long[]{video.id}),
                new AdStatsReporter.KeyValue("mute", muted ? 1 : 0),
                new AdStatsReporter.KeyValue("ot", overtime ? 1 : 0));

    }

    private boolean waitingForNetwork = false;
    private boolean waitingForNetworkToRequest = false;
    private boolean waitingForConfig = false;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10: // load a new ad list
                // Drops any other pending request, so a burst of triggers collapses into one load.
                handler.removeMessages(10);
                if (refreshing) {
                    return false;
                }
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    // wait for network change then try again
                    handler.sendEmptyMessageDelayed(10, 30 * 1000);
                    // The wait ends either with the 30-second retry above or with a CN_AVAILABLE
                    // event, which schedules a request with no delay.
                    waitingForNetworkToRequest = true;
                    EventCenter.instance.register(8, this);
                    return false;
                }
                refreshing = true;
                // Results come back through loadListener, which clears refreshing.
                VideoSdk.loadNativeAds(context, placementId, loadListener);
                break;
            case 152: // ads stored, check which are ready
                // Collapses repeated checks into one.
                handler.removeMessages(152);
                checkReadyAds();
                break;
        }
        return false;
    }


    private void checkReadyAds() {
        if (cachedAds == null || cachedAds.size() <= 0) {
            return;
        }
        int readySize = 0;
        // Iterating a synchronizedList needs a lock on the list itself, since other threads may
        // add to it or clear it meanwhile.
        synchronized (cachedAds) {
            for (CachedVideoAd localVideoAd : cachedAds) {
                // Only IDLE ads are considered, so ads that are downloading, downloaded, played or
                // failed are neither queued again nor announced again.
                if (localVideoAd.downloadState == CachedVideoAd.DownloadState.IDLE) {
                    String videoUrl = localVideoAd.videoUrl;
                    // A video that VideoCache already holds is ready at once, without a download.
                    String localpath = VideoCache.getInstance().getCachedPath(videoUrl);
                    if (!TextUtils.isEmpty(localpath)) {
                        localVideoAd.localVideoPath = localpath;
                        localVideoAd.downloadState = CachedVideoAd.DownloadState.DOWNLOADED;
                        notifyAdReady(localVideoAd);
                        readySize++;
                    } else {
                        downloadQueue.add(localVideoAd);
                    }
                }
            }
        }
        VideoSdk.warmUp();
        // Downloading starts unless more than 3 videos were already cached; e.g. 4 found in the
        // cache leaves the rest queued until a later trigger.
        if (readySize <= 3) {
            downloadNext();
        }
    }

    private void scheduleRefresh(long delayMillis, String reason) {
        // Requests are message 10 on the handler thread, and the reason travels as the message
        // object.
        handler.sendMessageDelayed(handler.obtainMessage(10, reason), delayMillis);
    }

    private AdListArrivalListener loadListener = new AdListArrivalListener() {
        @Override
        public final void onAdLoaded(List<NativeAd> nativeAds) {
            // Cleared first, so that any path below, including a retry, can run a new request.
            refreshing = false;
            if (nativeAds == null || nativeAds.size() <= 0) {
                AdError adError = null;
                VideoSdk.warmUp();
                // Retries every 20 seconds while the count is 0 to 5, which is six retries; after
                // that each failure notifies code 4 with a no-fill error and schedules nothing.
                if (loadRetryCount <= 5) {
                    scheduleRefresh(20 * 1000, "--> noAdsLoaded");
                    loadRetryCount++;
                } else {
                    if (adError != null) {
                        notifyListener(4, adError);
                    } else {
                        notifyListener(4, new AdError(AdError.NO_FILL_ERROR_CODE, placementId + "->No video ad available, please check your config."));
                    }
                }
            } else {
                List<CachedVideoAd> list = new ArrayList<>();
                // Ads without a video controller are dropped before the list is capped.
                for (NativeAd d : nativeAds) {
                    if (d.getVideoController() != null) {
                        list.add(new CachedVideoAd(d, placementId));
                    }
                }

                final int max = 10;
                int requestedSize = list.size();
                // Keeps at most the first 10 usable ads; e.g. 14 usable gives 10.
                int cachedSize = max > requestedSize ? requestedSize : max;
                if (requestedSize <= 0) {
                    AdError adError = null;
                    VideoSdk.warmUp();
                    if (loadRetryCount <= 5) {
                        scheduleRefresh(20 * 1000, "--> noAdsLoaded");
                        loadRetryCount++;
                    } else {
                        if (adError != null) {
                            notifyListener(4, adError);
                        } else {
                            notifyListener(4, new AdError(AdError.NO_FILL_ERROR_CODE, placementId + "->No video ad available, please check your config."));
                        }
                    }
                    return;
                }

                synchronized (adsByKey) {
                    // Replacing the list resets the start, error and retry counts, so remain in
                    // onEvent is measured only against this list.
                    cachedAds.clear();
                    startedCount = 0;
                    errorCount = 0; //记录失败次数
                    loadRetryCount = 0;
                    for (int i = 0; i < cachedSize; i++) {
                        final CachedVideoAd ad = list.get(i);
                        String keyToCache = ad.getKey();
                        adsByKey.put(keyToCache, ad);
                        AdMemoryCache.getInstance().videoAds.put(keyToCache, ad);
                        cachedAds.add(ad);
                    }
                    VideoSdk.warmUp();
                }
                // Cancels any pending retry now that a list is stored, then message 152 checks
                // which videos are already cached.
                handler.removeMessages(10);
                handler.sendEmptyMessage(152);
            }
        }

        @Override
        public final void onAdError(AdError adError) {
            refreshing = false;
            Log.w("AD_LOAD_ERROR", placementId + "->" + adError.getErrorCode() + " ---> ad load error:" + adError.getErrorMessage());
            VideoSdk.warmUp();
            if (loadRetryCount <= 5) {
                scheduleRefresh(20 * 1000, "--> noAdsLoaded");
                loadRetryCount++;
            } else {
                if (adError != null) {
                    notifyListener(4, adError);
                } else {
                    notifyListener(4, new AdError(AdError.NO_FILL_ERROR_CODE, placementId + "->No video ad available, please check your config."));
                }
            }
        }
    };

    /**
     * Code 3 tells listeners that an ad can be played and passes the ad with its placement.
     */
    private void notifyAdReady(CachedVideoAd ad) {
        VideoSdk.warmUp();
        notifyListener(3, new ReadyAdEvent(ad, placementId));
    }

    /**
     * Counts refreshes scheduled because download failures left too few ads ready; any successful
     * download resets it.
     */
    private int downloadErrorRetryCount;

    /**
     * Returns false when the queue is empty, a download is running, or it is waiting for config;
     * returns true when a download starts or it is waiting for network.
     */
    private boolean downloadNext() {
        if (downloadQueue.size() <= 0) {
            return false;
        }
        if (!isNetworkSatisfied()) {
            // An empty config waits for event 9, otherwise it waits for event 8; the matching
            // onEvent branch calls back here.
            if (adConfig.isEmpty) {
                EventCenter.instance.register(9, this);
                waitingForConfig = true;
                return false;
            }
            EventCenter.instance.register(8, this);
            waitingForNetwork = true;
            return true;
        }
        if (currentDownload != null) {
            return false;
        }
        // Tested after the network check, so a waiting flag can be set even while a download is
        // already running.
        CachedVideoAd ad = downloadQueue.remove(0);
        startDownload(ad);
        return true;
    }

    private void startDownload(final CachedVideoAd ad) {
        if (ad == null) {
            return;
        }
        currentDownload = ad;
        // The ad takes the slot before the asynchronous fetch, so a second downloadNext finds the
        // slot taken.
        ad.downloadState = CachedVideoAd.DownloadState.DOWNLOADING;
        final long startTime = SystemClock.elapsedRealtime();
        VideoCache.getInstance().getCachedVideo(ad.videoUrl, new VideoCache.VideoCacheCallback() {
            @Override
            public void onProgress(int progress) {
                if (progress % 20 == 0) {
                    DebugLog.logDebug("cache res downloading progress: " + progress);
                }
            }

            @Override
            public void onSuccess(String cachedPath, int size, boolean immediately) {
                // Frees the slot without moving the queue on; the next download waits for RVS, a
                // network or config event, checkReadyAds or a failure.
                currentDownload = null;
                downloadErrorRetryCount = 0;
                ad.localVideoPath = cachedPath;
                ad.downloadState = CachedVideoAd.DownloadState.DOWNLOADED;
                notifyAdReady(ad);
                long gap = SystemClock.elapsedRealtime() - startTime;
                // The JSON log, with the elapsed time in milliseconds and the size, is sent only
                // when immediately is false.
                if (!immediately) {
                    try {
                        String downloadLog = new JSONStringer().object().key("key").value("vde").key("id").value(ad.id)
                                .key("logid").value(ad.keyPrefix).key("tsi").value(gap).key("len").value(size)
                                .key("ts").value(System.currentTimeMillis()).endObject().toString();
                        AdStatsReporter.sendLog(VideoSdk.appContext, downloadLog);
                    } catch (JSONException e) {
                        // the download log is skipped
                    }
                }
            }

            @Override
            public void onError(Object error) {
                currentDownload = null;
                VideoSdk.warmUp();

                // videoHeight doubles as a retry mark: at 0 or below, the first error raises it to
                // 1 and retries the same ad, either at once or, without a usable network, from the
                // head of the queue once event 8 or 9 arrives. The next error takes the failure
                // branch.
                if (ad.videoHeight <= 0) {
                    ad.videoHeight = ad.videoHeight + 1;
                    if (isNetworkSatisfied()) {
                        startDownload(ad);
                    } else {
                        //  请求一次触发一次网络状态判断无网络是返回
                        downloadQueue.add(0, ad);
                        if (adConfig.isEmpty) {
                            EventCenter.instance.register(9, VideoAdCacheManager.this);
                            waitingForConfig = true;
                        } else {
                            EventCenter.instance.register(8, VideoAdCacheManager.this);
                            waitingForNetwork = true;
                        }
                    }
                } else {
                    errorCount++;
                    ad.downloadState = CachedVideoAd.DownloadState.FAILED;
                    // When nothing else is queued and at most 1 ad is ready, a new list is
                    // requested in 3 seconds, up to 10 times in a row; the counter keeps rising
                    // past 10 but schedules nothing more.
                    if (downloadQueue.size() <= 0) {
                        int readyAdCount = AdCacheCounter.getInstance().getReadyCount(placementId, "download");
                        VideoSdk.warmUp();
                        if (readyAdCount <= 1) {
                            if (downloadErrorRetryCount < 10) {
                                scheduleRefresh(3_000,
                                        "onError, downloadErrorRetryCount :" + downloadErrorRetryCount + ",readyAdCount :" + readyAdCount);
                            }
                            downloadErrorRetryCount++;
                        }
                    } else {
                        VideoSdk.warmUp();
                        downloadNext();
                    }
                }
                if (error instanceof RuntimeException) {
                    RuntimeException rte = (RuntimeException) error;
                    DebugLog.logDebug("cache download error: " + rte + "\n" + rte.getMessage());
                }
            }
        });
    }

    /**
     * Needs any connection; if the refreshed config asks for Wi-Fi for downloads, the active
     * network must be Wi-Fi, and mobile or other types fail.
     */
    private boolean isNetworkSatisfied() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        // Reloads the config on every check, so from here on adConfig holds the placement's latest
        // config.
        adConfig = AdConfig.getConfig(placementId);
        if (adConfig.isOnlyWifi("download")) {
            int networkType = 0;
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                int type = activeNetworkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    networkType = 1;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    networkType = 2;
                }
            }
            if (networkType == 1) {
                return true;
            }
            return false;
        }
        return true;
    }
}
