package com.beldetec.budget.browse;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Short height-and-fade animations for revealing and hiding views in a form or list. Each runs for
 * 300 ms, so callers that change visibility after about 310 ms find the animation finished.
 */
public final class RevealAnimator {

    /**
     * Used by show, hide and collapse. Callers that wait about 310 ms rely on the animation
     * staying below that.
     */
    private static final long DURATION = 300L;

    private RevealAnimator() {
    }

    /**
     * Makes a hidden view visible, growing its height from 0 to its measured height while fading
     * it in.
     */
    public static void show(Context context, final View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // The layout height is saved because the animation overwrites it on every frame. A view
        // without params counts as WRAP_CONTENT.
        final int originalHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        // The view is measured at most as wide as its parent, so wrapped text gets its real
        // height. Before the parent is laid out its width is 0, and the width is left unbounded.
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A fixed layout height is used as the target. MATCH_PARENT and WRAP_CONTENT are negative,
        // so for those the measured height is used.
        final int targetHeight = originalHeight > 0 ? originalHeight : view.getMeasuredHeight();

        // Alpha and height are set to 0 before the view becomes visible, so it never shows at full
        // size for a frame.
        view.setAlpha(0f);
        setHeight(view, 0);
        view.setVisibility(View.VISIBLE);
        animate(view, 0, targetHeight, 0f, 1f, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(1f);
                // Restores the saved layout height, so a wrap_content view goes on following its
                // content.
                setHeight(view, originalHeight);
            }
        });
    }

    /**
     * Shrinks a view to no height while fading it out, then sets it GONE and gives it back its
     * layout height and alpha for a later show.
     */
    public static void hide(Context context, final View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int originalHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
        shrink(view, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // The GONE view gets back full alpha and its layout height, so a later show starts
                // from a normal state.
                view.setAlpha(1f);
                setHeight(view, originalHeight);
            }
        });
    }

    /**
     * Collapses a row that is about to be removed: the same shrink and fade as hide, but the row
     * keeps its collapsed height and is left GONE; whoever binds the view again sets its height.
     */
    public static void collapse(Context context, final View view) {
        shrink(view, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Animates down to 1 px rather than 0, because a list row given a height of 0 is measured as
     * wrap_content.
     */
    private static void shrink(final View view, Animator.AnimatorListener listener) {
        // Starts from the current height and alpha, so a shrink begun during a show continues from
        // where the view is.
        animate(view, view.getHeight(), 1, view.getAlpha(), 0f, listener);
    }

    private static void animate(final View view, int fromHeight, int toHeight, final float fromAlpha, final float toAlpha,
                                Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeight(view, (Integer) animation.getAnimatedValue());
                // Alpha moves linearly with the animated fraction, from fromAlpha to toAlpha.
                view.setAlpha(fromAlpha + (toAlpha - fromAlpha) * animation.getAnimatedFraction());
            }
        });
        animator.addListener(listener);
        animator.start();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params keeps its size, and only its alpha animates.
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}
