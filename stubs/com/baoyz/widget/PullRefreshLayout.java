// Replacement for baoyz's PullRefreshLayout, written from this app's callers; the library is
// served by no registry reachable here.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Wraps one scrolling list (its only child from XML) and lays it out at full size. Pulling down
 * while the list is at its top drags the list down by half the finger's travel and shows a
 * ProgressBar (this layout's other child) above it; letting go once the list has moved by
 * REFRESH_DP (the finger by twice that) calls OnRefreshListener.onRefresh() once and keeps the
 * ProgressBar visible until setRefreshing(false). A shorter pull springs back with nothing called.
 */
public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int REFRESH_DP = 64;
    private static final int SPINNER_DP = 36;

    private final ProgressBar spinner;
    private final int touchSlop;
    private final float density;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** true shows the refreshing spinner without calling the listener; false ends the refresh. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        View target = target();
        if (refreshing) {
            spinner.setVisibility(VISIBLE);
            spinner.setAlpha(1);
            if (target != null) {
                target.setTranslationY(REFRESH_DP * density);
            }
        } else {
            spinner.setVisibility(GONE);
            if (target != null) {
                target.animate().translationY(0).setDuration(200);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Drawn over the list.
        bringChildToFront(spinner);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = target();
        if (target != null) {
            int w = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int h = Math.max(0, height - getPaddingTop() - getPaddingBottom());
            target.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        int size = MeasureSpec.makeMeasureSpec((int) (SPINNER_DP * density), MeasureSpec.EXACTLY);
        spinner.measure(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = target();
        if (target != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
        // Centred in the gap a refresh leaves above the list.
        int spinnerLeft = (r - l - spinner.getMeasuredWidth()) / 2;
        int spinnerTop = getPaddingTop() + (int) ((REFRESH_DP - SPINNER_DP) * density / 2);
        spinner.layout(spinnerLeft, spinnerTop, spinnerLeft + spinner.getMeasuredWidth(),
                spinnerTop + spinner.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        // Keeps the gesture when no child took the press.
        return !refreshing && isEnabled();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // A list at its top that starts a drag must still let a downward pull through.
        View target = target();
        if (target != null && !target.canScrollVertically(-1)) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    /** Follows the gesture; returns whether a pull is under way. */
    private boolean track(MotionEvent ev) {
        View target = target();
        if (target == null || refreshing || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!dragging && dy > touchSlop && !target.canScrollVertically(-1)) {
                    dragging = true;
                }
                if (dragging) {
                    float offset = Math.max(0, dy / 2);
                    target.setTranslationY(offset);
                    spinner.setVisibility(offset > 0 ? VISIBLE : GONE);
                    spinner.setAlpha(Math.min(1, offset / (REFRESH_DP * density)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean pulledFar = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && (ev.getY() - downY) / 2 >= REFRESH_DP * density;
                    if (pulledFar) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                    return true;
                }
                break;
        }
        return dragging;
    }

    /** The wrapped list: the child that is not the refreshing spinner. */
    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                return getChildAt(i);
            }
        }
        return null;
    }
}
