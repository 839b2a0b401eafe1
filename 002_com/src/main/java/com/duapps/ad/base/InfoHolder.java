/*
 * A plain mutable record holding a key, a value, a type, a timestamp and an extra string.
 */
package com.duapps.ad.base;

public class InfoHolder{
    
    /**
     * KEY
     */
    public String key;
    
    /**
     * VALUE
     */
    public String value;
    
    /**
     * Defaults to 0 when it is not set.
     */
    public int type = 0;
    
    /**
     * 时间戳
     */
    public long timestamp;
    
    /**
     * 额外信息
     */
    public String extra;
}
