/*
 * The PGSharp feed provider, spoken through PgsharpProtocol's encrypted POST. link captures the
 * access: it asks for {"action":"link"}, derives the coordinate mask from the reply's generated
 * markers with PgsharpProtocol.mask, stores {envelope, mask, linked_at} through PgsharpAccess and,
 * when the envelope names a playerId and a game account is active, binds it to that account.
 * request builds the nearby query from saved preferences and the stored map center, like
 * PokemodFeed. fetch sends it with the stored envelope and turns the reply's rows, whose
 * coordinates are micro-degrees XOR the mask, into validated feed rows tagged "pgsharp".
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PgsharpFeed {
    static final String URL = "https://f.pgsharp.com/peanuts";

    static boolean selected(SharedPreferences p) {
        return FeedSources.both(p) || URL.equals(p.getString("url", ""));
    }

    static void link(Context context, boolean force) throws Exception {
        if (!force && PgsharpAccess.linked(context)) return;
        JSONObject reply = PgsharpProtocol.post(new JSONObject().put("action", "link"));
        if (!"ok".equals(reply.optString("status")))
            throw new IOException(UiStrings.t("PGSharp rechazó la vinculación"));
        JSONObject envelope = reply.getJSONObject("envelope");
        int mask = PgsharpProtocol.mask(reply.getJSONArray("markers"));
        PgsharpAccess.save(context, new JSONObject().put("envelope", envelope)
                .put("mask", mask).put("linked_at", System.currentTimeMillis()));
        AccountSession.Snapshot account = GameAccount.snapshot();
        String player = envelope.optString("playerId");
        if (!player.isEmpty() && !account.key.isEmpty())
            AccountRegistry.bind(context, account, FeedProviders.PGSHARP, player, "pgsharp_link");
    }

    /** The query as {"query": body sent to the provider, "account": bound account or ""}. */
    static String request(Context c, SharedPreferences p) throws JSONException {
        if (!selected(p))
            throw new IllegalArgumentException(UiStrings.t("Destino del perfil no autorizado."));
        String account = "", player = "";
        if (p.getBoolean("shiny", false)) {
            PgsharpAccess.require(c, p.getString("account", ""));
            account = GameAccount.require().key;
            player = AccountRegistry.identifier(c, account, FeedProviders.PGSHARP);
        }
        double[] origin = FeedStore.center(c);
        PokemodFeed.coordinates(Double.toString(origin[0]), Double.toString(origin[1]));
        FilterRules filter = new FilterRules(p.getString("species", ""), p.getInt("iv", 0),
                p.getInt("cp", 0), false, "");
        JSONArray species = new JSONArray();
        for (int id : new TreeSet<>(filter.species)) species.put(id);
        JSONObject query = new JSONObject().put("action", "nearby")
                .put("lat", origin[0]).put("lng", origin[1])
                .put("radius", FeedStore.radius(c)).put("limit", FeedStore.limit(c))
                .put("species", species).put("min_iv", filter.minIv).put("min_cp", filter.minCp);
        if (!player.isEmpty()) query.put("player", player);
        return new JSONObject().put("query", query).put("account", account).toString();
    }

    static JSONArray fetch(Context c, String request) throws Exception {
        JSONObject wrapper = new JSONObject(request);
        JSONObject access = PgsharpAccess.load(c);
        JSONObject query = wrapper.getJSONObject("query")
                .put("envelope", access.getJSONObject("envelope"));
        return normalize(PgsharpProtocol.post(query), access.getInt("mask"),
                wrapper.optString("account"));
    }

    private static JSONArray normalize(JSONObject reply, int mask, String account)
            throws JSONException {
        if (!"ok".equals(reply.optString("status")))
            throw new JSONException(UiStrings.t("El proveedor rechazó la consulta"));
        JSONArray source = reply.getJSONArray("pokemons");
        if (source.length() > 1000) throw new JSONException("Demasiados encuentros");
        JSONArray rows = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject pokemon = source.getJSONObject(i);
            Object rawId = pokemon.opt("id");
            if (!(rawId instanceof String) || !((String) rawId).matches("[0-9]{1,20}")
                    || !seen.add((String) rawId)) continue;
            JSONObject row = new JSONObject()
                    .put("encounter_id", (String) rawId)
                    .put("species_id", pokemon.getInt("species"))
                    .put("latitude", (pokemon.getInt("lat_e6") ^ mask) / 1_000_000D)
                    .put("longitude", (pokemon.getInt("lon_e6") ^ mask) / 1_000_000D)
                    .put("expires_at", pokemon.getLong("despawn"))
                    .put("shiny_for_account", !account.isEmpty());
            FeedIdentifiers.copy(pokemon, row, rawId);
            row.put("provider", FeedProviders.PGSHARP);
            if (!account.isEmpty())
                row.put("account_id", account)
                        .put("prediction_source", "pgsharp_account_filtered")
                        .put("shiny_known", true);
            if (pokemon.has("iv") && !pokemon.isNull("iv")) row.put("iv", pokemon.getDouble("iv"));
            if (pokemon.has("cp") && !pokemon.isNull("cp")) row.put("cp", pokemon.getInt("cp"));
            double level = pokemon.optDouble("level", Double.NaN);
            if (Double.isFinite(level) && level >= 1 && level <= 100) row.put("level", level);
            FeedOptional.copy(pokemon, row);
            rows.put(row);
        }
        return FeedStore.validate(new JSONObject()
                .put("schema_version", 1).put("pokemon", rows).toString());
    }
}
