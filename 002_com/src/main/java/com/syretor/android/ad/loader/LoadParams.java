/*
 * Per-zone request values MultipleAdLoader fills before creating each loader.
 */
package com.syretor.android.ad.loader;

/**
 * 传递给BaseAdLoader的参数
 */
public class LoadParams {

    public String sourceToken;
    public String zoneId;
    public boolean weigh;
    public boolean singleAdLoad;
}
