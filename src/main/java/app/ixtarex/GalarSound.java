package app.ixtarex;

import android.content.Context;

final class GalarSound {
    private GalarSound() {}

    static String choice(Context context) {
        return PokemonSoundSettings.choice(context,
                1);
    }

    static boolean play(Context context, boolean requested) {
        return requested
                && PokemonSounds.preview(context, 1);
    }

    static void stop() {
        PokemonSounds.stopEvent(1);
    }
}
