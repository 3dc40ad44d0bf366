/*
 * Reads and writes the autocapture mode, the per-mode delay and the per-mode variable flag in the
 * feed preferences, and builds a CaptureConfig from them. Delays are clamped per mode when
 * written, while read returns stored values as they are, with defaults of 1000 and 10000 ms.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

/** Preference persistence and bounded input conversion for capture settings. */
final class CaptureSettings {
    static CaptureConfig read(Context context) {
        SharedPreferences prefs = FeedStore.prefs(context);
        // Any stored value other than "simple", including a missing one, selects EXTREME.
        CaptureConfig.Mode mode = "simple".equals(prefs.getString("autocapture_mode", "extreme"))
                ? CaptureConfig.Mode.SIMPLE : CaptureConfig.Mode.EXTREME;
        return new CaptureConfig(mode,
                prefs.getInt("autocapture_extreme_ms", 1000),
                prefs.getInt("autocapture_simple_ms", 10000),
                prefs.getBoolean("autocapture_extreme_variable", false),
                prefs.getBoolean("autocapture_simple_variable", false));
    }

    static void select(Context context, CaptureConfig.Mode mode) {
        FeedStore.prefs(context).edit()
                .putString("autocapture_mode", mode == CaptureConfig.Mode.EXTREME ? "extreme" : "simple")
                .apply();
    }

    static void delay(Context context, CaptureConfig.Mode mode, int requested) {
        // EXTREME delays are clamped to 500..5000 ms and SIMPLE delays to 5000..15000 ms; for
        // example, a SIMPLE request of 20000 is stored as 15000.
        int value = mode == CaptureConfig.Mode.EXTREME
                ? Math.max(500, Math.min(5000, requested))
                : Math.max(5000, Math.min(15000, requested));
        // apply writes to disk asynchronously, but a read right after it already sees the new
        // in-memory value.
        FeedStore.prefs(context).edit()
                .putInt(mode == CaptureConfig.Mode.EXTREME
                        ? "autocapture_extreme_ms" : "autocapture_simple_ms", value)
                .apply();
    }

    static void variable(Context context, CaptureConfig.Mode mode, boolean enabled) {
        FeedStore.prefs(context).edit()
                .putBoolean(mode == CaptureConfig.Mode.EXTREME
                        ? "autocapture_extreme_variable" : "autocapture_simple_variable", enabled)
                .apply();
    }

    static String title(CaptureConfig.Mode mode) {
        return UiStrings.t(mode == CaptureConfig.Mode.EXTREME
                ? "Autocaptura Extrema" : "Autocaptura Sencilla");
    }
}
