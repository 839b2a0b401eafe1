/*
 * Static entry point of the video ad SDK: init stores the context, installs the SharedPreferences
 * behind PrefsStore, turns the placement JSON into preference keys and a pid set, then queues
 * background setup of the cache, image loader and a sync thread. Most getters are thin reads of
 * keys written by init or the sync code, so they return null or defaults until init has run. The
 * anonymous bridge gathers config lookups, event reporting gated by the stored log level, a lazily
 * parsed parameter list and one AdLoader per pid. Any PrefsStore-backed call before init throws
 * IllegalStateException.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.manager.AdLoadListener;
import com.duapps.ad.manager.AdLoader;
import com.duapps.ad.stats.ToolStatsCore;
import com.duapps.ad.video.DuVideoAdSDK;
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

public class VideoAdSdk {
    private static final String TAG = VideoAdSdk.class.getSimpleName();

    /**
     * Application context passed to init
     */
    public static Context appContext;

    /**
     * Changed only by setEnvironment; an unrecognised environment keeps the previous value.
     */
    private static boolean debugMode;

    /**
     * Filled by init with each positive pid.
     */
    private static HashSet<Integer> pidSet = new HashSet<>();

    /**
     * Parsed once from key_vsdk_params and reused; stays null while the pref is empty or parsing
     * fails, so later calls retry.
     */
    private static List<NameValuePair> paramsCache;

    /**
     * One AdLoader per pid, created on first request and reused afterwards.
     */
    private static final Map<Integer, AdLoader> nativeAdsManagers = new ConcurrentHashMap<Integer, AdLoader>();

    /**
     * Video specific implementation of VideoSdkBridge
     */
   static VideoSdkBridge bridge = new VideoSdkBridge() {
        @Override
        public final List<String> getChannelPriority(int sid, String def) {
            // Reads the priority string stored under key_vsdk_sid_<sid>, using def when unset, and
            // returns the priority list of the parsed result.
            return PriorityConfig.parseOrDefault(sid, PrefsStore.getString("key_vsdk_sid_" + sid, def)).priority;
        }

        @Override
        public final void reportEvent(Context context, String message) {
            int levels = PrefsStore.getLogLevel();
            // Behavior events need level 3 or more: the default 3 sends them, while level 2 drops
            // them but still lets placement and show events through.
            if (1 * 3 > levels * 1) {
                return;
            }
            ToolStatsCore.getInstance(context).reportEvent("behavior", message, 1);
        }

        @Override
        public final void reportPlacementEvent(Context context, String key, String event) {
            int levels = PrefsStore.getLogLevel();
            // Placement events are dropped only below level 1, e.g. at 0.
            if (1 > levels * 1) {
                return;
            }
            ToolStatsCore.getInstance(context).reportEvent(key, event, 0);
        }

        @Override
        public final void reportShowEvent(Context context, String key, String event) {
            int levels = PrefsStore.getLogLevel();
            // Same level gate as placement events; only the last argument to reportEvent differs.
            if (1 > levels * 1) {
                return;
            }
            ToolStatsCore.getInstance(context).reportEvent(key, event, 1);
        }

        @Override
        public final List<NameValuePair> getParams() {
            if (paramsCache == null) {
                try {
                    String content = PrefsStore.getString("key_vsdk_params", null);
                    // Returning null here caches nothing, so params saved later are picked up on
                    // the next call.
                    if (TextUtils.isEmpty(content)) {
                        return null;
                    }

                    JSONArray array = new JSONArray(content);
                    int len = array.length();
                    if (len <= 0) {
                        return null;
                    }
                    ArrayList<NameValuePair> listPar = new ArrayList<NameValuePair>();
                    JSONObject object;
                    for (int i = 0; i < len; i++) {
                        object = array.optJSONObject(i);
                        // Missing name or value fields become empty strings through optString.
                        listPar.add(new BasicNameValuePair(object.optString("name"), object.optString("value")));
                    }
                    // Cached as an unmodifiable list so callers sharing it cannot change it.
                    paramsCache = Collections.unmodifiableList(listPar);
                } catch (Exception e) {
                    // Any failure, such as an entry that is not an object, is logged and leaves
                    // the cache null.
                    Log.e("DX-Toolbox-vSDK", AdLogger.format("params ERROR",
                            "no params available!\nno params available!" + e.getMessage()));
                }
            }
            return paramsCache;
        }

        @Override
        public final void loadAdList(Context context, int pid, AdLoadListener listener) {
            // Double-checked creation: the unlocked get skips the lock once a loader exists, and
            // the second check inside the lock keeps two threads from both putting a new loader
            // for the same pid.
            if (nativeAdsManagers.get(pid) == null) {
                synchronized (nativeAdsManagers) {
                    if (nativeAdsManagers.get(pid) == null) {
                        nativeAdsManagers.put(pid, new AdLoader(context, pid, 20));
                    }
                }
            }
            AdLoader loader = nativeAdsManagers.get(pid);
            // Each call sets its own listener on the shared loader before starting it.
            loader.setListener(listener);
            loader.start();
        }
    };

    public static void warmUp() {

    }

    public static List<String> getChannelPriority(int sid){
        // Uses admobv as the fallback priority string when no per-sid value is stored.
        return bridge.getChannelPriority(sid, "admobv");
    }

    public static boolean isDebugEnabled() {
        return debugMode;
    }

    public static Context getContext() {
        return appContext;
    }

    private static boolean started = false;

    public static void init(final Context context, String pidsJson) {
        appContext = context;
        // Created only on the first init and reused by later calls.
        if (bridge.prefs == null) {
            bridge.prefs = context.getSharedPreferences("video_pref_def", Context.MODE_PRIVATE);
        }
        // Must come before the parsing below, since every PrefsStore call throws until the store
        // is set.
        PrefsStore.setPrefs(bridge.prefs);
        try {
            if (TextUtils.isEmpty(pidsJson)) {
                // This is not a JSONException, so it escapes the catch and init returns before the
                // tracker and background setup run.
                throw new IllegalArgumentException("pidsJson cannot be null");
            }
            // Only the video array is read; if it is missing, the loop is skipped and nothing is
            // stored.
            JSONArray array = new JSONObject(pidsJson).optJSONArray("video");
            ArrayList<String> vgidList = new ArrayList<String>();
            if (array != null) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Entries with no pid, or pid 0 or below, still update the three app-wide keys
                    // but add no per-pid keys and no pid.
                    int pid = item.optInt("pid", -1);
                    String utGid = item.optString("ut_gid");
                    String ironsourceAppKey = item.optString("ironsource_appkey");
                    String utPid = item.optString("ut_pid");
                    String vgPid = item.optString("vg_pid");
                    String vgAppId = item.optString("vg_app_id");
                    String fbid = item.optString("fbid");
                    String amid = item.optString("amid");
                    String intowowId = item.optString("intowow_id");
                    String applovinZoneId = item.optString("applovin_zone_id");
                    String ironsourceId = item.optString("ironsource_id");
                    // App-wide keys are overwritten by each entry that has them, so the last
                    // non-empty value wins.
                    if (!TextUtils.isEmpty(utGid)) {
                        PrefsStore.putString("ut_gid", utGid);
                    }
                    if (!TextUtils.isEmpty(vgAppId)) {
                        PrefsStore.putString("vg_app_id", vgAppId);
                    }
                    if (!TextUtils.isEmpty(ironsourceAppKey)) {
                        PrefsStore.putString("ironsource_appkey", ironsourceAppKey);
                    }
                    if (pid > 0) {
                        if (!TextUtils.isEmpty(fbid)) {
                            // Per-pid keys append the pid directly, e.g. pid 12 gives key fbid12.
                            PrefsStore.putString("fbid" + pid, fbid);
                        }
                        if (!TextUtils.isEmpty(amid)) {
                            PrefsStore.putString("amid" + pid, amid);
                        }
                        if (!TextUtils.isEmpty(intowowId)) {
                            PrefsStore.putString("intowow_id" + pid, intowowId);
                        }
                        if (!TextUtils.isEmpty(applovinZoneId)) {
                            PrefsStore.putString("applovin_zone_id" + pid, applovinZoneId);
                        }
                        if (!TextUtils.isEmpty(ironsourceId)) {
                            PrefsStore.putString("ironsource_id" + pid, ironsourceId);
                        }
                        if (!TextUtils.isEmpty(utPid)) {
                            PrefsStore.putString("utid" + pid, utPid);
                        }
                        if (!TextUtils.isEmpty(vgPid)) {
                            PrefsStore.putString("vgid" + pid, vgPid);
                            vgidList.add(vgPid);
                        }
                        pidSet.add(pid);
                    }
                }
            }
            if (!vgidList.isEmpty()) {
                // Not reached when an entry throws, so vgids gathered before it are then not
                // joined into all_vgid.
                saveAllVgid(vgidList);
            }
        } catch (JSONException e) {
            // parsing stops at the first malformed entry
        }
        // registerActivityMonitor
        final ActivityTracker appTracker = ActivityTracker.getInstance();
        // Set up on the calling thread, before the background task is queued.
        appTracker.init(context);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                // warn in case the sdk is not properly packed.
                try {
                    Class.forName("com.duapps.ad.base.DuAdNetwork");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork, du video sdk cannot function normally without its support");
                }
                // A missing or non-positive du_ad_network_init only logs the warning; setup goes
                // on.
                int initSDk = PrefsStore.getInt("du_ad_network_init", 0);
                if (initSDk <= 0) {
                    Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork libs, du video sdk cannot function normally without its support");
                    Log.e("DU_VIDEO_ENV_ERROR", "cannot find DuAdNetwork libs, du video sdk cannot function normally without its support");
                }
                NetworkStateReceiver.networkAvailable = AdStatusChecker.isNetworkAvailable(context);

                // init cache manager and dispatcher
                if (!started) {
                    // Runs only while started is false; it becomes true once the warm-up thread is
                    // launched, so later init calls skip cache, image loader and thread setup.
                    CacheManager.getInstance().init(context, ".ducache" + File.separator + ".video");

                    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
                    // 30 MB disk cache
                    builder.diskCacheSize(31457280);
                    ImageLoaderConfiguration cfg = builder.build();

                    ImageLoader.getInstance().init(cfg);

                    // Starting this HandlerThread runs onLooperPrepared on its own thread, where
                    // the first pull is scheduled.
                    WarmUpThread warmUp = new WarmUpThread(context);
                    warmUp.start();
                    started = true;
                }
            }
        });
    }

    /**
     * Background looper thread that schedules the first config pull relative to the last client
     * sync.
     */
    private static class WarmUpThread extends HandlerThread {
        Context ctx;

        public WarmUpThread(Context ctx) {
            super("vcPuller", Process.THREAD_PRIORITY_BACKGROUND);
            this.ctx = ctx;
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            PullHandler handler = new PullHandler(ctx, this.getLooper());
            // With no network, no pull is scheduled.
            if (AdStatusChecker.isNetworkAvailable(handler.ctx)) {
                long lastSyncTime = getClientSyncTime();
                long nowCheckTime = System.currentTimeMillis();
                // A stored sync time in the future, e.g. after the clock was set back, is reset to
                // now and nothing is scheduled.
                if (nowCheckTime - lastSyncTime < 0) {
                    markClientSynced();
                    return;
                }
                // pull at most every 8 hours
                long deltaTime = lastSyncTime + 28800000L - nowCheckTime;
                // Example: a sync 2 hours ago gives 28800000 minus 7200000, a 6-hour delay; a sync
                // time of 0 or over 8 hours ago clamps to 0 and pulls at once.
                long timeout = deltaTime > 0 ? deltaTime : 0;
                // Message 9 goes to PullHandler on this thread's looper.
                handler.sendEmptyMessageDelayed(9, timeout);
            }
        }
    }

    public static void setEnvironment(String env) {
        // Any value reaches PullHandler; only prod, dev and test change debugMode.
        PullHandler.setEnvironment(env);
        if ("prod".equals(env)) {
            debugMode = false;
        } else if ("dev".equals(env) || "test".equals(env)) {
            debugMode = true;
        }
    }

    public static long getClientSyncTime() {
        return PrefsStore.getLong("ls_video_client");
    }

    /**
     * Restarts the 8-hour window that WarmUpThread measures from this timestamp.
     */
    public static void markClientSynced() {
        PrefsStore.putLong("ls_video_client", System.currentTimeMillis());
    }

    public static void saveVideoConfig(int pid, String config) {
        PrefsStore.putString("video_config_" + pid, config);
    }

    public static void saveServerSyncTime(long time) {
        PrefsStore.putLong("ls_video_server", time);
    }

    public static void markServerSynced() {
        saveServerSyncTime(System.currentTimeMillis());
    }

    public static long getServerSyncTime() {
        return PrefsStore.getLong("ls_video_server");
    }

    public static List<NameValuePair> getParams() {
        return bridge.getParams();
    }

    public static String getUtGid() {
        return PrefsStore.getString("ut_gid", null);
    }

    public static String getVideoConfig(int pid) {
        // Gives an empty string, not null, for a pid with no saved config.
        return PrefsStore.getString("video_config_" + pid, "");
    }

    public static HashSet<Integer> getPidSet() {
        return pidSet;
    }

    public static void loadNativeAds(Context context, int sid, AdLoadListener listener) {
        bridge.loadAdList(context, sid, listener);
    }

    public static DuVideoAdSDK.Callback callback;

    public static String getFbid(int pid) {
        return PrefsStore.getString("fbid" + pid, null);
    }

    public static String getUtid(int pid) {
        return PrefsStore.getString("utid" + pid, null);
    }

    public static String getAmid(int pid) {
        return PrefsStore.getString("amid" + pid, null);
    }

    /**
     * Joins ids with #, e.g. [a, b] gives a#b; trimming the trailing # needs a non-empty list,
     * which init checks before calling.
     */
    private static void saveAllVgid(List<String> vgidList) {
        StringBuilder sb = new StringBuilder();
        for (String id : vgidList) {
            sb.append(id).append("#");
        }
        sb.setLength(sb.length() - 1);
        PrefsStore.putString("all_vgid", sb.toString());
    }

    public static String getApplovinZoneId(int pid){
        return PrefsStore.getString("applovin_zone_id" + pid, null);
    }

    public static String getIronsourceId(int pid) {
        return PrefsStore.getString("ironsource_id" + pid, null);
    }

    public static String getIronsourceAppKey() {
        return PrefsStore.getString("ironsource_appkey", null);
    }
}
