/*
 * Measures and formats the distance from an origin to feed rows. An Origin is usable only while it
 * is recent and belongs to the current account session.
 */
package app.ixtarex;

import java.util.Locale;

final class FeedDistance {
  static final long FRESH_MS = 3_000;

  /**
   * Posición de origen ligada a la cuenta y a la generación de sesión en que se tomó.
   */
  static final class Origin {
    final double lat, lon;
    final long at, generation;
    final String account;

    Origin(double lat, double lon, long at, AccountSession.Snapshot session) {
      this.lat = lat;
      this.lon = lon;
      this.at = at;
      generation = session.generation;
      account = session.key;
    }

    boolean valid(AccountSession.Snapshot current, long now, boolean live) {
      // With at = 10,000 and the same account and generation, now = 12,999 is valid but 13,000 is
      // not; live mode always rejects.
      return !live && !account.isEmpty() && account.equals(current.key)
          && generation == current.generation && at > 0 && at >= current.started
          && now >= at && now - at < FRESH_MS && TravelMath.valid(lat, lon);
    }
  }

  static double metres(Origin origin, double lat, double lon) {
    return origin == null || !TravelMath.valid(lat, lon) ? Double.POSITIVE_INFINITY
        : TravelMath.metres(origin.lat, origin.lon, lat, lon);
  }

  static String text(double metres, Locale locale) {
    if (!Double.isFinite(metres) || metres < 0) return "—";
    // Values below 999.5 round to at most 999 m; from 999.5 on, km is used, so the text shows 1.0
    // km rather than 1000 m.
    return metres < 999.5 ? String.format(locale, "%.0f m", metres)
        : String.format(locale, "%.1f km", metres / 1000);
  }
}
