/*
 * Reads the preferences BuddyPanel writes. flags packs the five switches into bits 1 (enabled),
 * 2 (feed), 4 (play), 8 (daily photo) and 16 (collect gifts), with BuddyPanel's defaults; berry is
 * the feeding berry 0..3 (most owned, Razz, Nanab, Pinap). Both go out in BUDDYCFG.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class BuddySettings {
    static boolean enabled(Context c) { return FeedStore.prefs(c).getBoolean("buddy_enabled", false); }

    static int flags(Context c) {
        SharedPreferences p = FeedStore.prefs(c);
        return (p.getBoolean("buddy_enabled", false) ? 1 : 0)
                | (p.getBoolean("buddy_feed", true) ? 2 : 0)
                | (p.getBoolean("buddy_play", true) ? 4 : 0)
                | (p.getBoolean("buddy_photo", true) ? 8 : 0)
                | (p.getBoolean("buddy_gifts", true) ? 16 : 0);
    }

    static int berry(Context c) { return Math.max(0, Math.min(3, FeedStore.prefs(c).getInt("buddy_berry", 0))); }
}
