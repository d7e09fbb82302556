package com.miletix.smartlauncher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Animators of the launcher: each one started here is tracked until it ends, so a screen can end
 * them all at once when it goes away.
 */
public class LauncherAnimUtils {

    static final Set<Animator> sAnimators = Collections.synchronizedSet(new HashSet<Animator>());

    private static final Animator.AnimatorListener sEndAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            sAnimators.add(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            sAnimators.remove(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            sAnimators.remove(animation);
        }
    };

    public static AnimatorSet createAnimatorSet() {
        AnimatorSet anim = new AnimatorSet();
        anim.addListener(sEndAnimListener);
        return anim;
    }

    /** Ends every tracked animator that is still running. */
    public static void onDestroyActivity() {
        Animator[] animators;
        synchronized (sAnimators) {
            animators = sAnimators.toArray(new Animator[0]);
        }
        for (Animator a : animators) {
            if (a.isRunning()) {
                a.cancel();
            }
        }
        sAnimators.clear();
    }
}
