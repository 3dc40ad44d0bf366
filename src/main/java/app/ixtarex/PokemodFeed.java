/*
 * Builds a location query from saved preferences and the stored map center, posts it to a fixed
 * provider endpoint, and turns the encoded reply into validated encounter rows. request() checks
 * that the profile targets this endpoint, binds an account when the shiny option is on, and packs
 * the species filters, limit and optional radius into a Query. fetch() posts that body and retries
 * once with a smaller limit after a 500. decode() reads a 32-byte key for FeedCodec, and
 * normalize() filters and reshapes each encounter before FeedStore.validate. The account carried
 * in the Query is written onto every row.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PokemodFeed {
    static final String URL = "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter";

    /**
     * Immutable request holding the serialized JSON body, the bound account (empty when there is
     * none) and whether the limit has already been cut after a server error.
     */
    static final class Query {
        static final int RECOVERY_LIMIT = 20;
        final String body;
        final String account;
        final boolean reducedBatch;

        Query(String body, String account) {
            this(body, account, false);
        }

        private Query(String body, String account, boolean reducedBatch) {
            this.body = body; this.account = account; this.reducedBatch = reducedBatch;
        }

        /**
         * Returns a copy whose "limit" is lowered to 20, or null when the query was already
         * reduced or its limit is 20 or less, so a query is cut at most once. For example, limit
         * 50 becomes 20 and limit 15 gives null. Throws JSONException if the body has no integer
         * "limit".
         */
        Query reduceAfterServerError() throws JSONException {
            if (reducedBatch) return null;
            JSONObject json = new JSONObject(body);
            if (json.getInt("limit") <= RECOVERY_LIMIT) return null;
            json.put("limit", RECOVERY_LIMIT);
            return new Query(json.toString(), account, true);
        }
    }

    /**
     * The flag lets callers tell that the rows came from a query whose limit was cut, so the batch
     * may be smaller than the one requested.
     */
    static final class Result {
        final JSONArray rows;
        final boolean reduced;

        Result(JSONArray rows, boolean reduced) {
            this.rows = rows;
            this.reduced = reduced;
        }
    }

    /**
     * Makes at most two attempts. Only a 500 on the first attempt whose query can still be reduced
     * swaps in the smaller query and loops. Any other non-200 code, or a 500 that cannot be
     * reduced, throws "HTTP <code>". The returned flag comes from the query actually sent.
     */
    static Result fetch(Context c, Query query) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            // Each attempt opens its own connection, and the finally below disconnects it even
            // when the loop continues to the retry.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(URL).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so a 3xx reply ends as an "HTTP 3xx" failure instead
                // of the body being posted somewhere else.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                byte[] payload = query.body.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count rather than the character count, so non-ASCII
                // text in the body still matches the declared Content-Length.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int code = connection.getResponseCode();
                if (code == 500 && attempt == 0) {
                    Query reduced = query.reduceAfterServerError();
                    if (reduced != null) {
                        query = reduced;
                        continue;
                    }
                }
                if (code != 200) throw new IOException("HTTP " + code);
                try (InputStream input = connection.getInputStream()) {
                    return new Result(decode(c, FeedCodec.readLimited(input), query.account),
                            query.reducedBatch);
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException(UiStrings.t("No se pudo consultar Pokemod"));
    }

    /**
     * True when FeedSources.both reports both sources enabled, or when the stored "url" equals
     * this endpoint exactly; request() refuses every other profile.
     */
    static boolean selected(SharedPreferences p) {
        return FeedSources.both(p)
                || URL.equals(p.getString("url",""));
    }
    /**
     * Only validates and returns nothing. Parse errors, NaN, infinities and out-of-range values
     * all become the same IllegalArgumentException. The bounds are inclusive: "-90","180" passes
     * while "91","0" fails.
     */
    static void coordinates(String lat, String lng) {
        try {
            double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lng);
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
                    Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    UiStrings.t("Latitud entre -90 y 90; longitud entre -180 y 180."));
        }
    }
    static Query request(Context c, SharedPreferences p) throws JSONException {
        if (!selected(p))
            throw new IllegalArgumentException(UiStrings.t("Destino del perfil no autorizado."));
        String attr = "", account = "";
        // When "shiny" is set, AccountBinding.require checks the profile's account against the
        // stored "account" before either value is used. The attribute is sent only when that
        // account is non-empty.
        if (p.getBoolean("shiny",false)) {
            FeedProfile profile = FeedProfile.load(c);
            AccountBinding.require(profile.account, p.getString("account",""),
                    profile.attribute, true);
            attr = profile.attribute;
            account = profile.account;
        }
        double[] origin = FeedStore.center(c);
        double lat = origin[0], lng = origin[1];
        // The stored center goes through the same range check as typed input, so a bad center
        // throws here before any network call.
        coordinates(Double.toString(lat), Double.toString(lng));
        FilterRules filter = new FilterRules(
                p.getString("species",""), p.getInt("iv",0),
                p.getInt("cp",0), false, "");
        JSONArray filters = new JSONArray();
        // TreeSet removes duplicate species ids and sorts them, so equal filters produce identical
        // bodies. Each species carries the same minimum IV that is also sent as the global
        // setting.
        for (int id : new TreeSet<>(filter.species))
            filters.put(new JSONObject().put("id", id).put("iv", filter.minIv));
        JSONObject body = new JSONObject()
                .put("player_latitude", lat).put("player_longitude", lng)
                .put("pokemons", filters)
                .put("global_settings", new JSONObject().put("iv", filter.minIv))
                .put("since_timestamp", 0)
                .put("limit", FeedStore.limit(c))
                .put("exclude_encounter_ids", new JSONArray());
        double radius = FeedStore.radius(c);
        // distance_range is added only for a positive radius; for zero or a negative radius the
        // key is left out.
        if (radius > 0)
            body.put("distance_range", new JSONObject()
                    .put("latitude", lat).put("longitude", lng).put("radius", radius));
        if (!account.isEmpty()) body.put("client_attr", attr);
        return new Query(body.toString(), account);
    }

    static JSONArray decode(Context c, String response, String account)
            throws Exception {
        // readFully throws EOFException if the resource holds fewer than 32 bytes, so decoding
        // never runs with a partial key.
        byte[] key = new byte[32];
        try (DataInputStream input = new DataInputStream(
                c.getResources().openRawResource(R.raw.feed_codec_key))) {
            input.readFully(key);
        }
        return normalize(FeedCodec.decode(response, key), account);
    }

    static JSONArray normalize(String response, String account)
            throws JSONException {
        JSONObject root = new JSONObject(response);
        // Any status other than "success", including a missing one, rejects the whole reply.
        if (!"success".equals(root.optString("status")))
            throw new JSONException(UiStrings.t("El proveedor rechazó la consulta"));
        JSONArray source = root.getJSONObject("data").getJSONArray("pokemons");
        JSONArray rows = new JSONArray();
        // More than 1000 entries fails the whole batch instead of truncating it.
        if (source.length() > 1000) throw new JSONException("Demasiados encuentros");
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject pokemon = source.getJSONObject(i);
            Object rawId = pokemon.opt("encounter_id");
            // Skips an entry whose id is not a string of 1 to 20 digits, or whose id was already
            // seen. The id stays a string because 20 digits can exceed a long. For example, "123"
            // is kept, the number 123 is skipped, and a second "123" is skipped.
            if (!(rawId instanceof String) ||
                    !((String) rawId).matches("[0-9]{1,20}") ||
                    !seen.add((String) rawId)) continue;
            // Required fields are read with get*, so one entry missing species, coordinates or
            // despawn time throws and fails the whole reply, unlike the optional fields below.
            JSONObject row = new JSONObject()
                    .put("encounter_id", (String) rawId)
                    .put("species_id", pokemon.getInt("pokemon_id"))
                    .put("latitude", pokemon.getDouble("latitude"))
                    .put("longitude", pokemon.getDouble("longitude"))
                    .put("expires_at", pokemon.getLong("despawn_timestamp"))
                    .put("shiny_for_account", !account.isEmpty());
            FeedIdentifiers.copy(pokemon, row, rawId);
            row.put("provider", "pokemod");
            if (!account.isEmpty())
                row.put("account_id", account)
                        .put("prediction_source", "pokemod_account_filtered")
                        .put("shiny_known", true);
            if (pokemon.has("iv") && !pokemon.isNull("iv"))
                row.put("iv", pokemon.getDouble("iv"));
            if (pokemon.has("cp") && !pokemon.isNull("cp"))
                row.put("cp", pokemon.getInt("cp"));
            // A missing level yields NaN and is dropped, as is any value outside 1 to 100.
            double level = pokemon.optDouble("level", Double.NaN);
            if (Double.isFinite(level) && level >= 1 && level <= 100)
                row.put("level", level);
            FeedOptional.copy(pokemon, row);
            rows.put(row);
        }
        // Rows are wrapped in a schema_version 1 document, and the result of FeedStore.validate is
        // what the caller receives.
        return FeedStore.validate(new JSONObject()
                .put("schema_version", 1).put("pokemon", rows).toString());
    }

}
