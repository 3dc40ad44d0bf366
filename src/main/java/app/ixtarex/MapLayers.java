/*
 * Stores the map's layer bitmask and per-kind filters in shared preferences and decides from them,
 * on every call, whether a map row is drawn.
 */
package app.ixtarex;

import android.content.Context;

/** Preferencias locales de las capas del mapa. */
final class MapLayers {
  static final int STOPS = 1, GYMS = 2, RAIDS = 4, ROCKET = 8, POKEMON = 32, FEED = 64, MAX = 16;

  /**
   * The mask 127 covers all seven layer bits, so every layer starts on and stray higher bits are
   * dropped on both read and write.
   */
  static int flags(Context context) { return FeedStore.prefs(context).getInt("map_layers_v1", 127) & 127; }

  static void flags(Context context, int value) {
    FeedStore.prefs(context).edit().putInt("map_layers_v1", value & 127).apply();
  }

  static int filter(Context context, String kind) {
    return FeedStore.prefs(context).getInt("map_filter_" + kind, 0);
  }

  static void filter(Context context, String kind, int value) {
    FeedStore.prefs(context).edit().putInt("map_filter_" + kind, value).apply();
  }

  static boolean visible(Context context, NearbyMapData.Row row, long now) {
    int flags = flags(context);
    // Stops show when an active rocket has its layer on, or when the stops layer is on and filter
    // 0 takes all, 1 rows without the ROCKET bit, 2 rows with POKEMON, and 3 rows with neither
    // GYMS nor RAIDS.
    if (row.kind == 0) { int filter = filter(context, "stops");
      return ((flags & ROCKET) != 0 && row.rocket(now)) || ((flags & STOPS) != 0 && (filter == 0
          || (filter == 1 && !row.has(ROCKET)) || (filter == 2 && row.has(POKEMON))
          || (filter == 3 && !row.has(GYMS) && !row.has(RAIDS)))); }
    if (row.kind == 1) { int filter = filter(context, "gyms");
      return ((flags & RAIDS) != 0 && row.raid(now)) || ((flags & GYMS) != 0 && (filter == 0
          || (filter == 1 && row.team == 0) || (filter == 2 && row.has(MAX) && row.slots > 0))); }
    // Kind 2 rows need the MAX layer and an end of 0 or in the future; any other kind follows only
    // the POKEMON layer.
    return row.kind == 2 ? (flags & MAX) != 0 && (row.end == 0 || row.end > now) : (flags & POKEMON) != 0;
  }
}
