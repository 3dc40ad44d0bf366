/*
 * Packs three league switches into one bit mask stored in preferences; by default SHIELDS and
 * REPLACE are on and ON is off.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class LeagueSettings {
    static final int REPLACE = 1 << 2;
    static final int ON = 1, SHIELDS = 1 << 1;
    static int flags(Context context) {
        // Default 6 is SHIELDS|REPLACE; masking with 7 drops any stored bits above the three
        // flags.
        return FeedStore.prefs(context).getInt("league_flags", SHIELDS | REPLACE) & 7;
    }
    static void set(Context context, int flag, boolean enabled) {
        SharedPreferences.Editor prefs = FeedStore.prefs(context).edit();
        int current = flags(context);
        // Reads the current mask and sets or clears only the given bit, leaving the others
        // unchanged.
        prefs.putInt("league_flags", enabled ? current | flag : current & ~flag).apply();
    }
}
