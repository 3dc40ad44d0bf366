/*
 * Stores per-event sound on/off flags and sample choices in FeedStore preferences, indexed by the
 * event constants. HEAL has an on/off key but no choice key, and its sample is fixed. Stored
 * choices are normalized through PokemonSoundCatalog on read and on write, and migrate applies
 * that to every key at startup.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class PokemonSoundSettings {
    static final int MIGHTY = 0;
    static final int GALAR = 1;
    static final int SHINY_DETECTED = 2;
    static final int SHINY_CAPTURED = 3;
    /**
     * Positions 0 to 4 line up with MIGHTY, GALAR, SHINY_DETECTED, SHINY_CAPTURED and HEAL.
     */
    static final String[] ENABLED = {
            "mighty_capture_sound",
            "galar_sound",
            "shiny_detect_sound",
            "shiny_capture_sound",
            "heal_notice_sound"
    };
    static final String[] CHOICE = {
            "mighty_sound_choice",
            "galar_sound_choice",
            "shiny_detect_sound_choice",
            "shiny_capture_sound_choice"
    };

    static boolean enabled(Context context, int event) {
        return FeedStore.prefs(context).getBoolean(ENABLED[event], defaultEnabled(event));
    }

    static void enabled(Context context, int event, boolean value) {
        FeedStore.prefs(context).edit().putBoolean(ENABLED[event], value).apply();
    }

    static final int HEAL = 4;

    static String choice(Context context, int event) {
        if (event == HEAL) return "centro-pokemon";
        SharedPreferences prefs = FeedStore.prefs(context);
        // A missing key is read as an empty string and normalized like any other value. Whenever
        // normalize changes the stored text, the canonical form is written back, so later reads
        // skip the rewrite.
        String stored = prefs.getString(CHOICE[event], "");
        String normalized = PokemonSoundCatalog.normalize(stored);
        if (!normalized.equals(stored)) prefs.edit().putString(CHOICE[event], normalized).apply();
        return normalized;
    }

    static void choice(Context context, int event, String id) {
        // There is no CHOICE key at index HEAL, so writes for it are ignored.
        if (event == HEAL) return;
        FeedStore.prefs(context).edit()
                .putString(CHOICE[event], PokemonSoundCatalog.normalize(id))
                .apply();
    }

    static void migrate(Context context) {
        // Each read rewrites any value that normalize changes, so one pass brings all four choice
        // keys to canonical form.
        for (int event = 0; event < CHOICE.length; event++) choice(context, event);
    }

    static boolean defaultEnabled(int event) {
        // Only the Galar and heal sounds are on by default; the other three need the user to
        // enable them.
        return event == GALAR || event == HEAL;
    }
}
