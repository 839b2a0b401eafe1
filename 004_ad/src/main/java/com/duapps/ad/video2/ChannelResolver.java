package com.duapps.ad.video2;

public interface ChannelResolver {
    String resolve(final String channelName);
}
