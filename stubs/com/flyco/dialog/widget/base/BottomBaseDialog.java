// Replacement for the Flyco dialog library's BottomBaseDialog, written from this app's callers
// (ShareBottomDialog extends it); the library is served by no registry reachable here.
package com.flyco.dialog.widget.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog anchored at the bottom of the screen, full width. The subclass builds its view in
 * onCreateView() and wires it in setUiBeforShow(); both run once, when the dialog is first shown
 * (never from the constructor, so a subclass may set its own fields first).
 */
public abstract class BottomBaseDialog<T extends BottomBaseDialog<T>> extends BaseDialog<T> {

    private View content;

    /** animateView is a view behind the sheet; this replacement does not animate it. */
    public BottomBaseDialog(Context context, View animateView) {
        this(context);
    }

    public BottomBaseDialog(Context context) {
        super(context);
    }

    /** Builds the view of the sheet. */
    public abstract View onCreateView();

    /** Runs after onCreateView(), before the sheet shows. */
    public abstract void setUiBeforShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = onCreateView();
        if (content.getBackground() == null) {
            content.setBackgroundColor(Color.WHITE);
        }
        setContentView(content);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setUiBeforShow();
    }

    @Override
    protected View animatedView() {
        return content;
    }
}
