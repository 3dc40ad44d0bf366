package app.ixtarex;

import android.content.Context;

final class GalarSound {
    private GalarSound() {}

    static String choice(Context context) {
        return PokemonSoundSettings.choice(context,
                PokemonSoundSettings.GALAR);
    }

    static boolean play(Context context, boolean requested) {
        return requested
                && PokemonSounds.preview(context, PokemonSoundSettings.GALAR);
    }

    static void stop() {
        PokemonSounds.stopEvent(PokemonSoundSettings.GALAR);
    }
}
