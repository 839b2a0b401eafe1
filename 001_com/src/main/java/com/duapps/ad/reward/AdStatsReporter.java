/*
 * Turns ad events into small JSON records and hands them to VideoSdk.bridge along three routes:
 * behaviour logs through sendLog, click events through reportEvent, and show events through
 * reportShowEvent. Both of the last two routes are tagged with the network name. Every record
 * carries a "key" naming its kind and a "ts" holding the current wall-clock time in milliseconds,
 * and most also carry the slot id as "sid". A JSONException, and in reportClick and reportShow any
 * exception, is caught, so that report is dropped without telling the caller. The per-network
 * helpers are thin wrappers that fix the agent name passed to reportShow.
 */
package com.duapps.ad.reward;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONStringer;

public final class AdStatsReporter {
    /**
     * Values written under "key" so the receiver can tell record kinds apart: a show, a completed
     * video, or a video load result for one network.
     */
    private final static String KEY_SHOW = "show";
    private final static String KEY_VIDEO_COMPLETE = "vce";
    private final static String KEY_FB_VIDEO_EX = "fbve";
    private final static String KEY_AM_VIDEO_EX = "amve";
    private final static String KEY_IT_VIDEO_EX = "itwve";
    private final static String KEY_AP_VIDEO_EX = "aplve";

    /**
     * All behaviour-log reports go through here; the video load reports pass VideoSdk.appContext
     * because they take no context parameter.
     */
    public static void sendLog(Context context, String data) {
        VideoSdk.bridge.reportBehavior(context, data);
    }

    /**
     * One extra field for reportShow; only String, Integer and long[] values are written, and any
     * other type is skipped without error.
     */
    public static final class KeyValue {
        public String key;
        public Object value;

        public KeyValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public static void reportClick(Context context, String agent, int sid) {
        try {
            // Sent as an event under the network name rather than as a behaviour log, with record
            // kind "tctc".
            String info = new JSONStringer().object().key("key").value("tctc").key("sid").value(sid).key("ts").value
                    (System.currentTimeMillis()).endObject().toString();
            VideoSdk.bridge.reportEvent(context, agent, info);
        } catch (Exception ignored) {
        }
    }

    public static void reportError(Context context, int sid, int errorCode) {
        // Error reports use record kind "ise" and carry the error code as "co".
        reportEvent(context, sid, errorCode, "ise");
    }

    public static void reportEvent(Context context, int sid, int code, String key) {
        try {
            JSONStringer json = new JSONStringer().object().key("key").value(key).key("sid")
                    .value(sid)
                    .key("co").value(code)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject();
            String data = json.toString();
            sendLog(context, data);
        } catch (JSONException ignored) {
        }
    }

    public static void reportUnity(Context context, int sid, int result) {
        // Passing -1 as the play time keeps "vpt" out of the record, because it is written only
        // when positive.
        reportShow(context, "unity", sid, result, -1);
    }

    public static void reportIronSource(Context context, int sid, int result) {
        reportShow(context, "ironsource", sid, result, -1);
    }

    public static void reportVungle(Context context, int sid, int result) {
        reportShow(context, "vungle", sid, result, -1);
    }

    public static void reportFacebook(Context context, int sid, int result) {
        reportShow(context, "facebook", sid, result, -1);
    }

    public static void reportAdmob(Context context, int sid, int result) {
        reportShow(context, "admob", sid, result, -1);
    }

    public static void reportIntowow(Context context, int sid, int result) {
        reportShow(context, "intowow", sid, result, -1);
    }

    public static void reportApplovin(Context context, int sid, int result) {
        reportShow(context, "applovin", sid, result, -1);
    }

    public static void reportShow(Context context, String agent, int sid, int result, long playTime, KeyValue...
            keyValues) {
        try {
            JSONStringer stringer = new JSONStringer().object().key("key").value(KEY_SHOW).key("sid").value(sid).key
                    ("vs")
                    .value(result).key("ts").value(System.currentTimeMillis());
            // Extra fields go after "ts" and before "vpt"; a long[] becomes a JSON array, so key
            // "x" with {3, 4} adds "x":[3,4].
            if (keyValues.length > 0) {
                for (KeyValue value : keyValues) {
                    if (value.value instanceof String || value.value instanceof Integer) {
                        stringer.key(value.key).value(value.value);
                    } else if (value.value instanceof long[]) {
                        stringer = stringer.key(value.key).array();
                        for (long i : (long[]) value.value) {
                            stringer.value(i);
                        }
                        stringer.endArray();
                    }
                }
            }
            // For example, reportShow(ctx, "admob", 7, 1, 0) yields
            // {"key":"show","sid":7,"vs":1,"ts":...} with no "vpt", while a play time of 1500
            // appends "vpt":1500.
            if (playTime > 0) {
                stringer.key("vpt").value(playTime);
            }
            stringer.endObject();
            String data = stringer.toString();
            VideoSdk.bridge.reportShowEvent(context, agent, data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other records, the sid argument is written under "co" and the ts argument under
     * "tsi", and no "sid" field is sent.
     */
    public static void reportVideoComplete(Context context, int sid, long ts) {
        try {
            JSONStringer json = new JSONStringer().object()
                    .key("key").value(KEY_VIDEO_COMPLETE)
                    .key("co").value(sid)
                    .key("tsi").value(ts)
                    .key("ts").value(System.currentTimeMillis())
                    .endObject();
            String data = json.toString();
            sendLog(context, data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * fb video load report
     *
     * @param sid  slot id
     * @param code error code
     * @param ts   duration
     */
    public static void reportFacebookVideo(int sid, int code, long ts) {
        try {
            // FacebookRewardVideo calls this with code 200 and the elapsed load time on success,
            // and with the network's error code and -1 on failure.
            JSONStringer json = new JSONStringer().object().key("key").value(KEY_FB_VIDEO_EX).key("sid").value(sid)
                    .key("co").value(code)
                    .key("tsi").value(ts)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            String data = json.toString();
            sendLog(VideoSdk.appContext, data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * admob video load report
     *
     * @param sid  slot id
     * @param code error code
     * @param ts   duration
     */
    public static void reportAdmobVideo(int sid, int code, long ts) {
        try {
            // Same layout as the Facebook load report; only the record kind differs.
            JSONStringer json = new JSONStringer().object().key("key").value(KEY_AM_VIDEO_EX).key("sid").value(sid)
                    .key("co").value(code)
                    .key("tsi").value(ts)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            String data = json.toString();
            sendLog(VideoSdk.appContext, data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * intowow video load report
     *
     * @param sid  slot id
     * @param code error code
     * @param ts   duration
     */
    public static void reportIntowowVideo(int sid, int code, long ts) {
        try {
            // Same layout again, with the intowow record kind.
            JSONStringer json = new JSONStringer().object().key("key").value(KEY_IT_VIDEO_EX).key("sid").value(sid)
                    .key("co").value
                            (code)
                    .key("tsi").value(ts)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            String data = json.toString();
            sendLog(VideoSdk.appContext, data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * applovin video load report
     *
     * @param sid  slot id
     * @param code error code
     * @param ts   duration
     */
    public static void reportApplovinVideo(int sid, int code, long ts) {
        try {
            // Same layout again, with the applovin record kind.
            JSONStringer json = new JSONStringer().object().key("key").value(KEY_AP_VIDEO_EX).key("sid").value(sid)
                    .key("co").value(code)
                    .key("tsi").value(ts)
                    .key("ts").value(System.currentTimeMillis()).endObject();
            String data = json.toString();
            sendLog(VideoSdk.appContext, data);
        } catch (JSONException ignored) {
        }
    }
}
