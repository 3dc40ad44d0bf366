/*
 * Combines two spawn lists into one feed document and removes near-duplicates within a single
 * list. merge first copies every unexpired local item tagged POKEMOD. It then pairs each unexpired
 * remote item with the nearest still-unpaired local copy that same accepts, folding the remote
 * fields into it, or else appends the remote item tagged PGSHARP. Each local entry absorbs at most
 * one remote item, tracked by its position in the result list. dedupe collapses matching items of
 * one array into the first occurrence, using a coordinate grid and sameSpawn, and source turns the
 * provider fields into a display label.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedMerge {
    /**
     * Largest distance, in metres, at which same and sameSpawn still treat two items as one spawn.
     */
    static final double METRES = 10.0;

    /**
     * Items whose expires_at is at or before now are dropped from both inputs. A missing
     * expires_at, species_id or coordinate throws JSONException. Before FeedStore.validate sees
     * the list, local items come first in input order, followed by unmatched remote items in input
     * order.
     */
    static JSONArray merge(JSONArray local, JSONArray remote, long now) throws JSONException {
        ArrayList<JSONObject> result = new ArrayList<>();
        for (int index = 0; index < local.length(); index++) {
            JSONObject item = local.getJSONObject(index);
            if (item.getLong("expires_at") > now) {
                result.add(copy(item, FeedProviders.POKEMOD));
            }
        }
        // Positions in result that already absorbed a remote item; positions stay stable because
        // remote additions are only appended.
        Set<Integer> used = new HashSet<>();
        for (int index = 0; index < remote.length(); index++) {
            JSONObject source = remote.getJSONObject(index);
            if (source.getLong("expires_at") <= now) {
                continue;
            }
            int match = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int offset = 0; offset < result.size(); offset++) {
                JSONObject candidate = result.get(offset);
                // Only local-origin entries are candidates, so a remote item appended earlier in
                // this loop never absorbs a later remote item, even an identical one.
                if (used.contains(offset) || !candidate.optString("provider").equals(FeedProviders.POKEMOD)) {
                    continue;
                }
                if (!same(candidate, source)) {
                    continue;
                }
                double distance = TravelMath.metres(candidate.getDouble("latitude"), candidate.getDouble("longitude"),
                        source.getDouble("latitude"), source.getDouble("longitude"));
                // Strict less-than keeps the earliest position on a tie; two local copies both 4 m
                // away pair with the lower index.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    match = offset;
                }
            }
            if (match < 0) {
                result.add(copy(source, FeedProviders.PGSHARP));
                continue;
            }
            // Marked before mutation so no later remote item can pick this entry again.
            used.add(match);
            JSONObject merged = result.get(match);
            // Gender, event and ticket disagreements between the two sides become *_conflict flags
            // instead of one side winning.
            FeedOptional.merge(merged, source);
            String sourceApparition = FeedIdentifiers.encounter(source);
            String mergedApparition = FeedIdentifiers.encounter(merged);
            // The remote identifiers are adopted only when the local entry has none or both reduce
            // to the same ShinySearchPolicy.key; existing local values are never overwritten.
            if (!sourceApparition.isEmpty() && (mergedApparition.isEmpty()
                    || ShinySearchPolicy.key(mergedApparition).equals(ShinySearchPolicy.key(sourceApparition)))) {
                if (!merged.has("game_encounter_id")) merged.put("game_encounter_id", sourceApparition);
                if (!merged.has("spawnpoint_id") && !ShinySearchPolicy.spawn(source.opt("spawnpoint_id")).isEmpty()) {
                    merged.put("spawnpoint_id", source.get("spawnpoint_id"));
                }
            }
            // provider stays POKEMOD while providers lists both, and pgsharp_id keeps the remote
            // encounter_id; a remote item without encounter_id throws here.
            merged.put("providers", new JSONArray().put(FeedProviders.POKEMOD).put(FeedProviders.PGSHARP))
                    .put("pgsharp_id", source.getString("encounter_id"));
            // The earlier expiry wins: local 1000 and remote 1090 give 1000.
            merged.put("expires_at", Math.min(merged.getLong("expires_at"), source.getLong("expires_at")));
            // Gaps are filled only where the local value is absent or JSON null, so local numbers
            // always take priority.
            for (String key : new String[]{"iv", "cp", "level", "form", "attack", "defense", "stamina", "weather_boost"}) {
                if ((!merged.has(key) || merged.isNull(key)) && source.has(key)) merged.put(key, source.get(key));
            }
            // Remote shiny fields are copied over unless the local entry already claims
            // shiny_known for another account_id or with a different shiny_for_account verdict. In
            // that case shiny_conflict is set, shiny_for_account is forced false and the other
            // local shiny fields stay.
            if (source.optBoolean("shiny_known")) {
                if (merged.optBoolean("shiny_known")
                        && (!merged.optString("account_id").equals(source.optString("account_id"))
                        || merged.optBoolean("shiny_for_account") != source.optBoolean("shiny_for_account"))) {
                    merged.put("shiny_conflict", true).put("shiny_for_account", false);
                } else {
                    for (String key : new String[]{"shiny_known", "shiny_for_account", "account_id", "prediction_source"}) {
                        if (source.has(key)) merged.put(key, source.get(key));
                    }
                }
            }
        }
        JSONArray pokemon = new JSONArray();
        for (JSONObject item : result) pokemon.put(item);
        return FeedStore.validate(new JSONObject().put("schema_version", 1).put("pokemon", pokemon).toString());
    }

    /**
     * The string round trip gives a new object tree, so later edits never touch the input arrays.
     * The three optional display keys are stripped and then re-added only in their valid form, so
     * an invalid gender or a blank event disappears.
     */
    private static JSONObject copy(JSONObject source, String provider) throws JSONException {
        JSONObject item = new JSONObject(source.toString())
                .put("provider", provider)
                .put("providers", new JSONArray().put(provider));
        for (String key : new String[]{"gender", "event_name", "requires_ticket"}) item.remove(key);
        FeedOptional.copy(source, item);
        return item;
    }

    /**
     * Cross-provider match: same species, no FeedIdentifiers.conflict, expiries within 120
     * seconds, equal form, cp, attack, defense and stamina where both sides hold non-null values,
     * IV within 1.1, and distance at most METRES. Absent keys count as compatible, so an IV of
     * 84.0 matches 85.0 and also matches a missing IV, but not 85.5.
     */
    static boolean same(JSONObject left, JSONObject right) throws JSONException {
        if (left.getInt("species_id") != right.getInt("species_id")) return false;
        if (FeedIdentifiers.conflict(left, right)) return false;
        if (Math.abs(left.getLong("expires_at") - right.getLong("expires_at")) > 120) return false;
        for (String key : new String[]{"form", "cp", "attack", "defense", "stamina"}) {
            if (left.has(key) && right.has(key) && !left.isNull(key) && !right.isNull(key)
                    && left.getInt(key) != right.getInt(key)) return false;
        }
        if (left.has("iv") && right.has("iv") && !left.isNull("iv") && !right.isNull("iv")
                && Math.abs(left.getDouble("iv") - right.getDouble("iv")) > 1.1) return false;
        return TravelMath.metres(left.getDouble("latitude"), left.getDouble("longitude"),
                right.getDouble("latitude"), right.getDouble("longitude")) <= METRES;
    }

    /**
     * A providers array with more than one entry takes precedence over provider; an item with
     * neither known provider gets an empty label.
     */
    static String source(JSONObject item) {
        JSONArray providers = item.optJSONArray("providers");
        if (providers != null && providers.length() > 1) return "Pokemod + PGSharp";
        if (FeedProviders.PGSHARP.equals(item.optString("provider"))) return "PGSharp";
        if (FeedProviders.POKEMOD.equals(item.optString("provider"))) return "Pokemod";
        return "";
    }

    /**
     * The same array instance comes back when it has fewer than two items, when nothing collapsed,
     * or when a JSONException occurs midway; in the last case collapse may already have changed
     * some kept items.
     */
    static JSONArray dedupe(JSONArray source) {
        if (source == null || source.length() < 2) return source;
        try {
            // Items are bucketed into grid cells of 0.0001 degrees; the neighbouring cells are searched too.
            Map<Long, ArrayList<JSONObject>> index = new HashMap<>();
            ArrayList<JSONObject> unique = new ArrayList<>();
            for (int position = 0; position < source.length(); position++) {
                JSONObject item = source.getJSONObject(position);
                double latitude = item.optDouble("latitude", Double.NaN);
                double longitude = item.optDouble("longitude", Double.NaN);
                // Items without usable coordinates are kept as they are and never indexed, so they
                // neither absorb nor are absorbed.
                if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                    unique.add(item);
                    continue;
                }
                // Cells are 0.0001 degrees wide; latitude 40.41685 gives floor(404168.5) = 404168,
                // and the loops below also probe the neighbouring cells, reaching further east-west
                // where longitude cells shrink with latitude.
                long latitudeCell = (long) Math.floor(latitude / 0.0001);
                long longitudeCell = (long) Math.floor(longitude / 0.0001);
                long longitudeReach = Math.min(1800000L,
                        (long) Math.ceil(1 / Math.abs(Math.cos(Math.toRadians(latitude)))));
                JSONObject match = null;
                for (long latitudeOffset = -1; latitudeOffset <= 1 && match == null; latitudeOffset++) {
                    for (long longitudeOffset = -longitudeReach; longitudeOffset <= longitudeReach && match == null; longitudeOffset++) {
                        // The lookup key here and the insertion key at the bottom use the same
                        // formula; changing one alone stops neighbours from being found.
                        long key = (latitudeCell + latitudeOffset) * 73856093L
                                ^ (longitudeCell + longitudeOffset);
                        ArrayList<JSONObject> candidates = index.get(key);
                        if (candidates == null) continue;
                        // The first accepted candidate in scan order wins, not the nearest one.
                        for (JSONObject candidate : candidates) {
                            if (sameSpawn(candidate, item)) {
                                match = candidate;
                                break;
                            }
                        }
                    }
                }
                // The later item is folded into the kept one and dropped; the kept item stays
                // indexed only under its own cell.
                if (match != null) collapse(match, item);
                else {
                    unique.add(item);
                    index.computeIfAbsent(latitudeCell * 73856093L ^ longitudeCell,
                            ignored -> new ArrayList<>()).add(item);
                }
            }
            // Equal sizes mean nothing collapsed, so callers get the original array back.
            if (unique.size() == source.length()) return source;
            JSONArray result = new JSONArray();
            for (JSONObject item : unique) result.put(item);
            return result;
        } catch (JSONException ignored) {
            return source;
        }
    }

    /**
     * Same tests as same, except that instead of FeedIdentifiers.conflict it compares spawn point
     * ids normalised by ShinySearchPolicy.spawn, rejecting only when both are non-empty and
     * differ.
     */
    static boolean sameSpawn(JSONObject left, JSONObject right) throws JSONException {
        if (left.getInt("species_id") != right.getInt("species_id")) return false;
        String leftSpawn = ShinySearchPolicy.spawn(left.opt("spawnpoint_id")),
                rightSpawn = ShinySearchPolicy.spawn(right.opt("spawnpoint_id"));
        if (!leftSpawn.isEmpty() && !rightSpawn.isEmpty() && !leftSpawn.equals(rightSpawn)) return false;
        if (Math.abs(left.getLong("expires_at") - right.getLong("expires_at")) > 120) return false;
        for (String key : new String[]{"form", "cp", "attack", "defense", "stamina"}) {
            if (left.has(key) && right.has(key) && !left.isNull(key) && !right.isNull(key)
                    && left.getInt(key) != right.getInt(key)) return false;
        }
        if (left.has("iv") && right.has("iv") && !left.isNull("iv") && !right.isNull("iv")
                && Math.abs(left.getDouble("iv") - right.getDouble("iv")) > 1.1) return false;
        return TravelMath.metres(left.getDouble("latitude"), left.getDouble("longitude"),
                right.getDouble("latitude"), right.getDouble("longitude")) <= METRES;
    }

    /**
     * Keeps the earlier expiry, fills absent or null stats from the duplicate, and appends the
     * duplicate's provider only if it isn't already listed. A kept item without a providers array
     * gains nothing there, and the duplicate's shiny and identifier fields are discarded.
     */
    private static void collapse(JSONObject kept, JSONObject duplicate) throws JSONException {
        kept.put("expires_at", Math.min(kept.getLong("expires_at"), duplicate.getLong("expires_at")));
        for (String key : new String[]{"iv", "cp", "level", "form", "attack", "defense", "stamina", "weather_boost"}) {
            if ((!kept.has(key) || kept.isNull(key)) && duplicate.has(key)) kept.put(key, duplicate.get(key));
        }
        JSONArray providers = kept.optJSONArray("providers");
        String provider = duplicate.optString("provider");
        if (providers != null && !provider.isEmpty()) {
            boolean present = false;
            for (int index = 0; index < providers.length(); index++) {
                present |= provider.equals(providers.optString(index));
            }
            if (!present) providers.put(provider);
        }
    }
}
