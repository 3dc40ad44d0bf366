/*
 * A full-screen overlay that covers the game while AccountAccess restores another account and the
 * game restarts. show and hide run on the main thread; showing tells the account screens to drop
 * their own progress line while the overlay is up. Without overlay permission nothing is shown.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

final class AccountLoadingOverlay {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static TextView view;
    private static volatile boolean showing;

    static boolean showing() {
        return showing;
    }

    static void show(Context context, String text) {
        Context app = context.getApplicationContext();
        main.post(() -> {
            if (view != null) { view.setText(text); return; }
            if (!Settings.canDrawOverlays(app)) return;
            TextView label = new TextView(app);
            label.setText(text);
            label.setTextSize(18);
            label.setTextColor(0xFFEBF4FA);
            label.setBackgroundColor(0xF00A1421);
            label.setGravity(Gravity.CENTER);
            int padding = Math.round(32 * app.getResources().getDisplayMetrics().density);
            label.setPadding(padding, padding, padding, padding);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(-1, -1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            app.getSystemService(WindowManager.class).addView(label, params);
            view = label;
            showing = true;
        });
    }

    static void hide(Context context) {
        Context app = context.getApplicationContext();
        main.post(() -> {
            if (view == null) return;
            app.getSystemService(WindowManager.class).removeView(view);
            view = null;
            showing = false;
        });
    }
}
