// Replacement for the Flyco animation library's FlipVerticalSwingEnter, written from this app's
// callers (the enter animation of the share sheet); the library is served by no registry
// reachable here.
package com.flyco.animation.FlipEnter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

/** The view swings in around its horizontal axis, overshooting each way before it settles. */
public class FlipVerticalSwingEnter extends BaseAnimatorSet {

    @Override
    protected Animator createAnimator(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.ROTATION_X, 90, -15, 15, 0),
                ObjectAnimator.ofFloat(view, View.ALPHA, 0.25f, 0.5f, 0.75f, 1));
        set.setDuration(500);
        return set;
    }
}
