/*
 * Reads the five incubation preferences, with the same defaults as IncubatePanel, into one int.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

/** Packs the incubation preferences into a bit mask. */
final class IncubateSettings {
    static int flags(Context context) {
        SharedPreferences prefs = FeedStore.prefs(context);
        // Bits: 1 enabled, 2 shortest first, 4 all incubators, 8 save super, 16 skip hatch.
        return (prefs.getBoolean("incubate_enabled", false) ? 1 : 0)
                | (prefs.getBoolean("incubate_shortest", false) ? 2 : 0)
                | (prefs.getBoolean("incubate_all", true) ? 4 : 0)
                | (prefs.getBoolean("incubate_save_super", true) ? 8 : 0)
                | (prefs.getBoolean("incubate_skip_hatch", true) ? 16 : 0);
    }

    static boolean enabled(Context context) {
        // Reads the same key and default as bit 1 of flags.
        return FeedStore.prefs(context).getBoolean("incubate_enabled", false);
    }
}
