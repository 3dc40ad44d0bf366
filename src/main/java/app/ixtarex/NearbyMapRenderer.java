/*
 * Draws the current nearby points on a MapLibre style through one GeoJSON source, with an icon
 * layer and a label layer. refresh reads the fresh snapshot and filters it through MapLayers.
 * Below zoom 18 it groups points into screen-space cells, then picks one marker image and label
 * per group. It registers bitmaps through MapMarkers.ensure and replaces all features in one call.
 * points maps each drawn feature's id to its row, which title and details turn into text.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

final class NearbyMapRenderer {
  final Context c;
  final MapLibreMap map;
  final Style style;
  /**
   * Holds only the first row of each drawn group, keyed by id; refresh rebuilds it and clear
   * empties it.
   */
  final Map<String, NearbyMapData.Row> points = new HashMap<>();
  /**
   * Image names already added to the style, kept across refreshes and handed to MapMarkers.ensure.
   */
  final Set<String> images = new HashSet<>();
  NearbyMapRenderer(Context c, MapLibreMap map, Style style) {
    this.c = c; this.map = map; this.style = style;
    style.addSource(new GeoJsonSource("nearby", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
    // Each feature's icon property picks its image; overlap and placement are ignored so crowded
    // markers all still draw.
    style.addLayer(new SymbolLayer("nearby-markers", "nearby").withProperties(
        PropertyFactory.iconImage("{icon}"),
        PropertyFactory.iconSize(0.90f), PropertyFactory.iconAnchor("bottom"),
        PropertyFactory.iconAllowOverlap(true),
        PropertyFactory.iconIgnorePlacement(true)));
    // Text comes from each feature's label property and sits just below the point, under the
    // bottom-anchored icon.
    style.addLayer(new SymbolLayer("nearby-labels", "nearby").withProperties(
        PropertyFactory.textField("{label}"), PropertyFactory.textSize(11f),
        PropertyFactory.textFont(new String[]{"Noto Sans Regular"}),
        PropertyFactory.textAnchor("top"), PropertyFactory.textOffset(new Float[]{0f, .35f}),
        PropertyFactory.textColor("#ffffff"),
        PropertyFactory.textHaloColor("#0f2233"), PropertyFactory.textHaloWidth(2.4f)));
  }
  /**
   * Empties the source but keeps the layers, so a later refresh can fill it again.
   */
  void clear() {
    points.clear();
    GeoJsonSource source = style.getSourceAs("nearby");
    if (source != null)
      source.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}");
  }
  String title(NearbyMapData.Row p) {
    // A non-empty decoded name wins; otherwise kind 3 shows the species name, 0 a stop, 1 a gym
    // and any other kind "Nodo Max".
    if (!p.name.isEmpty()) return p.name;
    return p.kind == 3 ? SpeciesNames.get(c, p.species)
        : p.kind == 0 ? UiStrings.t("Poképarada") : p.kind == 1 ? "Gimnasio" : "Nodo Max";
  }
  /**
   * Each kind block adds its own lines; for every kind except 3, flag bit 1 adds the in-range
   * line.
   */
  String details(NearbyMapData.Row p) {
    long now = System.currentTimeMillis();
    List<String> lines = new ArrayList<>();
    if (p.kind == 0) {
      if (p.rocket(now))
        lines.add(p.rocketName() + (p.rocketType().isEmpty() ? "" : " · " + p.rocketType()));
      // A countdown appears only when rocketEnd is a real future time, since 0 means no expiry.
      if (p.rocket(now) && p.rocketEnd > now) lines.add("Rocket · " + remaining(p.rocketEnd));
      lines.add((p.has(8) ? "Visitada" : "Sin visitar") + (p.has(32) ? " · Con cebo" : "") +
          (p.has(2) ? " · Cerrada" : UiStrings.t(p.has(4) ? " · Giro en espera" : " · Giro disponible")));
    }
    if (p.kind == 1) {
      String[] t = {UiStrings.t("Vacío"), UiStrings.t("Sabiduría · Azul"),
          "Valor · Rojo", "Instinto · Amarillo"};
      // team indexes t for 0 to 3; -1 shows the generic gym text.
      lines.add(p.team >= 0 && p.team <= 3 ? t[p.team] : "Gimnasio");
      // Slot counts show only for held gyms (team above 0) with a known count.
      if (p.slots >= 0 && p.team > 0)
        lines.add(p.slots + " huecos" + (p.has(16) ? " · Tu equipo" : ""));
      if (p.raid(now)) {
        // Before start it counts down to the hatch; after that it names the boss, or shows
        // unknown-boss text when species is 0.
        lines.add(p.start > now ? UiStrings.t("🥚 Eclosiona en ") + remaining(p.start)
            : UiStrings.t("Incursión · ") + (p.species > 0 ? SpeciesNames.get(c, p.species) : UiStrings.t("Jefe sin identificar")));
        String tierName = tier(p.tier);
        lines.add((tierName.isEmpty() ? "" : tierName + " · ") + UiStrings.t("Termina en ") + remaining(p.end));
      }
    }
    if (p.kind == 2) {
      if (p.species > 0) lines.add(SpeciesNames.get(c, p.species) + " · " +
          (p.tier.toLowerCase(Locale.ROOT).contains("gigant") ? UiStrings.t("Gigamax") : "Max"));
      String tierName = tier(p.tier);
      if (!tierName.isEmpty()) lines.add(tierName);
      if (p.end > now) lines.add(UiStrings.t("Disponible · ") + remaining(p.end));
      lines.add(UiStrings.t(p.has(256) ? "Partículas disponibles"
          : "Partículas recogidas o no disponibles"));
    }
    if (p.kind != 3 && p.has(1)) lines.add("● Al alcance");
    return String.join("\n", lines);
  }
  static String tier(String value) {
    // Prefixes are removed before "Level" is replaced, so "RaidLevel5" becomes "5" instead of
    // keeping "Raid" before the translated level word.
    if (value.isEmpty()) return "";
    return value.replace("RaidLevel", "")
        .replace("BreadBattleLevel", "")
        .replace("RAID_LEVEL_", "")
        .replace("Level", UiStrings.t("Nivel "))
        .replace("Tier", UiStrings.t("Nivel "))
        .replace("Shadow", "Oscura ")
        .replace("Mega", "Mega ")
        .replace("_", " ");
  }
  static String remaining(long timestamp) {
    // The clamp gives 0:00 once the time has passed; 125 s left gives "2:05", and minutes are
    // never split into hours.
    long seconds = Math.max(0, (timestamp - System.currentTimeMillis()) / 1000);
    return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
  }
  static String tierBadge(String tier) {
    // Any tier mentioning mega gives "M", otherwise the first digit run, so "RAID_LEVEL_5" gives
    // "5".
    if (tier == null || tier.isEmpty()) return "";
    if (tier.toLowerCase(Locale.ROOT).contains("mega")) return "M";
    Matcher digits = Pattern.compile("\\d+").matcher(tier);
    return digits.find() ? digits.group() : "";
  }
  static int tierColor(String tier) {
    // Picks one color band for M, for 1 to 2, for 3 to 4 and for 5 and up; no digits, or a digit
    // run too long for int, falls back to the default.
    String badge = tierBadge(tier);
    if (badge.equals("M")) return -1_673_176;
    if (badge.isEmpty()) return -8_378_557;
    try {
      int level = Integer.parseInt(badge);
      return level <= 2 ? -1_479_008 : level <= 4 ? -1_005_016 : -6_661_422;
    } catch (NumberFormatException ignored) {
      return -8_378_557;
    }
  }
  void refresh() {
    // After a style switch this source belongs to the old style, so nothing is drawn.
    if (map.getStyle() != style) return;
    JSONArray features = new JSONArray();
    points.clear();
    long now = System.currentTimeMillis();
    // Insertion order keeps snapshot order, so the first visible row in a cell represents its
    // group.
    Map<String, List<NearbyMapData.Row>> groups = new LinkedHashMap<>();
    double zoom = map.getCameraPosition().zoom;
    // Below zoom 18, points falling into the same screen cell are drawn as one cluster.
    boolean grouped = zoom < 18;
    // Cells are 54 dp below zoom 15 and 34 dp up to 18; at density 2 and zoom 16 a cell is 68 px,
    // so x = 150 falls in column 2.
    float clusterPx = (zoom < 15 ? 54 : 34)
        * c.getResources().getDisplayMetrics().density;
    // Freshness is checked on elapsedRealtime, while raid and rocket timing uses the wall-clock
    // now.
    for (NearbyMapData.Row point : NearbyMapData.snapshot(SystemClock.elapsedRealtime())) {
      if (!MapLayers.visible(c, point, now))
        continue;
      PointF screen = map.getProjection().toScreenLocation(
          new LatLng(point.lat, point.lon));
      // At zoom 18 and above the key is the id, so each point forms its own group.
      String key = grouped ? (int) Math.floor(screen.x / clusterPx) + ":"
          + (int) Math.floor(screen.y / clusterPx) : point.id;
      groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(point);
    }
    for (List<NearbyMapData.Row> group : groups.values()) {
      NearbyMapData.Row point = group.get(0);
      points.put(point.id, point);
      // Raid and rocket styling apply only when the MapLayers RAIDS and ROCKET flags are on;
      // otherwise such points draw as plain gyms or stops.
      boolean raidShown = point.raid(now)
          && (MapLayers.flags(c) & MapLayers.RAIDS) != 0;
      boolean rocketPokestop = point.rocket(now)
          && (MapLayers.flags(c) & MapLayers.ROCKET) != 0;
      boolean openRaid = raidShown && point.start <= now;
      String species = point.species > 0 ? SpeciesNames.get(c, point.species) : "";
      String label = "";
      // Clusters get no label; only single points do.
      if (group.size() <= 1) {
        if (rocketPokestop) label = point.rocketName();
        else if (raidShown)
          label = point.start > now ? "Eclosiona " + remaining(point.start)
              : (species.isEmpty() ? "" : species + " · ") + remaining(point.end);
        else if (point.kind == 2)
          label = species.isEmpty() ? "Combate Max" : species +
              (point.tier.toLowerCase(Locale.ROOT).contains("gigant") ? UiStrings.t(" Gigamax") : "");
        else if (point.kind == 3) label = species;
      }
      int color = point.team == 1 ? -14_124_585 : point.team == 2 ? -2_467_491 :
          point.team == 3 ? -2_644_947 : -9_337_708;
      String badge = tierBadge(point.tier);
      int badgeColor = tierColor(point.tier);
      String image;
      Function<Bitmap, Bitmap> draw;
      int creature = 0;
      // The branch order sets precedence: cluster, rocket, stop, unhatched egg, hatched raid with
      // a known boss, plain gym, max, and anything else as wild. A hatched raid with species 0
      // falls through to the gym pin.
      if (group.size() > 1) {
        int count = group.size();
        // Each image name carries every input its bitmap depends on, such as count, color, tier or
        // species, so markers with the same inputs share one name.
        image = "cluster:" + count;
        draw = bitmap -> MapMarkers.cluster(count);
      } else if (rocketPokestop) {
        image = "rocket";
        draw = bitmap -> MapMarkers.pin(MapMarkers.ROCKET, "R", null, true);
      } else if (point.kind == 0) {
        int stopColor = point.has(32) ? MapMarkers.LURED :
            point.has(8) ? MapMarkers.STOP_VISITED : MapMarkers.STOP;
        image = "stop:" + stopColor;
        draw = bitmap -> MapMarkers.pin(stopColor, "stop", null, true);
      } else if (point.kind == 1 && raidShown && !openRaid) {
        image = "egg:" + point.tier;
        draw = bitmap -> MapMarkers.raidEgg(badgeColor, badge);
      } else if (point.kind == 1 && openRaid && point.species > 0) {
        image = "raid:" + point.tier + ":" + point.species;
        creature = point.species;
        draw = bitmap -> MapMarkers.creature(bitmap, badge, badgeColor);
      } else if (point.kind == 1) {
        image = "gym:" + color;
        draw = bitmap -> MapMarkers.pin(color, "gym", null, false);
      } else if (point.kind == 2) {
        image = "max:" + point.species;
        creature = point.species;
        draw = bitmap -> MapMarkers.creature(bitmap, "X", MapMarkers.MAX);
      } else {
        image = "wild:" + point.species;
        creature = point.species;
        draw = bitmap -> MapMarkers.bubble(MapMarkers.WILD, bitmap, null, 0);
      }
      // creature carries the species for species-based markers and stays 0 for the rest.
      MapMarkers.ensure(c, style, images, image, creature, draw);
      // On a JSONException that feature is left out and the rest still draw.
      try {
        features.put(new JSONObject().put("type", "Feature")
            .put("geometry", new JSONObject().put("type", "Point")
                .put("coordinates", new JSONArray().put(point.lon).put(point.lat)))
            .put("properties", new JSONObject().put("id", point.id)
                .put("count", group.size()).put("icon", image).put("label", label)));
      } catch (JSONException ignored) {}
    }
    GeoJsonSource source = style.getSourceAs("nearby");
    // All features are replaced in one call, so points missing from this refresh vanish from the
    // map.
    if (source != null) source.setGeoJson(
        "{\"type\":\"FeatureCollection\",\"features\":" + features + "}");
  }
}
