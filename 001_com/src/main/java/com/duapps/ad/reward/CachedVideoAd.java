/*
 * Holds one video ad's display fields and cache status, built from a NativeAd whose video
 * controller text carries a key prefix and a video URL separated by "$$%". getKey joins the prefix
 * and the id into the lookup key that the cache manager's maps use. bindView hooks clicks by using
 * reflection to swap the NativeAd's callback field for a ClickCallbackWrapper. As a Parcelable it
 * carries only the plain fields, not nativeAd or the click wrapper.
 */
package com.duapps.ad.reward;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;

import java.lang.reflect.Field;

public class CachedVideoAd implements Parcelable {
    private static final String logTag = CachedVideoAd.class.getSimpleName();

    public long id;
    public String title;
    public String subtitle;
    public String socialContext;
    public String body;
    public String iconUrl;
    public String source;
    public float starRating;
    public String coverImageUrl;
    public int videoWidth;
    public int videoHeight;
    public String callToAction;
    public String videoUrl;
    public String keyPrefix;
    public int placement;
    public int durationMillis;
    /**
     * Starts at DownloadState.IDLE; the cache manager moves it through DOWNLOADING, DOWNLOADED,
     * PLAYING, PLAYED or FAILED.
     */
    public int downloadState = DownloadState.IDLE;
    public String localVideoPath;
    public boolean clicked = false;

    /**
     * The prefix text followed by the decimal id, e.g. prefix "a" and id 42 give "a42"; two ads
     * with the same prefix and id share one map entry.
     */
    public final String getKey() {
        return keyPrefix + id;
    }

    /**
     * Download states
     */
    public static final class DownloadState {
        public static final int IDLE = 1;
        public static final int DOWNLOADING = 2;
        public static final int DOWNLOADED = 3;
        public static final int PLAYING = 4;
        public static final int PLAYED = 5;
        public static final int FAILED = 6;

        /**
         * Order must match the numeric values: the Parcel constructor looks a state up by index,
         * so entry i holds value i + 1.
         */
        private static final int[] stateValues = new int[]{
                IDLE,
                DOWNLOADING,
                DOWNLOADED,
                PLAYING,
                PLAYED,
                FAILED};


        /**
         * Returns a copy, so callers cannot alter the shared table that the Parcel constructor
         * indexes into.
         */
        public static int[]  copyValues() {
            return stateValues.clone();
        }
    }

    public CachedVideoAd(NativeAd ad, int placement) {
        // The controller's toString is split on the literal "$$%": part 0 becomes keyPrefix and
        // part 1 videoUrl, so text without the separator throws ArrayIndexOutOfBoundsException
        // below.
        String[] adInfo = ad.getVideoController().toString().split("\\$\\$%");
        // Ad ids must be numeric text; Long.parseLong throws NumberFormatException otherwise.
        this.id = Long.parseLong(ad.getId());
        this.placement = placement;
        this.keyPrefix = adInfo[0];
        this.title = ad.getAdTitle();
        this.videoUrl = adInfo[1];

        this.socialContext = ad.getAdSocialContext();
        this.body = ad.getAdBody();
        this. iconUrl = ad.getAdIconUrl();
        this.source = ad.getAdSource();
        this.starRating =ad.getAdStarRating();
        this.coverImageUrl = ad.getAdCoverImageUrl();
        this.callToAction = ad.getAdCallToAction();
        this.durationMillis = ad.getVideoController().getKeyMillis();
        // Kept so that bindView can register views; it is not written to a Parcel.
        this.nativeAd = ad;
    }

    public NativeAd nativeAd;
    public ClickCallbackWrapper clickCallback;
    /**
     * Shared by all instances: the field is looked up once, on the first bound ad's class, and
     * reused for every later ad.
     */
    public static Field callbackField;

    /**
     * Sits in the NativeAd's callback field in place of the callback that was there, passing every
     * event on to it and adding the click listener.
     */
    public static final class ClickCallbackWrapper implements DuAdDataCallBack {
        public DuAdDataCallBack callback;
        public ClickListener clickListener;

        public ClickCallbackWrapper(DuAdDataCallBack callback, ClickListener clickListener) {
            this.callback = callback;
            this.clickListener = clickListener;
        }

        @Override
        public final void onAdLoaded(NativeAd ad) {
            if (callback != null) {
                callback.onAdLoaded(ad);
            }
        }

        @Override
        public final void onAdError(AdError error) {
            if (callback != null) {
                callback.onAdError(error);
            }
        }

        /**
         * The original callback hears the click first, then the listener; either may be null.
         */
        @Override
        public final void onAdClick() {
            if (callback != null) {
                callback.onAdClick();
            }
            if (clickListener != null) {
                clickListener.onAdClicked();
            }
        }
    }

    /**
     * Register view for click interaction.
     *
     * @param view obtain an certain view to bind.
     */
    public final void bindView(View view, final ClickListener listener) {
        // Without a NativeAd, as after rebuilding from a Parcel, there is nothing to bind and no
        // click hook is made.
        if (nativeAd == null) {
            return;
        }
        nativeAd.registerViewForInteraction(view);
        Field[] fields = nativeAd.getClass().getDeclaredFields();
        try {
            // 反射获取的回调字段做静态缓存
            if (callbackField == null) {
                // Takes the first declared field whose type is exactly DuAdDataCallBack;
                // getDeclaredFields skips inherited fields, and fields typed as a subclass do not
                // match.
                for (Field f : fields) {
                    if (DuAdDataCallBack.class.equals(f.getType())) {
                        callbackField = f;
                        break;
                    }
                }
            }
            if (callbackField != null) {
                // setAccessible allows reading and writing a private field; the wrapper keeps the
                // previous value so the SDK's own callback still runs.
                callbackField.setAccessible(true);
                DuAdDataCallBack callback = (DuAdDataCallBack) callbackField.get(nativeAd);
                clickCallback = new ClickCallbackWrapper(callback, listener);
                callbackField.set(nativeAd, clickCallback);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public interface ClickListener {
        void onAdClicked();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.socialContext);
        dest.writeString(this.body);
        dest.writeString(this.iconUrl);
        dest.writeString(this.source);
        dest.writeFloat(this.starRating);
        dest.writeString(this.coverImageUrl);
        dest.writeInt(this.videoWidth);
        dest.writeInt(this.videoHeight);
        dest.writeString(this.callToAction);
        dest.writeString(this.videoUrl);
        dest.writeString(this.keyPrefix);
        dest.writeInt(this.placement);
        dest.writeInt(this.durationMillis);
        // A state is written as its value minus one, which is an index into DownloadState's table,
        // and 0 is written as -1; e.g. DOWNLOADED (3) is written as 2.
        dest.writeInt(this.downloadState == 0 ? -1 : this.downloadState - 1);
        dest.writeString(this.localVideoPath);
        dest.writeByte(this.clicked ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other scrambles every later field.
     */
    protected CachedVideoAd(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.socialContext = in.readString();
        this.body = in.readString();
        this.iconUrl = in.readString();
        this.source = in.readString();
        this.starRating = in.readFloat();
        this.coverImageUrl = in.readString();
        this.videoWidth = in.readInt();
        this.videoHeight = in.readInt();
        this.callToAction = in.readString();
        this.videoUrl = in.readString();
        this.keyPrefix = in.readString();
        this.placement = in.readInt();
        this.durationMillis = in.readInt();
        int tmpDownloadState = in.readInt();
        // Reverses the encoding: index 2 reads back stateValues[2], which is DOWNLOADED (3), and
        // -1 restores 0.
        this.downloadState = tmpDownloadState == -1 ? 0 : DownloadState.copyValues()[tmpDownloadState];
        this.localVideoPath = in.readString();
        this.clicked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CachedVideoAd> CREATOR = new Parcelable.Creator<CachedVideoAd>() {
        @Override
        public CachedVideoAd createFromParcel(Parcel source) {
            return new CachedVideoAd(source);
        }

        @Override
        public CachedVideoAd[] newArray(int size) {
            return new CachedVideoAd[size];
        }
    };
}
