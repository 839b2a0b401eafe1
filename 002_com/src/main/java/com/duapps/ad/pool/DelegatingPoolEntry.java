/*
 * Forwards each AdPoolEntry call unchanged to an AdPoolEntryImpl built from the same context, slot
 * id and count.
 */
package com.duapps.ad.pool;

import android.content.Context;

import com.duapps.ad.manager.AdLoadListener;

/*
 * @Description:对pool entry加一层代理，所有调用转发给内部实现
 */

public class DelegatingPoolEntry implements AdPoolEntry {
    
    private AdPoolEntry delegate;
    
    public DelegatingPoolEntry(Context context,int adId,int count){
        // The wrapped entry is created once here and never replaced.
        delegate = new AdPoolEntryImpl(context, adId, count);
    }
    
    @Override
    public void load() {
        delegate.load();
    }
    
    @Override
    public void show() {
        delegate.show();
    }
    
    @Override
    public void setListener(AdLoadListener listener) {
        delegate.setListener(listener);
    }
    
    @Override
    public void release() {
        delegate.release();
    }
    
    @Override
    public void unregister() {
        delegate.unregister();
    }

}
