/*
 * Keeps the auto-transfer options in the shared preferences from FeedStore.prefs, behind static
 * getters and setters that each touch fixed keys. read() returns an immutable snapshot that joins
 * the stored switch with ProAccess, the first rule limit from TransferRules and a category mask.
 * speciesWire() flattens the species filter into a fixed-length string.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

/** Preference-backed auto-transfer settings. */
final class TransferSettings {
  final boolean enabled;
  final int threshold;
  final int mask;

  /**
   * Each entry owns one bit of the category mask, by position.
   */
  static final String[] CATEGORIES = {
    "Normales (sin categorías especiales)",
    "Shiny ✨", "Oscuros", "Legendarios", "Míticos",
    "Ultraentes", "Dinamax", "Gigamax", "XXL", "XXS",
    "Con disfraz", "Purificados",
    "Con fondo especial", "Con suerte",
    "Pokémon obtenidos de incursiones"
  };
  /**
   * With 15 categories this is (1 << 15) - 1 = 32767, one bit per category.
   */
  static final int ALL = (1 << CATEGORIES.length) - 1;

  private TransferSettings(
      boolean enabled, int threshold, int mask) {
    this.enabled = enabled;
    this.threshold = threshold;
    this.mask = mask;
  }

  static TransferSettings read(Context context) {
    SharedPreferences prefs = FeedStore.prefs(context);
    TransferRules rules = TransferRules.read(context);
    return new TransferSettings(
        ProAccess.allowed(context)
            && prefs.getBoolean("autotransfer_enabled", false),
        rules.firstIv(),
        (prefs.getInt("autotransfer_categories", 0)
            | 0x403) & ALL);
  }

  static void enabled(Context context, boolean value) {
    // Turning on stops here when ProAccess.require fails, leaving the stored flag unchanged;
    // turning off is always written.
    if (value && !ProAccess.require(context)) return;
    SharedPreferences prefs = FeedStore.prefs(context);
    boolean previous =
        prefs.getBoolean("autotransfer_enabled", false);
    prefs.edit()
        .putBoolean("autotransfer_enabled", value)
        .apply();
    // Logs only real changes, not repeated writes of the same value.
    if (previous != value) {
      Log.i(
          "IxtarexTransfer",
          "ENABLED_CHANGE source=settings from="
              + previous
              + " to="
              + value);
    }
  }

  /**
   * Clamps to 0..100, so 140 is stored as 100 and -5 as 0.
   */
  static void threshold(Context context, int value) {
    FeedStore.prefs(context)
        .edit()
        .putInt(
            "autotransfer_iv_below",
            Math.max(0, Math.min(100, value)))
        .apply();
  }

  /**
   * bit is a mask value, not an index; the mask starts from read(), so the forced bits are saved
   * too, and clearing one of them has no effect on later reads.
   */
  static void category(Context context, int bit, boolean value) {
    int mask = read(context).mask;
    mask = value ? mask | bit : mask & ~bit;
    FeedStore.prefs(context)
        .edit()
        .putInt("autotransfer_categories", mask)
        .apply();
  }

  /**
   * Defaults to the whole-inventory scope when nothing is stored.
   */
  static boolean inventoryScope(Context context) {
    return FeedStore.prefs(context).getBoolean(
        "autotransfer_inventory_scope", true);
  }

  static void inventoryScope(
      Context context, boolean value) {
    FeedStore.prefs(context)
        .edit()
        .putBoolean(
            "autotransfer_inventory_scope",
            value)
        .apply();
  }

  /* Off by default. */
  static boolean filtered(Context context) {
    return FeedStore.prefs(context)
        .getBoolean("autotransfer_species_filter", false);
  }

  static Set<Integer> species(Context context) {
    return SpeciesPicker.parse(
        FeedStore.prefs(context)
            .getString("autotransfer_species", ""));
  }

  /**
   * Saving a selection also turns the species filter on.
   */
  static void species(Context context, Set<Integer> ids) {
    FeedStore.prefs(context)
        .edit()
        .putString(
            "autotransfer_species",
            SpeciesPicker.wire(ids))
        .putBoolean(
            "autotransfer_species_filter", true)
        .apply();
  }

  static void filtered(Context context, boolean value) {
    FeedStore.prefs(context)
        .edit()
        .putBoolean(
            "autotransfer_species_filter", value)
        .apply();
  }

  /* One '1' or '0' per species id 1..1025; "*" when the species filter is off. */
  static String speciesWire(Context context) {
    // Character i-1 stands for species id i, so the string is always 1025 long; ids outside
    // 1..1025 are dropped, and a filter with no ids gives all '0'.
    if (!filtered(context)) return "*";
    Set<Integer> ids = species(context);
    StringBuilder wire = new StringBuilder(1025);
    for (int i = 1; i <= 1025; i++) {
      wire.append(ids.contains(i) ? '1' : '0');
    }
    return wire.toString();
  }
}
