/*
 * Draws a press ripple over the children. A down touch on an enabled view starts a 300 ms animator
 * whose updates grow a circle from the touch point toward the farthest corner while its alpha
 * fades from 0x33 to 0. dispatchDraw paints the circle after the children. A new touch cancels the
 * running ripple, and detaching cancels it and hides the circle.
 */
package com.miletec.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A clickable container (usually an icon and a text) that draws a short expanding, fading circle
 * from the touch point. Clicking is RelativeLayout's own: the click listener gets this view, and
 * performClick() works as on any view.
 */
public class RippleView extends RelativeLayout {

    private static final int RIPPLE_DURATION = 300;
    private static final int RIPPLE_COLOR = 0xff000000;
    /**
     * Peak alpha of 51 out of 255, about a fifth opaque, so the black circle only darkens the
     * content.
     */
    private static final int RIPPLE_ALPHA = 0x33;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mX;
    private float mY;
    private float mRadius;

    public RippleView(Context context) {
        super(context);
        init();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(RIPPLE_COLOR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            startRipple(event.getX(), event.getY());
        }
        // Returns the superclass's result, so normal press and click handling still runs; the
        // ripple only adds drawing.
        return super.onTouchEvent(event);
    }

    private void startRipple(float x, float y) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mX = x;
        mY = y;
        mRadius = 0f;
        // Far enough to reach the farthest corner from the touch point.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        // Example: a 200x100 view touched at (50, 20) gives maxRadius = hypot(150, 80) = 170,
        // which is reached as the fraction nears 1.
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // On the last frame the fraction is 1, so the radius drops to 0 and dispatchDraw
                // stops drawing the circle.
                mRadius = fraction < 1f ? maxRadius * fraction : 0f;
                mPaint.setAlpha((int) (RIPPLE_ALPHA * (1f - fraction)));
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRadius > 0f) {
            canvas.drawCircle(mX, mY, mRadius, mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // A cancelled animator gets no final update, so without this reset the old circle would be
        // drawn again after reattaching.
        mRadius = 0f;
        super.onDetachedFromWindow();
    }
}
