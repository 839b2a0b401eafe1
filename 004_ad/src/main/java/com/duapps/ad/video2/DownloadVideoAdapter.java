/*
 * Wraps a cached native ad parcel and plays its downloaded video in VideoFullScreenActivity.
 * isReady gates show: the impression limit must allow it, the parcel must be present with layout
 * TYPE_THREE, and its cached video file must exist and be larger than 50000 bytes. When these
 * checks fail, show calls VideoAdSdk.warmUp instead of launching anything.
 */
package com.duapps.ad.video2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.duapps.ad.video.VideoFullScreenActivity;

import java.io.File;

public class DownloadVideoAdapter extends BaseCachedAd {

    private static final String TAG = DownloadVideoAdapter.class.getSimpleName();
    private NativeAdParcel dataInfo;
    private final int placementId;

    @Override
    public final String getChannel() {
        return "download";
    }

    @Override
    public final boolean isReady() {
        if (!AdLimitChecker.isWithinImplLimit(VideoAdSdk.getContext())) {
            return false;
        }
        if (dataInfo == null || dataInfo.layoutType != NativeAdParcel.AdLayoutType.TYPE_THREE) {
            return false;
        }
        File file = CacheManager.getInstance().getCachedFile(dataInfo.videoCacheKey);
        // The size check is strict: a 50000-byte file fails and a 50001-byte file passes.
        if (file == null || !file.exists() || file.length() <= 50000) {
            return false;
        }
        return true;
    }

    public DownloadVideoAdapter(final NativeAdParcel dataInfo, final int placementId) {
        this.dataInfo = dataInfo;
        this.placementId = placementId;
    }

    @Override
    public final boolean release() {
        // After release, isReady always returns false, so show only warms up the SDK.
        dataInfo = null;
        return true;
    }

    @Override
    public final void show(Context context, int sid) {
        if(isReady()) {
            VideoAdSdk.getContext();
            AdConfig config = AdConfig.load(sid);
            Intent intent = new Intent(VideoAdSdk.getContext(), VideoFullScreenActivity.class);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(VideoAdSdk.getContext() instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Sensor-landscape is requested only when the device is currently landscape; otherwise
            // the activity gets no orientation extra.
            if (VideoAdSdk.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                intent.putExtra("predefinedOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            // Only the parcel's key is passed; the activity looks up the data by that key.
            intent.putExtra("adData", dataInfo.getKey());
            // Whether the user must watch is read from the placement's config for the download
            // channel.
            intent.putExtra("FORCE_WATCHING", config.isForced("download"));
            intent.putExtra("MUTE_DEFAULT", PrefsStore.getBoolean("MUTE_DEFAULT"));
            VideoAdSdk.getContext().startActivity(intent);
        }else {
            VideoAdSdk.warmUp();
        }

    }
}
