package app.ixtarex;

import android.content.Context;

/** User setting for cooldown protection; an active shiny search turns it on without changing the stored value. */
final class CooldownSettings {
    static boolean enabled(Context c) {
        return ShinySearch.active()
                || FeedStore.prefs(c).getBoolean("cooldown_protection", true);
    }

    static void set(Context c, boolean on) {
        FeedStore.prefs(c).edit().putBoolean("cooldown_protection", on).apply();
    }
}
