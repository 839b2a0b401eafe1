/*
 * Loads an ad's impression or click HTML into a WebView so that loading the page performs the
 * tracking. run() picks the HTML from the operation and the data's tracked flags, and loadHtml
 * stores it and posts message 100 to a main-thread handler, which installs a WebViewClient and
 * calls loadData. The running flag blocks overlapping runs and is cleared on page finish, page
 * error, a missing view or no network. Only onPageFinished notifies the ExecutorCallback.
 */
package com.duapps.ad.inmobi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duapps.ad.base.ToolboxLog;
import com.duapps.ad.util.CommonUtils;

/**
 * InMobi执行器。<br>
 * 数据执行器，用来处理广告展示和点击事件。
 */
public class InMobiDataExecutor implements Runnable {

    private Context context;
    /** 执行线程运行状态。 */
    private volatile boolean running = false;
    /** Webview容器。 */
    public InMobiAdView adView;
    /** 需要执行的IM数据对象。 */
    public IMData data;
    /** 需要执行的广告操作。 */
    public IMData.AdOperationType operation;
    /** 广告执行完成的回调接口。 */
    private ExecutorCallback listener;

    /** 切换到主线程执行用的handler。 */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            // WebView calls belong on the main thread, so message 100 carries the load there from
            // whatever thread ran run().
            if (msg.what == 100) {
                setupWebView();
                ToolboxLog.info("InMobiDataExecutor", "loading js:" + html);
                // With no view, setupWebView has already cleared running and this check skips the
                // load.
                if (null != adView) {
                    adView.webView.loadData(html, "text/html", "UTF-8");
                }
            }
        }
    };
    private String html;

    public InMobiDataExecutor(Context context, InMobiAdView adView, IMData data, IMData.AdOperationType operation, ExecutorCallback listener) {
        this.context = context;
        this.adView = adView;
        this.data = data;
        this.operation = operation;
        if (adView != null) {
            // A new executor starts with the view marked as not loading.
            adView.loading = false;
        }
        this.listener = listener;
    }

    private void loadHtml(String html) {

        // With no network, running and the view's loading flag are reset at once, and no callback
        // fires.
        if (!CommonUtils.isNetworkAvailable(context)) {
            running = false;
            if (null != adView) {
                adView.loading = false;
            }
            return;
        }
        running = true;
        // handleMessage reads html later on the main thread, so it is stored before the message is
        // sent.
        this.html = html;
        handler.sendEmptyMessage(100);
    }

    private void loadImpressionHtml() {
        loadHtml(data.getHtml(operation));
    }

    private void loadClickHtml() {
        loadHtml(data.getClickHtml());
    }

    @Override
    public void run() {

        ToolboxLog.info("InMobiDataExecutor", " started");

        // A second run() while a page is still loading returns here without doing anything.
        if (running) {
            /* 已在执行中则直接返回 */
            return;
        }
        running = true;

        boolean needTrack = false;
        // An untracked impression loads getHtml(Impression); an operation already tracked loads
        // nothing.
        if (operation == IMData.AdOperationType.Impression && !data.impressionTracked) {
            needTrack = true;
        } else if (operation == IMData.AdOperationType.Click && !data.clickTracked) {
            // A click whose impression was tracked goes through getHtml(Click); otherwise
            // getClickHtml() is used. Neither tracked flag is set in this class.
            if (data.impressionTracked) {
                needTrack = true;
            } else {
                loadClickHtml();
            }
        }

        if (needTrack) {
            // getHtml receives the current operation, which can be Click here.
            loadImpressionHtml();
        }
    }

    /** 在执行广告操作前，设置Webview的事件监听。 */
    private void setupWebView() {

        if (null == adView) {
            running = false;
            return;
        }

        // Each handled message installs a new client, replacing the one set before it.
        adView.webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                // Only a finished page notifies the callback; a page error just releases the
                // flags.
                running = false;
                if (null != adView) {
                    adView.loading = false;
                }
                notifyFinished();
                ToolboxLog.info("InMobiDataExecutor", "page finished:" + data.pageUrl);
                // type is used only for logging: 0 for an impression, 1 for a click.
                int type = operation == IMData.AdOperationType.Impression ? 0 : 1;
                ToolboxLog.info("InMobiDataExecutor", "AdOperationType==" + type);

                ToolboxLog.info("InMobiDataExecutor", " completed");
            };

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ToolboxLog.info("InMobiDataExecutor", "page started:");
            };

            public void onLoadResource(WebView view, String url) {
                ToolboxLog.info("InMobiDataExecutor", "resource load:");
            };

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ToolboxLog.info("InMobiDataExecutor", "received error:" + errorCode + "\tdesc:" + description + "\n" + failingUrl);
                // An error releases the flags so a later run() can proceed, but it does not call
                // notifyFinished.
                running = false;
                if (null != adView) {
                    adView.loading = false;
                }
            }
        });
    }

    private void notifyFinished() {
        if (null != listener) {
            // The executor itself is passed so the caller can read its data, operation and view.
            listener.onExecuted(this);
        }
    }

    public interface ExecutorCallback {

        /** 执行器事件执行成功完成后返回的事件。 */
        public void onExecuted(InMobiDataExecutor task);
    }
}
