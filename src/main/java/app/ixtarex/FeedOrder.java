/*
 * Sorts feed items by the ordering saved in preferences. selected maps the stored feed_order
 * string to an index into KEYS, whose LABELS sit at the same positions. sort computes one numeric
 * key per item up front, then sorts ascending, breaking ties by species id and then encounter_id.
 */
package app.ixtarex;

import android.content.Context;

import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONObject;

final class FeedOrder {
    /**
     * Parallel to LABELS: index i of one must describe index i of the other.
     */
    static final String[] KEYS = {"distance", "cooldown", "pokedex", "expires"};
    static final String[] LABELS = {"Distancia · menor a mayor", "Cooldown · menor a mayor",
            "Número de Pokédex · menor a mayor", "Caducidad · primero en desaparecer"};

    static int selected(Context context) {
        String persisted = FeedStore.prefs(context).getString("feed_order", KEYS[0]);
        for (int index = 0; index < KEYS.length; index++) {
            if (KEYS[index].equals(persisted)) return index;
        }
        // Unknown or stale stored values fall back to distance ordering.
        return 0;
    }

    static void sort(Context context, List<JSONObject> pokemon, TravelState travel) {
        String key = KEYS[selected(context)];
        // Identity-keyed, so items with equal JSON contents keep separate keys; each key is
        // computed once, so the comparator does no distance or cooldown work.
        IdentityHashMap<JSONObject, Double> values = new IdentityHashMap<>();
        FeedDistance.Origin reference = travel.displayOrigin();
        for (JSONObject item : pokemon) {
            double value;
            if (key.equals("pokedex")) value = item.optInt("species_id", Integer.MAX_VALUE);
            else if (key.equals("expires")) value = item.optLong("expires_at", Long.MAX_VALUE);
            else if (key.equals("cooldown")) {
                long remaining = travel.remaining(item.optDouble("latitude"), item.optDouble("longitude"));
                // A negative remaining cooldown sorts last rather than first.
                value = remaining < 0 ? Double.POSITIVE_INFINITY : remaining;
            } else value = FeedDistance.metres(reference, item.optDouble("latitude", Double.NaN),
                    item.optDouble("longitude", Double.NaN));
            // NaN, infinite and negative keys all become +infinity, so items without coordinates
            // sort to the end, ordered among themselves by the tie-breakers. A missing species_id
            // under pokedex yields Integer.MAX_VALUE, which is finite and sorts after every real
            // species.
            values.put(item, Double.isFinite(value) && value >= 0 ? value : Double.POSITIVE_INFINITY);
        }
        pokemon.sort((left, right) -> {
            int compared = Double.compare(values.get(left), values.get(right));
            if (compared != 0) return compared;
            compared = Integer.compare(left.optInt("species_id"), right.optInt("species_id"));
            return compared == 0 ? left.optString("encounter_id").compareTo(right.optString("encounter_id"))
                    : compared;
        });
    }
}
