/*
 * Contract for one ad slot's cache: load and show ads, attach a listener, unregister views,
 * release resources.
 */
package com.duapps.ad.pool;

import com.duapps.ad.manager.AdLoadListener;

/*
 * @Description:广告缓存的顶层接口，提供加载、展示、释放及错误回调等操作。
 */

public interface AdPoolEntry{
    
    public void load();
    
    public void show();
    
    public void release();
    
    public void setListener(AdLoadListener listener);
    
    public void unregister();
}
