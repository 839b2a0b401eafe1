/*
 * A FrameLayout that draws a moving band of light over its children. startShimmerAnimation runs an
 * endless animator from 0 to 1; each value is stored in progress and triggers a redraw.
 * dispatchDraw then paints a gradient band, a third of the width wide, over the children at that
 * position. Detaching from the window cancels and drops the animator, so it has to be started
 * again after reattaching.
 */
package com.duapps.ad.banner.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 带闪光扫过效果的FrameLayout
 */
public class ShimmerLJYFrameLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private int duration = 1000;
    private int repeatMode = ValueAnimator.RESTART;
    private float progress = -1F; // 扫光位置 0..1，<0 不画

    public ShimmerLJYFrameLayout(Context context) {
        this(context, null);
    }

    public ShimmerLJYFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerLJYFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears the ViewGroup default that marks this view as drawing nothing itself.
        setWillNotDraw(false);
    }

    /**
     * Read only when the animator is created, so a running shimmer keeps its old duration;
     * setRepeatMode works the same way.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void startShimmerAnimation() {
        if (animator != null) {
            // A call while an animator exists is ignored.
            return;
        }
        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(repeatMode);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float)animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            // Set to null so a later start creates a new animator; progress keeps its last value,
            // so the band is drawn there until the next start.
            animator = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (progress < 0F || getWidth() == 0) {
            return;
        }
        // The band is one third of the width and is drawn after the children so it lies on top of
        // them.
        float band = getWidth() / 3F;
        // The band runs from just off the left edge to the right edge. For width 300 the band is
        // 100, so progress 0 gives left -100, 0.5 gives 100 and 1 gives 300.
        float left = -band + (getWidth() + band) * progress;
        // A new gradient is built each frame at the band's position: transparent, translucent
        // white, then transparent.
        paint.setShader(new LinearGradient(left, 0F, left + band, 0F,
                new int[] {0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, 0F, left + band, getHeight(), paint);
    }
}
