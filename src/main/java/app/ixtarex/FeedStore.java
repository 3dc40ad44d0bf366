/*
 * Gives access to the app's "ixtarex" preferences and the cached feed rows. A feed body passes
 * validate before it is stored. Later, matches reads the cached "rows" string, normalizes each
 * row, and keeps rows that are inside the radius around the stored fetch center, in a selected
 * country and accepted by FilterRules, sorted by soonest expiry. With the shiny filter on, reads
 * are allowed only while the live account key and session generation equal those stored with the
 * rows. Settings errors surface as IllegalArgumentException with a user-facing message.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ixtarex", Context.MODE_PRIVATE);
    }

    /**
     * Stops at the first invalid setting. The center and account checks run only when an online
     * provider is selected, and the account check only with the shiny filter on.
     */
    static void validateConfiguration(Context context) {
        SharedPreferences prefs = prefs(context);
        validateUrl(prefs.getString("url", ""));
        FeedRange.parse(prefs.getString("feed_radius_km", "0"));
        boolean online = PokemodFeed.selected(prefs) || PgsharpFeed.selected(prefs);
        if (online) {
            center(context);
            if (prefs.getBoolean("shiny", false)) {
                FeedSources.require(context, prefs.getString("account", ""));
            }
        }
    }

    /**
     * The FilterRules constructor rejects bad stored values, so callers can get an
     * IllegalArgumentException here.
     */
    static FilterRules rules(Context context) {
        SharedPreferences prefs = prefs(context);
        return new FilterRules(
                prefs.getString("species", ""),
                prefs.getInt("iv", 0),
                prefs.getInt("cp", 0),
                prefs.getBoolean("shiny", false),
                prefs.getString("account", ""));
    }

    static void validateUrl(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                    uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(UiStrings.t("Escribe una URL HTTPS válida, sin usuario ni contraseña."));
        }
    }

    /**
     * One bad row rejects the whole body rather than being skipped. Rows are capped at 2000, and
     * HashSet.add returning false catches a repeated encounter_id. Each row is normalized first,
     * so the checks see normalized fields.
     */
    static JSONArray validate(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        if (json.getInt("schema_version") != 1)
            throw new JSONException(UiStrings.t("Versión de feed no compatible"));
        JSONArray rows = json.getJSONArray("pokemon");
        if (rows.length() > 2_000) throw new JSONException("El feed combinado excede 2000 encuentros");
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            FeedOptional.normalize(item);
            String id = item.getString("encounter_id");
            int species = item.getInt("species_id");
            double latitude = item.getDouble("latitude");
            double longitude = item.getDouble("longitude");
            if (id.isEmpty() || id.length() > 180 || !seen.add(id) ||
                    species < 1 || species > 10_000 ||
                    !Double.isFinite(latitude) || !Double.isFinite(longitude) ||
                    Math.abs(latitude) > 90 || Math.abs(longitude) > 180 ||
                    item.getLong("expires_at") <= 0) {
                throw new JSONException(UiStrings.t("Encuentro inválido o duplicado"));
            }
            // IV, CP and level are optional, and JSON null counts as absent; when present they
            // must be finite and in range.
            if (item.has("iv") && !item.isNull("iv")) {
                double iv = item.getDouble("iv");
                if (!Double.isFinite(iv) || iv < 0 || iv > 100) {
                    throw new JSONException(UiStrings.t("IV inválido"));
                }
            }
            if (item.has("cp") && !item.isNull("cp") && item.getInt("cp") < 0)
                throw new JSONException(UiStrings.t("PC inválido"));
            if (item.has("level") && !item.isNull("level")) {
                double level = item.getDouble("level");
                if (!Double.isFinite(level) || level < 1 || level > 100)
                    throw new JSONException(UiStrings.t("Nivel inválido"));
            }
            if (item.optString("name").length() > 80 ||
                    item.optString("account_id").length() > 180) {
                throw new JSONException("Texto demasiado largo");
            }
            // Requires a real JSON boolean, so a string such as "true" is rejected even though
            // optBoolean would accept it later.
            if (item.has("shiny_for_account") &&
                    !(item.get("shiny_for_account") instanceof Boolean)) {
                throw new JSONException(UiStrings.t("Estado shiny inválido"));
            }
        }
        return rows;
    }

    /**
     * Uses the same 1–100 rule as validate; 30 prints "30", 30.5 prints "30.5", and anything else
     * prints "?".
     */
    static String levelText(JSONObject item) {
        double level = item.optDouble("level", Double.NaN);
        if (!Double.isFinite(level) || level < 1 || level > 100) return "?";
        return String.format(Locale.getDefault(),
                level == Math.rint(level) ? "%.0f" : "%.1f", level);
    }

    /**
     * An unparsable stored radius becomes 0, which radiusLabel shows as no limit.
     */
    static double radius(Context context) {
        try {
            return FeedRange.parse(prefs(context).getString("feed_radius_km", "0"));
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    static String radiusLabel(Context context) {
        double radius = radius(context);
        return radius == 0 ? UiStrings.t("Sin límite") :
                String.format(Locale.getDefault(),
                        radius == Math.rint(radius) ? "%.0f km" : "%.1f km", radius);
    }

    /**
     * Clamps the stored limit to 20–1000: 5 becomes 20, 5000 becomes 1000, and the default is 500.
     */
    static int limit(Context context) {
        return Math.max(20, Math.min(1000, prefs(context).getInt("feed_limit", 500)));
    }

    /**
     * Prefers the live game position. Otherwise it parses the stored strings after passing them to
     * PokemodFeed.coordinates, and a NumberFormatException from parseDouble propagates as an
     * IllegalArgumentException.
     */
    static double[] center(Context context) {
        double[] gps = NativeGpsService.feedPosition();
        if (gps != null) return gps;
        SharedPreferences prefs = prefs(context);
        String lat = prefs.getString("latitude", "19.4326");
        String lon = prefs.getString("longitude", "-99.1332");
        PokemodFeed.coordinates(lat, lon);
        return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
    }

    static boolean followsGame(Context context) {
        return true;
    }

    /**
     * A failed center, including a number-parsing error, is caught here and shown as the
     * invalid-center label.
     */
    static String centerLabel(Context context) {
        try {
            double[] center = center(context);
            String source = NativeGpsService.feedPosition() != null
                    ? UiStrings.t("Sigue la posición del juego")
                    : UiStrings.t("Esperando la posición del juego");
            return source + String.format(Locale.getDefault(), " · %.5f, %.5f",
                    center[0], center[1]);
        } catch (IllegalArgumentException ignored) {}
        return UiStrings.t("Centro de búsqueda inválido");
    }

    static List<JSONObject> matches(Context context) {
        List<JSONObject> kept = new ArrayList<>();
        // In shiny mode the cache is hidden, and the method returns an empty list, when the live
        // key is empty, differs from the configured account, or its generation differs from the
        // stored rows_session.
        if (prefs(context).getBoolean("shiny", false)) {
            AccountSession.Snapshot current = GameAccount.snapshot();
            if (current.key.isEmpty() || !current.key.equals(prefs(context).getString("account", "")) ||
                    !Long.toString(current.generation).equals(prefs(context).getString("rows_session", ""))) {
                return kept;
            }
        }
        try {
            JSONArray rows = new JSONArray(prefs(context).getString("rows", "[]"));
            FilterRules rules = rules(context);
            Set<String> countries = FeedCountries.selected(context);
            // center is computed even when fetch coordinates are stored, so a center failure is
            // caught below and yields no rows.
            double[] position = center(context);
            double latitude = Double.parseDouble(prefs(context).getString(
                    "rows_latitude", Double.toString(position[0])));
            double longitude = Double.parseDouble(prefs(context).getString(
                    "rows_longitude", Double.toString(position[1])));
            double radius = radius(context);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.getJSONObject(i);
                FeedOptional.normalize(item);
                // A missing IV is passed as NaN and a missing CP as -1; FilterRules rejects these
                // only when a minimum is set.
                if (FeedRange.contains(radius, latitude, longitude,
                            item.optDouble("latitude"), item.optDouble("longitude")) &&
                        FeedCountries.matches(context, countries,
                            item.optDouble("latitude"), item.optDouble("longitude")) &&
                        rules.matches(item.getInt("species_id"), item.optDouble("iv", Double.NaN),
                            item.optInt("cp", -1), item.getLong("expires_at"),
                            System.currentTimeMillis() / 1000,
                            item.optBoolean("shiny_for_account", false),
                            item.optString("account_id", "")))
                    kept.add(item);
            }
        } catch (Exception ignored) {}
        kept.sort((a, b) -> Long.compare(a.optLong("expires_at"), b.optLong("expires_at")));
        return kept;
    }

    /**
     * Writes four fixed rows: only Pikachu (i=1) gets IV 100 and the shiny flag; the others get
     * 80, 88 and 92. CP runs 100, 320, 540, 760, expiry is 15 minutes ahead plus one minute per
     * row, and each row sits 0.001° further north. It also sets the demo flag, status and
     * timestamp in one apply.
     */
    static void demo(Context context) {
        JSONArray rows = new JSONArray();
        String[] names = {"Bulbasaur", "Pikachu", "Eevee", "Dratini"};
        int[] ids = {1, 25, 133, 147};
        try {
            for (int i = 0; i < names.length; i++) rows.put(new JSONObject()
                    .put("encounter_id", "demo-" + i)
                    .put("species_id", ids[i])
                    .put("name", names[i])
                    .put("iv", i == 1 ? 100 : 80 + i * 4)
                    .put("cp", 100 + i * 220)
                    .put("latitude", 19.4326 + i * 0.001)
                    .put("longitude", -99.1332)
                    .put("expires_at", System.currentTimeMillis() / 1000 + 900 + i * 60)
                    .put("shiny_for_account", i == 1)
                    .put("account_id", "cuenta-demo"));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
        prefs(context).edit().putString("rows", rows.toString()).putBoolean("demo", true)
                .putString("status", UiStrings.t("Ejemplos ficticios · no corresponden a encuentros reales"))
                .putLong("updated", System.currentTimeMillis()).apply();
    }
}
