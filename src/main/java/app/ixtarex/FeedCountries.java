/*
 * Keeps the feed's country filter: a sorted set of ISO codes under KEY, localized names for
 * display, and a point-in-country test. That test uses geometry parsed once from the
 * feed-countries.bin asset. An empty selection means every country.
 */
package app.ixtarex;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

final class FeedCountries {
  static final String KEY = "feed_countries";
  private static FeedCountryPolicy geometry;

  static synchronized FeedCountryPolicy geometry(Context context) {
    // Loaded lazily under the class lock; if reading fails, the field stays null and the next call
    // tries again.
    if (geometry == null) {
      try (InputStream in = context.getAssets().open("feed-countries.bin")) {
        geometry = new FeedCountryPolicy(in);
      } catch (IOException e) {
        throw new IllegalStateException("Country geometry unavailable", e);
      }
    }
    return geometry;
  }

  static Set<String> selected(Context context) {
    // Returns a fresh sorted copy, so callers can edit it without touching the stored set.
    return new TreeSet<>(FeedStore.prefs(context).getStringSet(KEY, Collections.emptySet()));
  }

  static String name(String iso) {
    return new Locale("", iso).getDisplayCountry(Locale.forLanguageTag(UiStrings.language()));
  }

  static String label(Context context) {
    Set<String> selected = selected(context);
    if (selected.isEmpty()) return UiStrings.t("Todos los países");
    List<String> labels = new ArrayList<>();
    for (String country : selected) labels.add(name(country));
    return TextUtils.join(", ", labels);
  }

  static boolean matches(Context context, Set<String> selected, double latitude, double longitude) {
    // An empty selection returns true before geometry is touched, so this path never loads the
    // asset.
    return selected.isEmpty() || geometry(context).matches(selected, latitude, longitude);
  }

  static void save(Context context, Set<String> selected) {
    FeedStore.prefs(context).edit().putStringSet(KEY, new TreeSet<>(selected))
        .putLong("config_revision", FeedStore.prefs(context).getLong("config_revision", 0) + 1).apply();
  }
}
