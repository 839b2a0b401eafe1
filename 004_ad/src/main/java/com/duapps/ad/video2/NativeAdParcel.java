/*
 * Holds a display snapshot of a NativeAdData ad as a Parcelable, together with the live ad for
 * binding views. The first constructor copies fields from the ad and splits its video controller
 * text into a log id and a video URL. bindView registers a view on the live ad and, through
 * reflection, swaps the ad's DuAdDataCallBack field for a CallbackForwarder that also fires a
 * ClickListener on click. Only the plain fields are parcelled, so an instance rebuilt from a
 * Parcel has no nativeAd and bindView returns at once.
 */
package com.duapps.ad.video2;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.base.NativeAdData;

import java.lang.reflect.Field;

public class NativeAdParcel implements Parcelable {
    public static final Creator<NativeAdParcel> CREATOR = new Creator<NativeAdParcel>() {
        @Override
        public NativeAdParcel[] newArray(int size) {
            return new NativeAdParcel[size];
        }

        @Override
        public NativeAdParcel createFromParcel(Parcel in) {
            return new NativeAdParcel(in);
        }
    };
    private static final String logTag = NativeAdParcel.class.getSimpleName();
    /**
     * Found once by scanning the first bound ad's declared fields for a DuAdDataCallBack, then
     * reused by every later bindView call.
     */
    public static Field callbackField;
    public NativeAdData nativeAd;
    public long adId;
    public int placementId;
    public String logId;
    public String title;
    public String subtitle;
    public String videoUrl;
    public String socialContext;
    public String body;
    public String iconUrl;
    public String source;
    public String videoCacheKey;
    public float starRating;
    public String coverImageUrl;
    public int keyMillis;
    public String callToAction;
    public int downloadRetries;
    public int orientation;
    public int layoutType = AdLayoutType.TYPE_ONE;
    public boolean interactive = false;
    public CallbackForwarder forwarder;

    public NativeAdParcel(NativeAdData nativeAd, int placementId) {
        super();
        // Splits on the literal "$$%", with each $ escaped for the regex. At least two parts are
        // needed, or keys[1] throws ArrayIndexOutOfBoundsException.
        final String[] keys = nativeAd.getVideoController().toString().split("\\$\\$%");
        // The id must be a decimal long, or NumberFormatException ends construction.
        adId = Long.parseLong(nativeAd.getId());
        this.placementId = placementId;
        this.logId = keys[0];
        this.title = nativeAd.getTitle();
        this.videoUrl = keys[1];
        this.socialContext = nativeAd.getSocialContext();
        this.body = nativeAd.getBody();
        this.iconUrl = nativeAd.getIconUrl();
        this.source = nativeAd.getSourceTag();
        this.starRating = nativeAd.getStarRating();
        this.coverImageUrl = nativeAd.getCoverImageUrl();
        this.callToAction = nativeAd.getCallToAction();
        // The cast from long to int keeps only the low 32 bits of larger values.
        this.keyMillis = (int) nativeAd.getVideoController().getKeyMillis();

        this.nativeAd = nativeAd;
    }

    public final String getKey() {
        // Plain concatenation, so log id "a" with ad id 12 gives "a12".
        return logId + adId;
    }

    public final void bindView(View view, ClickListener clickListener) {
        if (nativeAd == null) {
            return;
        }
        nativeAd.registerView(view);

        Class clazz = nativeAd.getClass();
        Field[] fields = clazz.getDeclaredFields();
        try {
            if (null == callbackField) {
                for (Field field : fields) {
                    if (DuAdDataCallBack.class.equals(field.getType())) {
                        callbackField = field;
                        break;
                    }
                }
            }

            // The old callback becomes the forwarder's delegate, so its handling keeps running,
            // and the forwarder is also kept on this object. Any reflection error is caught, and
            // the view then stays registered without the forwarder.
            if (null != callbackField) {
                callbackField.setAccessible(true);
                DuAdDataCallBack old = (DuAdDataCallBack) callbackField.get(nativeAd);
                forwarder = new CallbackForwarder(old, clickListener);
                callbackField.set(nativeAd, forwarder);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor must read these in exactly this order and type. A new field must
        // be added at the same position in both.
        parcel.writeLong(adId);
        parcel.writeInt(placementId);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(socialContext);
        parcel.writeString(body);
        parcel.writeString(iconUrl);
        parcel.writeString(source);
        parcel.writeFloat(starRating);
        parcel.writeString(coverImageUrl);
        parcel.writeInt(orientation);
        parcel.writeInt(downloadRetries);
        parcel.writeString(callToAction);
        parcel.writeString(videoUrl);
        parcel.writeString(logId);
        parcel.writeInt(keyMillis);
        // Stored zero-based as an index into AdLayoutType.values(). TYPE_THREE (3) is written as 2
        // and read back as values()[2] = 3; 0 is written as -1 and read back as 0.
        parcel.writeInt(layoutType == 0 ? -1 : layoutType - 1);
        parcel.writeString(videoCacheKey);
        parcel.writeByte((byte) (interactive ? 1 : 0));
    }

    protected NativeAdParcel(Parcel parcel) {
        super();
        adId = parcel.readLong();
        placementId = parcel.readInt();
        title = parcel.readString();
        subtitle = parcel.readString();
        socialContext = parcel.readString();
        body = parcel.readString();
        iconUrl = parcel.readString();
        source = parcel.readString();
        starRating = parcel.readFloat();
        coverImageUrl = parcel.readString();
        orientation = parcel.readInt();
        downloadRetries = parcel.readInt();
        callToAction = parcel.readString();

        videoUrl = parcel.readString();
        logId = parcel.readString();
        keyMillis = parcel.readInt();
        int type = parcel.readInt();
        // A stored value outside 0 to 5, other than -1, throws ArrayIndexOutOfBoundsException.
        layoutType = type == -1 ? 0 : AdLayoutType.values()[type];
        videoCacheKey = parcel.readString();
        interactive = parcel.readByte() != 0;
    }

    /**
     * 组件布局类型
     */
    public static final class AdLayoutType {
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_FIVE = 5;
        public static final int TYPE_SIX = 6;
        private static final int[] ALL = new int[]{TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FOUR, TYPE_FIVE, TYPE_SIX};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return ALL.clone();
        }
    }

    public static final class CallbackForwarder implements DuAdDataCallBack {
        public DuAdDataCallBack delegate;
        public ClickListener clickListener;

        public CallbackForwarder(DuAdDataCallBack cb, ClickListener clickListener) {
            this.delegate = cb;
            this.clickListener = clickListener;
        }

        @Override
        public final void onAdLoaded(NativeAdData nativeAd) {
            if (null != delegate) {
                delegate.onAdLoaded(nativeAd);
            }
        }

        @Override
        public final void onAdError(AdError adError) {
            if (null != delegate) {
                delegate.onAdError(adError);
            }
        }

        @Override
        public final void onAdClick() {
            // The original callback runs before the click listener. Either one may be null and is
            // then skipped.
            if (null != delegate) {
                delegate.onAdClick();
            }
            if (null != clickListener) {
                clickListener.onClick();
            }
        }
    }

    public interface ClickListener {
        void onClick();
    }
}
