/*
 * Runs process-wide setup at startup, including stored sound-choice normalization, and reloads UI
 * strings and the overlay's language whenever the configuration changes.
 */
package app.ixtarex;

import android.app.Application;
import android.content.res.Configuration;

/** Initializes process-wide services. */
public final class IxtarexApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        WelcomeSetup.initialize(this);
        UiStrings.init(this);
        ProAccess.init(this);
        PokemonSoundSettings.migrate(this);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiStrings.reload();
        OverlayService.languageChanged();
    }
}
