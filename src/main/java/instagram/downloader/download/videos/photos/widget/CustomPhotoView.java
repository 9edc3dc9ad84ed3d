/*
 * Lets a long press pause an attached ValueAnimator and resumes it when that touch ends or is
 * cancelled. Every touch goes through dispatchTouchEvent, which feeds the gesture detector before
 * passing the event on to PhotoView. onLongPress pauses the animator and sets pausedByLongPress,
 * and the up/cancel check resumes the animator and clears the flag.
 */
package instagram.downloader.download.videos.photos.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import uk.co.senab.photoview.PhotoView;

import androidx.core.view.GestureDetectorCompat;

/**
 * Image view whose long press pauses the attached animator; lifting the finger, or a cancelled
 * gesture, resumes it.
 */
public class CustomPhotoView extends PhotoView {
    private GestureDetectorCompat gestureDetector;
    /**
     * Set only when onLongPress paused the animator, so a pause made elsewhere is never undone
     * here.
     */
    private boolean pausedByLongPress;
    private ValueAnimator animator;

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (animator != null && animator.isRunning()) {
                    animator.pause();
                    pausedByLongPress = true;
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before super, so the detector sees every event this view receives, whatever
        // PhotoView then does with it.
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (animator != null && animator.isPaused() && pausedByLongPress) {
                animator.resume();
                pausedByLongPress = false;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    /**
     * Null detaches the animator, and both touch paths check for null first.
     */
    public void setValueAnimator(ValueAnimator animator) {
        this.animator = animator;
    }
}
