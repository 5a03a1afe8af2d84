package com.beldetec.budget.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis: the animation runs on the parent of two stacked
 * views; at half way, when the card stands edge on, the first view is hidden and the second shown.
 * reverse() swaps the two views and the turning direction, so the same pair can be turned back.
 */
public class FlipAnimation extends Animation {

    private static final long DURATION = 500;

    private final Camera camera = new Camera();
    private View fromView;
    private View toView;
    private boolean forward = true;
    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(DURATION);
        // Nothing is kept after the end; by then the angle is back to 0 and the second view faces
        // front.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Turns the other way: the second view is hidden and the first one shown.
     */
    public void reverse() {
        forward = !forward;
        View view = fromView;
        fromView = toView;
        toView = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is this view's own centre, not the parent's.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At time 0.25 the angle is 45°. At 0.75 it is 135 − 180 = −45°, so the second view turns
        // in from edge on and lies flat at 1.0.
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            // The back half of the turn shows the other view, drawn the right way round.
            degrees -= 180f;
            // This runs on every frame after half way, so visibility is changed only when it
            // differs.
            if (fromView.getVisibility() != View.GONE) {
                fromView.setVisibility(View.GONE);
            }
            if (toView.getVisibility() != View.VISIBLE) {
                toView.setVisibility(View.VISIBLE);
            }
        }
        // The sign sets the direction; reverse() flips it so turning back mirrors the first turn.
        if (forward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Rotates about the centre: the centre is moved to the origin, rotated, then moved back.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
