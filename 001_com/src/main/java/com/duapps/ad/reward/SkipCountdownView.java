/*
 * A small view that draws one of two faces: a countdown (a filled disc, a white ring whose length
 * follows a percentage, and a number in the middle) or a pill-shaped "Skip" button. onMeasure
 * derives all geometry from the measured size and must run before onDraw reads it. setProgress and
 * setSkip store new state and call invalidate(), which must happen on the UI thread. A main-looper
 * handler can also trigger a redraw through a message.
 */
package com.duapps.ad.reward;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public final class SkipCountdownView extends View {

    private int progress;          // Progress of the circle in %.
    private int countdownValue;    // Number to be displayed in the circle.
    private int radius;
    private int circleX;           // Canvas drawing X position
    private int strokeWidth;
    private boolean skipMode = false;
    private Paint backgroundPaint;
    private Paint ringPaint;
    private Paint textPaint;
    private FontMetricsInt fontMetrics;
    private final Rect textBounds;
    /**
     * Cached ring rectangle, rebuilt in onDraw only while boundsDirty is set.
     */
    private RectF ringBounds;
    private boolean boundsDirty;
    private final Handler handler;

    public SkipCountdownView(Context activity) {
        super(activity);
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setStrokeWidth(0.0F);
        this.backgroundPaint.setColor(-1728053248);
        this.backgroundPaint.setAntiAlias(true);
        this.ringPaint = new Paint();
        this.ringPaint.setColor(Color.WHITE);
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStyle(Style.STROKE);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextAlign(Align.LEFT);
        this.textBounds = new Rect();
        // Redraws when a message with what 0 arrives on the main looper; any other message is left
        // unhandled, and false is returned either way.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            public final boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        invalidate();
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Geometry example: a 90x60 view gives radius 30, circle centre x 60 (two thirds of the
        // width), stroke width 6 and text size 30; the circle then ends exactly at the right edge.
        this.radius = this.getMeasuredHeight() / 2;
        this.circleX = (int) ((float) this.getMeasuredWidth() / 3.0F * 2.0F);
        this.strokeWidth = this.radius / 5;
        this.ringPaint.setStrokeWidth((float) this.strokeWidth);
        this.textPaint.setTextSize((float) this.radius);
        this.fontMetrics = this.textPaint.getFontMetricsInt();
        // Forces ringBounds to be recomputed for the new size on the next countdown draw.
        this.boundsDirty = true;
    }

    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String countdown;
        if (this.skipMode) {
            countdown = "Skip";
            int strokeRadius = this.strokeWidth / 2;
            // Cap radius is shrunk by half the stroke width. With radius 30 and stroke width 6,
            // capRadius is 27 and left is 57; in a 90-wide view right is 63, so the pill spans x
            // 30 to 90.
            int capRadius = this.radius - strokeRadius;
            int left = capRadius + this.radius;
            int right = this.getMeasuredWidth() - capRadius;
            int textCenterX = (left + right) / 2;
            int bottom = this.getMeasuredHeight() - strokeRadius;
            this.textPaint.getTextBounds(countdown, 0, countdown.length(), this.textBounds);
            // Baseline that centres the text vertically: (height - text height) / 2 gives the top
            // of the text box, and subtracting the negative font top moves down to the baseline.
            int countdownY = (this.getMeasuredHeight() - this.fontMetrics.bottom + this.fontMetrics.top) / 2 - this.fontMetrics.top - 1;
            RectF rectLeft = new RectF((float) (left - capRadius), (float) strokeRadius, (float) (left + capRadius), (float) bottom);
            RectF rectRight = new RectF((float) (right - capRadius), (float) strokeRadius, (float) (right + capRadius), (float) bottom);
            // The left cap sweeps counter-clockwise from the top and the right cap clockwise, so
            // together with the rectangle they form one rounded pill.
            canvas.drawArc(rectLeft, -90.0F, -180.0F, true, this.backgroundPaint);
            canvas.drawArc(rectRight, -90.0F, 180.0F, true, this.backgroundPaint);
            canvas.drawRect((float) left, (float) strokeRadius, (float) right, (float) bottom, this.backgroundPaint);
            canvas.drawText(countdown, (float) (textCenterX - this.textBounds.width() / 2 - 2), (float) countdownY, this.textPaint);
            // Overwrites the stored countdown, so switching back from skip mode shows this value
            // until setProgress supplies a new one.
            this.countdownValue = -30000;
        } else {
            canvas.drawCircle((float) this.circleX, (float) this.radius, (float) this.radius, this.backgroundPaint);
            int arcHeight = this.getMeasuredHeight();
            if (this.boundsDirty) {
                int strokeRadius = this.strokeWidth / 2;
                int centerLeftx = this.circleX - this.radius + strokeRadius;
                int centerRightx = this.circleX + this.radius - strokeRadius;
                // Inset by half the stroke width on every side so the ring's stroke stays inside
                // the disc.
                this.ringBounds = new RectF((float) centerLeftx, (float) strokeRadius, (float) centerRightx, (float) (arcHeight - strokeRadius));
                this.boundsDirty = false;
            }

            // The drawn arc shrinks as progress grows: 0% draws a full ring, 25% sweeps 270
            // degrees counter-clockwise from the top, and 100% draws nothing.
            float sweepArc = 360.0F - (float) this.progress / 100.0F * 360.0F;
            canvas.drawArc(this.ringBounds, -90.0F, -sweepArc, false, this.ringPaint);

            countdown = String.valueOf(this.countdownValue);
            this.textPaint.getTextBounds(countdown, 0, countdown.length(), this.textBounds);
            int countdownY = (arcHeight - this.fontMetrics.bottom + this.fontMetrics.top) / 2 - this.fontMetrics.top - 1;
            // Horizontally centred on the circle using the measured text width, shifted 2 pixels
            // left.
            canvas.drawText(countdown, (float) (this.circleX - this.textBounds.width() / 2 - 2), (float) countdownY, this.textPaint);
        }
    }

    /**
     * Progress is a percentage; countdown is the number shown inside the ring.
     */
    public final void setProgress(int progress, int countdown) {
        this.progress = progress;
        this.countdownValue = countdown;
        this.invalidate();
    }

    public final void setSkip(boolean skipMode) {
        this.skipMode = skipMode;
        this.invalidate();
    }
}
