/*
 * Progress bar that appears only if a show request lasts MIN_DELAY ms and, once visible, stays for
 * at least MIN_SHOW_TIME ms. show() posts showRunnable after the delay. hide() cancels any pending
 * show and either hides at once or posts hideRunnable for the rest of the minimum time.
 * lastShownTime is -1 until showRunnable makes the bar visible, and the scheduled flags stop
 * either runnable from being posted twice.
 */
package instagram.downloader.download.videos.photos.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class DelayedProgressBar extends ProgressBar {
    private static final int MIN_SHOW_TIME = 100;
    private static final int MIN_DELAY = 200;
    long lastShownTime = -1;
    boolean hideScheduled = false;
    boolean showScheduled = false;
    boolean hideRequested = false;
    private final Runnable hideRunnable = new Runnable() {
        public void run() {
            hideScheduled = false;
            lastShownTime = -1;
            setVisibility(View.GONE);
        }
    };
    private final Runnable showRunnable = new Runnable() {
        public void run() {
            showScheduled = false;
            // hide() may have been called after this runnable was posted, and the flag then keeps
            // the bar hidden.
            if (!hideRequested) {
                lastShownTime = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
            }
        }
    };
    private boolean tintEnabled = false;

    public DelayedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    private void cancelPendingCallbacks() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (tintEnabled)
            setProgressTintList(ColorStateList.valueOf(Color.parseColor("#7C3CD0")));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending runnables so neither one changes visibility after the view leaves the
        // window.
        cancelPendingCallbacks();
    }

    public synchronized void show() {
        lastShownTime = -1;
        hideRequested = false;
        cancelPendingCallbacks();
        hideScheduled = false;
        if (!showScheduled) {
            postDelayed(showRunnable, MIN_DELAY);
            showScheduled = true;
        }
    }

    public synchronized void hide() {
        hideRequested = true;
        removeCallbacks(showRunnable);
        showScheduled = false;
        long diff = System.currentTimeMillis() - lastShownTime;
        // Example: if the bar was shown at t=1000 and hide comes at t=1030, diff is 30 and
        // hideRunnable is posted for 70 ms. A hide at t=1150, or one before the bar was ever
        // shown, hides it immediately.
        if (diff < MIN_SHOW_TIME && lastShownTime != -1) {
            if (!hideScheduled) {
                postDelayed(hideRunnable, MIN_SHOW_TIME - diff);
                hideScheduled = true;
            }
        } else {
            setVisibility(View.GONE);
        }
    }
}
