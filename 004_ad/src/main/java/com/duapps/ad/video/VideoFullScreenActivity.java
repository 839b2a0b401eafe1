/*
 * Plays a video ad that is already cached on disk. onCreate looks up the NativeAdParcel named by
 * the "adData" extra, builds the player, progress line, skip control and an icon, title and button
 * bar in code, and starts playback. Player state and position callbacks drive the progress line
 * and the skip control, and they post events twice: once with the parcel and once with an
 * EventPayload snapshot. The shared completed flag stops start, end and key-point events after the
 * first completion, and onDestroy releases the player.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duapps.ad.video.views.RoundImageView;
import com.duapps.ad.video2.AdStatusChecker;
import com.duapps.ad.video2.CacheManager;
import com.duapps.ad.video2.CountdownSkipView;
import com.duapps.ad.video2.EventReporter;
import com.duapps.ad.video2.NativeAdParcel;
import com.duapps.ad.video2.PlaybackPositionListener;
import com.duapps.ad.video2.PlayerState;
import com.duapps.ad.video2.PlayerStateListener;
import com.duapps.ad.video2.ProgressLineView;
import com.duapps.ad.video2.VideoAdRegistry;
import com.duapps.ad.video2.VideoPlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 全屏播放 download 渠道缓存好的视频; 播放事件发到事件总线 (65281+pid, 1048563+pid)
 */
public class VideoFullScreenActivity extends Activity {
    private NativeAdParcel parcel;
    private VideoPlayerView playerView;
    private boolean forceWatching;
    private boolean completed;
    private int keyPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parcel must already be registered in VideoAdRegistry under the key passed as
        // "adData"; an unknown key leaves parcel null.
        parcel = VideoAdRegistry.getInstance().adsByKey.get(getIntent().getStringExtra("adData"));
        File file = parcel == null ? null : CacheManager.getInstance().getCachedFile(parcel.videoCacheKey);
        // This covers both a missing parcel and a video absent from the CacheManager cache, so the
        // rest of onCreate can dereference parcel and file.
        if (file == null) {
            finish();
            return;
        }
        // The orientation changes only when the extra is present; otherwise the activity keeps its
        // default.
        if (getIntent().hasExtra("predefinedOrientation")) {
            setRequestedOrientation(getIntent().getIntExtra("predefinedOrientation", 0));
        }
        forceWatching = getIntent().getBooleanExtra("FORCE_WATCHING", false);
        // Muted defaults to true, so without the extra the player starts at volume 0.
        final boolean muted = getIntent().getBooleanExtra("MUTE_DEFAULT", true);

        FrameLayout root = new FrameLayout(this);
        playerView = new VideoPlayerView(this);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        final ProgressLineView progressView = new ProgressLineView(this);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdStatusChecker.dp2px(this, 2), Gravity.BOTTOM));
        final CountdownSkipView skipView = new CountdownSkipView(this);
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(AdStatusChecker.dp2px(this, 72), AdStatusChecker.dp2px(this, 28), Gravity.TOP | Gravity.END);
        skipParams.setMargins(0, AdStatusChecker.dp2px(this, 12), AdStatusChecker.dp2px(this, 12), 0);
        root.addView(skipView, skipParams);
        // With forced watching the skip control starts disabled; the completion branch below
        // enables it.
        skipView.setSkip(!forceWatching);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When watching is not forced, a click closes at once; when it is forced, a click
                // closes only after playback has completed.
                if (!forceWatching || completed) {
                    finish();
                }
            }
        });
        // 底部: 图标, 标题, 按钮
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        RoundImageView icon = new RoundImageView(this);
        bar.addView(icon, new LinearLayout.LayoutParams(AdStatusChecker.dp2px(this, 48), AdStatusChecker.dp2px(this, 48)));
        ImageLoader.getInstance().displayImage(parcel.iconUrl, icon);
        TextView title = new TextView(this);
        title.setText(parcel.title);
        title.setPadding(AdStatusChecker.dp2px(this, 8), 0, AdStatusChecker.dp2px(this, 8), 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button cta = new Button(this);
        cta.setText(parcel.callToAction);
        bar.addView(cta);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        barParams.setMargins(AdStatusChecker.dp2px(this, 12), 0, AdStatusChecker.dp2px(this, 12), AdStatusChecker.dp2px(this, 24));
        root.addView(bar, barParams);
        setContentView(root);
        // Each click on the call-to-action button posts both "RVC" and "RVCC" through the listener
        // given to the parcel's bindView.
        parcel.bindView(cta, new NativeAdParcel.ClickListener() {
            @Override
            public void onClick() {
                post(65281, "RVC", parcel);
                post(1048563, "RVCC", payload(muted));
            }
        });

        playerView.setRequestedVolume(muted ? 0f : 1f);
        playerView.setVideoStateChangeListener(new PlayerStateListener() {
            @Override
            public void onStateChanged(PlayerState state, PlayerState targetState) {
                // A STARTED state that arrives after completion posts nothing.
                if (state == PlayerState.STARTED && !completed) {
                    post(65281, "RVS", parcel);
                    post(1048563, "RVS", payload(muted));
                } else if (state == PlayerState.PLAYBACK_COMPLETED && !completed) {
                    // Set before posting, so a repeated PLAYBACK_COMPLETED is ignored and later
                    // key points and start events are suppressed.
                    completed = true;
                    post(65281, "RVE", parcel);
                    post(1048563, "RVE", payload(muted));
                    progressView.setProgress(100);
                    skipView.setSkip(true);
                } else if (state == PlayerState.ERROR) {
                    finish();
                }
            }
        });
        playerView.setPositionCallback(new PlaybackPositionListener() {
            @Override
            public void onPositionChanged(final int position, final int duration) {
                // runOnUiThread moves the view updates onto the main thread, running them
                // immediately if already there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress(position * 100 / duration);
                        // 播放到 1/4, 1/2, 3/4 时上报关键点
                        int quarter = position * 4 / duration;
                        // Integer math: position 15000 of 40000 gives 60000/40000 = 1, so the
                        // first key point fires at a quarter. keyPoint only rises, so each of 1, 2
                        // and 3 is posted at most once, and 4, the end, never is.
                        if (quarter > keyPoint && quarter < 4 && !completed) {
                            keyPoint = quarter;
                            post(1048563, "PKP", payload(muted));
                        }
                        if (forceWatching) {
                            // The second argument is the remaining whole seconds: 40000 ms at
                            // position 15000 gives 25.
                            skipView.update(position * 100 / duration, (duration - position) / 1000);
                        }
                    }
                });
            }
        });
        // Posted before setup and start, so "RAC" precedes any start event.
        post(65281, "RAC", parcel);
        playerView.setup(Uri.fromFile(file));
        playerView.start();
    }

    private EventReporter.EventPayload payload(boolean muted) {
        EventReporter.EventPayload payload = new EventReporter.EventPayload();
        payload.target = parcel;
        payload.autoPlay = muted;
        payload.fullscreen = true;
        payload.duration = playerView.getDuration();
        payload.position = playerView.getCurrentPosition();
        // Progress is a 0..1 fraction, for example 15000/40000 = 0.375, and it falls back to 0
        // while the duration is not positive.
        payload.progress = payload.duration > 0 ? (float) payload.position / payload.duration : 0f;
        return payload;
    }

    private void post(int event, String what, Object data) {
        // Adds the parcel's placementId to the base code, so each placement posts on its own
        // codes; base 65281 with placement 5 posts on 65286.
        EventReporter.instance.notifyListenersAsync(event + parcel.placementId, what, data);
    }

    @Override
    protected void onDestroy() {
        // Skips the early-finish paths of onCreate, where playerView was never created, so only a
        // screen that got as far as the player releases it and posts "RAD".
        if (parcel != null && playerView != null) {
            playerView.release();
            post(65281, "RAD", parcel);
        }
        super.onDestroy();
    }
}
