/*
 * Shows native ads in a RelativeLayout as a slowly sliding ViewPager banner that background timers
 * keep refreshed. A fetch executor polls the DuNativeAd cache at a configured interval and posts
 * each cached ad to the handler. The handler appends the ad to the shared ad list, slides the
 * pager to it, restarts the description rotation and re-shows the banner after a delay. Two misses
 * in a row stop polling, hide the banner and arm a half-hour refill timer that restarts fetching.
 * A second executor drives the one-line description ticker, and each timer start checks the
 * destroyed flag under the view's lock, so none restarts after onDestory.
 */
package com.duapps.ad.banner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.duapps.ad.DuClickCallback;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.R;
import com.duapps.ad.banner.view.AdPageTransformer;
import com.duapps.ad.banner.view.ShimmerLJYFrameLayout;
import com.duapps.ad.base.SharedPrefsUtils;
import com.duapps.ad.base.ToolboxLogger;
import com.duapps.ad.base.imageloader.AdImageLoadListener;
import com.duapps.ad.base.imageloader.AdImageLoader;
import com.duapps.ad.base.imageloader.BitmapUtils;
import com.duapps.ad.stats.StatsReporter;
import com.duapps.ad.video2.AdStatusChecker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * banner广告View
 *
 */
public class BannerAdView extends RelativeLayout {
    private Context context;
    private BannerAdViewPager viewPager;
    private AdPagerAdapter pagerAdapter;
    private int placementId;
    private int adSize;
    /**
     * Shared with AdPagerAdapter, which keeps this same list object, so changes here reach the
     * pager after notifyDataSetChanged; handleNewAd keeps it at two entries or fewer.
     */
    private List<DuNativeAd> ads = new ArrayList<DuNativeAd>();
    /**
     * Loader and cache source: FetchAdTask asks it for cached ads and calls fill() on a miss; it
     * is never itself put in the ad list.
     */
    private DuNativeAd nativeAd;
    private TextSwitcher descSwitcher;
    private TextView descTextView;
    /**
     * Last view made by the description switcher's factory; splitLines measures its layout to
     * build descList.
     */
    private TextView switcherTextView;

    private ScheduledExecutorService fetchExecutor; // 抓取广告
    private ScheduledExecutorService switchExecutor; // 描述循环

    private int retryCount = 0;// 重试次数
    private ArrayList<String> descList; // banner的描述
    private int switcherCount = 0; // 描述切换的循环
    private ImageView closeView;
    private ScheduledExecutorService refillExecutor;// 重新抓取广告
    private BannerStyle bgStyle = BannerStyle.STYLE_BLUE;
    private BannerCloseStyle closeStyle = BannerCloseStyle.STYLE_BOTTOM;
    private boolean shouldShow = true;
    /**
     * Milliseconds between fetch polls, reread from preferences on every startAutoPlay.
     */
    private int refreshInterval = SharedPrefsUtils.DEFAULT_BANNER_REFRESH_INTERVAL;
    private boolean switchPaused;// 切换暂停
    private boolean destroyed; // destroyed
    /**
     * Page view most recently inflated by instantiateItem; handleNewAd registers the newest ad on
     * its banner_rl.
     */
    private View currentItemView;

    /**
     * All constructors store placement and size before initAd, which needs both to create the
     * DuNativeAd.
     */
    public BannerAdView(Context context, int placementId, int adSize) {
        super(context);
        this.context = context;
        this.placementId = placementId;
        this.adSize = adSize;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int placementId, int adSize) {
        super(context, attrs);
        this.context = context;
        this.placementId = placementId;
        this.adSize = adSize;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr, int placementId, int adSize) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.placementId = placementId;
        this.adSize = adSize;
        initAd();
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int placementId,
            int adSize) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.placementId = placementId;
        this.adSize = adSize;
        initAd();
    }

    /**
     * 初始化Ad
     */
    private void initAd() {
        // Without a cache a fill starts and the pager is built now; with a cache the pager is
        // built later by startAutoPlay, which checks for a null pager or adapter.
        nativeAd = new DuNativeAd(context, placementId, adSize);
        if (nativeAd != null && !nativeAd.isHasCached()) {
            nativeAd.fill();
            initViewPager();
            setupPager();
        }
        if (nativeAd != null) {
            // This callback only posts messages 6 and 7, which the handler receives but does
            // nothing for.
            nativeAd.setProcessClickCallback(clickCallback);
        }
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        View view = LayoutInflater.from(context).inflate(R.layout.duapps_ad_banner_layout, null);
        viewPager = (BannerAdViewPager)view.findViewById(R.id.viewpager);
        // Paging is off, so the user cannot swipe; pages change only through setCurrentItem in
        // handleNewAd.
        viewPager.setPagingEnabled(false);
        this.addView(view);
    }

    /**
     * Runs on the looper of the thread that built the view and takes the timers' messages: 1 new
     * ad in obj, 2 description tick, 3 refill, 4 hide, 5 delayed show, 6 and 7 click callbacks.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (descList != null && descList.size() > 0) {
                    // A new ad brings new text, so the old split lines and the counter are
                    // dropped; the next tick splits again.
                    clearDescList();
                }
                handleNewAd(msg);

                stopSwitchTimer();
                // Stop then start resets the rotation for the new ad; stop leaves switchPaused
                // set, so the first tick with several lines restarts the timer once more.
                startSwitchTimer();

                scheduleShowView();
            } else if (msg.what == 2) {
                // splitLines returns an empty list while the text view has no layout, so the split
                // is retried on later ticks.
                if (descList == null || descList.size() <= 0) {
                    // 初始化描述
                    descList = (ArrayList<String>)splitLines(switcherTextView);
                }
                if (descList != null && descList.size() > 0) {
                    ToolboxLogger.logDebug("BannerAdView", "mSwitcherCount:" + switcherCount + ",mDescStrList.size():" + descList.size());
                    switcherCount++;
                    if (descList.size() > 1) {
                        descSwitcher.setText(descList.get(switcherCount % descList.size()));
                        if (switchPaused) {
                            switchPaused = false;
                            startSwitchTimer();
                        }
                    } else {
                        // A single line needs no rotation, so ticks stop until the next ad
                        // restarts them.
                        stopSwitchTimer();
                    }
                }
            } else if (msg.what == 3) {
                ToolboxLogger.logDebug("BannerAdView", "refill ad");
                // The refill timer is removed before fetching restarts, so only the fetch timer
                // runs afterwards.
                stopRefillTimer();
                startAutoPlay();
            } else if (msg.what == 4) {
                // With shouldShow cleared, any pending show message 5 does nothing until
                // startAutoPlay sets it again.
                shouldShow = false;
                setVisibility(GONE); // 隐藏Banner
            } else if (msg.what == 5) {
                if (shouldShow)
                    setVisibility(VISIBLE);
            } else if (msg.what == 6) {
            } else if (msg.what == 7) {
            }
        };
    };

    // 更新Ad
    private void handleNewAd(Message message) {
        // 只留正在显示的广告, 新广告从它滑入; 更早的广告释放掉
        if (ads.size() > 1) {
            // For example [A, B] plus a new C becomes [B, C], and A is destroyed.
            ads.remove(0).destory();
            pagerAdapter.notifyDataSetChanged();
        }
        // obj is the cached DuNativeAd posted by FetchAdTask.
        ads.add((DuNativeAd)message.obj);
        pagerAdapter.notifyDataSetChanged();
        if (ads != null && ads.size() > 0) {
            DuNativeAd lastAd;
            //找到最后一个对象
            if (currentItemView != null && clickCallback != null) {
                // The newly added ad is registered on banner_rl of the last inflated page and gets
                // the click callback.
                lastAd = ads.get(ads.size() - 1);
                if (lastAd != null) {
                    lastAd.registerViewForInteraction(currentItemView.findViewById(R.id.banner_rl));
                    lastAd.setProcessClickCallback(clickCallback);
                }
            }
        }
        // Slides to the newest ad with the 3000 ms scroller set in setupPager; with [B, C] this is
        // index 1.
        viewPager.setCurrentItem(ads.size() - 1);
    }

    // 设置viewpager回调策略和参数
    private void setupPager() {
        // Resets pager and list; the adapter receives the outer ads list itself, so both always
        // see the same entries.
        viewPager.removeAllViews();
        ads.clear();
        pagerAdapter = new AdPagerAdapter(ads, viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        AdPageTransformer pageTransformer = new AdPageTransformer();
        viewPager.setPageTransformer(true, pageTransformer);
        // 3000 ms per page change, applied by replacing the ViewPager scroller.
        setScrollDuration(viewPager, 3000);
    }

    /**
     * The Class AdPagerAdapter.
     */
    private class AdPagerAdapter extends PagerAdapter implements OnClickListener {
        /**
         * Same list object as the outer ads field.
         */
        List<DuNativeAd> ads = null;
        ViewPager pager = null;

        /**
         * Instantiates a new ad pager adapter.
         *
         * @param ads the ads
         * @param pager the pager
         */
        AdPagerAdapter(List<DuNativeAd> ads, ViewPager pager) {
            this.ads = ads;
            this.pager = pager;
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages, so
            // removing the oldest ad leaves no stale page.
            return POSITION_NONE;
        }

        /**
         * Instantiate item.
         *
         * @param container the container
         * @param position the position
         * @return the object
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DuNativeAd nativeAd = ads.get(position);
            if (nativeAd != null) {
                // This method is the only place that assigns currentItemView, closeView and
                // descTextView, so those fields follow the latest inflated page.
                currentItemView = LayoutInflater.from(context).inflate(R.layout.duapps_ad_banner_item, null);
                RelativeLayout bgRl = (RelativeLayout)currentItemView.findViewById(R.id.banner_rl);
                // The style fields are read here, so changes from setBgStyle or setCloseStyle show
                // only on pages inflated afterwards.
                if (bgStyle == BannerStyle.STYLE_GREEN) {
                    bgRl.setBackgroundResource(R.drawable.banner_ad_green_bg_selector);
                } else {
                    bgRl.setBackgroundResource(R.drawable.banner_ad_bg_selector);
                }
                if (closeStyle == BannerCloseStyle.STYLE_TOP) {
                    closeView = (ImageView)currentItemView.findViewById(R.id.banner_close_top_iv);
                    closeView.setVisibility(VISIBLE);
                    currentItemView.findViewById(R.id.banner_close_bottom_iv).setVisibility(GONE);
                } else {
                    closeView = (ImageView)currentItemView.findViewById(R.id.banner_close_bottom_iv);
                    closeView.setVisibility(VISIBLE);
                    currentItemView.findViewById(R.id.banner_close_top_iv).setVisibility(GONE);
                }

                // 关闭事件
                closeView.setOnClickListener(closeClickListener);

                final ImageView iconView = (ImageView)currentItemView.findViewById(R.id.banner_icon);
                TextView titleTextView = (TextView)currentItemView.findViewById(R.id.banner_title);
                descTextView = (TextView)currentItemView.findViewById(R.id.banner_desc);
                TextView btnTextView = (TextView)currentItemView.findViewById(R.id.banner_btn);
                final View blurLayout = currentItemView.findViewById(R.id.banner_blur);
                // 设置滚动
                descTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                TextSwitcher descTextSwitcher = (TextSwitcher)currentItemView.findViewById(R.id.banner_desc_ts);
                ShimmerLJYFrameLayout shimmerLayout = (ShimmerLJYFrameLayout)currentItemView
                        .findViewById(R.id.banner_shimmer);
                shimmerLayout.setDuration(2000);
                shimmerLayout.setRepeatMode(ValueAnimator.RESTART);

                // 填充加载图片
                AdImageLoader.getInstance().loadImage(nativeAd.getIconUrl(), iconView, new AdImageLoadListener() {
                    @Override
                    public void onLoadStarted(String url, View v) {
                        // nothing
                    }

                    @Override
                    public void onLoadComplete(String url, View view, Bitmap bmp) {
                        iconView.setVisibility(VISIBLE);
                        //将icon进行模糊处理
                        blurLayout.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                                BitmapUtils.blur(bmp, AdStatusChecker.dp2px(context, 8.0F))));
                    }

                    @Override
                    public void onLoadFailed(String url, View view, int errorNo) {
                        iconView.setVisibility(GONE);
                    }

                });
                titleTextView.setText(nativeAd.getTitle());
                descTextView.setText(nativeAd.getShortDesc());
                btnTextView.setText(nativeAd.getCallToAction());

                // Also points the outer descSwitcher and switcherTextView at this page's switcher.
                setupDescSwitcher(descTextSwitcher, nativeAd.getShortDesc());

                shimmerLayout.startShimmerAnimation();

                shimmerLayout.setOnClickListener(this);

                currentItemView.setId(position);
                container.addView(currentItemView);
                return currentItemView;
            }
            // A null ad yields no page.
            return null;
        }

        @Override
        public void onClick(View v) {
            // 按钮所在的 shimmer 接住了点击: 交给页面 (banner_rl) 注册的广告
            ((View)v.getParent()).performClick();
        }
    }

    /**
     * Both hooks only post messages 6 and 7, whose branches in handleMessage are empty.
     */
    private DuClickCallback clickCallback = new DuClickCallback() {
        @Override
        public void onPreClick() {
            Message msg = Message.obtain();
            msg.what = 6;
            handler.sendMessage(msg);
        }

        @Override
        public void onFinish() {
            Message msg = Message.obtain();
            msg.what = 7;
            handler.sendMessage(msg);
        }
    };

    // 设置描述文字切换器
    private void setupDescSwitcher(TextSwitcher descSwitcher, final String desc) {
        // Stored for the handler, which sets its text on each tick.
        this.descSwitcher = descSwitcher;
        // ViewSwitcher asks the factory for two views, so switcherTextView ends as the second;
        // both start with the full description, one line at 8 dip.
        this.descSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                switcherTextView = new TextView(context);
                switcherTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                switcherTextView.setTextColor(getResources().getColor(R.color.banner_desc_text_color));
                switcherTextView.setMaxLines(1);
                switcherTextView.setText(desc);
                return switcherTextView;
            }
        });
        this.descSwitcher.setInAnimation(context, R.anim.banner_enter_bottom);
        this.descSwitcher.setOutAnimation(context, R.anim.banner_leave_top);
    }

    /**
     * 加载广告
     */
    public void load() {
        // Public entry point that starts or restarts polling; after onDestory it still builds a
        // missing pager but schedules nothing.
        startAutoPlay();
    }
    /**
     * 设置背景样式
     * @param bgStyle 
     */
    public void setBgStyle(BannerStyle bgStyle) {
        // A null argument throws NullPointerException from the switch; any other unlisted value
        // falls back to blue.
        switch (bgStyle) {
            case STYLE_BLUE:
                this.bgStyle = BannerStyle.STYLE_BLUE;
                break;
            case STYLE_GREEN:
                this.bgStyle = BannerStyle.STYLE_GREEN;
                break;
            default:
                this.bgStyle = BannerStyle.STYLE_BLUE;
                break;
        }
    }

    /**
     * 设置关闭按钮样式
     * @param closeStyle
     */
    public void setCloseStyle(BannerCloseStyle closeStyle) {
        // A null argument throws NullPointerException from the switch; any other unlisted value
        // falls back to the bottom button.
        switch (closeStyle) {
            case STYLE_TOP:
                this.closeStyle = BannerCloseStyle.STYLE_TOP;
                break;
            case STYLE_BOTTOM:
                this.closeStyle = BannerCloseStyle.STYLE_BOTTOM;
                break;
            default:
                this.closeStyle = BannerCloseStyle.STYLE_BOTTOM;
                break;
        }
    }

    // 启动自动获取广告
    private synchronized void startAutoPlay() {
        ToolboxLogger.logDebug("BannerAdView", "autoPlay");
        // A fresh start allows one retry again and lets the banner be shown.
        retryCount = 0;
        shouldShow = true;
        // Covers the cached case in initAd, where the pager was not built.
        if (viewPager == null || pagerAdapter == null) {
            initViewPager();
            setupPager();
        }
        refreshInterval = SharedPrefsUtils.getBannerRefreshInterval(context);
        // 如果已经销毁了那么不抓取广告了
        if (destroyed) {
            return;
        }
        // Any previous fetch executor is shut down first, so one polling thread runs at a time.
        stopFetchTimer();
        fetchExecutor = Executors.newScheduledThreadPool(1);
        // First poll after 3000 ms, then refreshInterval ms between the end of one poll and the
        // start of the next.
        fetchExecutor.scheduleWithFixedDelay(new FetchAdTask(), 3000L,
                refreshInterval, TimeUnit.MILLISECONDS);
    }

    /**
     *拉取广告
     */
    private class FetchAdTask implements Runnable {
        @Override
        public void run() {
            if (nativeAd == null) {
                ToolboxLogger.logDebug("BannerAdView", "nativeAd==null");
            }
            // 广告抓取成功
            if (nativeAd != null && nativeAd.isHasCached()) {
                // A hit resets the retry budget.
                retryCount = 0;
                DuNativeAd cache = nativeAd.getCacheAd();
                if (cache != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = cache;
                    handler.sendMessage(msg);
                }
            } else if (retryCount < 1 && nativeAd != null) {
                // 抓取失败
                ToolboxLogger.logDebug("BannerAdView", "拉取广告");
                retryCount++;
                nativeAd.fill();
            } else if (nativeAd != null) {
                // Shutting down from inside its own running task lets this run finish, and the
                // periodic poll is not scheduled again.
                stopFetchTimer();
                stopSwitchTimer(); // desc停止切换
                synchronized (BannerAdView.this) { // 与主线程的 onDestory 互斥
                    // 如果已经销毁了那么不抓取广告了
                    if (destroyed) {
                        return;
                    }
                    // 开启延迟重试策略
                    if (refillExecutor == null) {
                        ToolboxLogger.logDebug("BannerAdView", "没有广告了，半小时后再拉取");
                        refillExecutor = Executors.newScheduledThreadPool(1);
                        // First refill tick after 1800000 ms (30 minutes), then every 30 minutes
                        // after each run ends.
                        refillExecutor.scheduleWithFixedDelay(new RefillAdTask(),
                                1800000L, 1800000L,
                                TimeUnit.MILLISECONDS);
                    }
                }
                // Reached only when not destroyed; the hide itself runs on the handler.
                Message msg = Message.obtain();
                msg.what = 4; // 隐藏Banner
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 切换Banner描述文字
     */
    private class SwitchTextTask implements Runnable {
        @Override
        public void run() {
            // Each tick posts message 2 after a further 2000 ms, so with the 0 ms start the first
            // line change comes about 2 s after startSwitchTimer.
            handler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    /**
     * 重新抓取广告
     */
    private class RefillAdTask implements Runnable {
        @Override
        public void run() {
            // Message 3 arrives 2000 ms after each refill tick.
            handler.sendEmptyMessageDelayed(3, 2000);
        }
    }

    // 获取可以滚动的文字列表
    private List<String> splitLines(TextView textView) {
        List<String> lines = new ArrayList<String>();
        // The layout is null until the view is laid out, which gives an empty list.
        Layout layout = textView.getLayout();
        int lineCount = textView.getLineCount();
        StringBuilder text = new StringBuilder(textView.getText().toString());
        if (layout == null || text == null)
            return lines;
        // Each entry is the text between one line's start and end offsets as laid out, so a
        // description wrapped into two lines gives two entries.
        for (int i = 0; i < lineCount; i++)
            lines.add(text.subSequence(layout.getLineStart(i), layout.getLineEnd(i))
                    .toString());
        return lines;
    }

    // 设置viewpager切换时间
    private void setScrollDuration(ViewPager viewPager, int value) {
        try {
            // Replaces ViewPager's private mScroller by reflection; if the field is missing or
            // inaccessible the stack trace is printed and the default scroller stays.
            Field declaredField = ViewPager.class.getDeclaredField("mScroller");
            declaredField.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(viewPager.getContext(),
                    new OvershootInterpolator(0.6F));
            declaredField.set(viewPager, scroller);
            scroller.setScrollDuration(value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // 设置关闭按钮监听
    private View.OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the close, posts the hide to run later on the handler, then stops all three
            // timers through onDestory.
            StatsReporter.reportClose(context, placementId);
            // 隐藏
            Message message = Message.obtain();
            message.what = 4;
            handler.sendMessage(message);
            // 销毁
            onDestory();
        }
    };

    // 设置延迟显示
    private void scheduleShowView() {
        // Shows the banner 3000 ms later, and only if no hide has cleared shouldShow in the
        // meantime.
        Message message = Message.obtain();
        message.what = 5;
        handler.sendMessageDelayed(message, 3000L);
    }

    // 启动描述切换
    private synchronized void startSwitchTimer() {
        // Replaces any running switch executor; switchPaused is not cleared here.
        if (switchExecutor != null) {
            switchExecutor.shutdown();
            switchExecutor = null;
        }
        // 如果已经销毁了那么就不开启了
        if (destroyed) {
            return;
        }
        switchExecutor = Executors.newScheduledThreadPool(1);
        // SwitchTextTask first runs at once, then 3000 ms after each run ends.
        switchExecutor.scheduleWithFixedDelay(new SwitchTextTask(), 0, 3000, TimeUnit.MILLISECONDS);
    }

    // 清空desc
    private void clearDescList() {
        // Called only when descList is non-empty, which means splitLines has run and descSwitcher
        // and switcherTextView are set.
        descList.clear();
        descList = null;
        descSwitcher.setText("");
        switcherTextView.setText("");
        switcherCount = 0;
    }

    // 销毁BannerAdView
    public synchronized void onDestory() {
        // 标志已经销毁
        destroyed = true;
        // 关闭fetch定时器
        stopFetchTimer();
        // 关闭描述定时器
        stopSwitchTimer();
        // 关闭重试定时器
        stopRefillTimer();
    }

    // 停止重试定时器
    private synchronized void stopRefillTimer() {
        // Shutdown stops future periodic runs; clearing the field lets FetchAdTask create a new
        // refill executor later.
        if (refillExecutor != null) {
            refillExecutor.shutdown();
            refillExecutor = null;
        }
    }

    // 停止fetch定时器
    private synchronized void stopFetchTimer() {
        // Synchronized like the start methods, so a stop on the fetch thread and a start on the
        // main thread do not interleave.
        if (fetchExecutor != null) {
            fetchExecutor.shutdown();
            fetchExecutor = null;
        }
    }

    // 停止切换描述定时器
    private synchronized void stopSwitchTimer() {
        // 标识暂停
        switchPaused = true;
        // switchPaused is set even when no executor was running.
        if (switchExecutor != null) {
            switchExecutor.shutdown();
            switchExecutor = null;
        }
    }
}
