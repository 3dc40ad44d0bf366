package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class PhotoSettings {
    // Bit 1: wild photo research, bit 2: photobomb.
    static int flags(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        return (preferences.getBoolean("research_enabled", false)
                && preferences.getBoolean("research_wild_photo", false) ? 1 : 0)
                | (preferences.getBoolean("photobomb_enabled", false)
                        && !preferences.getBoolean("photobomb_uncertain_" + GameAccount.snapshot().key, false)
                ? 2 : 0);
    }
    static int detailStyle(Context context) {
        return Math.max(0, Math.min(2,
            FeedStore.prefs(context).getInt("detail_card_style", 0)));
    }

    static String status(int state, boolean photobomb) {
        return UiStrings.t(switch (state) {
            case 1 ->
                "Esperando un momento compatible";
            case 2 ->
                photobomb ? "Comprobando encuentro sorpresa…" : "Registrando foto…";
            case 3 ->
                "Esperando confirmación del juego…";
            case 4 ->
                photobomb ? "Encuentro sorpresa confirmado en el mapa" : "Foto registrada · investigación actualizada";
            case 5 ->
                photobomb ? "No hay encuentro sorpresa disponible" : "No hay una tarea de foto compatible";
            case 6 ->
                "Resultado sin confirmar · no se repetirá automáticamente";
            case 7 ->
                "Esperando el cooldown";
            default -> "Desactivado";
        });
    }
}
