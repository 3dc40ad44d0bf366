/*
 * Reads identifiers through ShinySearchPolicy normalization. An empty string means unknown, and an
 * unknown value never causes a conflict.
 */
package app.ixtarex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extrae, copia y compara los identificadores de encuentro y de spawnpoint de las filas del feed.
 */
final class FeedIdentifiers {
  static String encounter(JSONObject value) {
    // game_encounter_id wins whenever the key exists, even if it normalizes to empty. Otherwise
    // only a string encounter_id counts, with a leading "feed:" removed.
    if (value.has("game_encounter_id")) return ShinySearchPolicy.encounter(value.opt("game_encounter_id"));
    Object encounter = value.opt("encounter_id");
    if (!(encounter instanceof String)) return "";
    String text = (String) encounter;
    return ShinySearchPolicy.encounter(text.startsWith("feed:") ? text.substring(5) : text);
  }

  static void copy(JSONObject source, JSONObject target, Object encounter) throws JSONException {
    String nativeEncounter = ShinySearchPolicy.encounter(
        source.has("game_encounter_id") ? source.opt("game_encounter_id") : encounter);
    String spawn = ShinySearchPolicy.spawn(source.opt("spawnpoint_id"));
    // Only non-empty values are written, so a target keeps its earlier identifiers when the source
    // has none.
    if (!nativeEncounter.isEmpty()) target.put("game_encounter_id", nativeEncounter);
    if (!spawn.isEmpty()) target.put("spawnpoint_id", spawn);
  }

  /**
   * Indica si dos filas tienen encuentros o spawnpoints conocidos y distintos.
   */
  static boolean conflict(JSONObject current, JSONObject incoming) {
    String oldEncounter = encounter(current), newEncounter = encounter(incoming);
    // Encounters are compared by their ShinySearchPolicy keys; matching encounters still go on to
    // the spawnpoint check.
    if (!oldEncounter.isEmpty() && !newEncounter.isEmpty()
        && !ShinySearchPolicy.key(oldEncounter).equals(ShinySearchPolicy.key(newEncounter))) return true;
    String oldSpawn = ShinySearchPolicy.spawn(current.opt("spawnpoint_id"));
    String newSpawn = ShinySearchPolicy.spawn(incoming.opt("spawnpoint_id"));
    return !oldSpawn.isEmpty() && !newSpawn.isEmpty() && !oldSpawn.equals(newSpawn);
  }
}
