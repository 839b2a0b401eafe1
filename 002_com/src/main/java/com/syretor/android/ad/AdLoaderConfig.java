package com.syretor.android.ad;

/**
 * 应用传给 SyretorAdLoader.init 的设置
 */
public class AdLoaderConfig {

    /**
     * Plain public fields. The getters below only read them.
     */
    public boolean debug;
    /** 远程广告配置的地址, 为空时不检查更新 */
    public String adConfigUpdateUrl;
    /** 两次检查远程配置的最小间隔(毫秒) */
    public long updateCheckIntervalTime;
    /** DU 广告的渠道 */
    public String channel;
    /** API 广告请求的 User-Agent */
    public String userAgent;
    /** 同一渠道加载到相同的广告时只保留一个 */
    public boolean removalRepeated;
    /** 每加载到广告就回调一次, 否则全部加载完后一起回调 */
    public boolean oneByOne;

    public String getUserAgent() {
        return userAgent;
    }

    public boolean needRemovalRepeated() {
        return removalRepeated;
    }

    public boolean isOneByeOne() {
        return oneByOne;
    }
}
