/*
 * Keeps two invisible button windows over the route HUD's pause/resume and stop controls, sized as
 * fractions of the real display size. update() is meant to be called repeatedly: it creates the
 * windows on first use and afterwards only moves them. It tears both down when the HUD is hidden,
 * the displayed id changes or any bound is empty. Each button reports its clicks to
 * RouteHud.action with the id it was created for.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

/**
 * Transparent touch windows placed over the route HUD's pause/resume and stop
 * controls, using the hit bounds measured by RouteHud.
 */
final class RouteHudTouch {

    // 0 pause/resume, 1 stop.
    private static final Button[] buttons = new Button[2];
    private static WindowManager manager;
    /**
     * The id the current buttons were built for; 0 means none are open.
     */
    private static long serial;

    static void close() {
        for (int index = 0; index < buttons.length; index++) {
            Button button = buttons[index];
            if (button != null) {
                try {
                    manager.removeViewImmediate(button);
                } catch (RuntimeException ignored) {
                }
                buttons[index] = null;
            }
        }
        serial = 0;
    }

    /** Places the touch windows over the measured hit bounds. A different displayed id
     * closes and recreates both. */
    static void update(Context context, boolean bandOpen) {
        boolean reveal = bandOpen && RouteHud.enabled(context);
        // RouteHud is told the visibility even when the windows are about to close.
        RouteHud.visibility(reveal);
        long id = reveal ? RouteHud.displayed() : 0;
        if (id == 0) {
            close();
            return;
        }
        // Four floats per control: x, y, width and height as fractions of the display.
        float[] hit = RouteHud.hitBounds();
        WindowManager wm = context.getSystemService(WindowManager.class);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        // Buttons built for another id are dropped because their listeners captured that id.
        if (serial != id) close();
        manager = wm;
        serial = id;

        for (int index = 0; index < 2; index++) {
            // A zero-sized control closes both windows rather than leaving one of them open.
            if (hit[index * 4 + 2] <= 0 || hit[index * 4 + 3] <= 0) {
                close();
                return;
            }
        }
        for (int index = 0; index < 2; index++) {
            // If a hit window cannot be added, close both and let the next update retry.
            int width = Math.max(1, Math.round(hit[index * 4 + 2] * size.x));
            int height = Math.max(1, Math.round(hit[index * 4 + 3] * size.y));
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = Math.round(hit[index * 4] * size.x);
            lp.y = Math.round(hit[index * 4 + 1] * size.y);
            lp.setTitle("Ixtarex · recorrido");
            Button button = buttons[index];
            if (button == null) {
                button = new Button(context);
                buttons[index] = button;
                button.setText("");
                button.setBackgroundColor(0);
                // Transparent and without the press animation, so only the HUD drawn beneath is
                // visible.
                button.setStateListAnimator(null);
                boolean stop = index == 1;
                long owned = id;
                button.setOnClickListener(view -> RouteHud.action(context, owned, stop));
                button.setContentDescription(
                        UiStrings.t(stop ? "Detener" : "Pausar o reanudar"));
                try {
                    wm.addView(button, lp);
                } catch (RuntimeException ignored) {
                    close();
                    return;
                }
            } else {
                wm.updateViewLayout(button, lp);
            }
        }
    }
}
