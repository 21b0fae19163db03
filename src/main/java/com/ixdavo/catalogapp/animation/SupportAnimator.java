/*
 * Declares the contract an animator must meet: start it, set its duration and interpolator, report
 * whether it is running, and register listeners for start, end, cancel and repeat events.
 */
package com.ixdavo.catalogapp.animation;

import android.view.animation.Interpolator;

public abstract class SupportAnimator {

    public static interface AnimatorListener {

        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    public abstract void start();

    public abstract void setDuration(int duration);

    public abstract boolean isRunning();

    public abstract void addListener(final AnimatorListener listener);

    public abstract Object get();

    public abstract boolean isNativeAnimator();

    public abstract void setInterpolator(Interpolator interpolator);
}
