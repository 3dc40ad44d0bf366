/*
 * Static helpers that read which feed providers are selected in preferences and check the game
 * account before shiny features run.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class FeedSources {
    static boolean both(SharedPreferences prefs) {
        return prefs.getBoolean("feed_dual", false);
    }

    /**
     * The dual flag wins over single selections; "Personalizado" is the fallback when no provider
     * is selected.
     */
    static String label(SharedPreferences prefs) {
        return both(prefs) ? "Pokemod + PGSharp"
                : PgsharpFeed.selected(prefs) ? "PGSharp"
                : PokemodFeed.selected(prefs) ? "Pokemod" : "Personalizado";
    }

    static String account(Context context) {
        return GameAccount.snapshot().key;
    }

    /**
     * Throws IllegalArgumentException if the current game account key differs from expected or no
     * provider is selected. It then runs each selected provider's own check, so both run when both
     * are selected.
     */
    static void require(Context context, String expected) {
        if (!GameAccount.require().key.equals(expected)) {
            throw new IllegalArgumentException(
                    UiStrings.t("La cuenta del juego cambió. Espera a que se actualice el feed."));
        }
        SharedPreferences prefs = FeedStore.prefs(context);
        if (!PokemodFeed.selected(prefs) && !PgsharpFeed.selected(prefs))
            throw new IllegalArgumentException(
                    UiStrings.t("Selecciona Pokemod o PGSharp para usar ShinyForMe."));
        if (PokemodFeed.selected(prefs)) FeedProfile.require(context, expected);
        if (PgsharpFeed.selected(prefs)) PgsharpAccess.require(context, expected);
    }
}
