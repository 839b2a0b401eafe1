/*
 * An ImageView that draws its content clipped to a rounded rectangle. draw works in two offscreen
 * layers: the rectangle is painted first as a mask, then the normal view drawing is blended onto
 * it with SRC_IN. Bounds come from onLayout; the radius defaults to 12dp.
 */
package com.duapps.ad.video.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.duapps.ad.video2.AdStatusChecker;

public class RoundImageView extends ImageView {

    private final Paint imagePaint;
    private final Paint backgroundPaint;
    private final RectF bounds = new RectF();
    private float radius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imagePaint = new Paint();
        backgroundPaint = new Paint();
        init(context);
    }

    public RoundImageView(Context context) {
        super(context);
        imagePaint = new Paint();
        backgroundPaint = new Paint();
        init(context);
    }

    private void init(Context context) {
        imagePaint.setAntiAlias(true);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xFFE3E3E3);
        this.radius = AdStatusChecker.dp2px(context, 12.0F);
    }

    /**
     * The radius is in pixels, unlike the dp value used in init; invalidate redraws with the new
     * corners.
     */
    public void setRectRadius(float r) {
        this.radius = r;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // The outer layer holds the mask, whose opaque pixels decide where the image may show, so
        // it must be drawn before the inner layer opens.
        canvas.saveLayer(bounds, backgroundPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint);
        // On restore this layer merges with SRC_IN: output alpha is image alpha times mask alpha,
        // so a corner pixel with mask alpha 0 comes out transparent even where the image is
        // opaque.
        canvas.saveLayer(bounds, imagePaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // The two restores pop the two saveLayer calls in reverse order, first applying the mask,
        // then writing the result to the canvas.
        canvas.restore();
        canvas.restore();
    }
}
