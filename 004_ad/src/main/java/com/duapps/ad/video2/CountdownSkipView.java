/*
 * Draws a round countdown badge that can turn into a pill-shaped "Skip" button. onMeasure derives
 * the radius, circle center, stroke width and text size from the measured size, and flags the arc
 * bounds for rebuilding. onDraw then paints one of two things: the circle with a shrinking white
 * ring and the countdown number, or, once skip is set, two half-discs joined by a rectangle with
 * "Skip" centered in it. update() and setSkip() only store state and invalidate, so all drawing
 * happens in onDraw.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public final class CountdownSkipView extends View {

    /**
     * Bound to the main looper; a message with what 0 triggers a redraw, and any other what is
     * ignored.
     */
    private final Handler handler;
    private Paint arcPaint;
    private RectF arcBounds;
    /**
     * Set by onMeasure so that onDraw allocates arcBounds once per measure rather than on every
     * frame.
     */
    private boolean arcBoundsDirty;
    private Paint textPaint;
    private final Rect textBounds;
    /**
     * Expected as a percentage: 0 shows the full ring and 100 shows none; values are not clamped.
     */
    private int progress;
    private int countdown;
    private Paint circlePaint;
    private int radius;
    private int strokeWidth;
    private Paint.FontMetricsInt fontMetrics;
    /**
     * The circle center sits two thirds across the width; vertically it is at radius, the middle
     * of the height.
     */
    private int centerX;
    private boolean skip;

    public CountdownSkipView(Context context) {
        super(context);
        this.skip = false;
        this.circlePaint = new Paint();
        this.circlePaint.setStrokeWidth(0.0f);
        this.circlePaint.setColor(-1728053248);
        this.circlePaint.setAntiAlias(true);
        this.arcPaint = new Paint();
        this.arcPaint.setColor(Color.WHITE);
        this.arcPaint.setAntiAlias(true);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textBounds = new Rect();
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public final boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        invalidate();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 90x60 view gives radius 30, centerX 60, stroke 6 and 30px text.
        this.radius = getMeasuredHeight() / 2;
        this.centerX = (int) (getMeasuredWidth() / 3.0f * 2.0f);
        this.strokeWidth = this.radius / 5;
        this.arcPaint.setStrokeWidth(this.strokeWidth);
        this.textPaint.setTextSize(this.radius);
        this.fontMetrics = this.textPaint.getFontMetricsInt();
        this.arcBoundsDirty = true;
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.skip) {
            // The caps use radius minus half a stroke and span from halfStroke to height minus
            // halfStroke; for a 90x60 view, capRadius is 27, the left cap center 57, the right cap
            // center 63 and the text center 60.
            int halfStroke = this.strokeWidth / 2;
            int capRadius = this.radius - halfStroke;
            int left = this.radius + capRadius;
            int right = getMeasuredWidth() - capRadius;
            int textCenterX = (left + right) / 2;
            int bottom = getMeasuredHeight() - halfStroke;
            String text = "Skip";
            this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
            // Centers the font's top-to-bottom box vertically; for height 60 with top -32 and
            // bottom 8 this gives (60-8-32)/2+32-1 = 41.
            int baseline = ((getMeasuredHeight() - this.fontMetrics.bottom) + this.fontMetrics.top) / 2 - this.fontMetrics.top - 1;
            RectF rectF = new RectF(left - capRadius, halfStroke, left + capRadius, bottom);
            RectF rectF2 = new RectF(right - capRadius, halfStroke, right + capRadius, bottom);
            // Sweeps of -180 and +180 from the top draw the left and right half-discs, and
            // useCenter fills them as wedges.
            canvas.drawArc(rectF, -90.0f, -180.0f, true, this.circlePaint);
            canvas.drawArc(rectF2, -90.0f, 180.0f, true, this.circlePaint);
            canvas.drawRect(left, halfStroke, right, bottom, this.circlePaint);
            canvas.drawText(text, textCenterX - this.textBounds.width() / 2 - 2, baseline, this.textPaint);
            this.countdown = -30000;
            return;
        }
        canvas.drawCircle(this.centerX, this.radius, this.radius, this.circlePaint);
        int measuredHeight = getMeasuredHeight();
        if (this.arcBoundsDirty) {
            int halfStroke = this.strokeWidth / 2;
            this.arcBounds = new RectF((this.centerX - this.radius) + halfStroke, halfStroke, (this.centerX + this.radius) - halfStroke, measuredHeight - halfStroke);
            this.arcBoundsDirty = false;
        }
        // Remaining ring angle: progress 25 gives 270 degrees, drawn counter-clockwise from twelve
        // o'clock because the sweep is negated.
        float sweep = 360.0f - this.progress / 100.0f * 360.0f;
        canvas.drawArc(this.arcBounds, -90.0f, -sweep, false, this.arcPaint);
        String text = String.valueOf(this.countdown);
        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
        int baseline = ((measuredHeight - this.fontMetrics.bottom) + this.fontMetrics.top) / 2 - this.fontMetrics.top - 1;
        // The text x is the center minus half the measured text width, nudged 2px left.
        canvas.drawText(text, this.centerX - this.textBounds.width() / 2 - 2, baseline, this.textPaint);
    }

    public final void update(int progress, int countdown) {
        this.progress = progress;
        this.countdown = countdown;
        invalidate();
    }

    public final void setSkip(boolean skip) {
        this.skip = skip;
        invalidate();
    }
}
