/*
 * Caches ad slots per process, keyed by placement id, and creates an AdSlotImpl the first time a
 * placement is requested. Every map access is synchronized on the map itself. clearAll destroys
 * and then releases each slot before emptying the cache.
 */
package com.duapps.ad;

import android.content.Context;
import android.util.SparseArray;

/**
 * 广告位状态缓存
 */
public class AdSlotCache {
    // 广告内部实现的缓存
    private SparseArray<AdSlot> adSlots = new SparseArray<>();
    private Context appContext;
    private static AdSlotCache instance;

    private AdSlotCache(Context appContext) {
        this.appContext = appContext;
    }

    public static AdSlotCache getInstance(Context context) {
        synchronized (AdSlotCache.class) {
            if (instance == null) {
                // Keeps the application context, so later calls ignore the context they pass in.
                instance = new AdSlotCache(context.getApplicationContext());
            }
        }

        return instance;
    }

    public AdSlot getSlot(int placementId, int slotId) {
        synchronized (adSlots) {
            // The lookup ignores slotId. A second request for the same placement with a different
            // slotId returns the first slot.
            if (adSlots.indexOfKey(placementId) >= 0) {
                return adSlots.get(placementId);
            }

            AdSlotImpl slot = new AdSlotImpl(appContext, placementId, slotId);
            adSlots.put(placementId, slot);
            return slot;
        }
    }

    public void clearAll() {
        synchronized (adSlots) {
            for (int i = adSlots.size() - 1; i >= 0; --i) {
                AdSlot slot = adSlots.valueAt(i);
                slot.destroy();
                slot.release();
            }
            adSlots.clear();
        }
    }

    public void removeSlot(int placementId) {
        synchronized (adSlots) {
            // Removes the slot from the cache without destroying or releasing it.
            adSlots.remove(placementId);
        }
    }
}
