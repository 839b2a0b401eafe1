/*
 * Draws a horizontal bar whose length is the progress percentage of the view's width. setProgress
 * stores the value and invalidates the view, and onDraw draws from the left edge; onMeasure
 * supplies the width and makes the stroke as thick as the view is tall.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.duapps.ad.video2.AdStatusChecker;

/**
 * 展示奖励广告进度条的视图
 */
public final class ProgressLineView extends View {
    private int progress;
    private Paint paint;
    private int width;

    public ProgressLineView(Context context) {
        super(context);
        // This stroke width only matters until the first measure, because onMeasure replaces it
        // with the measured height.
        int strokeWidth = AdStatusChecker.dp2px(context, 2.0F);
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xff238CFF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        paint.setStrokeWidth(getMeasuredHeight());
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getMeasuredHeight() / 2f;
        // Progress is read as a percent of the width, e.g. width 300 and progress 40 end the line
        // at x = 120; values are not clamped.
        canvas.drawLine(0, centerY, progress * width / 100f, centerY, paint);
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
