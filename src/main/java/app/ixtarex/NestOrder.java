/*
 * Ranks a JSON array of nests by distance, cooldown, density or area. Each nest becomes an Entry
 * whose value for the chosen key sorts ascending. Descending keys are negated, and unusable values
 * are pushed to the end. Ties fall back to distance, then to the original array index.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class NestOrder {
    /**
     * KEYS and LABELS are parallel arrays; a key's index is the int passed to sorted and
     * Entry.value.
     */
    static final String[] KEYS = {"distance", "cooldown", "density", "area"};
    static final String[] LABELS = {
            "Distancia · menor a mayor",
            "Cooldown · menor a mayor",
            "Densidad · mayor a menor",
            "Tamaño (m²) · mayor a menor",
    };

    static int selected(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return i;
        }
        // An unknown or null key falls back to index 0, distance.
        return 0;
    }

    static final class Entry {
        final JSONObject nest;
        final int index;
        final double distance;
        final long cooldown;
        final double density;
        final double area;

        Entry(JSONObject nest, int index, double lat, double lon,
              ToLongFunction<JSONObject> cooldown) {
            this.nest = nest;
            this.index = index;
            // A nest without a valid position gets infinite distance and cooldown -1, and the
            // cooldown function is never called for it.
            boolean positioned = TravelMath.valid(nest.optDouble("lat"), nest.optDouble("lon"));
            distance = positioned && TravelMath.valid(lat, lon)
                    ? TravelMath.metres(lat, lon, nest.optDouble("lat"), nest.optDouble("lon"))
                    : Double.POSITIVE_INFINITY;
            this.cooldown = positioned
                    ? cooldown.applyAsLong(nest)
                    : -1;
            density = nest.optDouble("density");
            area = nest.optDouble("area");
        }

        double value(int key) {
            if (key == 1) return cooldown >= 0 ? cooldown : Double.POSITIVE_INFINITY;
            if (key == 2 || key == 3) {
                double metric = key == 2 ? density : area;
                // Missing numbers read as NaN from optDouble. Example: densities 3, 7 and missing
                // give values -3, -7 and infinity, so they sort as 7, 3, then missing.
                return Double.isFinite(metric) && metric >= 0
                        ? -metric
                        : Double.POSITIVE_INFINITY;
            }
            return distance;
        }
    }

    static List<Entry> sorted(JSONArray source, int key, double lat, double lon,
                              ToLongFunction<JSONObject> cooldown) {
        List<Entry> entries = new ArrayList<>();
        if (source == null) return entries;
        for (int i = 0; i < source.length(); i++) {
            JSONObject nest = source.optJSONObject(i);
            // Non-object elements are skipped, but index keeps the original array position for the
            // final tie-break.
            if (nest != null) entries.add(new Entry(nest, i, lat, lon, cooldown));
        }
        entries.sort(Comparator.comparingDouble((Entry entry) -> entry.value(key))
                .thenComparingDouble(entry -> entry.distance)
                .thenComparingInt(entry -> entry.index));
        return entries;
    }
}
