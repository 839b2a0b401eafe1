/*
 * Handles one ad click at a time: it launches the advertised app if it is installed, and otherwise
 * reports the click and, when the network is up, opens the URL directly or resolves it to a Play
 * Store URL. Resolution first checks whether Play is installed and consults two redirect caches,
 * then follows the redirect chain either in a hidden WebView driven by WebRedirectClient or with
 * Apache HttpClient through HttpRedirectHandler, which answers every redirect itself. On the
 * WebView path each new URL first passes through getExgUrl, whose JSON rules of the form
 * "regex@key=value@..." append, replace or remove query parameters, filling placeholders with the
 * advertising id or Android id. The outcome is kept in shared fields (urlModified, matchesUrl,
 * idType, exgHostname, idValue, queryKeys), and the exg report pair sent before each open reads
 * those fields. handleClick resets most of these fields for each click and fetches advertisingId
 * on a pool thread while dispatch continues.
 */
package com.duapps.ad.stats;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duapps.ad.base.AppRedirectCache;
import com.duapps.ad.base.GaidHelper;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetConfig;
import com.duapps.ad.base.NetworkPolicy;
import com.duapps.ad.base.RedirectRecord;
import com.duapps.ad.base.ThreadPool;
import com.duapps.ad.base.UrlRedirectCache;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.internal.utils.DeviceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;

/**
 * Handle ad redirect, cache, report.
 */
public class AdClickHandler extends BaseClickHandler {
    /**
     * Tag used by every debug log call in this class.
     */
    private static final String LOG_TAG = "ToolClickHandler";

    /**
     * Created lazily by webViewRedirect and kept for later redirects, so each new click reuses it
     * and attaches a fresh WebRedirectClient.
     */
    private WebView webView;

    /**
     * Context from the constructor, used for stats reports, caches, device checks and building the
     * WebView.
     */
    private Context context;

    /**
     * The callback of the redirect in flight, either an HttpRedirectHandler or a
     * WebRedirectClient; httpRedirect and webViewRedirect each replace it with their new instance.
     */
    private ClickCallback redirectHandler;

    /**
     * HTTP retries done in the current attempt. handleClick and restartRedirect reset it to 0,
     * httpRedirect allows one retry while it is below 1, and it is sent along with every redirect
     * result report.
     */
    private int retryCount;

    /**
     * Whether the rules changed the click URL. It is reported as "1" or "0" by
     * reportExgUrlModified, and together with matchesUrl it decides whether the WebView loads the
     * rewritten URL.
     */
    private boolean urlModified = false;

    /**
     * Result of the last regex test in applyGaidParams; decodeUrl stops at the first rule that
     * sets it. handleClick does not reset it, so it keeps the previous click's value until a rule
     * is tested again.
     */
    private boolean matchesUrl;

    /**
     * Kind of id written into the URL, "gaid" or "anid", set by resolveValue and sent with
     * reportExgParams.
     */
    private String idType = "";

    /**
     * Regex of the rule that matched. A non-empty value is the condition for sending the exg
     * report pair before any open.
     */
    private String exgHostname = "";

    /**
     * Query key that received an id, with "_md5" or "_sha1" appended for hashed kinds, as set by
     * resolveValue.
     */
    private String idValue = "";

    /**
     * Advertising id, refreshed on a pool thread at each handleClick; until that fetch returns it
     * holds the previous value, or "" on the first click.
     */
    private String advertisingId = "";

    /**
     * 匹配到的参数列表
     */
    private List<String> queryKeys = new ArrayList<>();

    /**
     * 有包名时跳转 Google Play，否则打开浏览器
     */
    private void openUrl(ClickData cd, String browserUrl) {
        // aborted is a base-class field that dispatchClick resets to false; while it is set this
        // method opens nothing and sends no reports.
        if (aborted) {
            return;
        }
        AdData adData = cd.getAdData();
        // A null AdData is treated like a missing package name, so the click goes to the browser.
        String pkgName = adData != null ? adData.pkgName : null;
        if (TextUtils.isEmpty(pkgName)) {
            LogHelper.d(LOG_TAG, "browserUrl：" + browserUrl + " no pkgname");
            // The exg report pair is sent only when a rule matched during this click; every open
            // path in this class repeats the same guard.
            if (!TextUtils.isEmpty(exgHostname)) {
                StatsReporter.reportExgParams(context, cd, idType, exgHostname, idValue);
                StatsReporter.reportExgUrlModified(context, cd, urlModified ? "1" : "0", exgHostname);
            }
            // With no package name there is no Play URL to build, so the given URL always goes to
            // the browser.
            openInBrowser(cd, browserUrl);
        } else {
            // 有pkgname再尝试转换 market 协议
            String browserUrlGoogle = "https://play.google.com/store/apps/details?id=" + pkgName;
            LogHelper.d(LOG_TAG, cd.getAdData().appName + " start google play via mock url -->" + browserUrlGoogle);
            if (!TextUtils.isEmpty(exgHostname)) {
                StatsReporter.reportExgParams(context, cd, idType, exgHostname, idValue);
                StatsReporter.reportExgUrlModified(context, cd, urlModified ? "1" : "0", exgHostname);
            }
            //如果未安装 Google Play 则 只能跳转下载
            if (DeviceUtils.isAppInstalled(context, "com.android.vending")) {
                // When the Play Store app is installed the built Play URL is opened; otherwise the
                // browser gets the original browserUrl, not the Play URL.
                openInMarket(cd, browserUrlGoogle);
            } else {
                openInBrowser(cd, browserUrl);

            }
        }
    }

    /**
     * 记录跳转到 market 的结果
     */
    void recordClick(ClickData data, String playUrl) {
        // A record is saved only when the cache level is positive, the same condition under which
        // handleClickWithPlay reads cached records.
        if (data.getCacheLevel() <= 0) {
            return;
        }
        RedirectRecord record = new RedirectRecord();
        record.url = data.getClickUrl();
        record.playUrl = playUrl;
        record.pkgName = data.getPkgName();
        // Status 1 is the value handleClickWithPlay checks on a cached record before it opens
        // record.playUrl without redirecting.
        record.status = 1;
        record.time = System.currentTimeMillis();
        ClickRecordStore.getInstance(context).saveRecord(record);
    }

    /**
     * Used on the HTTP path. DefaultHttpClient calls isRedirectRequested for each response, and
     * this handler acts on the response itself and always answers false, so the client never
     * follows a redirect on its own; each further hop is a new httpRedirect call.
     */
    class HttpRedirectHandler implements ClickCallback, RedirectHandler {
        /**
         * The click this handler resolves; it supplies the monitor type, the original click URL
         * and the retry flag.
         */
        private ClickData clickData;

        public HttpRedirectHandler(ClickData cd) {
            clickData = cd;
        }

        /**
         * Read at each response. When true, the click is reported as cancelled and ended without
         * opening anything.
         */
        private volatile boolean canceled = false;

        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
            // Cancellation is checked before the status code, so a cancelled click sends no
            // redirect result report.
            if (canceled) {
                // Canceled, no more handling.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[Http]Action canceled.");
                }
                StatsReporter.reportCanceled(AdClickHandler.this.context, clickData);
                finishClick();
                return false;
            }
            // A montype of 0 turns off redirect result reports; a positive value is reported as
            // kind 2 and a negative value as kind 1.
            final int montype = clickData.getMonType();
            final int statusCode = response.getStatusLine().getStatusCode();
            LogHelper.d(LOG_TAG, "statusCode " + statusCode);
            // Only 301, 302, 303 and 307 count as redirects. Any other status, 200 included, ends
            // the chain and sends the click's original URL to the browser.
            switch (statusCode) {
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_SEE_OTHER:
                case HttpStatus.SC_TEMPORARY_REDIRECT:
                    Header location = response.getFirstHeader("Location");
                    String redirectUrl = location != null ? location.getValue() : null;
                    // A redirect status without a Location header ends the chain with the openUrl
                    // fallback.
                    if (redirectUrl == null) {
                        // When Redirect URL is null.
                        if (montype != 0) {
                            // Report redirect result.
                            StatsReporter.reportRedirectResult(AdClickHandler.this.context, clickData,
                                    montype > 0 ? 2L : 1L, statusCode, retryCount);
                        }
                        if (LogHelper.isLogEnabled()) {
                            LogHelper.d(LOG_TAG, "[Http] null URL.");
                        }
                        // While the click waits for a retry nothing is opened here; only
                        // finishClick runs, and the retry decides what opens.
                        if (!clickData.isWaitingForRetry()) {
                            // Not waiting for retry, process immediately.
                            onRedirectEnd();
                            // The fallback uses the click's original URL, not the URL of the hop
                            // that failed.
                            openUrl(clickData, clickData.getClickUrl());
                        }
                        finishClick();
                    } else if (AdClickHandler.isMarketUrl(redirectUrl)) {

                        // The reason "tctp" is attached only to the market outcome; the other
                        // outcomes use reportRedirectResult without a reason.
                        if (montype != 0) {
                            // Report redirect result.
                            StatsReporter.reportRedirectResultWithReason(AdClickHandler.this.context, clickData,
                                    montype > 0 ? 2L : 1L, statusCode, "tctp", retryCount);
                        }
                        if (LogHelper.isLogEnabled()) {
                            LogHelper.d(LOG_TAG, "[Http] Market URL: " + redirectUrl);
                        }
                        // Saves the market Location as playUrl so a later click with a positive
                        // cache level can open it without redirecting.
                        recordClick(clickData, redirectUrl);
                        // Market URL, open in market.
                        // 只返回market://协议时,做特殊处理
                        clickData.setMarketOpened(true);
                        if (!clickData.isWaitingForRetry()) {
                            // Not waiting for retry, process immediately.
                            onRedirectEnd();
                            if (!TextUtils.isEmpty(exgHostname)) {
                                StatsReporter.reportExgParams(AdClickHandler.this.context, clickData, idType,
                                        exgHostname, idValue);
                                StatsReporter.reportExgUrlModified(AdClickHandler.this.context, clickData,
                                        urlModified ? "1" : "0", exgHostname);
                            }
                            // The market URL taken from the Location header is opened as it is.
                            openInMarket(clickData, redirectUrl);
                        }
                        finishClick();
                    } else {
                        // Any other Location is fetched by a new httpRedirect call on this same
                        // thread, with a new client and a new handler that replaces
                        // redirectHandler.
                        httpRedirect(clickData, redirectUrl);
                    }
                    break;
                default:
                    // Non-redirect statuses are reported with the status code and the current
                    // retry count.
                    if (montype != 0) {
                        // Report redirect result.
                        StatsReporter.reportRedirectResult(AdClickHandler.this.context, clickData,
                                montype > 0 ? 2L : 1L, statusCode, retryCount);
                    }
                    if (LogHelper.isLogEnabled()) {
                        LogHelper.d(LOG_TAG, "[Http] non-Market URL: " + clickData.getClickUrl());
                    }
                    if (!clickData.isWaitingForRetry()) {
                        // Not waiting for retry, process immediately.
                        onRedirectEnd();

                        if (!TextUtils.isEmpty(exgHostname)) {
                            StatsReporter.reportExgParams(AdClickHandler.this.context, clickData, idType,
                                    exgHostname, idValue);
                            StatsReporter.reportExgUrlModified(AdClickHandler.this.context, clickData,
                                    urlModified ? "1" : "0", exgHostname);
                        }

                        // Opens the URL the click started with, not the URL that returned this
                        // status.
                        openInBrowser(clickData, clickData.getClickUrl());
                    }
                    finishClick();
                    break;
            }
            // Returning false on every path stops the client from following the redirect itself.
            return false;
        }

        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context) {
            // Never consulted while isRedirectRequested returns false, so null is returned.
            return null;
        }
    }

    /**
     * WebViewClient for one WebView redirect. Each navigation is rewritten and checked for a
     * market URL, and two timers on the base-class handler end the click with the openUrl fallback
     * when no market URL shows up. finished marks that a timer fired, consumed marks that the
     * click has been settled, and cancelled stops all handling.
     */
    class WebRedirectClient extends WebViewClient implements ClickCallback {
        WebView webView;

        ClickData clickData;

        /**
         * Times to wait for page loading finished.
         */
        private static final int TIMEOUT_START = 4000;

        /**
         * Milliseconds to wait after onPageFinished for another navigation before falling back;
         * TIMEOUT_START, 4000, is the wait after a page or hop starts.
         */
        private static final int TIMEOUT_FINISH = 2000;

        /**
         * Set by whichever timer acts first so the other does nothing; onPageStarted clears it.
         */
        private volatile boolean finished = false;

        /**
         * Checked by the timers and callbacks; when true the click is reported as cancelled and
         * ended.
         */
        private volatile boolean cancelled = false;

        /**
         * Set once a URL has been handled or an error processed, so later callbacks and timers
         * skip the fallback.
         */
        private volatile boolean consumed = false;

        /**
         * Runs TIMEOUT_FINISH after a page finishes with no further navigation, stops loading and
         * opens the original click URL.
         */
        private Runnable timeoutFinishTask = new Runnable() {

            @Override
            public void run() {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] timeout TIMEOUT_FINISH.");
                }
                // The guard lets only one timer act, and never after the click was consumed.
                if (!finished && !consumed) {
                    finished = true;
                    if (cancelled) {
                        // Canceled, no more handling.
                        if (LogHelper.isLogEnabled()) {
                            LogHelper.d(LOG_TAG, "[WebView]FinishRunnable canceled.");
                        }
                        StatsReporter.reportCanceled(context, clickData);
                        finishClick();
                        return;
                    }
                    // webView is set only in onPageStarted, so it can be null if no page ever
                    // started.
                    if (webView != null) {
                        webView.stopLoading();
                    }
                    onRedirectEnd();
                    openUrl(clickData, clickData.getClickUrl());
                    finishClick();
                }
            }

        };

        /**
         * Runs TIMEOUT_START after a page or hop starts without reaching a market URL and falls
         * back the same way as timeoutFinishTask.
         */
        private Runnable timeoutStartTask = new Runnable() {

            @Override
            public void run() {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] Timeout TIMEOUT_START.");
                }
                if (!finished && !consumed) {
                    finished = true;
                    if (cancelled) {
                        // Canceled, no more handling.
                        if (LogHelper.isLogEnabled()) {
                            LogHelper.d(LOG_TAG, "[WebView] StartRunnable canceled.");
                        }
                        StatsReporter.reportCanceled(context, clickData);
                        finishClick();
                        return;
                    }
                    if (null != webView) {
                        webView.stopLoading();
                    }
                    onRedirectEnd();
                    // Logs the exg hostname that openUrl may report on this timeout path.
                    LogHelper.d(LOG_TAG, "timeout_上报_exg:" + exgHostname);
                    openUrl(clickData, clickData.getClickUrl());
                    finishClick();
                }
            }
        };

        /**
         * Timers are not armed by the constructor; the first onPageStarted arms TIMEOUT_START.
         */
        public WebRedirectClient(ClickData cd) {
            clickData = cd;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Every load error goes through handleError, which cancels both timers and falls back
            // unless the click is cancelled or consumed.
            handleError("Error: " + errorCode);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] onPageStarted.");
            }
            // Clearing finished and consumed here reopens handling for every new page start,
            // including pages loaded after an earlier hop.
            webView = view;
            finished = false;
            consumed = false;
            // Both timers are cleared before the start timer is posted, so only one timer is
            // pending at a time.
            handler.removeCallbacks(timeoutStartTask);
            handler.removeCallbacks(timeoutFinishTask);
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] start TIMEOUT_START: " + url);
            }
            handler.postDelayed(timeoutStartTask, TIMEOUT_START);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            LogHelper.d(LOG_TAG, "url:" + newUrl);
            // currentUrl is a base-class field; it keeps the newest URL before any rewriting.
            currentUrl = newUrl;
            if(LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] shouldOverrideUrlLoading.");
            }
            // The rules rewrite the URL first, and needUrl is what gets loaded, tested for market
            // and opened.
            String needUrl = getExgUrl(newUrl, clickData);
            LogHelper.d(LOG_TAG, "needUrl:" + needUrl);
            // Both timers are cancelled here; the start timer is posted again at the end if the
            // click is still open.
            handler.removeCallbacks(timeoutStartTask);
            handler.removeCallbacks(timeoutFinishTask);
            // A click that is already settled blocks further navigation and is marked consumed.
            if (cancelled || consumed || finished) {
                // Canceled, no more handling.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView]Action canceled.");
                }
                consumed = true;
                finishClick();
                return true;
            }
            // getExgUrl returns null only when newUrl is null, because every other path hands back
            // a string.
            if (needUrl == null) {
                // Null Redirect URL, process immediately.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] null URL.");
                }
                onRedirectEnd();
                openUrl(clickData, clickData.getClickUrl());
                view.stopLoading();
                finishClick();
                consumed = true;
                return true;
            }
            LogHelper.d(LOG_TAG,"是否需要加载_isUrlModify:" + urlModified + ",isMatchUrl:" + matchesUrl);
            // The rewritten URL is loaded only when a rule matched and changed it; otherwise the
            // WebView goes on with newUrl, because the return value below is false.
            if (urlModified && matchesUrl) {
                LogHelper.d(LOG_TAG,"加载url " + needUrl);
                view.loadUrl(needUrl);
            } else {
                LogHelper.d(LOG_TAG,"不加载url " + needUrl);
            }
            // The market test uses the rewritten URL, so a rule can turn a market URL into another
            // URL or keep it as one.
            if (isMarketUrl(needUrl)) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] Market URL: " + needUrl);
                }
                // The market URL is cached like on the HTTP path so later clicks can skip the
                // redirect.
                recordClick(clickData, needUrl);
                clickData.setMarketOpened(true);
                onRedirectEnd();
                // Market URL, process immediately.
                LogHelper.d(LOG_TAG, "上报_mExgName:" + exgHostname);
                if (!TextUtils.isEmpty(exgHostname)) {
                    StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                    StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                }
                openInMarket(clickData, needUrl);
                view.stopLoading();
                finishClick();
                consumed = true;
                return true;
            }
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] Decode URL: " + needUrl);
            }
            if (!finished) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] start TIMEOUT_START: " + needUrl);
                }
                // The start timer is posted again for this hop so a stalled chain still falls back
                // after 4 seconds.
                handler.postDelayed(timeoutStartTask, TIMEOUT_START);
            }
            // Returning true drops the original navigation because loadUrl(needUrl) replaced it;
            // false lets the WebView load newUrl itself.
            return urlModified && matchesUrl;
        }

        /**
         * Shared error path: it cancels the timers, respects the cancelled and consumed flags, and
         * otherwise stops loading and falls back to the original click URL.
         */
        private void handleError(String errorMessage) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] handleError");
            }
            handler.removeCallbacks(timeoutStartTask);
            handler.removeCallbacks(timeoutFinishTask);
            if (cancelled) {
                // Canceled, no more handling.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView]Action canceled.");
                }
                StatsReporter.reportCanceled(context, clickData);
                finishClick();
                return;
            }
            // An error after the click was settled, such as one from a page stopped on purpose, is
            // ignored.
            if (consumed) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] already consumed");
                }
                return;
            }
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] onReceivedError: " + errorMessage);
            }
            webView.stopLoading();
            consumed = true;
            onRedirectEnd();
            openUrl(clickData, clickData.getClickUrl());
            finishClick();
        }

        /**
         * A finished page may still navigate on its own, so instead of falling back at once this
         * posts timeoutFinishTask to wait TIMEOUT_FINISH more.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "[WebView] Page finished");
            }
            handler.removeCallbacks(timeoutStartTask);
            handler.removeCallbacks(timeoutFinishTask);
            if (cancelled) {
                // Canceled, no more handling.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView]Action canceled.");
                }
                StatsReporter.reportCanceled(context, clickData);
                finishClick();
                return;
            }
            if (consumed) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] already consumed");
                }
                return;
            }
            // When a timer has already fired and acted, no new timer is posted.
            if (!finished) {
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "[WebView] start TIMEOUT_FINISH: " + url);
                }
                handler.postDelayed(timeoutFinishTask, TIMEOUT_FINISH);
            }
        }
    }

    /**
     * 获取gaid url，有第三方查询
     */
    private String getExgUrl(String gaidUrl, ClickData clickData) {
        // Any exception, such as a null AdData or bad rule text, is caught and the URL comes back
        // unchanged, because the assignment below never ran.
        try {
            // Without click data no rules apply and the URL is returned as given.
            if (clickData == null) {
                return gaidUrl;
            }

            String exgRules = "";
            String exgParams = clickData.getAdData().exgParams;

            // Per-ad exgParams take precedence; only when they are empty are the global external
            // params from NetworkPolicy used.
            if (TextUtils.isEmpty(exgParams)) {
                String externalId = NetworkPolicy.getExternalParams(context);
                // 如果外部广告信息为空，则不做任何处理。
                if (TextUtils.isEmpty(externalId)) {
                    return gaidUrl;
                }
                // Both decode calls yield the JSON array text of rule strings that decodeUrl
                // parses.
                exgRules = DeviceUtils.decodeExternalParams(externalId);
            } else {
                exgRules = DeviceUtils.decodeExgParams(exgParams);
            }

            gaidUrl = decodeUrl(gaidUrl, exgRules);

        } catch (Exception e) {
            LogHelper.d(LOG_TAG, "getExgUrl exception:" + e.getMessage());
        }
        return gaidUrl;
    }

    /**
     * Parses the rules as a JSON array of strings and applies each rule to the original clickUrl,
     * not to the previous result. The first rule whose regex matches wins; if none matches, the
     * result equals clickUrl, because unmatched rules return their input.
     */
    public String decodeUrl(String clickUrl, String values) {
        String url = clickUrl;
        try {
            LogHelper.d(LOG_TAG, "decode:" + values);
            JSONArray jsonArray = new JSONArray(values);
            LogHelper.d(LOG_TAG, jsonArray.length() + "长度");

            for (int i = 0; i < jsonArray.length(); i++) {
                LogHelper.d(LOG_TAG, "jsonArray.length():" + jsonArray.length() + ",i:" + i);
                // A non-string element fails this cast, and the catch returns the URL as it stands
                // at that point.
                String json_url = (String) jsonArray.get(i);
                url = applyGaidParams(clickUrl, json_url);
                // matchesUrl is the field applyGaidParams just set, so this reads the result of
                // the current rule.
                if (matchesUrl) {
                    LogHelper.d(LOG_TAG, "jsonArray_url:" + url);
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(LOG_TAG, "解析失败:" + e.getMessage());
        }
        return url;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String applyGaidParams(String clickUrl, String str) {
        String url = clickUrl;
        try {
            // A rule without "@" has no parameters and is skipped without touching matchesUrl.
            if (TextUtils.isEmpty(str) || !str.contains("@")) {
                return url;
            }
            String[] split = str.split("@");
            String regexUrl = split[0];
            // String.matches needs the regex to match the whole URL, not just a part of it.
            matchesUrl = matchesRegex(regexUrl, clickUrl);
            LogHelper.d(LOG_TAG, "isMatchUrl:" + matchesUrl);

            if (matchesUrl) {
                // queryKeys is cleared only on a match; within one rule every segment adds the
                // current URL's key names again, so the list can hold duplicates.
                if (queryKeys != null && queryKeys.size() > 0) {
                    queryKeys.clear();
                }
                exgHostname = regexUrl;    //exg_hostname
                LogHelper.d(LOG_TAG, "exg_hostname:" + exgHostname);
                LogHelper.d(LOG_TAG, "split[0]:" + split[0]);
                LogHelper.d(LOG_TAG, "split[1]:" + split[1]);
                for (int i = 1; i < split.length; i++) {
                    String string = split[i];
                    LogHelper.d(LOG_TAG, "str:" + string + ",i:" + i + ",split.length:" + split.length);
                    // Segments without "=" are ignored.
                    if (string.contains("=")) {
                        //如果包含 = 号
                        String[] strs = string.split("=");
                        String key_name = strs[0];
                        String key_value = "";
                        if (strs.length > 1) {
                            key_value = strs[1];
                        }
                        // Parses the running url, so the key check reflects edits made by earlier
                        // segments of this rule.
                        Uri uri = Uri.parse(url);
                        String oldKeyValue = "";
                        oldKeyValue = uri.getQueryParameter(key_name);

                        Set<String> paramQuerySet = uri.getQueryParameterNames();
                        for (String paramKey : paramQuerySet) {
                            queryKeys.add(paramKey);
                        }

                        LogHelper.d(LOG_TAG, "oldKeyValue:" + oldKeyValue);

                        String newKeyValue = resolveValue(key_name, key_value);
                        boolean hasKey = hasKey(key_name, queryKeys);
                        LogHelper.d(LOG_TAG, "isHasKey:" + hasKey);
                        // The key is appended only when it is absent; a key that is present, even
                        // with an empty value, is replaced in place.
                        if (TextUtils.isEmpty(oldKeyValue) && !hasKey(key_name, queryKeys)) {
                            //如果原始url参数以及是否包含此参数字段都为 空时 执行 apend
                            url = appendParam(url, key_name, newKeyValue);
                        } else {
                            //包含此key 直接替换掉对应key的value
                            url = replaceGaidUrl(url, key_name, newKeyValue);
                        }
                        // A "{null}" placeholder resolves to "delete", so the key is first written
                        // as key=delete and then removed here.
                        url = removeDeleteParam(url, key_name, newKeyValue);
                        // Recomputed against the original URL after each segment, so it overrides
                        // the true that the helpers set when the edits add up to no change.
                        urlModified = !url.equals(clickUrl);
                        LogHelper.d(LOG_TAG, "isUrlModify:" + urlModified);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.d(LOG_TAG, "getGaidUrl exception:" + e.getMessage());
        }
        return url;
    }

    /**
     * 是否包含某参数key
     */
    private boolean hasKey(String key, List<String> queryKeys) {
        // An empty key or an empty key list always counts as absent.
        if (TextUtils.isEmpty(key) || queryKeys.size() <= 0) {
            return false;
        }

        for (String dataKey : queryKeys) {
            if (key.equals(dataKey)) {
                LogHelper.d(LOG_TAG, "key:" + key + ",dataKey:" + dataKey);
                return true;
            }
        }
        return false;
    }

    /**
     * 将key=value 拼接到原始 clickUrl 后面
     */
    private String appendParam(String clickUrl, String key, String newKeyValue) {
        String appendNewUrl = clickUrl + (clickUrl.contains("?") ? "&" : "?") + key + "=" + newKeyValue;
        urlModified = true;
        LogHelper.d(LOG_TAG, "appendNewUrl:" + appendNewUrl);
        return appendNewUrl;
    }

    /**
     * 删除 clickUrl 中的某个 参数key
     */
    private String removeDeleteParam(String clickUrl, String key, String newKeyValue) {
        if (!TextUtils.isEmpty(newKeyValue) && "delete".equals(newKeyValue)) {
            String removeParam = "&" + key + "=" + "delete";
            if (!clickUrl.contains(removeParam)) {
                // the first parameter: "?key=delete&" leaves "?", a lone "?key=delete" goes whole
                removeParam = clickUrl.contains("?" + key + "=" + "delete&") ? key + "=" + "delete&" : "?" + key + "=" + "delete";
            }
            if (clickUrl.contains(removeParam)) {
                clickUrl = clickUrl.replace(removeParam, "");
                urlModified = true;
                LogHelper.d(LOG_TAG, "@null:" + clickUrl);
            }
        }
        return clickUrl;
    }

    /**
     * Maps placeholders to values. Advertising id kinds always overwrite idValue and idType, while
     * Android id kinds set them only when idValue is still empty, so within a click an advertising
     * id entry takes precedence for reporting. Any other value is used literally, and an empty key
     * or value gives "".
     */
    public String resolveValue(String keyName, String valueType) {
        if (TextUtils.isEmpty(valueType) || TextUtils.isEmpty(keyName)) {
            return "";
        }
        String newValue = "";

        if (valueType.equals("{gaid}")) {
            newValue = advertisingId;
            idValue = keyName;
            idType = "gaid";
        } else if (valueType.equals("{aid}")) {
            newValue = DeviceUtils.getAndroidId(context);
            if (TextUtils.isEmpty(idValue)) {
                idValue = keyName;
                idType = "anid";
            }
        } else if (valueType.equals("{gaid_md5}")) {
            newValue = DeviceUtils.md5(advertisingId);
            idValue = keyName + "_md5";
            idType = "gaid";
        } else if (valueType.equals("{gaid_sha1}")) {
            newValue = DeviceUtils.sha1(advertisingId);
            idValue = keyName + "_sha1";  //例如：gaid_md5,gaid_sha1
            idType = "gaid";
        } else if (valueType.equals("{aid_md5}")) {
            newValue = DeviceUtils.md5(DeviceUtils.getAndroidId(context));
            if (TextUtils.isEmpty(idValue)) {
                idValue = keyName + "_md5";
                idType = "anid";
            }
        } else if (valueType.equals("{aid_sha1}")) {
            newValue = DeviceUtils.sha1(DeviceUtils.getAndroidId(context));
            if (TextUtils.isEmpty(idValue)) {
                idValue = keyName + "_sha1";
                idType = "anid";
            }
        } else if (valueType.equals("{null}")) {
            // "delete" is the marker removeDeleteParam looks for to strip the key from the URL.
            newValue = "delete";
        } else {
            newValue = valueType;
        }

        return newValue;
    }

    public String replaceGaidUrl(String clickUrl, String key, String newValue) {
        if (TextUtils.isEmpty(clickUrl) || (TextUtils.isEmpty(newValue) && TextUtils.isEmpty((key)))) {
            LogHelper.d(LOG_TAG, "replaceGaidUrl:" + clickUrl);
            return clickUrl;
        }

        // indexOf returns -1 when the key is missing, so start is 0 exactly when "?key=" is not
        // found.
        int start = clickUrl.indexOf("?" + key + "=") + 1;
        if (start == 0) {
            start = clickUrl.indexOf("&" + key + "=") + 1;
        }
        if (start != 0) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(clickUrl.substring(0, start))
                    .append(key + "=").append(newValue);
            // The search starts at the key, so it finds the "&" after the old value; -1 means the
            // value ran to the end of the URL.
            int end = clickUrl.indexOf("&", start);
            if (end != -1) {
                strBuilder.append(clickUrl.substring(end));
            }
            clickUrl = strBuilder.toString();

            urlModified = true;
        }
        LogHelper.d(LOG_TAG, "replaceGaidUrl:" + clickUrl);
        return clickUrl;
    }

    /**
     * 利用正则表达式判断字符串是否匹配
     *
     * @param str 已建立好的正则表达式
     * @param s   要匹配的字符串
     * @return 是否匹配
     */
    public static boolean matchesRegex(String str, String s) {
        // The pattern is compiled on every call; an invalid regex throws PatternSyntaxException,
        // which applyGaidParams catches.
        return s.matches(str);
    }

    public AdClickHandler(Context context) {
        super(context);
        // The context is kept here as well as passed to the base class, since this class reads
        // this.context directly.
        this.context = context;
    }

    public void handleClick(final ClickData clickData) {
        // isClicking and setClicking are base-class members; new clicks are dropped while the flag
        // set below is on.
        if (isClicking()) {
            // Can't handle more click for one time.
            return;
        }
        LogHelper.d(LOG_TAG, "exg点击了广告");
        // Per-click report state is reset here; matchesUrl and queryKeys are not.
        urlModified = false;
        retryCount = 0;
        idValue = "";
        idType = "";
        exgHostname = "";
        currentUrl = "";
        setClicking(true);

        // Fetched in parallel with dispatch, so rules applied before the fetch returns use the
        // previous advertisingId.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                advertisingId = GaidHelper.getGaid(context);
            }
        });
        dispatchClick(clickData, true);
    }

    /**
     * recordClick false lets a caller dispatch again without reporting a second click.
     */
    public void dispatchClick(ClickData clickData, boolean recordClick) {
        aborted = false;
        // Does advertise app exists?
        if (DeviceUtils.isAppInstalled(context, clickData.getPkgName())) {
            launchApp(clickData);
            finishClick();
        } else {
            // New a click
            if (recordClick) {
                StatsReporter.reportClick(context, clickData);
            }
            // Does the network available?
            if (!DeviceUtils.isNetworkAvailable(context)) {
                onNoNetwork(clickData);
                finishClick();
            } else {
                // The open type picks the path: direct open, redirect resolution, or, for any
                // other type, only a log line.
                if (clickData.isDirectOpen()) {
                    openDirectly(clickData, clickData.getClickUrl());
                } else if (clickData.isRedirectOpen()) {
                    // Reset before resolving so only this attempt's outcome sets the market flag.
                    clickData.setMarketOpened(false);
                    if (LogHelper.isLogEnabled()) {
                        LogHelper.d(LOG_TAG, "Clicked URL: " + clickData.getClickUrl());
                    }
                    handleClickWithPlay(clickData);
                } else {
                    if (LogHelper.isLogEnabled()) {
                        LogHelper.d(LOG_TAG, "Unknown Open type: " + clickData.getOpenType());
                    }
                }
            }
        }
    }

    /**
     * Decision ladder: no Play means browser, a market URL opens at once, then a cached redirect
     * URL, then a cached per-package record for ad types 1 and 2, and finally a live redirect.
     */
    private void handleClickWithPlay(ClickData clickData) {
        boolean hasPlayStore =  DeviceUtils.isAppInstalled(context, "com.android.vending");
        if (LogHelper.isLogEnabled()) {
            LogHelper.d(LOG_TAG, "Click with Play installed? " + hasPlayStore);
        }
        if (hasPlayStore) {
            String clickUrl = clickData.getClickUrl();
            // A click URL that is already a market URL needs no redirect.
            if (isMarketUrl(clickUrl)) {
                clickData.setMarketOpened(true);

                if (!TextUtils.isEmpty(exgHostname)) {
                    StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                    StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                }

                openInMarket(clickData, clickUrl);
                finishClick();
            } else {
                // Check if redirect cached.
                if (clickData.getCacheLevel() > 0) {
                    // 3rd redirect, check for cache.
                    RedirectRecord record = UrlRedirectCache.getInstance(context).getRecord(clickUrl);
                    // The record is attached to the click data so later steps can read the cache
                    // result.
                    clickData.setRedirectRecord(record);
                    // Status 1 means a resolved Play URL is cached for this click URL, so it opens
                    // without a network hop.
                    if (1 == record.status) {
                        // 3rd redirect, redirect URL cached, go market directly.
                        clickData.setMarketOpened(true);

                        if (!TextUtils.isEmpty(exgHostname)) {
                            StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                            StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                        }

                        openInMarket(clickData, record.playUrl);
                        finishClick();
                    } else if (1 == clickData.getAdType()
                            || 2 == clickData.getAdType()) {
                        // Check for play 302 cache.
                        record = AppRedirectCache.getInstance(context).getRecord(clickData.getPkgName());
                        // For ad types 1 and 2 the per-package cache is checked next, keyed by
                        // package name instead of URL.
                        if (1 == record.status) {
                            // App redirect URL cached, go market directly.
                            clickData.setMarketOpened(true);

                            if (!TextUtils.isEmpty(exgHostname)) {
                                StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                                StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                            }

                            openInMarket(clickData, record.playUrl);
                            finishClick();
                        } else if (2 == record.status
                                || 3 == record.status) {
                            // Statuses 2 and 3 skip redirecting and open the Play details web URL
                            // built from the package name.
                            String browserUrl = "https://play.google.com/store/apps/details?id=" + clickData.getAdData().pkgName;
                            LogHelper.d(LOG_TAG, clickData.getAdData().appName + " parse result is " + record.status + " and start google play via url -->" + browserUrl);
                            if (!TextUtils.isEmpty(exgHostname)) {
                                StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                                StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                            }
                            openInMarket(clickData, browserUrl);
                            finishClick();
                        } else {
                            // onRedirectStart comes before each live redirect; the handlers call
                            // onRedirectEnd before they open a result.
                            onRedirectStart();
                            redirectUrl(clickData, clickUrl);
                        }
                    } else if (2 == record.status
                            || 3 == record.status) {
                        // Same status 2 or 3 handling as above, applied to the record from the URL
                        // cache.
                        String browserUrl = "https://play.google.com/store/apps/details?id=" + clickData.getAdData().pkgName;
                        LogHelper.d(LOG_TAG, clickData.getAdData().appName + " parse result is " + record.status + " and start google play via url -->" + browserUrl);
                        if (!TextUtils.isEmpty(exgHostname)) {
                            StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                            StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
                        }
                        openInMarket(clickData, browserUrl);
                        finishClick();
                    } else {
                        // Market reject, continue redirect.
                        onRedirectStart();
                        // Any other cached status falls through to a live redirect.
                        redirectUrl(clickData, clickUrl);
                    }
                } else {
                    // Not interest in Redirect, directly redirect.
                    onRedirectStart();
                    // With a cache level of 0 or below no cache is read and the redirect runs at
                    // once.
                    redirectUrl(clickData, clickUrl);
                }
            }
        } else {
            // No Play, open in browser
            if (!TextUtils.isEmpty(exgHostname)) {
                // Without Play the original click URL goes straight to the browser.
                StatsReporter.reportExgParams(context, clickData, idType, exgHostname, idValue);
                StatsReporter.reportExgUrlModified(context, clickData, urlModified ? "1" : "0", exgHostname);
            }
            openInBrowser(clickData, clickData.getClickUrl());
            finishClick();
        }
    }

    /**
     * Do Redirect, via WebView on newer OS, otherwise via HTTP.
     */
    protected void redirectUrl(final ClickData bdata, final String cUrl) {
        // When WebView redirect is supported it runs on the calling thread; if setting it up
        // throws, the HTTP path runs in the background instead.
        if (DeviceUtils.supportsWebViewRedirect()) {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "Newer OS, use WebView redirect.");
            }
            try {
                webViewRedirect(bdata, cUrl);
            } catch (Throwable t) {
                ThreadPool.runInBackground(new Runnable() {

                    @Override
                    public void run() {
                        httpRedirect(bdata, cUrl);
                    }
                });
            }
        } else {
            if (LogHelper.isLogEnabled()) {
                LogHelper.d(LOG_TAG, "Older OS, use Http redirect.");
            }
            // Older systems always use the HTTP path, which has to run off the UI thread.
            ThreadPool.runInBackground(new Runnable() {

                @Override
                public void run() {
                    httpRedirect(bdata, cUrl);
                }
            });
        }
    }

    /**
     * This method can NOT be run in UI thread.
     */
    protected void httpRedirect(ClickData cd, String clickUrl) {
        // Each call builds its own client and handler; the finally block shuts the connection
        // manager down even when a retry call runs inside the catch.
        DefaultHttpClient client = createHttpClient();
        HttpRedirectHandler handler = new HttpRedirectHandler(cd);
        redirectHandler = handler;
        client.setRedirectHandler(handler);
        if (LogHelper.isLogEnabled()) {
            LogHelper.d(LOG_TAG, "[Http] Decode URL: " + clickUrl);
        }
        try {
            HttpGet get = new HttpGet(clickUrl);
            // A 10-second connect timeout and a 4-second read timeout per hop.
            HttpConnectionParams.setConnectionTimeout(get.getParams(), 10 * 1000);
            HttpConnectionParams.setSoTimeout(get.getParams(), 4000);
            // execute returns after the first response because the handler declines every
            // redirect; all outcome handling happens in isRedirectRequested.
            HttpResponse response = client.execute(get);
            response.getEntity();
        } catch (Exception e) {
            LogHelper.e(LOG_TAG, "[Http] Others error: ", e);
            // Failures are reported with kind 2 or 1 by montype sign, status 0 and the exception's
            // simple class name as the reason.
            if (cd.getMonType() != 0) {
                StatsReporter.reportRedirectResultWithReason(context, cd, cd.getMonType() > 0 ? 2L : 1L, 0,
                        e.getClass().getSimpleName(), retryCount);
            }

            // The error report holds the message followed by each stack frame, separated by
            // commas.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getMessage());
            for (StackTraceElement ste : e.getStackTrace()) {
                sb.append(",").append(ste);
            }
            StatsReporter.reportRedirectError(context, cd, sb.toString());

            // As in the handler, nothing opens while the click waits for a retry.
            if (!cd.isWaitingForRetry()) {
                // Not waiting for retry.
                onRedirectEnd();
                openUrl(cd, clickUrl);
            }
            finishClick();
            // Allows one retry per reset: retryCount goes from 0 to 1 and the recursive call sees
            // 1 and stops after a second failure.
            if (retryCount < 1 && cd.isWaitingForRetry()) {
                // Retry once while waiting for retry.
                if (LogHelper.isLogEnabled()) {
                    LogHelper.d(LOG_TAG, "Retry click url: " + clickUrl);
                }
                retryCount++;
                httpRedirect(cd, clickUrl);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * This method need to run in UI thread.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void webViewRedirect(ClickData bdata, String gUrl) {
        // The WebView is built once with JavaScript enabled and the configured user agent.
        if (webView == null) {
            webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            settings.setAllowContentAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setUserAgentString(NetConfig.userAgent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Removes these named JavaScript interfaces from the WebView before any page
                // loads.
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }
        }
        // Stops any load still running from an earlier redirect before the new client is attached.
        webView.stopLoading();
        WebRedirectClient wc = new WebRedirectClient(bdata);
        redirectHandler = wc;
        webView.setWebViewClient(wc);
        if (LogHelper.isLogEnabled()) {
            LogHelper.d(LOG_TAG, "[WebView] Decode URL: " + gUrl);
        }
        Map<String, String> additionalHttpHeaders = new HashMap();
        // Passes X-Requested-With with an empty value as an extra header on this load.
        additionalHttpHeaders.put("X-Requested-With", "");
        webView.loadUrl(gUrl, additionalHttpHeaders);
    }

    /**
     * Reports the restart, resets the retry count and resolves the URL over HTTP in the
     * background, whatever WebView support the device has.
     */
    public void restartRedirect(final ClickData bdata , final String url) {
        StatsReporter.reportRestart(context, bdata);
        retryCount = 0;
        ThreadPool.runInBackground(new Runnable() {

            @Override
            public void run() {
                httpRedirect(bdata, url);
            }
        });
    }

    /**
     * Marker interface without methods that lets redirectHandler hold either kind of handler.
     */
    protected interface ClickCallback {
    }
}
