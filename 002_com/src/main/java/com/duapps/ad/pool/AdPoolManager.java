/*
 * Keeps a process-wide registry that maps ad slot ids to pool entries, created lazily behind a
 * double-checked singleton. Each entry is a DelegatingPoolEntry built with the application
 * context. Every read or change of the map is synchronized on the map itself.
 */
package com.duapps.ad.pool;

import android.content.Context;
import android.util.SparseArray;

/*
 * @Description:广告池管理，
 */

public class AdPoolManager {
    
    private Context appContext;//ApplicationContext

    private SparseArray<AdPoolEntry> entries = new SparseArray<>();
    
    /**
     * volatile lets other threads in the double-checked lock see a fully constructed instance.
     */
    private static volatile AdPoolManager instance;
    
    private AdPoolManager(Context context){
        this.appContext = context;
    }
    
    /**
     * Only the context from the first call is used; later contexts are ignored.
     */
    public static AdPoolManager getInstance(Context context){
        if(null == instance){
            synchronized (AdPoolManager.class) {
                if(null == instance)
                    instance = new AdPoolManager(context.getApplicationContext());
            }
        }
        return instance;
    }
    
    
    /*
     * @Description:返回id值对应的广告缓存管理器(如果不存在则新建)
     * @param adId:广告位id
     * @param count:广告数量
     */
    public AdPoolEntry obtain(int adId,int count){
        // count matters only when a new entry is created; an existing entry for adId is returned
        // unchanged, whatever count is passed.
        synchronized (entries) {
            if(entries.indexOfKey(adId)>=0){
                return entries.get(adId);
            }else{
                DelegatingPoolEntry entry = new DelegatingPoolEntry(appContext, adId,count);
                entries.put(adId, entry);
                return entry;
            }
        }
    }
    
    /*
     * @Description：释放所有广告缓存相关配置
     */
    public void releaseAll(){
        synchronized (entries) {
            int sz = entries.size();
            AdPoolEntry ape;
            // Walks the indices from size-1 down to 0, unregistering and releasing every entry
            // before the map is cleared.
            for(--sz;sz>=0;sz--){
                ape = entries.valueAt(sz);
                ape.unregister();
                ape.release();
            }
            entries.clear();
        }
    }
    
    /*
     * @Description:移除adId对应的广告相关配置
     * @param adId:adId
     */
    public void remove(int adId){
        synchronized (entries) {
            int idx = entries.indexOfKey(adId);
            if(idx>=0){
                AdPoolEntry ape = entries.valueAt(idx);
                ape.release();
                ape.unregister();
                entries.remove(adId);
            }
        }
        
    }
    
}
