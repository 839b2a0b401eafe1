/*
 * Builds JSON event strings with JSONStringer and hands them to the host through VideoAdSdk.bridge
 * on one of three routes: reportEvent, reportPlacementEvent keyed by the caller's key, or
 * reportShowEvent keyed by a channel name. Every payload carries a "key" naming the event and a
 * "ts" of the current wall-clock millis. The per-channel status and result methods all go through
 * dispatchEvent into reportShow, which writes the status as "vs" and adds an optional play time.
 * Build errors are caught, so a failed event is neither sent nor thrown to the caller.
 */
package com.duapps.ad.video2;

import android.content.Context;

import com.duapps.ad.video.DuVideoAdSDK;

import org.json.JSONException;
import org.json.JSONStringer;

public final class AdEventReporter {
    public static void report(Context context, String data) {
        VideoAdSdk.bridge.reportEvent(context, data);
    }

    private static void reportPlacement(Context context, String key, String data) {
        VideoAdSdk.bridge.reportPlacementEvent(context, key, data);
    }

    /**
     * Extra field for reportShow. Only String, Integer and long[] values are written; any other
     * value, including null, is skipped without error.
     */
    final static class EventParam {
        public String key;
        public Object value;

        public EventParam(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Builds {"key":"show","sid","vs","ts", extras..., "vpt"} and sends it on the show route under
     * the channel key. For example, reportUnityResult(ctx, 5, true, 1200) arrives here with key
     * "unity", vs 2 and vpt 1200; the same call with a play time of -1 leaves out "vpt".
     */
    private static void reportShow(Context context, String key, int sid, int vs, long vpt, EventParam... eps) {
        try {
            JSONStringer jsonObj = new JSONStringer().object()
                    .key("key").value("show")
                    .key("sid").value(sid)
                    .key("vs").value(vs)
                    .key("ts").value(System.currentTimeMillis());
            if (null != eps && eps.length > 0) {
                // A null element in eps throws inside this loop, and the catch below then drops
                // the whole event.
                for (EventParam ep : eps) {
                    // An int value is boxed to Integer and matches here, but a boxed long does
                    // not. reportDownloadEvent therefore passes its long id inside a long[], so it
                    // is written as a one-element array.
                    if (ep.value instanceof String || ep.value instanceof Integer) {
                        jsonObj.key(ep.key).value(ep.value);
                    } else if (ep.value instanceof long[]) {
                        jsonObj.key(ep.key).array();
                        for (long l : (long[]) ep.value) {
                            jsonObj.value(l);
                        }
                        jsonObj.endArray();
                    }
                }
            }
            // Zero, and the -1L passed by the methods that have no duration, both leave "vpt" out.
            if (vpt > 0L) {
                jsonObj.key("vpt").value(vpt);
            }
            String data = jsonObj.endObject().toString();
            VideoAdSdk.bridge.reportShowEvent(context, key, data);
        } catch (Exception e) {
        }
    }


    /**
     * 上报申请时间check时间
     */
    public static void reportTimeCheck(Context context, String key, int sid) {
        // Goes out on the placement route: the caller's key selects the placement, while the
        // payload's own key is always "tctc".
        try {
            String data = new JSONStringer().object()
                    .key("key").value("tctc")
                    .key("sid").value(sid)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            reportPlacement(context, key, data);
        } catch (Exception e) {
        }
    }

    // 上报ute事件
    public static void reportUte(Context context, int sid, int code) {
        reportSimpleEvent(context, sid, code, "ute");
    }

    // 上报ise事件
    public static void reportIse(Context context, int sid, int code) {
        reportSimpleEvent(context, sid, code, "ise");
    }

    /**
     * Shared by reportUte and reportIse. The caller's code goes under "co", and the event is sent
     * on the plain reportEvent route.
     */
    private static void reportSimpleEvent(Context context, int sid, int code, String key) {
        try {
            String data = new JSONStringer().object()
                    .key("key").value(key)
                    .key("sid").value(sid)
                    .key("co").value(code)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            report(context, data);
        } catch (JSONException e) {
        }
    }

    // 上报facebook播放结果
    public static void reportFacebookResult(Context context, int sid, boolean success) {
        // Success maps to status 2 and failure to 3; all four result methods use this mapping.
        reportFacebookEvent(context, sid, success ? 2 : 3);
    }

    // 上报applovin播放结果
    public static void reportAppLovinResult(Context context, int sid, boolean success) {
        reportAppLovinEvent(context, sid, success ? 2 : 3);
    }

    // 上报unityAds播放结果
    public static void reportUnityResult(Context context, int sid, boolean success, long playTimeMill) {
        reportUnityEventWithDuration(context, sid, success ? 2 : 3, playTimeMill);
    }

    // 上报ironSource播放结果
    public static void reportIronSourceResult(Context context, int sid, boolean success, long playTimeMill) {
        reportIronSourceEventWithDuration(context, sid, success ? 2 : 3, playTimeMill);
    }

    // 上报unityAds状态
    public static void reportUnityEvent(Context context, int sid, int ae) {
        dispatchEvent(context, "unity", sid, ae, -1L);
    }

    private static void reportUnityEventWithDuration(Context context, int sid, int ae, long pvt) {
        dispatchEvent(context, "unity", sid, ae, pvt);
    }

    // 上报ironSource状态
    public static void reportIronSourceEvent(Context context, int sid, int ae) {
        dispatchEvent(context, "ironsource", sid, ae, -1L);
    }

    private static void reportIronSourceEventWithDuration(Context context, int sid, int ae, long pvt) {
        dispatchEvent(context, "ironsource", sid, ae, pvt);
    }

    // 上报facebook播放状态
    public static void reportFacebookEvent(Context context, int sid, int ae) {
        dispatchEvent(context, "facebook", sid, ae, -1L);
    }

    // 上报admob播放状态
    public static void reportAdMobEvent(Context context, int sid, int ae) {
        dispatchEvent(context, "admobv", sid, ae, -1L);
    }

    // 上报applovin播放状态
    public static void reportAppLovinEvent(Context context, int sid, int ae) {
        dispatchEvent(context, "applovin", sid, ae, -1L);
    }

    /**
     * Single path for channel events. The channel string becomes the show-route key, not the
     * payload key, which is always "show".
     */
    private static void dispatchEvent(Context context, String key, int sid, int ae, long pvt, EventParam... eps) {
        reportShow(context, key, sid, ae, pvt, eps);
    }

    public static void reportDownloadEvent(Context context, int sid,
                                           int ae, String logId, long vid, int mt, int ot) {
        // Sends
        // {"key":"show","sid":..,"vs":ae,"ts":..,"logid":logId,"ids":[vid],"mute":mt,"ot":ot} on
        // the "download" route. A null logId is not a String, so it is skipped.
        AdEventReporter.dispatchEvent(context,
                "download", sid, ae, -1L,
                new EventParam("logid", logId), new EventParam("ids", new long[]{vid}),
                new EventParam("mute", mt), new EventParam("ot", ot));
    }

    /**
     * 上报视频缓存事件
     */
    public static void reportVideoCacheEvent(Context context, int co, long tdvsi) {
        // Adds the version name from DuVideoAdSDK under "v"; the cache figure passed in is sent
        // under "tsi".
        try {
            String data = new JSONStringer().object()
                    .key("key").value("vce")
                    .key("co").value(co)
                    .key("v").value(DuVideoAdSDK.getVersionName())
                    .key("tsi").value(tdvsi)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            report(context, data);
        } catch (JSONException e) {
        }
    }

    /**
     * 发送facebook视频事件
     */
    public static void reportFacebookVideoEvent(int sid, int co, long tsi) {
        // Unlike the methods that take a context, this one and the two below report through the
        // shared VideoAdSdk.appContext.
        try {
            String data = new JSONStringer().object()
                    .key("key").value("fbve")
                    .key("sid").value(sid)
                    .key("co").value(co)
                    .key("tsi").value(tsi)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            report(VideoAdSdk.appContext, data);
        } catch (JSONException e) {
        }
    }

    /**
     * 发送applovin视频事件
     */
    public static void reportAppLovinVideoEvent(int sid, int co, long tsi) {
        try {
            String data = new JSONStringer().object()
                    .key("key").value("aplve")
                    .key("sid").value(sid)
                    .key("co").value(co)
                    .key("tsi").value(tsi)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            report(VideoAdSdk.appContext, data);
        } catch (JSONException e) {
        }
    }

    /**
     * 发送rbh事件
     */
    public static void reportRbhEvent(int sid, String rch) {
        try {
            String data = new JSONStringer().object()
                    .key("key").value("rbh")
                    .key("sid").value(sid)
                    .key("rch").value(rch)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject()
                    .toString();
            report(VideoAdSdk.appContext, data);
        } catch (JSONException e) {
        }
    }
}
