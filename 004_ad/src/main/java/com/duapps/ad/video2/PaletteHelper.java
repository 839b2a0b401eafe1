/*
 * Turns an asynchronously generated Palette into four color pairs, a background and a title text
 * color, for the vibrant, light vibrant, muted and light muted swatches. The pairs are delivered
 * together through PaletteCallback.
 */
package com.duapps.ad.video2;

import android.support.v7.graphics.Palette;

public final class PaletteHelper {
    public interface PaletteCallback {
        void onPalette(SwatchInfo vibrant, SwatchInfo lightVibrant, SwatchInfo muted, SwatchInfo lightMuted);
    }

    public static final class SwatchInfo {
        public final int rgb;
        public final int titleTextColor;

        public SwatchInfo(Palette.Swatch swatch) {
            if (swatch != null) {
                rgb = swatch.getRgb();
                titleTextColor = swatch.getTitleTextColor();
            } else {
                // These fallback colors apply only when a null swatch is passed to this
                // constructor directly; onGenerated never does that.
                rgb = 0xFF44DB5E;
                titleTextColor = 0xFFFFFFFF;
            }
        }
    }

    public static final class PaletteListener implements Palette.PaletteAsyncListener {
        final PaletteHelper.PaletteCallback callback;

        public PaletteListener(PaletteHelper.PaletteCallback callback) {
            this.callback = callback;
        }

        public final void onGenerated(Palette palette) {
            Palette.Swatch vibrant = palette.getVibrantSwatch();
            Palette.Swatch lightVibrant = palette.getLightVibrantSwatch();
            Palette.Swatch muted = palette.getMutedSwatch();
            Palette.Swatch lightMuted = palette.getLightMutedSwatch();
            // Missing swatches arrive as a null SwatchInfo rather than as fallback colors, so the
            // callback must check each argument.
            callback.onPalette(vibrant == null ? null : new PaletteHelper.SwatchInfo(vibrant),
                    lightVibrant == null ? null : new PaletteHelper.SwatchInfo(lightVibrant),
                    muted == null ? null : new PaletteHelper.SwatchInfo(muted),
                    lightMuted == null ? null : new PaletteHelper.SwatchInfo(lightMuted));
        }
    }
}
