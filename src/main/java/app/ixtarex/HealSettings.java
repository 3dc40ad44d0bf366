/*
 * Reads the preferences HealPanel writes and packs them for the CONTROL heal field (extension 0).
 * Bits: 1 Auto curar on, 2 revive fainted Pokémon, 4 restore HP with potions, 8 keep Max Potions
 * and Max Revives, 16 heal to full HP. Routes send (wire | 0x17) & ~8, which is the default set
 * of options with Auto curar forced on. wire is 0 while the engine is not ready.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class HealSettings {
    static int flags(Context c) {
        SharedPreferences p = FeedStore.prefs(c);
        return (p.getBoolean("heal_enabled", false) ? 1 : 0)
                | (p.getBoolean("heal_revive", true) ? 2 : 0)
                | (p.getBoolean("heal_potions", true) ? 4 : 0)
                | (p.getBoolean("heal_keep_max", false) ? 8 : 0)
                | (p.getBoolean("heal_full", true) ? 16 : 0);
    }

    static long wire(Context c, boolean ready) {
        return ready ? flags(c) : 0L;
    }
}
