/*
 * Catalogue of published "hot" places. refresh downloads the list from the app's server
 * (GET /v1/places/hotspots, reply {"places": [...]}) on its own thread, keeps the reply in prefs
 * as JSON and answers on the main thread; without force it skips the download for six hours after
 * the last good one. cached reads that copy without network, dropping entries with an unknown time
 * zone or a bad country code. sort puts places whose local clock is furthest ahead first (largest
 * current UTC offset), then by name, so "early" places lead and "late" ones close the list.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class HotspotCatalog {
    private static final String KEY = "hotspots_v1", AT = "hotspots_at";
    private static final long TTL = 6L * 60L * 60_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());

    static final class Place {
        final String name, city, country, zone;
        final Collection<String> tags;
        final double lat, lon;
        private final String note;

        private Place(JSONObject o) throws Exception {
            name = o.getString("name");
            city = o.optString("city");
            country = o.getString("country").toUpperCase(java.util.Locale.ROOT);
            zone = o.getString("zone");
            lat = o.getDouble("lat");
            lon = o.getDouble("lon");
            note = o.optString("note");
            HashSet<String> values = new HashSet<>();
            JSONArray list = o.optJSONArray("tags");
            for (int i = 0; list != null && i < list.length(); i++) values.add(list.getString(i));
            tags = Collections.unmodifiableSet(values);
            HotspotTime.zone(zone);
            if (!country.matches("[A-Z]{2}") || !TravelMath.valid(lat, lon))
                throw new IllegalArgumentException("place");
        }

        String note() {
            return note;
        }
    }

    static List<Place> cached(Context context) {
        List<Place> places = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(FeedStore.prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < list.length(); i++) {
                try { places.add(new Place(list.getJSONObject(i))); }
                catch (Exception ignored) { }
            }
        } catch (Exception ignored) {
        }
        return places;
    }

    static void sort(List<Place> places, long nowMillis) {
        Instant now = Instant.ofEpochMilli(nowMillis);
        places.sort(Comparator.<Place>comparingInt(place -> -HotspotTime.zone(place.zone)
                .getRules().getOffset(now).getTotalSeconds())
                .thenComparing(place -> place.name).thenComparing(place -> place.city));
    }

    static void refresh(Context context, boolean force, Consumer<Boolean> done) {
        Context app = context.getApplicationContext();
        long last = FeedStore.prefs(app).getLong(AT, 0);
        long now = System.currentTimeMillis();
        if (!force && now >= last && now - last < TTL) {
            main.post(() -> done.accept(true));
            return;
        }
        new Thread(() -> {
            boolean fresh = false;
            try {
                JSONArray places = ApiClient.get("/v1/places/hotspots").getJSONArray("places");
                FeedStore.prefs(app).edit().putString(KEY, places.toString())
                        .putLong(AT, System.currentTimeMillis()).apply();
                fresh = true;
            } catch (Exception ignored) { // the cached list stays in use
            }
            boolean result = fresh;
            main.post(() -> done.accept(result));
        }, "IxtarexHotspots").start();
    }
}
