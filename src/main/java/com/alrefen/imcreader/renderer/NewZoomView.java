/*
 * Lets the user pan and pinch-zoom the first child of this layout, and turns a single still tap
 * into a scrubber toggle on the hosting activity. One touch listener handles every event, using
 * down, move and up to tell a drag from a tap or double tap. It then forwards the event to a
 * ScaleGestureDetector, whose onScale callback updates the shared scale field. After each active
 * gesture the translation dx/dy is clamped to the zoomed bounds, and both scale and translation
 * are pushed onto the child. Translation carries over between gestures through prevDx and prevDy.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

public class NewZoomView extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "ZoomLayout";

    // zooming and dragging
    private enum Mode {
        NONE,
        DRAG, ZOOM
    }

    /**
     * Set to DRAG on a down while zoomed past 1.1, to ZOOM when a second pointer goes down, and
     * back to NONE only on the final up.
     */
    private Mode mode = Mode.NONE;
    private float scale = 1.0f;
    /**
     * Zero means no scale step is recorded, so the next factor is applied without a sign check.
     */
    private float lastScaleFactor = 0f;
    /**
     * Time of the last final up; the next up counts as a double tap if it comes within 250 ms of
     * it.
     */
    private long lastTapTime;

    // coordinates of the point(s) the user is touching and the current translation
    private float startX = 0.0f;
    private float startY = 0.0f;
    /**
     * Where the first finger went down; move events measure their distance from here to tell a tap
     * from a drag.
     */
    private float tapX = 0.0f;
    private float tapY = 0.0f;
    /**
     * Current translation of the child in pixels, kept within plus or minus (width - width/scale)
     * / 2 * scale.
     */
    private float dx = 0.0f;
    private float dy = 0.0f;


    /**
     * Translation at the end of the previous gesture, so the next drag continues from it instead
     * of snapping back.
     */
    private float prevDx = 0.0f;
    private float prevDy = 0.0f;
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;
    /**
     * Stays true only while one finger is down and has moved no more than 2 px; if it is still
     * true on release, the gesture is a tap.
     */
    private boolean isSingleFingerDown = false;

    public NewZoomView(Context context) {
        super(context);
        init(context);
    }

    public NewZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NewZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void applyScaleAndTranslation() {
        child().setScaleX(scale);
        child().setScaleY(scale);
        child().setTranslationX(dx);
        child().setTranslationY(dy);
    }

    /**
     * Only the first child is scaled and moved.
     */
    private View child() {
        return getChildAt(0);
    }

    private void init(Context ctx) {
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(ctx, this);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer index bits, so multi-touch POINTER_DOWN and POINTER_UP
                // events match their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        //Start dragging only when zoomed in
                        Log.i(TAG, "DOWN");
                        tapX = event.getX();
                        tapY = event.getY();
                        // startX is the finger position minus the previous translation, so dx =
                        // newX - startX equals prevDx plus the finger's travel: with prevDx 50, a
                        // down at 200 and a move to 260 give dx 110.
                        if (scale > 1.1f) {
                            mode = Mode.DRAG;
                            startX = tapX - prevDx;
                            startY = tapY - prevDy;
                        }
                        Log.i(TAG, "[]startX Down " + tapX);
                        Log.i(TAG, "[]startY Down= " + tapY);
                        isSingleFingerDown = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.i(TAG, "ACTION_MOVE");
                        float newX = event.getX();
                        float newY = event.getY();
                        // Takes the larger of the x and y distances; more than 2 px on either axis
                        // counts as movement and cancels the tap.
                        float diff = Math.max(Math.abs(newX - tapX), Math.abs(newY - tapY));
                        Log.i(TAG, "[]diff = " + (diff));
                        if (diff > 2) {
                            Log.i(TAG, "[]we are dragging !!!!");
                            if (mode == Mode.DRAG) {
                                dx = newX - startX;
                                dy = newY - startY;
                                Log.i(TAG, "[]dx = " + dx);
                                Log.i(TAG, "[]dy = " + dy);
                            }
                            isSingleFingerDown = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i(TAG, "UP");
                        // Saving dx/dy here lets the next ACTION_DOWN resume from the current pan.
                        mode = Mode.NONE;
                        prevDx = dx;
                        prevDy = dy;

                        // A double tap toggles between MIN_ZOOM and 3x, then clamps the
                        // translation again: at width 1000 and scale 3, maxX = (1000 - 333.3) / 2
                        // * 3 = 1000, while at scale 1 the bound is 0, so zooming out recenters
                        // the child.
                        boolean isDoubleTap = (System.currentTimeMillis() - lastTapTime < 250);

                        if (isDoubleTap) {
                            if (scale > MIN_ZOOM) {
                                // zoom out
                                scale = MIN_ZOOM;
                            } else {
                                // zoom in
                                scale = 3.0f;
                            }

                            float maxX = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                            float maxY = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;

                            dx = Math.min(Math.max(dx, -maxX), maxX);
                            dy = Math.min(Math.max(dy, -maxY), maxY);

                            applyScaleAndTranslation();
                        }

                        lastTapTime = 0;
                        // The up reaches the scale detector below as a cancel, and the time of
                        // this up becomes the base for the next double-tap check.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        lastTapTime = System.currentTimeMillis();

                        Log.i(TAG, ""+isSingleFingerDown);
                        // The hosting context must be a RendererActivity for this cast to succeed.
                        if (isSingleFingerDown){
                            Log.i(TAG, "[]toggling scrubber !!!!");
                            ((RendererActivity)getContext()).toggleRendererScrubber();
                            isSingleFingerDown=false;
                            Log.i(TAG, ""+isSingleFingerDown);
                        }

                        tapX = 0f;
                        tapY = 0f;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i(TAG, "ACTION_POINTER_UP");
                        isSingleFingerDown=false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.i(TAG, "ACTION_POINTER_DOWN");
                        // A second finger rules out a tap; the mode stays ZOOM until the last
                        // finger lifts.
                        mode = Mode.ZOOM;
                        isSingleFingerDown=false;
                        break;
                }
                // The detector sees every event and calls onScale during a pinch, so scale is
                // updated before the clamp below.
                mScaleDetector.onTouchEvent(event);
                // After an up the mode is NONE, so a release reapplies the transform only through
                // the double-tap branch above.
                if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                    //Ensure the parent layout does not intercept the gesture
                    getParent().requestDisallowInterceptTouchEvent(true);
                    //Keep the translation within bounds
                    float maxX = (child().getWidth() - (child().getWidth() / scale)) / 2 * scale;
                    float maxY = (child().getHeight() - (child().getHeight() / scale)) / 2 * scale;
                    dx = Math.min(Math.max(dx, -maxX), maxX);
                    dy = Math.min(Math.max(dy, -maxY), maxY);
                    Log.i(TAG, "Width: " + child().getWidth() + ", scale " + scale + ", dx " + dx
                            + ", max " + maxX);
                    applyScaleAndTranslation();
                }
                return true;
            }
        });
    }

    //////////////////////////////////////////////////////////////
    //ScaleGestureDetector

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        Log.i(TAG, "onScale" + scaleFactor);
        // Each factor multiplies scale, which is then clamped: 3.5 times 1.2 gives 4.2, stored as
        // 4. A factor whose sign differs from the last one is skipped and clears lastScaleFactor,
        // so the next factor is applied.
        if (lastScaleFactor == 0
                || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleBegin");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleEnd");
    }
}
