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
                rgb = 0xFF44DB5E;
                titleTextColor = 0xFFFFFFFF;
            }
        }
    }
}
