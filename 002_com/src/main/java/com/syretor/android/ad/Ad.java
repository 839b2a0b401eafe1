/*
 * Holds one loaded ad: its texts, the paths of its cached image files, its click URL and lists of
 * click and impression callback URLs. displayIcon, displayImage and displayAdChoicesIcon decode
 * those files into views, and displayIcon and displayImage hide the view when a file is missing
 * and visible mode is on. registerView attaches one shared click listener that opens the ad URL,
 * fires the click callbacks on a new thread, and calls onClick to count the click and notify the
 * listener. recordImpression counts a show once per instance. onDestroy detaches the click
 * listeners and releases the image files through ImageCacheManager.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syretor.android.ad.config.AdPreferences;
import com.syretor.android.ad.http.HttpClient;
import com.syretor.android.ad.loader.BaseAdLoader;
import com.syretor.android.ad.loader.GlobalAdTracker;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载到的一条广告。API 渠道的广告由这里显示缓存的图片、处理点击和展示回调;
 * SDK 渠道的子类覆盖显示和注册 View 的方法。
 */
public abstract class Ad {

    public interface OnAdClickListener {
        void onClicked(Ad ad);
    }

    private final Context context;
    /**
     * Set once in the constructor; when false, recordImpression also adds to the source's quota.
     */
    private final boolean isWeigh;
    private String adPosition;
    private String adSourceId;

    private String title;
    private String description;
    private String callToAction;
    private String iconPath;
    private String imgPath;
    private String adChoicesTxt;
    private String adChoicesClickUrl;
    private String adChoicesPath;
    private String adClickUrl;
    private final ArrayList<String> adClickedCallbackUrls = new ArrayList<>();
    private final ArrayList<String> adShownCallbackUrls = new ArrayList<>();

    /**
     * Read only by displayFile: when true, a missing image also hides its ImageView.
     */
    private boolean visible;
    /**
     * Set by the first recordImpression call so that later calls do nothing.
     */
    private boolean impressionRecorded;
    private OnAdClickListener onAdClickListener;
    /**
     * The views that currently carry this ad's click listener; each registerView replaces them and
     * unregisterViews clears them.
     */
    private final ArrayList<View> registeredViews = new ArrayList<>();

    /**
     * @param isWeigh 来自按权重选中的渠道; 否则来自配额渠道, 展示时消耗配额
     */
    public Ad(BaseAdLoader loader, boolean isWeigh) {
        // Application context, also used by openUrl to start activities, which is why that intent
        // gets FLAG_ACTIVITY_NEW_TASK.
        this.context = loader.getContext().getApplicationContext();
        this.isWeigh = isWeigh;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setAdChoicesTxt(String adChoicesTxt) {
        this.adChoicesTxt = adChoicesTxt;
    }

    public void setAdChoicesClickUrl(String adChoicesClickUrl) {
        this.adChoicesClickUrl = adChoicesClickUrl;
    }

    public void setAdChoicesPath(String adChoicesPath) {
        this.adChoicesPath = adChoicesPath;
    }

    public void setAdClickUrl(String adClickUrl) {
        this.adClickUrl = adClickUrl;
    }

    public void addAdClickedCallbackUrl(String url) {
        adClickedCallbackUrls.add(url);
    }

    public void addAdShownCallbackUrl(String url) {
        adShownCallbackUrls.add(url);
    }

    /**
     * Returns the list field itself, so changes made by the caller affect the callbacks sent
     * later.
     */
    public List<String> getAdShownCallbackUrls() {
        return adShownCallbackUrls;
    }

    /**
     * These two values key every tracker, database and preference count made by onClick and
     * recordImpression.
     */
    public void setAdSourceInfo(String adPosition, String adSourceId) {
        this.adPosition = adPosition;
        this.adSourceId = adSourceId;
    }

    public void setOnAdClickListener(OnAdClickListener listener) {
        this.onAdClickListener = listener;
    }

    /**
     * "Harsh"模式: 内容为空的控件被隐藏
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * 同一条广告的标识, 用来去掉重复的广告
     */
    public String getUniqueKey() {
        // Null fields appear as the text "null": title "A", no description and call to action "Go"
        // give "A\nnull\nGo".
        return getTitle() + "\n" + getDescription() + "\n" + getCallToAction();
    }

    public boolean displayIcon(ImageView imageView) {
        return displayFile(imageView, iconPath);
    }

    /**
     * The radius is not used here; the icon is shown exactly as displayIcon(ImageView) shows it.
     */
    public boolean displayIcon(ImageView imageView, float radius) {
        return displayIcon(imageView);
    }

    public boolean displayImage(ImageView imageView) {
        return displayFile(imageView, imgPath);
    }

    private boolean displayFile(ImageView imageView, String path) {
        // An empty path and a file that fails to decode both take the failure branch.
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            imageView.setImageBitmap(null);
            // The old image is cleared in both modes, but the view is hidden only in visible mode.
            if (isVisible()) {
                imageView.setVisibility(View.GONE);
            }
            return false;
        }
        imageView.setImageBitmap(bitmap);
        // Shown again in case an earlier call with a missing file hid it.
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    public boolean displayAdChoicesIcon(Context context, FrameLayout adChoicesLayout) {
        // Cleared first so that repeat calls do not stack icons and a failed call leaves the
        // layout empty.
        adChoicesLayout.removeAllViews();
        Bitmap bitmap = TextUtils.isEmpty(adChoicesPath) ? null : BitmapFactory.decodeFile(adChoicesPath);
        if (bitmap == null) {
            return false;
        }
        // 图标旁边显示 AdChoices 文字
        TextView iconView = new TextView(context);
        iconView.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(context.getResources(), bitmap), null, null, null);
        iconView.setText(adChoicesTxt);
        // Clicking the icon opens the AdChoices URL; an empty URL does nothing.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(adChoicesClickUrl);
            }
        });
        adChoicesLayout.addView(iconView);
        return true;
    }

    public void registerView(View view) {
        registerView(view, null);
    }

    /**
     * 点击 clickableViews (为空时点击 view) 打开广告链接
     */
    public void registerView(View view, List<View> clickableViews) {
        // Views registered earlier lose their listener first, so only the latest set responds to
        // clicks.
        unregisterViews();
        if (clickableViews == null || clickableViews.isEmpty()) {
            registeredViews.add(view);
        } else {
            registeredViews.addAll(clickableViews);
        }
        // One listener is shared by all registered views, and every click repeats the whole
        // sequence with no limit on repeat clicks.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdUtils.log("ad clicked(title: %s)", new Object[]{getTitle()});
                openUrl(adClickUrl);
                sendCallbacks(adClickedCallbackUrls);
                Ad.this.onClick();
            }
        };
        for (View clickable : registeredViews) {
            clickable.setOnClickListener(clickListener);
        }
    }

    protected void unregisterViews() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    /**
     * 广告被点击: 统计并通知加载者
     */
    public void onClick() {
        // Counted both in the global tracker and in the per-position, per-source database.
        GlobalAdTracker.getInstance().onAdClicked(adPosition, adSourceId);
        AdConfigDatabase.getInstance(context).incrementClickCount(adPosition, adSourceId);
        if (onAdClickListener != null) {
            onAdClickListener.onClicked(this);
        }
    }

    /**
     * 广告展示了: 统计, 消耗配额, 发送展示回调; 每条广告只记录一次
     */
    public void recordImpression() {
        if (impressionRecorded) {
            return;
        }
        impressionRecorded = true;
        GlobalAdTracker.getInstance().onAdImpression(adPosition, adSourceId);
        AdConfigDatabase.getInstance(context).incrementShowCount(adPosition, adSourceId);
        // Quota is used only by ads from quota sources, as chosen by isWeigh in the constructor.
        if (!isWeigh) {
            AdPreferences.getInstance().incrementQuota(adPosition, adSourceId);
        }
        // The load count is keyed by position alone, so it is shared by all sources of that
        // position.
        AdPreferences.getInstance().incrementLoadCount(adPosition);
        adShownCallback();
    }

    /**
     * Not guarded like recordImpression, so calling it directly sends the impression callbacks
     * again each time.
     */
    public void adShownCallback() {
        sendCallbacks(adShownCallbackUrls);
    }

    private void sendCallbacks(final List<String> urls) {
        if (urls.isEmpty()) {
            return;
        }
        // A copy is taken so the thread walks a fixed list even if URLs are added meanwhile.
        final ArrayList<String> targets = new ArrayList<>(urls);
        // A new thread per call. The URLs are requested in order, and a failure (including a
        // non-200 status) is logged and the rest are still sent.
        new Thread() {
            @Override
            public void run() {
                for (String url : targets) {
                    try {
                        HttpClient.get(url, null);
                    } catch (Exception e) {
                        AdUtils.log("callback %s exception: %s", new Object[]{url, e.getMessage()});
                    }
                }
            }
        }.start();
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If starting the activity throws, for example when no app can open the URL, the error
            // is only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            AdUtils.log("open %s exception: %s", new Object[]{url, e.getMessage()});
        }
    }

    public void onDestroy() {
        unregisterViews();
        releaseFile(iconPath);
        releaseFile(imgPath);
        releaseFile(adChoicesPath);
        // The paths are cleared so later display calls take the failure branch instead of decoding
        // released files.
        iconPath = null;
        imgPath = null;
        adChoicesPath = null;
    }

    private void releaseFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            ImageCacheManager.releaseImage(path);
        }
    }
}
