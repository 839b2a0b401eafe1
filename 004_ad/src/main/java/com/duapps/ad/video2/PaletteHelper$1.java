package com.duapps.ad.video2;

import android.support.v7.graphics.Palette;

public final class PaletteHelper$1 implements Palette.PaletteAsyncListener {
    final PaletteHelper.PaletteCallback callback;

    public PaletteHelper$1(PaletteHelper.PaletteCallback callback) {
        this.callback = callback;
    }

    public final void onGenerated(Palette palette) {
        Palette.Swatch vibrant = palette.getVibrantSwatch();
        Palette.Swatch lightVibrant = palette.getLightVibrantSwatch();
        Palette.Swatch muted = palette.getMutedSwatch();
        Palette.Swatch lightMuted = palette.getLightMutedSwatch();
        callback.onPalette(vibrant == null ? null : new PaletteHelper.SwatchInfo(vibrant),
                lightVibrant == null ? null : new PaletteHelper.SwatchInfo(lightVibrant),
                muted == null ? null : new PaletteHelper.SwatchInfo(muted),
                lightMuted == null ? null : new PaletteHelper.SwatchInfo(lightMuted));
    }
}
