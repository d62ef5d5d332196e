package com.miletec.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.miletec.R;

/**
 * Base of the pages under NewMyFragment's flexible header. Each page's layout has its Scrollable
 * with id R.id.scroll; its scroll events go to updateFlexibleSpace(int, View).
 */
public abstract class FlexibleSpaceWithImageBaseFragment<S extends Scrollable> extends Fragment implements ObservableScrollViewCallbacks {

    /**
     * Stores the start scroll position under "ARG_SCROLL_Y", read by the page's onCreateView.
     */
    public void setArguments(int scrollY) {
        // Replaces any earlier arguments Bundle. Call it before the fragment is added, because
        // Fragment.setArguments throws once the fragment's state is saved.
        Bundle args = new Bundle();
        args.putInt("ARG_SCROLL_Y", scrollY);
        setArguments(args);
    }

    /**
     * Scrolls this page to scrollY; threshold is used by the pages that override it.
     */
    public void setScrollY(int scrollY, int threshold) {
        View view = getView();
        if (view == null) {
            return;
        }
        // Returns quietly while the view is not created or has no R.id.scroll, so an early call
        // does nothing.
        Scrollable scrollView = (Scrollable) view.findViewById(R.id.scroll);
        if (scrollView == null) {
            return;
        }
        scrollView.scrollVerticallyTo(scrollY);
    }

    protected void updateFlexibleSpace(int scrollY) {
        updateFlexibleSpace(scrollY, getView());
    }

    protected abstract void updateFlexibleSpace(int scrollY, View view);

    /**
     * Unchecked cast: the view with id R.id.scroll must really be an S, or the caller gets a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected S getScrollable() {
        View view = getView();
        return view == null ? null : (S) view.findViewById(R.id.scroll);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Scroll events may still arrive after onDestroyView. Without this check, subclasses would
        // get a null view.
        if (getView() == null) {
            return;
        }
        updateFlexibleSpace(scrollY, getView());
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
