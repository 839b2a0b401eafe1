/*
 * Implements the public DuVideoAd interface for one placement on top of an AdSlot and the shared
 * VideoChannelManager. load re-reads a fallback slot, starts loading its channels, and asks the
 * manager for a reload when the cache has no valid ad. isAdPlayable and playAd both go through
 * canPlay. Apart from the CHANNEL_RBH shortcut, canPlay needs the started flag set by onPlayable
 * and a ready head ad. showAd then polls an ad and shows it. Callbacks from the slot are forwarded
 * to the registered DuVideoAdListener objects on the main thread.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.DuVideoAd;
import com.duapps.ad.video.DuVideoAdListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * video广告对外管理类
 */
public final class VideoAdManager implements DuVideoAd {
    private final static String TAG = VideoAdManager.class.getSimpleName();

    private final Context context;
    private final AdSlot adSlot;

    private final int placementId;
    /**
     * A plain LinkedList. Each callback copies it to an array on the main thread before iterating,
     * so a listener may add or remove listeners while it is being notified.
     */
    private final List<DuVideoAdListener> listeners = new LinkedList<>();
    /**
     * Set by the slot callback's onPlayable. Reset by showAd whenever canPlay(null) held. canPlay
     * answers false while this is false.
     */
    private boolean started = false;

    public VideoAdManager(Context context, int placementId) {
        this.placementId = placementId;
        this.context = context;
        // Must be assigned before the AdSlot is built. AdSlot's constructor registers the
        // callback, and every callback method posts to mainHandler.
        this.mainHandler = new Handler(Looper.getMainLooper());

        // listener is a field initialiser, so it already exists here even though it is declared
        // further down.
        adSlot = new AdSlot(context, placementId, listener);
    }

    @Override
    public final void load() {
        // A slot that fell back to the download channel re-reads its priority, so a configuration
        // that now lists known channels replaces the fallback.
        if (adSlot.fallback) {
            adSlot.refresh();
        }
        VideoChannelManager.getInstance().loadChannels(adSlot.placementId, adSlot.priorityChannels);
        AdLogger.printDebug(adSlot.placementId + " start to load, priority is -> " + adSlot.priorityChannels);
        // removeInvalid(true) prunes unusable ads and, if any remain, posts a "has ad" notice.
        // Only an empty result leads to message 11, which carries the priority list to the
        // manager's result handler.
        if (!VideoChannelManager.getInstance().getChannelCache(adSlot.placementId).removeInvalid(true)) {
            AdLogger.debug(AdSlot.TAG, "no valid ads, need refresh");
            // ask the manager to reload the channels of this slot
            VideoChannelManager.getInstance().resultHandler.obtainMessage(11,
                    new CacheMessage(adSlot.placementId, null, adSlot.priorityChannels)).sendToTarget();
        }
    }

    @Override
    public final boolean isAdPlayable() {
        // Example report for placement 7 when playable: {"key":"rdy","sid":7,"rd":1,"ts":<current
        // millis>}. A JSONException is ignored, so the answer is still returned.
        boolean canPlay = canPlay(null);
        try {
            String result = new JSONStringer().object()
                    .key("key").value("rdy")
                    .key("sid").value(placementId)
                    .key("rd").value(canPlay ? 1 : 0)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject().toString();
            AdEventReporter.report(VideoAdSdk.appContext, result);
        } catch ( JSONException e) {
        }
        return canPlay;
    }

    /**
     * channel is a raw name or an alias, and null means any channel in slot priority order.
     * CHANNEL_RBH is accepted without looking at the cache. If the head ad is queued but not
     * ready, the manager's checkAndReport runs for its channel and the answer is false.
     */
    private boolean canPlay(final String channel) {
        if (ChannelNames.CHANNEL_RBH.equals(channel))
            return true;
        if (started) {
            final VideoAdItem item;
            if (channel != null) {
                item = adSlot.peekAd(resolveChannel(channel));
            } else {
                item = adSlot.peekAd();
            }
            if (item != null) {
                if (item.isReady())
                    return true;
                VideoChannelManager.getInstance().checkAndReport(placementId, item.getChannel());
            }
            return false;
        }
        return false;
    }

    /**
     * Rotation order used by playAd. While this is null or empty, playAd skips rotation and goes
     * straight to showAd(context, null).
     */
    private List<String> channels;
    /**
     * Counts rotated plays and is taken modulo the list size. Example: index 5 with 3 channels
     * picks entry 2.
     */
    private int channelIndex = 0;

    @Override
    public final void playAd(final Context context) {
        boolean hasChannels = channels != null && !channels.isEmpty();
        if (hasChannels) {
            String resolvedChannel = this.channels.get((channelIndex) % channels.size());
            // A null entry means no preference, so the ad is taken from slot priority.
            if (resolvedChannel == null) {
                showAd(context, null);
                return;
            }
            // The CHANNEL_RBH entry only reports an event and shows nothing. channelIndex does not
            // advance, so the same entry is picked on the next call.
            if (ChannelNames.CHANNEL_RBH.equals(resolvedChannel)) {
                AdEventReporter.reportRbhEvent(placementId, ChannelNames.CHANNEL_RBH);
                return;
            }
            // The index advances only when the chosen channel can play, so a channel that is not
            // ready is tried again on the next call.
            if (canPlay(resolvedChannel)) {
                channelIndex++;
                showAd(context, resolvedChannel);
                AdEventReporter.reportRbhEvent(placementId, resolvedChannel);
            }
        }
        // Plays from slot priority. This is the path taken when there is no rotation list or the
        // rotated channel cannot play.
        showAd(context, null);
    }

    /**
     * Shows nothing unless canPlay(null) holds, meaning the head ad in slot priority is ready. A
     * named channel is polled directly only if it can play by itself; otherwise the first ad in
     * slot priority is taken.
     */
    private void showAd(Context context, String resolvedChannel) {
        final boolean canPlay = canPlay(null);
        if (canPlay) {
            final VideoAdItem item;
            if ((resolvedChannel != null) && canPlay(resolvedChannel)) {
                // CHANNEL_RBH passes canPlay without a cache lookup, so the method leaves before
                // polling, and started is left unchanged.
                if (resolvedChannel.equals(ChannelNames.CHANNEL_RBH))
                    return;
                item = adSlot.pollAd(resolveChannel(resolvedChannel));
            } else {
                item = adSlot.pollAd();
            }
            if (item != null) {
                // onStartShow runs before item.show. Its exceptions are swallowed so the ad is
                // still shown.
                if (VideoAdSdk.callback != null) {
                    try {
                        VideoAdSdk.callback.onStartShow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                item.show(context, placementId);
            }
            // Cleared even when the poll returned null, so canPlay reports false until the next
            // onPlayable.
            started = false;
        }
    }

    @Override
    public void addListener(DuVideoAdListener listener) {
        // A listener already present, compared with equals, is not added again.
        if (listener != null && (!listeners.contains(listener))) {
            listeners.add(listener);
        }
    }

    @Override
    public void setListener(DuVideoAdListener listener) {
        // Replaces every listener; a null argument leaves the list empty.
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(DuVideoAdListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void clearListener() {
        AdLogger.printDebug(placementId + " clearListener");
        listeners.clear();
    }

    /**
     * Maps short channel codes to ChannelNames values for resolveChannel, for example "gv" to
     * "admobv".
     */
    public static final Map<String, String> CHANNEL_ALIASES;

    static {
        CHANNEL_ALIASES = new HashMap<>();
        CHANNEL_ALIASES.put("gv", "admobv");
        CHANNEL_ALIASES.put("av", "applovinvideo");
        CHANNEL_ALIASES.put("fv", "facebook");
        CHANNEL_ALIASES.put("dv", "download");
        CHANNEL_ALIASES.put("iv", "ironsource");
        CHANNEL_ALIASES.put("uv", "unity");
    }

    /**
     * null stays null and CHANNEL_RBH maps to itself. A name without an alias, such as "unity", is
     * returned unchanged, because TextUtils.isEmpty treats a missing alias as empty.
     */
    private static String resolveChannel(String channelName) {
        if (channelName == null)
            return null;

        if (ChannelNames.CHANNEL_RBH.equals(channelName))
            return ChannelNames.CHANNEL_RBH;

        String alias = CHANNEL_ALIASES.get(channelName);
        return TextUtils.isEmpty(alias) ? channelName : alias;
    }

    // main call backs
    private final Handler mainHandler;

    /**
     * Bridges slot events to the public listeners. Each method logs, then, if any listener exists,
     * posts a runnable to the main thread. The runnable checks the list again, copies it to an
     * array and calls each non-null listener.
     */
    private VideoAdCallback listener = new VideoAdCallback() {

        @Override
        public void onError(final AdError error) {
            AdLogger.printDebug(placementId + " onAdError " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because listeners may have been cleared between posting
                        // and running.
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdError(error);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onStart() {
            AdLogger.printDebug(placementId + " onAdStart " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdStart();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onPlayable() {
            // Set on the calling thread before the post, so canPlay sees it even before any
            // listener runs.
            started = true;
            AdLogger.printDebug(placementId + " onAdPlayable " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdPlayable();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onClick() {
            AdLogger.printDebug(placementId + " onAdClick " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdClick();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onVideoCompleted() {
            AdLogger.printDebug(placementId + " onVideoCompleted " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onVideoCompleted();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onClose() {
            AdLogger.printDebug(placementId + " onAdClose " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdClose();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onEnd(final AdResult info) {
            AdLogger.printDebug(placementId + " onAdEnd invoke " + info + ", " + listeners.size());
            if (listeners.size() > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.size() > 0) {
                            final DuVideoAdListener[] array = new DuVideoAdListener[listeners.size()];
                            listeners.toArray(array);
                            for (DuVideoAdListener l : array) {
                                if (l != null)
                                    l.onAdEnd(info);
                            }
                        }
                    }
                });
            }
        }
    };
}
