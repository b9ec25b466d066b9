package com.jalrarel.jalrarel.switching;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

/**
 * Screen change animation: the current screen turns away around its vertical centre line (a 3D
 * turn) before the next screen is started, which the caller does in onAnimationFinished.
 */
public class ActivitySwitcher {

    private static final long DURATION_MILLIS = 300;
    private static final long RESET_DELAY_MILLIS = 500;

    public interface AnimationFinishedListener {
        /**
         * Called when the animation has ended.
         */
        void onAnimationFinished();
    }

    /**
     * Turns container away (0 to -90 degrees around the Y axis, centred on the screen) and then
     * calls listener. Some time later the container is turned back, so the screen looks normal
     * again when the user returns to it. With no container the listener is called at once.
     */
    public static void animationIn(final View container, WindowManager windowManager,
                                   final AnimationFinishedListener listener) {
        // The caller starts the next screen in the listener, so it must still run when there is
        // nothing to animate.
        if (container == null) {
            if (listener != null) {
                listener.onAnimationFinished();
            }
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // Prefer the window's display size; fall back to the container's own display metrics when
        // no window manager is given.
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics = container.getResources().getDisplayMetrics();
        }
        // The pivot is the screen's centre, not the view's. For a container that fills the screen
        // these are the same point.
        container.setPivotX(metrics.widthPixels / 2f);
        container.setPivotY(metrics.heightPixels / 2f);
        // Scaling by density keeps the same depth on every screen, e.g. 8000 * 2.0 = 16000 at
        // density 2.0.
        container.setCameraDistance(8000 * metrics.density);

        container.animate()
                .rotationY(-90f)
                .setDuration(DURATION_MILLIS)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // A cancelled Animator reports both cancel and end, so this keeps the listener
                    // to one call.
                    private boolean done;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        finish();
                    }

                    private void finish() {
                        if (done) {
                            return;
                        }
                        done = true;
                        // The view's animator keeps its listener for later animate() calls on the
                        // same view. Clearing it stops this one from firing again.
                        container.animate().setListener(null);
                        if (listener != null) {
                            listener.onAnimationFinished();
                        }
                        // The reset waits 500 ms after the 300 ms turn so the old screen does not
                        // swing back into view before the next screen covers it.
                        container.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                container.setRotationY(0f);
                            }
                        }, RESET_DELAY_MILLIS);
                    }
                })
                .start();
    }
}
