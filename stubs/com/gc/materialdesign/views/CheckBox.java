// Replacement for the gc materialdesign library's CheckBox, written from this app's callers (the
// user-agreement tick of the login screen); the library is served by no registry reachable here.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square box that a tap ticks or unticks: an outline when not checked, a filled box with a
 * white tick when checked. It starts unchecked; 24dp square when its size is wrap_content.
 */
public class CheckBox extends View {

    private static final int CHECKED_COLOR = 0xFFFC913A;
    private static final int UNCHECKED_COLOR = 0xFF9E9E9E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path tick = new Path();
    private boolean checked;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isCheck() {
        return checked;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        invalidate();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = Math.min(getWidth(), getHeight()) * 0.75f;
        float stroke = side / 9;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        box.set(left + stroke / 2, top + stroke / 2, left + side - stroke / 2, top + side - stroke / 2);
        paint.setStrokeWidth(stroke);
        if (checked) {
            paint.setColor(CHECKED_COLOR);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(box, stroke, stroke, paint);
            tick.reset();
            tick.moveTo(left + side * 0.22f, top + side * 0.52f);
            tick.lineTo(left + side * 0.42f, top + side * 0.72f);
            tick.lineTo(left + side * 0.78f, top + side * 0.32f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(tick, paint);
        } else {
            paint.setColor(UNCHECKED_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(box, stroke, stroke, paint);
        }
    }
}
