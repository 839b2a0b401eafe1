/*
 * Shared placeholder entity built with sid 1 and no context; getAd returns null, the count is zero
 * and setNotifyListener does nothing.
 */
package com.duapps.ad.entity.base;

/**
 * 提供一个空的广告对象
 */
public class EmptyAdEntity extends AdEntity {

    public static final EmptyAdEntity EMPTY = new EmptyAdEntity();

    public EmptyAdEntity() {
        super(null, 1, 0L);
    }

    @Override
    public void setNotifyListener(boolean notify) {
    }

    @Override
    public Object getAd() {
        return null;
    }

    @Override
    public int getAvailableCount() {
        return 0;
    }
}
