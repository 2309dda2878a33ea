/*
 * Touch helpers for a paged horizontal gallery in which each page is exactly one scroll-view width
 * wide. GalleryTouchListener notes the X of a gesture's first move, tracks velocity during later
 * moves, and on lift either steps one page in the swipe direction or snaps to the nearest page.
 * Its fields carry state from one gesture to the next, so an instance belongs to a single scroll
 * view.
 */
package com.alrefen.imcreader.renderer.objects;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.core.view.VelocityTrackerCompat;

import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;

public class GalleryUtilities {

    /**
     * Minimum travel in pixels between the first move and the lift for a step swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    /**
     * Pixels per second, matching the units from computeCurrentVelocity(1000).
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    public static final class ArrowImageListener implements View.OnClickListener {

        private ObservableHorizontalScrollView scrollView;
        private int imageCount;

        public ArrowImageListener(ObservableHorizontalScrollView scrollView, int imageCount) {
            this.scrollView = scrollView;
            this.imageCount = imageCount;
        }

        @Override
        public void onClick(View v) {
        }

    }

    public static final class GalleryTouchListener implements View.OnTouchListener {

        private VelocityTracker mVelocityTracker;
        /**
         * True until the first move of a gesture; reset on lift so the next gesture records a
         * fresh start.
         */
        private boolean startScroll = true;
        private int startOfScrollX = 0;
        private int endOfScrollX = 0;

        private ObservableHorizontalScrollView scrollView;
        private int imageCount;

        public GalleryTouchListener(ObservableHorizontalScrollView scrollView, int imageCount) {
            this.scrollView = scrollView;
            this.imageCount = imageCount;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index = event.getActionIndex();
            int pointerId = event.getPointerId(index);
            // The action is not masked, so secondary-pointer events fall through and return false,
            // and the down event is not used.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // start scroll position
                    if (startScroll) {
                        if (mVelocityTracker == null) {
                            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                            mVelocityTracker = VelocityTracker.obtain();
                        } else {
                            // Reset the velocity tracker back to its initial state.
                            mVelocityTracker.clear();
                        }

                        startOfScrollX = Math.round(event.getX());
                        // Add a user's movement to the tracker.
                        mVelocityTracker.addMovement(event);
                        startScroll = false;
                    } else {
                        mVelocityTracker.addMovement(event);
                        // When you want to determine the velocity, call
                        // computeCurrentVelocity(). Then call getXVelocity()
                        // or getYVelocity() to retrieve the velocity for each pointer ID.
                        mVelocityTracker.computeCurrentVelocity(1000);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    endOfScrollX = Math.round(event.getX());
                    // Until the first move of any gesture the tracker is null, and a lift then
                    // does not snap.
                    if (mVelocityTracker != null) {

                        // A fast, short swipe moves one item; otherwise snap to the nearest item
                        if (Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId)) > SWIPE_THRESHOLD_VELOCITY &&
                                (Math.abs(endOfScrollX - startOfScrollX) > SWIPE_MIN_DISTANCE) && Math.abs(endOfScrollX - startOfScrollX) < Math.round(scrollView.getWidth() / 2f)) {

                            // Example with a 1000 px wide view: a 200 px drag at 800 px/s passes
                            // all three tests, while a 600 px drag fails the half-width test and
                            // snaps instead.
                            int currentItem;
                            if (startOfScrollX > endOfScrollX) {
                                // Finger moved left, so go to the next page: with scrollX 2300 and
                                // width 1000, floor(2.3)+1 = 3, scrolling to 3000.
                                currentItem = (int) Math.floor(scrollView.getScrollX() / (float) scrollView.getWidth()) + 1;

                                if (currentItem > imageCount) {
                                    currentItem = (int) Math.floor(scrollView.getScrollX() / (float) scrollView.getWidth());
                                }
                            } else {
                                // Finger moved right, so go to the previous page: scrollX 2300
                                // gives ceil(2.3)-1 = 2; at scrollX 0 the result -1 is replaced by
                                // 0.
                                currentItem = (int) Math.ceil(scrollView.getScrollX() / (float) scrollView.getWidth()) - 1;

                                if (currentItem < 0) {
                                    currentItem = (int) Math.ceil(scrollView.getScrollX() / (float) scrollView.getWidth());
                                }
                            }

                            scrollView.smoothScrollTo(currentItem * scrollView.getWidth(), 0);
                        } else {
                            // Nearest page: scrollX 2300 rounds to page 2 and 2600 to page 3.
                            int currentItem = Math.round(scrollView.getScrollX() / (float) scrollView.getWidth());
                            scrollView.smoothScrollTo(currentItem * scrollView.getWidth(), 0);
                        }
                    }
                    startScroll = true;
                    // Consuming the lift keeps the scroll view from handling it itself; move
                    // events return false so the view still scrolls with the finger.
                    return true;
                }
            }
            return false;
        }
    }
}
