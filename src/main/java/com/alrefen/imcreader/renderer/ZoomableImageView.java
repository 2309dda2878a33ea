/*
 * Draws its drawable through an image matrix that updateMatrix rebuilds from three values: zoom,
 * panX and panY. Pinch gestures and animateSetZoom both change zoom through setZoom, which clamps
 * it. One-finger moves add to the pan, and size changes rebuild the matrix. updateMatrix clamps
 * the pan so that an image larger than the view keeps covering it along that axis.
 */
package com.alrefen.imcreader.renderer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms it by pinching (1x to MAX_ZOOM) or by animateSetZoom,
 * and pans it by dragging while zoomed.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private float zoom = 1f;
    private float panX = 0f;
    private float panY = 0f;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch event multiplies the current zoom, so successive events compound.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    public void animateSetZoom(float target) {
        // Runs from the current zoom over 300 ms, and each frame goes through setZoom, so targets
        // outside 1 to MAX_ZOOM stop at the bound. Overlapping calls start separate animators that
        // both write zoom.
        ValueAnimator animator = ValueAnimator.ofFloat(zoom, target);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoom((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setZoom(float value) {
        zoom = Math.max(1f, Math.min(value, MAX_ZOOM));
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    // The image fitted and centred, then zoomed about the centre and moved by the pan (kept inside the image)
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0) return;
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        // The pan limit is half the scaled image's overflow past the view, or 0 when it fits. For
        // example, an image fitted to a 1000-wide view may pan 500 each way at zoom 2.
        float maxPanX = Math.max(0, (drawable.getIntrinsicWidth() * fit * zoom - getWidth()) / 2);
        float maxPanY = Math.max(0, (drawable.getIntrinsicHeight() * fit * zoom - getHeight()) / 2);
        panX = Math.max(-maxPanX, Math.min(panX, maxPanX));
        panY = Math.max(-maxPanY, Math.min(panY, maxPanY));
        Matrix matrix = new Matrix();
        // The image is centred on the origin, scaled about that centre, then moved so its centre
        // sits at the view's centre plus the pan.
        matrix.postTranslate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);
        matrix.postScale(fit * zoom, fit * zoom);
        matrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pans only on a one-finger move while no pinch is in progress, by the distance since the
        // last recorded point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            updateMatrix();
        }
        // When the first pointer lifts, tracking switches to the remaining finger so that the next
        // move does not jump.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        // Every event is consumed, so this view keeps receiving the rest of each gesture that
        // starts on it.
        return true;
    }
}
