/*
 * Maps login method names to numeric selectors and decides which source wins when an explicit
 * choice, an inherited one and a numeric code compete.
 */
package app.ixtarex;

import java.util.Locale;

/** Reglas del método de acceso. */
final class LoginMethodPolicy {
  static String canonical(String raw) {
    // Case is ignored under the root locale, so "PTC" and "Google" match, while null or any other
    // name gives "".
    String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
    return value.equals("google") || value.equals("ptc") ? value : "";
  }

  /** 1=Google y 8=PTC; cualquier otro valor da 0. */
  static int selector(String raw) {
    String canonical = canonical(raw);
    return canonical.equals("google") ? 1 : canonical.equals("ptc") ? 8 : 0;
  }

  /** Una observación sólo alimenta la caché si no hay una elección válida del usuario. */
  static boolean mayObserve(String incumbentRaw, String incumbentSource, int observed) {
    // Only observed codes 0 and 1 qualify, and a valid incumbent whose source is "user" blocks
    // even those.
    return (observed == 0 || observed == 1)
        && (!"user".equals(incumbentSource) || canonical(incumbentRaw).isEmpty());
  }

  /** La elección explícita gana; luego la heredada, y el código sólo fuera de 1 y 8 y dentro de 1..32. */
  static int resolve(String explicitRaw, String inheritedRaw, int codeRelease) {
    int explicit = selector(explicitRaw);
    if (explicit != 0) return explicit;
    int inherited = selector(inheritedRaw);
    if (inherited != 0) return inherited;
    // Example: with both names invalid, code 5 gives 5, while code 8, 0 or 40 gives 0.
    return codeRelease <= 0 || codeRelease > 32 || codeRelease == 1 || codeRelease == 8 ? 0 : codeRelease;
  }

  /** Sólo un PTC conserva el área. */
  static String cache(int selector, String area) { return selector == 8 ? area : null; }
}
