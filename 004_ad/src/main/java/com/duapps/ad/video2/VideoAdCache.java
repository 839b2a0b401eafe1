/*
 * Holds the cached video ads for one placement as one FIFO queue per channel name, with a running
 * total. pollAd and peekAd walk the given channel names in order and use the head of the first
 * non-empty queue, so list order is priority. removeInvalid sweeps every queue and releases ads
 * that are no longer valid; it can post one "has ad" message, what 256, to a handler shared with
 * other placements. clearInvalid sweeps a single channel using isReady instead. Queues are locked
 * on themselves around polls, peeks and sweeps.
 */
package com.duapps.ad.video2;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoAdCache {
    final static String TAG = VideoAdCache.class.getSimpleName();

    //保存所有渠道的数据结构, key为渠道名
    final Map<String, LinkedList<VideoAdItem>> adsByChannel = new ConcurrentHashMap<>();

    /**
     * Ads across all channels. This class only decrements it, on poll and on removal, and uses it
     * for logging and toString.
     */
    int totalCount;

    final int placementId;
    private final Handler handler;

    public VideoAdCache(int placementId, Handler handler) {
        this.placementId = placementId;
        this.handler = handler;
    }

    // 本广告位还未送达的 "has ad" 消息: 只替换它, 不动其他广告位共用 handler 上的消息
    private CacheMessage pendingMessage;

    /**
     * Handler.removeMessages matches the object by identity, so keeping the exact CacheMessage
     * that was posted removes only that one. Repeated calls therefore collapse into a single
     * pending notice per placement.
     */
    final void notifyHasAd(final String channelName) {
        if (pendingMessage != null) {
            handler.removeMessages(256, pendingMessage);
        }
        final CacheMessage message = new CacheMessage(placementId, channelName, null);
        pendingMessage = message;
        handler.obtainMessage(256, message).sendToTarget();
    }

    /**
     * Example: with [facebook, download] and an empty facebook queue, the head of the download
     * queue is removed and returned. Returns null when every listed queue is missing or empty.
     */
    public final VideoAdItem pollAd(final List<String> channelNames) {

        for (String channelName : channelNames) {
            final LinkedList<VideoAdItem> cachedChannel = this.adsByChannel.get(channelName);
            if (cachedChannel != null && cachedChannel.size() > 0) {
                synchronized (cachedChannel) {
                    totalCount--;
                    return cachedChannel.poll();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as pollAd, but the ad stays queued and totalCount is unchanged.
     */
    public final VideoAdItem peekAd(final List<String> channelNames) {

        for (String channelName : channelNames) {
            final LinkedList<VideoAdItem> cachedChannel = this.adsByChannel.get(channelName);
            if (cachedChannel != null && cachedChannel.size() > 0) {
                synchronized (cachedChannel) {
                    return cachedChannel.peek();
                }
            }
        }
        return null;
    }

    /**
     * Returns whether any queue still holds an ad after the sweep. With notify set, only the first
     * non-empty channel met in the map's iteration order gets a notifyHasAd call.
     */
    public final boolean removeInvalid(boolean notify) {
        boolean hasAds = false;

        for (Map.Entry<String, LinkedList<VideoAdItem>> entry : adsByChannel.entrySet()) {
            final String channelName = entry.getKey();
            final LinkedList<VideoAdItem> cachedChannel = entry.getValue();
            if (cachedChannel == null || cachedChannel.size() <= 0)
                continue;
            synchronized (cachedChannel) {

                final Iterator<VideoAdItem> iterator = cachedChannel.iterator();
                while (iterator.hasNext()) {
                    final VideoAdItem ad = iterator.next(); // Get cached ad item
                    if (ad != null && ad.isValid())
                        continue; // keep the ad if it is still valid
                    // A failed removal is only logged. The ad is still released and counted down,
                    // except that null entries are not released.
                    try {
                        iterator.remove();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ad != null)
                        ad.release();

                    totalCount--;

                    AdLogger.debug(TAG, "videoAd removed for invalid, current:" + totalCount);
                }

                if (cachedChannel.size() > 0) {
                    // hasAds doubles as the "already notified" flag, so at most one message is
                    // sent per sweep.
                    if (notify && !hasAds) {
                        notifyHasAd(channelName);
                    }
                    hasAds = true;
                }
            }
        }
        return hasAds;
    }

    @Override
    public String toString() {
        // Example output: "VideoAdCache 7 : [download -> size:2\t ,totalCount: 2 ]".
        String str = "VideoAdCache " + placementId + " : [";
        for (Map.Entry<String, LinkedList<VideoAdItem>> entry : adsByChannel.entrySet()) {
            str += entry.getKey();
            if (entry.getValue() == null) {
                str += " -> null";
            } else {
                str += " -> size:" + entry.getValue().size();
            }
            str += "\t";
        }
        str += " ,totalCount: " + totalCount;
        return str + " ]";
    }

    /**
     * Unlike removeInvalid, this keeps null entries and tests isReady instead of isValid. It
     * returns true when the channel's queue is absent, empty, or emptied by the sweep. Any
     * exception is logged and yields false.
     */
    final boolean clearInvalid(String channelName) {
        boolean result = false;
        final StringBuilder sb = new StringBuilder();
        sb.append(placementId).append("-> trigger clearing Invalid CacheAd");
        try {
            LinkedList<VideoAdItem> cachedChannel = adsByChannel.get(channelName);

            if (cachedChannel == null || cachedChannel.isEmpty()) {
                return true;
            }
            synchronized (cachedChannel) {

                Iterator<VideoAdItem> iterator = cachedChannel.iterator();
                while (iterator.hasNext()) {
                    VideoAdItem ad = iterator.next();
                    if (ad == null || ad.isReady()) {
                        //to be remained
                        continue;
                    }
                    sb.append("one videoAd is removed, channel ->").append(ad.getChannel());

                    try {
                        iterator.remove();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ad.release();

                    totalCount--;
                }
            }

            if (cachedChannel.size() <= 0) {
                result = true;
            }

        } catch (Exception e) {
            AdLogger.error(TAG, placementId + "-> clear Invalid CacheAd:", e);
        }
        return (result);

    }
}
