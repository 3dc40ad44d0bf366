/*
 * Looks up a species display name in a JSON catalog for the current UI language, loading the
 * catalog once per language.
 */
package app.ixtarex;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

final class SpeciesNames {
  private static JSONObject catalog;
  private static String loadedLanguage = "";

  static synchronized String get(Context context, int species) {
    String language = UiStrings.language();
    if ("pt".equals(language)) language = "en";
    // Portuguese reuses English. loadedLanguage is set before loading, so a failed load leaves an
    // empty catalog that returns the fallback until the language changes.
    if (catalog == null || !loadedLanguage.equals(language)) {
      loadedLanguage = language;
      try (InputStream input = "es".equals(language)
          ? context.getResources().openRawResource(R.raw.species_names)
          : context.getAssets().open("i18n/species-" + language + ".json")) {
        catalog = new JSONObject(FeedCodec.readLimited(input));
      } catch (Exception ignored) {
        catalog = new JSONObject();
      }
    }
    return catalog.optString(
        String.valueOf(species),
        UiStrings.t("Pokémon"));
  }
}
