/*
 * Blurs a bitmap with a box filter in two passes. blurRows averages each row of its input and
 * writes the result transposed, so a second call on the transposed buffer averages the original
 * columns and restores the original layout. add keeps one running sum per ARGB channel, and clamp
 * repeats the edge pixels past each border.
 */
package com.duapps.ad.base.imageloader;

import android.graphics.Bitmap;

/**
 * 图片处理
 */
public class BitmapUtils {

    /**
     * 模糊：横竖两遍半径为radius的均值模糊，返回新图
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius of zero or less skips both passes, so the result is an unblurred ARGB_8888 copy
        // of the source.
        if (radius > 0) {
            int[] transposed = new int[width * height];
            blurRows(pixels, transposed, width, height, radius);
            // Width and height are swapped here because the buffer is now transposed.
            blurRows(transposed, pixels, height, width, radius);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // 对in(width x height)的每一行做均值模糊，转置写入out(height x width)
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                // Fills the window for x = 0. With radius 2, indices -2..2 clamp to 0,0,0,1,2, so
                // the edge pixel counts three times out of five.
                add(sum, in[row + clamp(i, width)], 1);
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                // Slides the window one pixel: the pixel at x+radius+1 enters and the one at
                // x-radius leaves, so each output costs two updates whatever the radius.
                add(sum, in[row + clamp(x + radius + 1, width)], 1);
                add(sum, in[row + clamp(x - radius, width)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xFF);
        sum[2] += sign * ((color >> 8) & 0xFF);
        sum[3] += sign * (color & 0xFF);
    }

    private static int clamp(int i, int size) {
        return Math.min(Math.max(i, 0), size - 1);
    }
}
