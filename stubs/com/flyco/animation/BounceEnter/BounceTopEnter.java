// Replacement for the Flyco animation library's BounceTopEnter, written from this app's callers
// (the enter animation of its dialogs); the library is served by no registry reachable here.
package com.flyco.animation.BounceEnter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.flyco.animation.BaseAnimatorSet;

/** The view drops in from above, overshoots a little and settles, fading in. */
public class BounceTopEnter extends BaseAnimatorSet {

    @Override
    protected Animator createAnimator(View view) {
        float top = dp(view, 250);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -top, dp(view, 30), -dp(view, 10), 0),
                ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1, 1, 1));
        set.setDuration(600);
        return set;
    }
}
