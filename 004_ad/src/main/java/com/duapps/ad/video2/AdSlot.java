/*
 * Ties one placement id to the shared VideoChannelManager. refresh reads the placement's channel
 * priority from VideoAdSdk and keeps the channels that ChannelFactory accepts. It then has the
 * manager create those channels, register the listener on them and load them. The constructor runs
 * refresh once. The poll and peek methods hand the manager either that priority list or a single
 * channel.
 */
package com.duapps.ad.video2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdSlot {
    public final static String TAG = AdSlot.class.getSimpleName();

    public final int placementId;
    private final Context context;
    private final VideoAdCallback listener;
    /**
     * List order is the lookup order given to the channel manager for loading, polling and
     * peeking.
     */
    public final List<String> priorityChannels = Collections.synchronizedList(new ArrayList<String>());

    public AdSlot(Context context, int placementId, VideoAdCallback listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
        refresh();
    }

    /**
     * Set when refresh found no known channel and substituted the download channel.
     * VideoAdManager.load calls refresh again while this is true.
     */
    public boolean fallback = false;

    public final void refresh() {
        final List<String> channels = VideoAdSdk.getChannelPriority(placementId);

        priorityChannels.clear();
        priorityChannels.addAll(ChannelFactory.filterKnownChannels(channels));
        AdLogger.printDebug(placementId + " priority is -> " + priorityChannels);

        VideoChannelManager.getInstance().init(context);

        if (priorityChannels.size() > 0) {
            fallback = false;
        } else { // fallback
            priorityChannels.add(ChannelNames.CHANNEL_DOWNLOAD);
            fallback = true;
        }

        VideoChannelManager.getInstance().createChannels(placementId, priorityChannels);
        VideoChannelManager.getInstance().registerListener(placementId, listener);
        VideoChannelManager.getInstance().loadChannels(placementId, priorityChannels);
    }

    public final VideoAdItem pollAd() {
        return VideoChannelManager.getInstance().pollAd(placementId, priorityChannels);
    }

    public final VideoAdItem pollAd(String channelName) {
        return VideoChannelManager.getInstance().pollAd(placementId, Arrays.asList(channelName));
    }

    public final VideoAdItem peekAd() {
        return VideoChannelManager.getInstance().peekAd(placementId, priorityChannels);
    }

    public final VideoAdItem peekAd(String channelName) {
        return VideoChannelManager.getInstance().peekAd(placementId, Arrays.asList(channelName));
    }
}
