/*
 * Singleton that coordinates video ad channels per placement sid. It keeps loaders keyed by
 * "channel:sid", one VideoAdCache per sid, and one callback per sid. Two background handler
 * threads split the work. managerHandler is shared with every cache and runs handleMessage, which
 * tracks playing, rewarded and clicked state and calls the sid's callback. resultHandler asks the
 * listed channels to request ads. The expected order is init, registerListener, createChannels and
 * loadChannels; callers then peek or poll ready ads through the sid's cache.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

public class VideoChannelManager extends Observable implements Handler.Callback {
    public static final String TAG = VideoChannelManager.class.getSimpleName();

    private static volatile VideoChannelManager instance;
    public Context appContext;

    /**
     * Loaders keyed by channelKey. The map is concurrent because handler threads and callers read
     * it at the same time.
     */
    public Map<String, BaseVideoAd<VideoAdItem>> channels = new ConcurrentHashMap<>();
    private SparseArray<VideoAdCallback> listeners = new SparseArray<>();

    final Handler managerHandler;
    public final Handler resultHandler;
    public final SparseArray<VideoAdCache> channelCaches;
    /**
     * Maps a sid to the channel currently playing. Its presence means playback is in progress,
     * which suppresses playable and error notifications.
     */
    public SparseArray<String> playingChannels = new SparseArray<>();
    /**
     * Per-sid flag, cleared on start and set on video completion, that feeds the rewarded part of
     * the AdResult at close.
     */
    private final SparseBooleanArray rewardedSids = new SparseBooleanArray();
    /**
     * Per-sid flag, cleared on start and set on click, that feeds the clicked part of the AdResult
     * at close.
     */
    private final SparseBooleanArray clickedSids = new SparseBooleanArray();

    private VideoChannelManager() {
        HandlerThread managerThread = new HandlerThread("vcMgr-m", Process.THREAD_PRIORITY_BACKGROUND);
        HandlerThread resultThread = new HandlerThread("vcMgr-r", Process.THREAD_PRIORITY_BACKGROUND);
        managerThread.start();
        resultThread.start();

        managerHandler = new Handler(managerThread.getLooper(), this);
        channelCaches = new SparseArray<>();
        resultHandler = new Handler(resultThread.getLooper(), resultCallback);
    }

    /**
     * Message 11 carries a list of channel names. Each channel that has a loader for the placement
     * is asked to request an ad, and channels without a loader are skipped.
     */
    private Handler.Callback resultCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 11:
                    CacheMessage msg = (CacheMessage) message.obj;
                    List<String> list = (List<String>) msg.payload;
                    int placementId = msg.placementId;
                    for (String channel: list) {
                        BaseVideoAd ads = channels.get(channelKey(placementId, channel));
                        if (ads != null) {
                            ads.requestAd();
                        }
                    }
                    break;
            }
            return false;
        }
    };

    public static VideoChannelManager getInstance() {
        // Double-checked locking on a volatile field, so one instance is built even under
        // concurrent first calls.
        if (instance == null) {
            synchronized (VideoChannelManager.class) {
                if (instance == null) {
                    instance = new VideoChannelManager();
                }
            }
        }

        return instance;
    }

    public final void init(Context context) {
        // Only the first context is kept, converted to the application context.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    final void registerListener(int sid, VideoAdCallback listener) {
        if (listener != null) {
            AdLogger.debug(TAG, sid + " regis listener " + listener);
            listeners.put(sid, listener);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = false;
        int what = message.what;
        CacheMessage msg = (CacheMessage) message.obj;
        // Messages without a CacheMessage are dropped. Messages for a sid with no registered
        // callback are also dropped, after the sid's cache has already been created.
        if (msg == null) {
            return handled;
        }
        String channel = msg.channel;
        int sid = msg.placementId;
        VideoAdCache cache = getChannelCache(sid);
        Object obj = msg.payload;

        VideoAdCallback listener = listeners.get(sid);
        if (listener == null) {
            return handled;
        }

        switch (what) {
            // The cache reports a playable ad. This is not forwarded while the sid is playing.
            case 256:
                if (!isPlaying(sid)) {
                    AdLogger.debug(TAG, sid + "-> has ad invoke " + listener);
                    listener.onPlayable();
                }
                break;
            case 3: {
                // A newly loaded ad is queued per channel; only the first two arrivals notify
                VideoAdItem newItem = (VideoAdItem) obj;
                if (newItem != null) {
                    AdLogger.debug(VideoAdCache.TAG, cache.placementId + "-> new add arrive in VideoAdCache, channel: " + newItem.getChannel());
                    String itemChannel = newItem.getChannel();
                    // Each channel's queue is created on its first arrival, and additions happen
                    // under that queue's monitor.
                    LinkedList<VideoAdItem> list = cache.adsByChannel.get(itemChannel);
                    if (list == null) {
                        list = new LinkedList<>();
                        cache.adsByChannel.put(itemChannel, list);
                    }
                    synchronized (list) {
                        list.add(newItem);
                    }
                    cache.totalCount++;
                    if (cache.totalCount <= 2) {
                        cache.notifyHasAd(newItem.getChannel());
                        break;
                    }
                    new StringBuilder().append(cache.placementId)
                            .append("-> new add arrive, no need to notify hasAd -> totalCount:")
                            .append(cache.totalCount);
                    VideoAdSdk.isDebugEnabled();
                }
                break;
            }
            case 4:
                // A load error is forwarded only when nothing is playing and the cache's
                // removeInvalid(false) returns false. An AdError payload is passed through as is;
                // any other payload becomes NO_FILL.
                if (!isPlaying(sid) && !cache.removeInvalid(false)) {
                    if (obj instanceof AdError) {
                        listener.onError((AdError)obj);
                    } else {
                        listener.onError(AdError.NO_FILL);
                    }
                }
                break;
            case 2:
                // Playback ends: the playing mark is cleared before onEnd, then the cache drops
                // invalid items.
                playingChannels.remove(sid);
                AdResult adResult = (AdResult) obj;
                listener.onEnd(adResult);
                AdLogger.printDebug("AD_END-sent\uff1a " + sid + "\uff0c" + adResult);
                cache.removeInvalid(true);
                break;
            case 1:
                // Playback starts: the sid is marked as playing on this channel, and flags left
                // over from an earlier play are cleared.
                playingChannels.put(sid, channel);
                rewardedSids.delete(sid);
                clickedSids.delete(sid);
                listener.onStart();
                break;
            case 5:
                rewardedSids.put(sid, true);
                listener.onVideoCompleted();
                break;
            case 7:
                // Close builds an end message from the flags gathered since start and handles it
                // inline. The callback therefore receives onEnd before onClose. Example: completed
                // but not clicked gives AdResult(true, false).
                handleMessage(managerHandler.obtainMessage(2, new CacheMessage(sid, channel,
                        new AdResult(rewardedSids.get(sid), clickedSids.get(sid)))));
                playingChannels.remove(sid);
                listener.onClose();
                cache.removeInvalid(true);
                break;
            case 6:
                clickedSids.put(sid, true);
                listener.onClick();
                break;
            default:
                break;
        }

        return handled;
    }

    private boolean isPlaying(int sid) {
        return null != playingChannels.get(sid);
    }

    public final VideoAdCache getChannelCache(int sid) {
        VideoAdCache result = channelCaches.get(sid);
        if (result == null) {
            // Caches are created on first use and share managerHandler, so the events they send
            // come back to handleMessage.
            result = new VideoAdCache(sid, managerHandler);
            channelCaches.put(sid, result);
        }

        return result;
    }

    final void loadChannels(int sid, List<String> channels) {
        for (String channel: channels) {
            BaseVideoAd<VideoAdItem> ad = this.channels.get(channelKey(sid, channel));
            if (ad != null) {
                // The configuration is reloaded for each channel that has a loader.
                AdConfig config = AdConfig.load(sid);
                ad.loadAd(appContext, config);
            }
        }
    }

    /**
     * Sums a fixed weight of 2000 per channel that has a loader. Each loader's startTime is the
     * sum before it, and its priorityIndex is its position among loaders. Example: for
     * ["a","bad","b"], where "bad" yields null, a gets startTime 0 and index 0, b gets 2000 and
     * index 1, and the method returns 4000. Existing loaders are reused, but their startTime and
     * priority are reassigned.
     */
    final long createChannels(int sid, List<String> channels) {
        long wt = 0;
        // Missing or empty input returns 0 and creates nothing.
        if (appContext == null || channels == null || channels.size() == 0 || this.channels == null) {
            return wt;
        }

        int priorityIndex = 0;
        for (String name : channels) {
            String wtStr = "2000";
            new StringBuilder("Create video channel:").append(name).append(",wt:").append(wtStr);
            VideoAdSdk.isDebugEnabled();
            BaseVideoAd<VideoAdItem> channelAd = null;
            String channelKey = channelKey(sid, name);
            channelAd = this.channels.get(channelKey);
            if (channelAd == null) {
                channelAd = ChannelFactory.createChannel(sid, name, appContext);
                if (channelAd != null) {
                    this.channels.put(channelKey, channelAd);
                }
            }
            if (channelAd != null) {
                wt += Long.parseLong(wtStr);
                channelAd.startTime = wt - Long.parseLong(wtStr);
                new StringBuilder("channel:").append(name).append("startTime:").append(channelAd.startTime);
                VideoAdSdk.isDebugEnabled();
                channelAd.priorityIndex = priorityIndex;
                ++priorityIndex;
            }
        }

        return wt;
    }

    public static String channelKey(int sid, String channel) {
        // For example, channelKey(3, "unity") gives "unity:3".
        return channel + ":" + sid;
    }

    public final VideoAdItem pollAd(int sid, List<String> channelFilter) {
        VideoAdCache cache = getChannelCache(sid);

        return cache.pollAd(channelFilter);
    }

    public final VideoAdItem peekAd(int sid, List<String> channelFilter) {
        VideoAdCache cache = getChannelCache(sid);

        return cache.peekAd(channelFilter);
    }

    public final void checkAndReport(int sid, String channel) {
        VideoAdCache cache = getChannelCache(sid);
        // An event is reported only when the cache's clearInvalid returns true for this channel.
        if (cache.clearInvalid(channel)) {
            reportEvent(sid, channel);
        }
    }

    private static void reportEvent(int sid, String channel) {
        // The event id is 241 plus the sid, so sid 5 gives 246.
        EventReporter.instance.notifyListeners(241 + sid, channel, sid);
    }

    /**
     * Number of ads queued for the channel in the sid's cache, or 0 when the channel has no queue.
     */
    public final int getCachedCount(int sid, String channel) {
        int count = 0;
        VideoAdCache cache = getChannelCache(sid);
        LinkedList<VideoAdItem> list = cache.adsByChannel.get(channel);
        if (list != null && !list.isEmpty()) {
            count = list.size();
        }
        return count;
    }
}
