/*
 * Adds a 1x1 overlay window and lowers screen brightness through that window's layout params after
 * a configured idle time. start adds the overlay and begins a 5-second poll that compares the time
 * since the last touch with TweakSettings. Touches reported to the overlay reset the idle time and
 * undim at once. stop cancels the poll and removes the overlay, and set does nothing while no
 * overlay exists.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Dims the screen through a 1x1 overlay's window brightness after a period without touches. */
final class IdleDimmer {
    private final Context context;
    private final WindowManager wm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private WindowManager.LayoutParams layoutParams;
    private boolean dimmed;
    private long lastTouch = SystemClock.elapsedRealtime();

    IdleDimmer(Context context, WindowManager wm) {
        this.context = context;
        this.wm = wm;
    }

    void start() {
        // Returning false leaves touch events unconsumed.
        view = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touched();
                return false;
            }
        };
        // Not focusable and not touch-modal, so touches go to the windows beneath.
        // FLAG_WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE events to onTouchEvent, which
        // records the touch.
        layoutParams = new WindowManager.LayoutParams(
                1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts with no brightness override.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        try {
            wm.addView(view, layoutParams);
        } catch (RuntimeException error) {
            view = null;
            return;
        }
        handler.post(check);
    }

    void stop() {
        handler.removeCallbacks(check);
        if (view != null) {
            try {
                wm.removeView(view);
            } catch (RuntimeException ignored) {
            }
            view = null;
            dimmed = false;
        }
    }

    private void touched() {
        TweakSettings.noteTouch();
        lastTouch = SystemClock.elapsedRealtime();
        // Undims on the touch itself rather than waiting up to 5 s for the next poll.
        if (dimmed) set(false);
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            update();
            // Because of this 5 s poll, dimming begins up to 5 s after the idle threshold.
            handler.postDelayed(this, 5_000);
        }
    };

    private void update() {
        boolean shouldDim = TweakSettings.dim(context)
                && SystemClock.elapsedRealtime() - lastTouch
                > (long) TweakSettings.dimMinutes(context) * 60_000L;
        if (shouldDim != dimmed) set(shouldDim);
    }

    private void set(boolean enabled) {
        if (view == null) return;
        dimmed = enabled;
        // 0.02 is a near-minimum brightness for the overlay window; BRIGHTNESS_OVERRIDE_NONE
        // returns control to the system.
        layoutParams.screenBrightness = enabled
                ? 0.02F
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        try {
            wm.updateViewLayout(view, layoutParams);
        } catch (RuntimeException ignored) {
        }
    }
}
