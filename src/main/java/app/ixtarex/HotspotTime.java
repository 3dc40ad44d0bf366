/*
 * Thin java.time helpers for place clocks: zone checks an IANA zone id (throwing for an empty or
 * unknown one), and clock formats the current time at that zone in the short time style of the
 * given locale.
 */
package app.ixtarex;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

final class HotspotTime {
    static ZoneId zone(String id) {
        return ZoneId.of(id);
    }

    static String clock(String zone, Locale locale, long nowMillis) {
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
                .format(Instant.ofEpochMilli(nowMillis).atZone(zone(zone)));
    }
}
