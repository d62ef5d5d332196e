// Replacement for the Flyco dialog library's common dialog base, written from this app's callers
// (MaterialDialog and BottomBaseDialog share it); the library is served by no registry reachable here.
package com.flyco.dialog.widget.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

/**
 * A dialog whose view plays showAnim when it shows; with a dismiss animation, dismiss() closes the
 * window when that animation ends, and null closes it at once.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    private BaseAnimatorSet showAnim;
    private BaseAnimatorSet dismissAnim;
    private boolean leaving;

    protected BaseDialog(Context context) {
        super(context);
    }

    /** The view the animations play on; null before it is built. */
    protected abstract View animatedView();

    @SuppressWarnings("unchecked")
    public T showAnim(BaseAnimatorSet anim) {
        showAnim = anim;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T dismissAnim(BaseAnimatorSet anim) {
        dismissAnim = anim;
        return (T) this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showAnim != null) {
            showAnim.playOn(animatedView(), null);
        }
    }

    @Override
    public void dismiss() {
        if (dismissAnim == null || animatedView() == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (!leaving) {
            leaving = true;
            dismissAnim.playOn(animatedView(), () -> {
                leaving = false;
                super.dismiss();
            });
        }
    }
}
