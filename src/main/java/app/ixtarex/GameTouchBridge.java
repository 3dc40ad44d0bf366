/*
 * Turns on split-touch dispatch for the game package's window and publishes through the volatile
 * ready flag whether the flag actually stuck; activities of other packages are ignored.
 */
package app.ixtarex;

import android.app.Activity;
import android.view.WindowManager;

public final class GameTouchBridge {
    private GameTouchBridge() {}

    public static volatile boolean ready;
    public static void enable(Activity activity) {
        if (activity == null || !"com.nianticlabs.pokemongo".equals(activity.getPackageName())) return;
        // Window changes must run on the UI thread, and a finished or destroyed activity leaves
        // ready unchanged.
        activity.runOnUiThread(() -> {
            try {
                if (activity.isFinishing() || activity.isDestroyed() || activity.getWindow() == null) return;
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                ready = (activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_SPLIT_TOUCH) != 0;
            } catch (RuntimeException e) { ready = false; }
        });
    }
}
