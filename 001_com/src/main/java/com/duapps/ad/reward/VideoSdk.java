/*
 * Static entry point of the video ad module. init stores the shared preferences and parses
 * per-placement network ids from a JSON string into them. On its first call it also sets up
 * network state, activity tracking, the video and image caches and the delayed client-load report.
 * The getters read those ids back from SdkPrefs by key; per-placement keys are the network key
 * with the pid appended. A static VideoSdkBridgeBase answers priority, header, report and ad-list
 * requests, gates reports on the stored log level, and caches parsed headers and per-pid ad
 * managers. init must run before any getter, because SdkPrefs throws until its preferences are
 * set.
 */
package com.duapps.ad.reward;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.NetworkStateReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * video sdk提供的各项工具方法
 * 
 *
 */
public class VideoSdk {
    
    private static final String logTag = VideoSdk.class.getSimpleName();
    // application context
    public static Context appContext;
    
    /**
     * Set only by setEnvironment: true for "dev" or "test", false for "prod", and unchanged for
     * any other value.
     */
    private static boolean devMode = false;
    /**
     * Placement ids collected by init from entries with a positive pid; it grows across repeated
     * init calls and is never cleared.
     */
    private static HashSet<Integer> adPids = new HashSet<Integer>();
    
    static VideoSdkBridgeBase bridge; 
    /**
     * Headers parsed once by getHeaders from the "key_vsdk_params" preference and then kept as an
     * unmodifiable list. It stays null while parsing fails or finds nothing, so parsing is retried
     * on the next call.
     */
    private static List<NameValuePair> vsdkParams;
    /**
     * One DuNativeAdsManager per pid, created lazily by fetchAdList and reused for every later
     * load of that pid.
     */
    private static final Map<Integer, DuNativeAdsManager> nativeAdsManagers 
                                            = new ConcurrentHashMap<Integer, DuNativeAdsManager>();
    
    static {   
        // The report methods compare the stored log level (default 3) with a threshold. Behavior
        // events need level 3 or more, other events need 1 or more. So level 2 keeps events but
        // drops behavior, and level 0 drops both.
        bridge = new VideoSdkBridgeBase() {
            
            @Override
            public List<String> getPriorityIds(final int pid) {
                // Builds the priority list from the sid string stored under "key_vsdk_sid_" plus
                // the pid, or from null when none is stored.
                return AdPriorityConfig.create(
                        pid, SdkPrefs.getString("key_vsdk_sid_" + pid, null)).priorityList;
            }
            
            @Override
            public void reportBehavior(final Context context, final String event) {
                if (3 > SdkPrefs.getLogLevel()) {
                    return;
                }
                
                ToolStatsCore.getInstance(context).reportEvent("behavior", event, 1);
            }
            
            @Override
            public void reportEvent(final Context context, final String event, final String param) {
                if (1 > SdkPrefs.getLogLevel()) {
                    return;
                }
                
                ToolStatsCore.getInstance(context).reportEvent(event, param, 0);
            }
            
            @Override
            public void reportShowEvent(final Context context, final String event, final String param) {
                if (1 > SdkPrefs.getLogLevel()) {
                    return;
                }
                
                // Same as reportEvent, except that the last argument passed to reportEvent is 1
                // instead of 0.
                ToolStatsCore.getInstance(context).reportEvent(event, param, 1);
            }
            
            @Override
            public List<NameValuePair> getHeaders() {
                // Parsing happens only while no list is cached; once one is set, the stored JSON
                // is not read again even if it changes.
                if (VideoSdk.vsdkParams == null) {
                    try {
                        final String paramsJson = SdkPrefs.getString("key_vsdk_params", null);
                        if (TextUtils.isEmpty(paramsJson)) {
                            // Returns null without caching anything, so each call re-reads
                            // preferences until a non-empty array is stored.
                            return null;
                        }
                        
                        final JSONArray jsonArray = new JSONArray(paramsJson);
                        final int len = jsonArray.length();
                        if (len <= 0) {
                            return null;
                        }
                        
                        final List<NameValuePair> params = new ArrayList<NameValuePair>();
                        JSONObject jObj;
                        for (int i = 0; i < len; i++) {
                            jObj = jsonArray.optJSONObject(i);
                            // Each item should be an object with "name" and "value", and a missing
                            // key becomes an empty string. A non-object item makes jObj null; the
                            // exception is caught below and nothing is cached.
                            params.add(new BasicNameValuePair(jObj.optString("name"), jObj.optString("value")));
                        }
                        
                        VideoSdk.vsdkParams = Collections.unmodifiableList(params);
                    } catch (final Exception e) {
                        // Any parse error is only logged and leaves vsdkParams null, so null is
                        // returned.
                        Log.e("DX-Toolbox-vSDK", DebugLog.formatMessage("params ERROR",
                                "no params available!\nno params available!" + e.getMessage()));
                    }
                }
                
                return VideoSdk.vsdkParams;
            }
            
            @Override
            public void fetchAdList(
                    final Context context, final int pid, final AdListArrivalListener adListener) {
                // Double-checked creation: the unlocked check skips the lock once a manager
                // exists, and the second check inside the lock stops two threads from each
                // creating a manager for the same pid.
                if (nativeAdsManagers.get(pid) == null) {
                    synchronized (nativeAdsManagers) {
                        if (nativeAdsManagers.get(pid) == null) {
                            nativeAdsManagers.put(pid, new DuNativeAdsManager(context, pid, 20));
                        }
                    }
                }
                final DuNativeAdsManager adsManager = nativeAdsManagers.get(pid);
                // The manager is shared per pid, so the listener is set on it again before each
                // load.
                adsManager.setListener(adListener);
                adsManager.load();
            }   
        };
    }
    
    /**
     * 预留的预热方法,目前为空实现
     */
    public static void warmUp() {
        
    }
    
    /**
     * 与{@link VideoSdkBridgeBase#getPriorityIds(int)}功能相同,提供给调用方使用
     * 
     * @param pid the video placement id
     * @return priority ids list
     */
    public static List<String> getSids(final int pid) {
        // Delegates to the bridge, so the result depends on the sid string saved for this pid.
        return bridge.getPriorityIds(pid);
    }
    
    /**
     * 模块初始化.
     * 
     * @param context a {@link Context}
     * @param pidsJson initialize pids json string
     */
    public static void init(final Context context, final String pidsJson) {
        // appContext keeps whatever Context is passed. The preferences are created only once, from
        // the first context, and handed to SdkPrefs, which every later step relies on.
        appContext = context;
        if (bridge.prefs == null) {
            bridge.prefs = context.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE);
        }
        SdkPrefs.setPrefs(bridge.prefs);
        
        //检测广告平台环境
        try {
            // Only checks that the ad network class is present; a missing class is logged and init
            // continues.
            Class.forName("com.duapps.ad.base.DuAdNetwork");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork, du video sdk cannot" 
                        + " function normally without its support");
        }
        
        // This counter is not written by this class; a value of 0 or below is only logged and does
        // not stop init.
        if(SdkPrefs.getInt("du_ad_network_init", 0) <= 0) {
            Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork libs, du video sdk cannot" 
                    + " function normally without its support");
            Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork libs, du video sdk cannot" 
                    + " function normally without its support");
        }
        
        // 从pidsJson中解析各种appid,pid等信息
        try {
            // Null or empty JSON throws IllegalArgumentException. The JSONException catch below
            // does not handle it, so it propagates to the caller and the one-time setup is
            // skipped.
            if (TextUtils.isEmpty(pidsJson)) {
                throw new IllegalArgumentException("pidsJson cannot be null");
            }
            final JSONObject json = new JSONObject(pidsJson);

            final JSONArray videoArray = json.optJSONArray("video");
            final List<String> allVgids = new ArrayList<String>();
            if (null != videoArray) {
                JSONObject jObj;
                int pid;
                String fbid, amid, intowowId, applovinZoneId, ironsourceId,
                                ironsourceAppKey, utGid, vgAppId, utPid, vgPid;
                
                for (int i = 0, len = videoArray.length(); i < len; i++) {
                    jObj = videoArray.getJSONObject(i);
                    // Entries without a pid get -1. Their app-wide values below are still stored,
                    // but their per-placement ids are ignored.
                    pid = jObj.optInt("pid", -1);
                    
                    utGid = jObj.optString("ut_gid");
                    ironsourceAppKey = jObj.optString("ironsource_appkey");
                    utPid = jObj.optString("ut_pid");
                    vgPid = jObj.optString("vg_pid");
                    vgAppId = jObj.optString("vg_app_id");
                    fbid = jObj.optString("fbid");
                    amid = jObj.optString("amid");
                    intowowId = jObj.optString("intowow_id");
                    applovinZoneId = jObj.optString("applovin_zone_id");
                    ironsourceId = jObj.optString("ironsource_id");
                    
                    // App-wide keys carry no pid suffix, so when several entries hold them, the
                    // last non-empty value wins.
                    if (!TextUtils.isEmpty(utGid)) {
                        SdkPrefs.putString("ut_gid", utGid);
                    }
                    if (!TextUtils.isEmpty(vgAppId)) {
                        SdkPrefs.putString("vg_app_id", vgAppId);
                    }
                    if (!TextUtils.isEmpty(ironsourceAppKey)) {
                        SdkPrefs.putString("ironsource_appkey", ironsourceAppKey);
                    }

                    // Per-placement ids are stored under the key plus the decimal pid; for
                    // example, fbid for pid 12 goes to "fbid12". Empty values leave any earlier
                    // stored id in place.
                    if (pid > 0) {
                        if (!TextUtils.isEmpty(fbid)) {
                            SdkPrefs.putString("fbid" + pid, fbid);
                        }
                        
                        if (!TextUtils.isEmpty(amid)) {
                            SdkPrefs.putString("amid" + pid, amid);
                        }
                        
                        if (!TextUtils.isEmpty(intowowId)) {
                            SdkPrefs.putString("intowow_id" + pid, intowowId);
                        }
                        
                        if (!TextUtils.isEmpty(applovinZoneId)) {
                            SdkPrefs.putString("applovin_zone_id" + pid, applovinZoneId);
                        }
                        
                        if (!TextUtils.isEmpty(ironsourceId)) {
                            SdkPrefs.putString("ironsource_id" + pid, ironsourceId);
                        }
                        
                        if (!TextUtils.isEmpty(utPid)) {
                            // The ut_pid field is saved under the shorter "utid" key that getUtid
                            // reads.
                            SdkPrefs.putString("utid" + pid, utPid);
                        }
                        
                        if (!TextUtils.isEmpty(vgPid)) {
                            // vungle placement
                            SdkPrefs.putString("vgid" + pid, vgPid);
                            allVgids.add(vgPid);
                        }
                        // Every positive pid is recorded, whether or not it carried any id.
                        adPids.add(pid);
                    }
                }
            }
            
            // all_vgid is rewritten only when this call found vg ids; otherwise a value saved by
            // an earlier init is kept.
            if (!allVgids.isEmpty()) {
                saveAllVgids(allVgids);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a non-object item in the video array, ends parsing here. Values
            // already saved are kept and the setup below still runs.
            new StringBuilder("JSON parse Exception :").append(e.getMessage());
        }

        // The setup below runs once. initialized is set only at its end, so if anything throws
        // before that, the next init repeats the setup.
        if (!initialized) {
            //保存最后的网络状态
            NetworkStateReceiver.networkAvailable = NetworkUtils.isNetworkAvailable(context);
            
            final ActivityLifecycleTracker tracker = ActivityLifecycleTracker.getInstance();
            try {
                Application application = null;
                // The lifecycle callbacks need an Application, taken from the context itself or
                // its application context. Without either, the tracker stays unregistered and
                // callbacksAvailable keeps its value.
                if (context instanceof Application) {
                    application = (Application) context;
                } else {
                    final Context applicationContext = context.getApplicationContext();
                    if (applicationContext instanceof Application) {
                        application = (Application) applicationContext;
                    }
                }
                if (application == null) {
                    Log.e(ActivityLifecycleTracker.TAG,
                            "not Application instance is achieved, malfunction of some mediation SDK may be found");
                } else {
                    application.registerActivityLifecycleCallbacks(tracker.lifecycleCallback);
                    ActivityLifecycleTracker.callbacksAvailable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            new StringBuilder("currentNetworkAvailable: ").append(NetworkStateReceiver.networkAvailable);
            
            //配置视频缓存
            final VideoCache videoCache = VideoCache.getInstance();
            final String cacheSubDir = ".ducache" + File.separator + ".video";
            videoCache.context = context;
            File cacheRoot = null;
            // External cache is used only on API 19 or newer with mounted storage. Otherwise, or
            // when it is null or not writable, the internal cache dir is used, with the videos in
            // .ducache/.video beneath it.
            if (Build.VERSION.SDK_INT >= 19 && "mounted".equals(Environment.getExternalStorageState())) {
                try {
                    cacheRoot = context.getExternalCacheDir();
                } catch (Exception e) {
                    new StringBuilder("error ->").append(e.getClass().getName()).append(" : ").append(e.getMessage());
                }
            }
            if (cacheRoot == null || !cacheRoot.canWrite()) {
                cacheRoot = context.getCacheDir();
            }
            final File cacheDir = new File(cacheRoot, cacheSubDir);
            // cacheDirPath stays unset when the directory neither exists nor can be created, yet
            // the disk cache is still opened on that path below.
            if (cacheDir.exists()) {
                videoCache.cacheDirPath = cacheDir.getAbsolutePath();
            } else if (cacheDir.mkdirs()) {
                videoCache.cacheDirPath = cacheDir.getAbsolutePath();
            } else {
                String tag = VideoCache.TAG;
            }
            try {
                videoCache.diskCache = VideoDiskCache.open(cacheDir);
                if (videoCache.diskCache == null) {
                    String tag = VideoCache.TAG;
                } else {
                    // Routes disk cache events to the VideoCache listener; this is skipped when
                    // open returns null.
                    videoCache.diskCache.listener = videoCache.cacheListener;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // 配置图片缓存
            final ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            // Image disk cache is capped at 30 MB (30 * 1024 * 1024 bytes).
            builder.diskCacheSize(30 * 1024 * 1024);
            // 默认使用应用可用内存的1/8
            final ImageLoaderConfiguration imageCacheConfig = builder.build();
            ImageLoader.getInstance().init(imageCacheConfig);
            
            // 初始化LoadImpLogTask
            final LoadImpLogTask logTask = new LoadImpLogTask(context);
            if (NetworkUtils.isNetworkAvailable(logTask.context)) {
                final long lastTime = SdkPrefs.getLong("ls_video_client");
                // The delay is whatever remains of a 3-hour (10800000 ms) span since
                // ls_video_client. Saved 1 hour ago gives 7200000 ms; saved 4 hours ago, or never
                // saved (0), gives 0.
                final long span = System.currentTimeMillis() - lastTime;
                // A saved time in the future resets it to now, and no message is scheduled on this
                // run.
                if (span < 0) {
                    markClientLoad();
                } else {
                    logTask.sendEmptyMessageDelayed(9, 
                                    span > 10800000L ? 0 : (10800000L - span));
                }
            }
            
            initialized = true;
        }
    }
    
    /**
     * 设置现在的研发环境
     * 
     * @param environment 参数可为 prod,dev,test
     */
    public static void setEnvironment(String environment) {
        // The environment is passed on unchanged; only the three known values change devMode.
        LoadImpLogTask.setEnvironment(environment);
        
        if ("prod".equals(environment)) {
            devMode = false;
        } else if ("dev".equals(environment) || "test".equals(environment)) {
            devMode = true;
        }
    }
    
    public static void markClientLoad() {
        SdkPrefs.putLong("ls_video_client", System.currentTimeMillis());
    }
    
    public static void saveVideoConfig(final int type, final String config) {
        SdkPrefs.putString("video_config_" + type, config);
    }
    
    /**
     * ls_video_server holds either a server-supplied time or the local time of the last server
     * load, both under the same key.
     */
    public static void saveServerTime(final long serverTime){
        SdkPrefs.putLong("ls_video_server", serverTime);
    }
    
    public static void markServerLoad() {
        SdkPrefs.putLong("ls_video_server", System.currentTimeMillis());
    }
    
    public static long getServerTime() {
        return SdkPrefs.getLong("ls_video_server");
    }
    
    public static List<NameValuePair> getParams() {
        return bridge.getHeaders();
    }
    
    public static String getUtGid() {
        return SdkPrefs.getString("ut_gid", null);
    }
    
    public static String getVgAppId() {
        return SdkPrefs.getString("vg_app_id", null);
    }
    
    public static String getVideoConfig(int type) {
        // A missing config reads as an empty string, unlike the id getters, which return null.
        return  SdkPrefs.getString("video_config_" + type, "");
    }
    
    /**
     * 获取所有video的pid
     */
    public static HashSet<Integer> getAdPids() {
        // Returns the field itself rather than a copy, so callers see later init additions and
        // their changes affect it.
        return VideoSdk.adPids;
    }
    
    /**
     * 加载广告，结果通过{@link AdListArrivalListener}回调
     */
    public static void loadNativeAds(Context context, int pid, AdListArrivalListener adListener) {
        bridge.fetchAdList(context, pid, adListener);
    }
    
    /**
     * Get the facebook app id for video ad
     * 
     * @param pid the video placement id
     * @return facebook app id, or null if not set
     */
    public static String getFbid(int pid) {
        return SdkPrefs.getString("fbid" + pid, null);
    }
    
    /**
     * Reads the ut_pid value that init saved under "utid" plus the pid.
     */
    public static String getUtid(int pid) {
        return SdkPrefs.getString("utid" + pid, null);
    }
    
    public static String getAmid(int pid) {
        return SdkPrefs.getString("amid" + pid, null);
    }
    
    public static String getVgid(int pid) {
        return SdkPrefs.getString("vgid" + pid, null);
    }
    
    public static String[] getAllVgids() {
        // Ids are stored joined by '#', so "a#b" splits into {"a", "b"}; null means none were
        // saved.
        String vgids = SdkPrefs.getString("all_vgid", null);
        if (TextUtils.isEmpty(vgids)) {
            return null;
        }
        return vgids.split("#");
    }
    
    private static void saveAllVgids(List<String> vgids) {
        // init calls this only with a non-empty list, which keeps the length cut below from going
        // negative. Each id is followed by '#' and the last '#' is dropped, so [a, b] becomes
        // "a#b".
        StringBuilder sb = new StringBuilder();
        for (String vgid : vgids) {
            sb.append(vgid).append("#");
        }
        
        // delete last '#'
        sb.setLength(sb.length() - 1);
        SdkPrefs.putString("all_vgid", sb.toString());
    }
    
    public static String getIntowowId(int pid) {
        return SdkPrefs.getString("intowow_id" + pid, null);
    }
    
    public static String getApplovinZoneId(int pid) {
        return SdkPrefs.getString("applovin_zone_id" + pid, null);
    }
    
    public static String getIronsourceId(int pid) {
        return SdkPrefs.getString("ironsource_id" + pid, null);
    }
    
    /**
     * Shared across placements, so it is stored without a pid suffix.
     */
    public static String getIronsourceAppKey() {
        return SdkPrefs.getString("ironsource_appkey", null);
    }

    /**
     * 用以判断sdk是否初始化
     */
    private static boolean initialized = false;
}
