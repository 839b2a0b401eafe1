/*
 * Adds a load counter and reset(), which clears failed and active but leaves loading and cancelled
 * as they are.
 */
package com.duapps.ad.entity.base;

import android.content.Context;

/**
 * 专门负载有缓存数据的广告对象。
 */
public abstract class CachedAdEntity<T> extends AdEntity<T> {

    /** 广告加载次数记数 */
    public int loadCount;

    public CachedAdEntity(Context context, int sid, long expireTime) {
        super(context, sid, expireTime);
    }

    public void reset() {
        failed = false;
        active = false;
    }
}
