/*
 * Drives the capture control's background between an idle rounded rectangle and a lit gradient
 * that pulses while active. update is the single entry point: it swaps backgrounds, resets or
 * animates the scale, and starts one infinite reversing animator whose frames feed apply. The
 * attach listener re-runs update with the last requested state when the view is attached and stops
 * the animator when it is detached. After close, every later update falls back to idle.
 */
package app.ixtarex;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/** Cancellable pulsing background for the capture control. */
final class CapturePulse implements View.OnAttachStateChangeListener {
    private final View view;
    private final GradientDrawable idle;
    private final GradientDrawable lit;
    private final int stroke;
    /**
     * Non-null only while a pulse runs; update relies on this to avoid starting a second animator.
     */
    private ValueAnimator animator;
    /**
     * Last requested state, kept so that a reattach can restore it.
     */
    private boolean enabled;
    private boolean closed;
    /**
     * Tracks whether lit is the current background, so the idle/lit swap happens once per
     * transition.
     */
    private boolean showingActive;

    CapturePulse(View view, int radius, int stroke, int idleFill) {
        this.view = view;
        this.stroke = stroke;
        idle = new GradientDrawable();
        idle.setCornerRadius(radius);
        idle.setColor(idleFill);
        idle.setStroke(stroke, 0xffffffff);
        lit = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xff64df9f, 0xff36cbc5});
        lit.setCornerRadius(radius);
        view.setBackground(idle);
        view.addOnAttachStateChangeListener(this);
    }

    void update(boolean active) {
        enabled = active;
        // Any of these conditions forces the idle look and unit scale, so a hidden, detached or
        // closed view never keeps pulsing.
        if (!active || closed || !view.isAttachedToWindow()
                || view.getVisibility() != View.VISIBLE) {
            stopAnimation();
            view.setScaleX(1f);
            view.setScaleY(1f);
            if (showingActive) {
                view.setBackground(idle);
                showingActive = false;
            }
            return;
        }
        if (!showingActive) {
            // Sets the lit drawable to its start frame before showing it, so it never appears with
            // stale colors or scale.
            apply(0f);
            view.setBackground(lit);
            showingActive = true;
        }
        // When system animations are disabled, the pulse is frozen at a fixed frame: 0.35 gives a
        // scale of 0.35*0.16+0.84 = 0.896.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            stopAnimation();
            apply(0.35f);
            return;
        }
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(650);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(update -> apply((float) update.getAnimatedValue()));
        animator.start();
    }

    private void apply(float raw) {
        lit.setColors(new int[] {mix(0xff24bc81, 0xffb4ffcc, raw),
                mix(0xff13a7b5, 0xff7ffff0, raw)});
        // The stroke grows from stroke to twice stroke as raw goes from 0 to 1, and never drops
        // below 1 px; for example, stroke 3 at raw 0.5 rounds 4.5 to 5.
        lit.setStroke(Math.max(1, Math.round(stroke * (1f + raw))),
                mix(0xff68e2cb, 0xffffffff, raw));
        // Scale runs from 0.84 at raw 0 to 1.0 at raw 1.
        view.setScaleX(raw * 0.16f + 0.84f);
        view.setScaleY(raw * 0.16f + 0.84f);
    }

    /**
     * Blends each channel linearly, and Color.rgb forces the alpha opaque; for example, red 0 to
     * 200 at fraction 0.25 gives 50.
     */
    private static int mix(int start, int end, float fraction) {
        return Color.rgb(
                Math.round(Color.red(start) + (Color.red(end) - Color.red(start)) * fraction),
                Math.round(Color.green(start) + (Color.green(end) - Color.green(start)) * fraction),
                Math.round(Color.blue(start) + (Color.blue(end) - Color.blue(start)) * fraction));
    }

    private void stopAnimation() {
        if (animator != null) {
            // Listeners are removed before cancel, so no further frame can call apply after the
            // pulse is stopped.
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    /** Removes the view lifecycle listener; update(false) owns pulse cancellation. */
    void close() {
        closed = true;
        update(false);
        view.removeOnAttachStateChangeListener(this);
    }

    @Override public void onViewAttachedToWindow(View attached) {
        update(enabled);
    }

    @Override public void onViewDetachedFromWindow(View detached) {
        stopAnimation();
    }
}
