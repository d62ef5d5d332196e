// Replacement for the Flyco animation library's SlideBottomExit, written from this app's callers
// (the exit animation of its dialogs); the library is served by no registry reachable here.
package com.flyco.animation.SlideExit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

/** The view slides down out of sight, fading out. */
public class SlideBottomExit extends BaseAnimatorSet {

    @Override
    protected Animator createAnimator(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, dp(view, 250)),
                ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0));
        set.setDuration(300);
        return set;
    }
}
