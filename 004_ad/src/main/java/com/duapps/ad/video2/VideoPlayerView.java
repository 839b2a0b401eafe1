/*
 * Plays one video URI through a MediaPlayer rendered onto this TextureView and reports its
 * progress. Two states drive it: currentState is what the player has reached, and targetState is
 * what the caller asked for. A start() requested early is therefore carried out later by
 * onPrepared or onSurfaceTextureAvailable, once both preparation and the surface are ready.
 * setup() prepares asynchronously; start() begins playback and a Timer that feeds the position
 * listener; release() tears the player down but keeps the position for a resume. It also
 * implements MediaPlayerControl so a MediaController can drive it in full-screen mode.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerView extends TextureView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    private static final String TAG = VideoPlayerView.class.getSimpleName();

    /**
     * Null before setup, after release and after a failed setup; when it is null, start() rebuilds
     * it through setup().
     */
    MediaPlayer mediaPlayer;
    /**
     * Called from the Timer's background thread, not the UI thread.
     */
    PlaybackPositionListener positionCallback;

    /**
     * Position report period in ms; the first report comes after a fifth of it, 200 ms by default.
     */
    private long updateIntervalMs = 1000;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private long initialBufferTime;
    private Uri uri;
    private PlayerState currentState = PlayerState.IDLE;
    private PlayerState targetState = PlayerState.IDLE;
    /**
     * Pending seek in ms. start() applies it, release() fills it for a later resume,
     * onSeekComplete and onCompletion clear it, and onPrepared zeroes it when it is at or past the
     * duration.
     */
    private int seekPosition = 0;
    private Timer positionTimer;
    private PlayerStateListener stateListener;
    /**
     * Remembered so that onPrepared can apply it; the default of 0 leaves audio silent until
     * changed.
     */
    private float volume = 0;
    private MediaMetadataRetriever metadataRetriever;
    private View controlsAnchorView;
    /**
     * Built once from the SurfaceTexture and reused by each new player until the texture is
     * destroyed.
     */
    private Surface surface;

    private boolean fullScreen = false;
    private MediaController mediaController;
    private int previousPosition = 0;
    /**
     * When true, both touch listeners consume touches without toggling the controls.
     */
    private boolean touchLocked = false;
    /**
     * A random decimal string between 0 and 9999999; two views can draw the same value.
     */
    private final String uniqueId = String.valueOf(new Random().nextInt(10000000));

    public VideoPlayerView(Context context) {
        super(context);
    }

    public Uri getUri() {
        return uri;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Does nothing when no timer exists. cancel stops future runs, purge drops cancelled tasks,
     * and nulling the field lets start() create a fresh Timer.
     */
    public final void cancelPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer.purge();
            positionTimer = null;
        }
    }

    public void setPositionCallback(PlaybackPositionListener playbackPositionListener) {
        this.positionCallback = playbackPositionListener;
    }

    /**
     * Listeners hear only real transitions; setting the current state again is silent.
     */
    private void setVideoState(PlayerState playerState) {
        if (playerState != this.currentState) {
            this.currentState = playerState;
            if (stateListener != null) {
                stateListener.onStateChanged(playerState, targetState);
            }
        }
    }

    /**
     * seekTo uses this to choose between seeking now and only storing the position; BUFFERING
     * counts as not playable.
     */
    private boolean isInPlayableState() {
        if (currentState == PlayerState.PREPARED || currentState == PlayerState.STARTED || currentState == PlayerState.PAUSED
                || currentState == PlayerState.PLAYBACK_COMPLETED) {
            return true;
        }
        return false;
    }

    /**
     * Returns null whenever no retriever exists, which is the case for asset URIs and after
     * release(); timeUs is in microseconds, as MediaMetadataRetriever expects.
     */
    public final Bitmap captureFrame(int timeUs, int option) {
        if (metadataRetriever != null) {
            "get frame at ----> ".concat(String.valueOf(timeUs));
            VideoAdSdk.warmUp();
            return metadataRetriever.getFrameAtTime(timeUs, option);
        }
        return null;
    }

    public void setup(Uri uri) {
        this.uri = uri;
        MediaPlayer mediaPlayer;
        // An existing player is reset and detached from the surface so it can take a new data
        // source; otherwise a fresh player is made.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.setSurface(null);
            mediaPlayer = this.mediaPlayer;
        } else {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // A URI without a scheme makes getScheme() return null, and the resulting
            // NullPointerException lands in the outer catch as ERROR.
            if (uri.getScheme().equals("asset")) {
                AssetFileDescriptor descriptor = null;
                try {
                    descriptor = getContext().getAssets().openFd(uri.getPath().substring(1));
                    long startOffset = descriptor.getStartOffset();
                    long length = descriptor.getLength();
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), startOffset, length);
                } catch (IOException | SecurityException e) {
                    "Failed to open assets ".concat(String.valueOf(e));
                    VideoAdSdk.warmUp();
                    setVideoState(PlayerState.ERROR);
                } finally {
                    if (descriptor != null) {
                        try {
                            descriptor.close();
                        } catch (IOException e) {
                            "Unable to close".concat(String.valueOf(e));
                            VideoAdSdk.warmUp();
                        }
                    }
                }
            } else {
                mediaPlayer.setDataSource(getContext(), uri);
                // The frame retriever exists only for non-asset sources; the previous one is
                // released before it is replaced.
                if (metadataRetriever != null) {
                    metadataRetriever.release();
                }
                metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(getContext(), uri);
            }
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.prepareAsync();
            // Attaches the surface now if the texture already exists; otherwise
            // onSurfaceTextureAvailable attaches it later.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            this.mediaPlayer = mediaPlayer;
            setVideoState(PlayerState.PREPARING);
        } catch (Exception e) {
            setVideoState(PlayerState.ERROR);
            mediaPlayer.release();
            this.mediaPlayer = null;
            AdLogger.error(TAG, "Cannot prepare media player with SurfaceTexture: ", e);
        }
        // Registered on every call, including after a failure, so texture events keep reaching
        // this view.
        setSurfaceTextureListener(this);
    }

    public void start() {
        // The target is recorded first so that if playback cannot begin yet, onPrepared or
        // onSurfaceTextureAvailable calls start() again.
        targetState = PlayerState.STARTED;
        if (mediaPlayer == null) {
            setup(uri);
            return;
        }
        // Playback starts only with an available texture and a finished preparation; otherwise
        // only the target and the timer are set.
        if (isAvailable() && currentState != PlayerState.PREPARING) {
            mediaPlayer.start();
            setVideoState(PlayerState.STARTED);
        }
        if (seekPosition > 0 && currentState != PlayerState.PREPARING) {
            mediaPlayer.seekTo(seekPosition);
        }
        if (positionTimer != null) {
            cancelPositionTimer();
        }
        // A new Timer is made on every call, even when playback did not start. Its task reports
        // only while the player is playing, first at 200 ms and then every 1000 ms.
        this.positionTimer = new Timer();
        this.positionTimer.scheduleAtFixedRate(new TimerTask() {
            public final void run() {
                if (positionCallback != null && mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            int duration = mediaPlayer.getDuration();
                            // Once the position reaches the duration, the task cancels itself; the
                            // Timer thread stays until cancelPositionTimer().
                            if (currentPosition >= duration) {
                                cancel();
                            } else {
                                positionCallback.onPositionChanged(currentPosition, duration);
                            }
                        }
                    } catch (Exception e) {
                        // Catching here keeps an exception from ending the Timer thread and, with
                        // it, all later reports.
                        e.printStackTrace();
                    }
                }
            }
        }, (this.updateIntervalMs / 5), this.updateIntervalMs);
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public final void release() {
        // A target of IDLE stops the surface and prepare callbacks from restarting playback.
        targetState = PlayerState.IDLE;
        if (mediaPlayer != null) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            // Keeps the position for a resume; for example, releasing at 12000 ms means the next
            // prepared start() seeks back to 12000.
            if (currentPosition > 0) {
                seekPosition = currentPosition;
            }
            cancelPositionTimer();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            if (mediaController != null) {
                mediaController.hide();
                mediaController.setEnabled(false);
            }
        }
        if (metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (java.io.IOException ignored) {
            }
            metadataRetriever = null;
        }
        // Ends in IDLE whether or not a player existed.
        setVideoState(PlayerState.IDLE);
    }

    public void pause() {
        if (mediaPlayer == null) {
            setVideoState(PlayerState.IDLE);
        } else if (canPause()) {
            mediaPlayer.pause();
            if (currentState != PlayerState.PLAYBACK_COMPLETED) {
                setVideoState(PlayerState.PAUSED);
            }
        }
    }

    public void seekTo(int position) {
        // If not yet playable, it just stores the position for start(). If playable, only 0 <
        // position < duration is applied, so with a 30000 ms video both 0 and 30000 are ignored.
        if (mediaPlayer == null || !isInPlayableState()) {
            seekPosition = position;
        } else if (position < getDuration() && position > 0) {
            previousPosition = getCurrentPosition();
            seekPosition = position;
            mediaPlayer.seekTo(position);
        }
    }

    public void setVideoStateChangeListener(PlayerStateListener playerStateListener) {
        this.stateListener = playerStateListener;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        new StringBuilder("onSurfaceTextureAvailable-> w&h:").append(width).append(",").append(height);
        VideoAdSdk.warmUp();
        if (surface == null) {
            surface = new Surface(surfaceTexture);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
            // Covers preparation finishing before the texture: onPrepared skipped start() because
            // isAvailable() was false, so start() happens here.
            if (targetState == PlayerState.STARTED && currentState == PlayerState.PREPARED) {
                start();
            }
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        new StringBuilder("onSurfaceTextureSizeChanged-> w&h:").append(width).append(",").append(height);
        VideoAdSdk.warmUp();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        VideoAdSdk.warmUp();

        // Surface and player are torn down with the texture; returning true lets the TextureView
        // release the SurfaceTexture itself.
        if (surface != null) {
            surface.release();
            surface = null;
        }

        release();
        // Set after release(), which had made it IDLE, to record that playback is still wanted;
        // the saved seekPosition lets a later start() resume there.
        targetState = PlayerState.STARTED;

        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        "onBufferingUpdate : ".concat(String.valueOf(percent));
        VideoAdSdk.warmUp();
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion stops position reports and clears any pending seek, so a later start()
        // applies none.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.pause();
        }
        cancelPositionTimer();
        setVideoState(PlayerState.PLAYBACK_COMPLETED);
        seekTo(0);
        seekPosition = 0;
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Listeners see ERROR and then IDLE from release(); returning true marks the error as
        // handled, so MediaPlayer does not also call onCompletion.
        this.setVideoState(PlayerState.ERROR);
        this.release();
        return true;
    }

    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                "--MEDIA_INFO_VIDEO_RENDERING_START-->".concat(String.valueOf(extra));
                VideoAdSdk.warmUp();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                "--MEDIA_INFO_BUFFERING_START-->".concat(String.valueOf(extra));
                VideoAdSdk.warmUp();
                // Buffering start and end map to BUFFERING and back to STARTED; other info codes
                // change nothing.
                setVideoState(PlayerState.BUFFERING);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                "--MEDIA_INFO_BUFFERING_END-->".concat(String.valueOf(extra));
                VideoAdSdk.warmUp();
                setVideoState(PlayerState.STARTED);
                break;
        }
        return false;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        setVideoState(PlayerState.PREPARED);

        // The controller exists only when full screen was enabled before preparation; it anchors
        // to controlsAnchorView if that is set, otherwise to this view.
        if (fullScreen) {
            mediaController = new MediaController(getContext());
            mediaController.setAnchorView(controlsAnchorView == null ? this : controlsAnchorView);
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
        }

        // Applied here because setRequestedVolume skips the player while it is IDLE or PREPARING.
        setRequestedVolume(volume);
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        // A stored position at or past the end is dropped; for example, 31000 with a 30000
        // duration becomes 0.
        if (seekPosition > 0 && seekPosition >= this.mediaPlayer.getDuration()) {
            seekPosition = 0;
        }
        if (targetState == PlayerState.STARTED && isAvailable()) {
            start();
        }
    }

    // Fits the view to the video's aspect ratio within the given measure specs.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no known video size, the view takes the spec defaults. When both specs are exact,
        // 1080x1080 for a 1920x1080 video keeps width 1080 and sets height to 1080*1080/1920 =
        // 607.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;
                // Aspect ratios are compared by cross-multiplying to stay in integers; the
                // division below truncates.
                if (videoWidth * heightSize < widthSize * videoHeight) {
                    width = heightSize * videoWidth / videoHeight;
                } else if (videoWidth * heightSize > widthSize * videoHeight) {
                    height = widthSize * videoHeight / videoWidth;
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                height = widthSize * videoHeight / videoWidth;
                // With one side exact, the other follows the ratio, capped by an AT_MOST limit
                // that can then break the ratio.
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                }
            } else if (heightMode == View.MeasureSpec.EXACTLY) {
                height = heightSize;
                width = heightSize * videoWidth / videoHeight;
                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                }
            } else {
                // With neither side exact, it starts from the video size and shrinks to the height
                // limit, then the width limit, keeping the ratio each time.
                width = videoWidth;
                height = videoHeight;
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = heightSize * videoWidth / videoHeight;
                }
                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = widthSize * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Reads the size from the player instead of the arguments, and relayouts only when both
        // sides are non-zero.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        if (!(videoWidth == 0 || videoHeight == 0)) {
            requestLayout();
        }
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
        seekPosition = 0;
    }

    public long getInitialBufferTime() {
        return initialBufferTime;
    }

    public int getDuration() {
        if (this.mediaPlayer == null) {
            return 0;
        }
        return this.mediaPlayer.getDuration();
    }

    public PlayerState getState() {
        return this.currentState;
    }

    public void setRequestedVolume(float requestedVolume) {
        volume = requestedVolume;
        // Always stored, but applied only once preparation is done; the same value drives both
        // channels.
        if (mediaPlayer != null && currentState != PlayerState.PREPARING && currentState != PlayerState.IDLE) {
            mediaPlayer.setVolume(requestedVolume, requestedVolume);
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setVideoMPD(String mpd) {
    }

    public PlayerState getTargetState() {
        return this.targetState;
    }

    public void setFullScreen(boolean enabled) {
        // Only enabling installs the touch listener; passing false later leaves an installed one
        // in place.
        fullScreen = enabled;

        if (fullScreen) {
            setOnTouchListener(new OnTouchListener() {
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    if (touchLocked) {
                        return true;
                    }
                    // Each ACTION_UP toggles the controls when a controller exists, and every
                    // touch is consumed.
                    if (!(mediaController == null || motionEvent.getAction() != MotionEvent.ACTION_UP)) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                    return true;
                }
            });
        }
    }

    public boolean isPlaying() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    public int getBufferPercentage() {
        // Always 0 for MediaController.
        return 0;
    }

    public boolean canPause() {
        if (currentState != PlayerState.PREPARING) {
            return true;
        }
        return false;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        if (this.mediaPlayer != null) {
            return this.mediaPlayer.getAudioSessionId();
        }
        return 0;
    }

    public void setControlsAnchorView(View view) {
        // The view must not be null; its touches toggle the controls in the same way as this
        // view's full-screen listener.
        this.controlsAnchorView = view;
        this.controlsAnchorView.setOnTouchListener(new OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                if (touchLocked) {
                    return true;
                }
                if (!(mediaController == null || motionEvent.getAction() != MotionEvent.ACTION_UP)) {
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    } else {
                        mediaController.show();
                    }
                }
                return true;
            }
        });
    }

    public View getView() {
        return this;
    }
}
