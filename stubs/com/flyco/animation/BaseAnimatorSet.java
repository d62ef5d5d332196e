// Replacement for the Flyco animation library's common base of dialog animations, written from
// this app's callers (MaterialDialog and BottomBaseDialog take any of its subclasses); the library
// is served by no registry reachable here.
package com.flyco.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * A short animation of a dialog's view. Subclasses build it; the dialogs play it when they show
 * (enter animations) or before they close (exit animations).
 */
public abstract class BaseAnimatorSet {

    /** Builds the animation of view, starting from the state it sets itself. */
    protected abstract Animator createAnimator(View view);

    /**
     * Plays the animation on view. When it ends (or is cancelled), onEnd runs if it is not null,
     * and then the view is put back at rest (no translation or rotation, fully opaque), so a
     * dialog shown again does not keep the state an exit animation left.
     */
    public void playOn(final View view, final Runnable onEnd) {
        Animator animator = createAnimator(view);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
                view.setTranslationX(0);
                view.setTranslationY(0);
                view.setRotationX(0);
                view.setAlpha(1);
            }
        });
        animator.start();
    }

    /** Converts dp to pixels for view's screen. */
    protected static float dp(View view, float dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }
}
