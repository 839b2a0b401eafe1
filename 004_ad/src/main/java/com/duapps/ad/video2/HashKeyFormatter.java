package com.duapps.ad.video2;

public final class HashKeyFormatter implements ChannelResolver {
    @Override
    public final String resolve(String key) {
        return String.valueOf(key.hashCode());
    }
}
