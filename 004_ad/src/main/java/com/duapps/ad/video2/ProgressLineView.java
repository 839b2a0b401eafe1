/*
 * Draws a progress bar as a single line from the left edge to progress percent of the width.
 * onMeasure sets the stroke to the full view height so the line fills the view, replacing the 2dp
 * width set in the constructor.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public final class ProgressLineView extends View {

    private int totalWidth;
    private int progress;
    private Paint paint;

    public ProgressLineView(Context context) {
        super(context);
        int dpToPx = AdStatusChecker.dp2px(context, 2.0f);
        this.paint = new Paint();
        this.paint.setStrokeWidth(dpToPx);
        this.paint.setColor(-14447361);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.totalWidth = getMeasuredWidth();
        this.paint.setStrokeWidth(getMeasuredHeight());
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getMeasuredHeight() / 2.0f;
        // The integer product comes first, then float division: width 400 and progress 25 give an
        // end x of 10000/100 = 100.
        canvas.drawLine(0.0f, centerY, this.totalWidth * this.progress / 100.0f, centerY, this.paint);
    }

    /**
     * There is no range check, so progress above 100 draws past the right edge.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
