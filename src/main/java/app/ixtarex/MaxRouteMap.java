/*
 * Shows a route on a MapLibre street map inside a frame, with a text banner while the style loads.
 * update() stores nearby rows and the ordered plan. draw() turns them into GeoJSON for four
 * sources: stop markers, the player dot, a dashed line through the first targets, and the current
 * walking path. style() builds those sources and layers each time a style loads, then draws.
 * Window attach, detach and visibility changes drive the MapView lifecycle, and tapping a marker
 * passes its id to the select callback.
 */
package app.ixtarex;

import static org.maplibre.android.style.layers.PropertyFactory.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

final class MaxRouteMap extends FrameLayout {
    private final MapView view; private final TextView loading; private final TravelState travel;
    private final Consumer<String> select; private final Map<String, ImageView> pendingImages = new HashMap<>();
    private final Set<String> images = new HashSet<>();
    /**
     * map stays null until getMapAsync finishes, and every drawing path checks it first.
     */
    private MapLibreMap map; private List<NearbyMapData.Row> rows = Collections.emptyList();
    private List<MaxRoute.Target> plan = Collections.emptyList(); private int limit;
    /**
     * destroyed is set on detach and never cleared, so a detached instance stays inert. fitted
     * makes the automatic camera fit happen at most once.
     */
    private String selected = ""; private boolean attached, destroyed, fitted, resumed;

    MaxRouteMap(Context context, TravelState position, Consumer<String> onSelect) {
        super(context); travel = position; select = onSelect;
        // MapLibre must be initialised before the MapView is created.
        MapLibre.getInstance(context.getApplicationContext());
        view = new MapView(context, new MapLibreMapOptions().textureMode(false));
        addView(view, new LayoutParams(-1, -1)); view.onCreate(null);
        loading = new TextView(context); loading.setText(UiStrings.t("Cargando mapa de calles…"));
        loading.setTextColor(0xff142436); loading.setPadding(dp(12), dp(10), dp(12), dp(10));
        loading.setBackgroundColor(0xeeffffff); addView(loading, new LayoutParams(-1, -2, Gravity.TOP));
        // While a finger is down, the parent is asked not to intercept, so panning inside a
        // scrolling container moves the map. Returning false lets the MapView still handle the
        // event.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        });
        // The banner turns into a retry button. Its click listener reapplies the style, but only
        // once the map object exists.
        view.addOnDidFailLoadingMapListener(message -> { if (!destroyed) { loading.setVisibility(VISIBLE); loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar")); } });
        loading.setOnClickListener(v -> { if (map != null) style(); });
        view.getMapAsync(loaded -> {
            if (destroyed) return;
            map = loaded; map.getUiSettings().setLogoEnabled(false); map.getUiSettings().setAttributionEnabled(true);
            // Only features in the marker layer at the tapped point count. The first one's id
            // becomes the selection and is redrawn in the selected colour. The click is always
            // consumed.
            map.addOnMapClickListener(point -> {
                if (map.getStyle() != null) {
                    List<Feature> features = map.queryRenderedFeatures(
                            map.getProjection().toScreenLocation(point), "max-stop-markers");
                    if (!features.isEmpty()) { selected = features.get(0).getStringProperty("id"); select.accept(selected); draw(); }
                }
                return true;
            });
            // Starts at zoom 15 on the known position. Otherwise the camera stays where it is
            // until fit() runs.
            Location current = travel.current();
            if (current != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(current.getLatitude(), current.getLongitude()), 15));
            style();
        });
        setContentDescription(UiStrings.t("Mapa del recorrido · toca un nodo para seleccionarlo"));
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Used for empty sources and for lines with fewer than two points.
     */
    private static String empty() { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }
    /**
     * A new style drops all images, so both image sets are cleared before markers are drawn again.
     * The poi_ layers are hidden so they don't crowd the route markers. Layers added later draw
     * above earlier ones, giving lines, then markers, then names, then the player dot.
     */
    private void style() {
        map.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"), style -> {
            if (destroyed) return; loading.setVisibility(GONE); images.clear(); pendingImages.clear();
            for (Layer layer : style.getLayers())
                if (layer.getId().startsWith("poi_")) layer.setProperties(visibility(Property.NONE));
            for (String id : new String[]{"max-stops", "max-player", "max-order", "max-walk"})
                style.addSource(new GeoJsonSource(id, empty()));
            style.addLayer(new LineLayer("max-order-line", "max-order").withProperties(
                    lineColor("#119b76"), lineWidth(4f), lineDasharray(new Float[]{1.5f, 1.5f}), lineCap(Property.LINE_CAP_ROUND)));
            style.addLayer(new LineLayer("max-walk-line", "max-walk").withProperties(
                    lineColor("#1685e6"), lineWidth(5f), lineCap(Property.LINE_CAP_ROUND)));
            // {icon} reads each feature's icon property, which holds the key registered with
            // addImage in icon().
            style.addLayer(new SymbolLayer("max-stop-markers", "max-stops").withProperties(
                    iconImage("{icon}"), iconSize(0.90f), iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    iconAllowOverlap(true), iconIgnorePlacement(true)));
            style.addLayer(new SymbolLayer("max-stop-names", "max-stops").withProperties(
                    textField("{label}"), textSize(11f), textFont(new String[]{"Noto Sans Regular"}), textColor("#ffffff"),
                    textHaloColor("#0f2233"), textHaloWidth(2f), textAnchor(Property.TEXT_ANCHOR_TOP),
                    textOffset(new Float[]{0f, 0.3f}), textMaxWidth(13f)));
            style.addLayer(new CircleLayer("max-avatar", "max-player").withProperties(
                    circleRadius(7f), circleColor("#1685e6"), circleStrokeColor("#ffffff"), circleStrokeWidth(3f)));
            draw(); if (!fitted) fit();
        });
    }
    /**
     * Copies the lists so later changes by the caller don't alter what is drawn. limit is targetLimit
     * clamped to 1..plan size, e.g. targetLimit 0 with three targets gives 1, and targetLimit 5 gives 3.
     * An empty plan gives 0.
     */
    void update(List<NearbyMapData.Row> newRows, List<MaxRoute.Target> newPlan, int targetLimit) {
        rows = new ArrayList<>(newRows); plan = new ArrayList<>(newPlan);
        limit = Math.min(Math.max(1, targetLimit), plan.size()); draw(); if (!fitted) fit();
    }
    /**
     * Needs a loaded style and a laid-out width, since bounds padding depends on view size. Bounds
     * need at least two points, so a lone point leaves the camera alone and fitted false.
     */
    void fit() {
        if (map == null || map.getStyle() == null || getWidth() <= 0
                || rows.isEmpty() && plan.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder(); int count = 0;
        Location current = travel.current();
        if (current != null) { bounds.include(new LatLng(current.getLatitude(), current.getLongitude())); count++; }
        for (NearbyMapData.Row row : rows) { bounds.include(new LatLng(row.lat, row.lon)); count++; }
        for (MaxRoute.Target target : plan) { bounds.include(new LatLng(target.lat, target.lon)); count++; }
        if (count < 2) return;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(38)), 350);
        fitted = true;
    }
    /**
     * GeoJSON stores coordinates as longitude first, then latitude.
     */
    private JSONObject point(double lat, double lon) throws JSONException {
        return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
                .put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)));
    }
    /**
     * Does nothing if the style has no source with that id.
     */
    private void set(String id, String geoJson) {
        GeoJsonSource source = map.getStyle().getSourceAs(id);
        if (source != null) source.setGeoJson(geoJson);
    }
    /**
     * Points are stored as {lat, lon} and written as [lon, lat].
     */
    private String line(List<double[]> coordinates) throws JSONException {
        if (coordinates.size() < 2) return empty();
        JSONArray array = new JSONArray();
        for (double[] point : coordinates) array.put(new JSONArray().put(point[1]).put(point[0]));
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject())
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", array)).toString();
    }
    /**
     * Colour precedence: the selected id comes first, then any stop with a plan badge, then the
     * rest. Species outside 1..1025 become 0, which means no creature icon. The image key combines
     * species, text and colour, so each distinct look is registered only once per style.
     */
    private void marker(JSONArray features, Style style, String id, String name, double lat, double lon,
                        int species, int badge) throws JSONException {
        int color = id.equals(selected) ? 0xff8c66d4 : badge > 0 ? 0xff159a76 : 0xff802743;
        String text = badge > 0 ? String.valueOf(badge) : "X";
        int safe = species >= 1 && species <= 1025 ? species : 0;
        String key = "max-route-boss:" + safe + ":" + text + ":" + color;
        icon(style, key, safe, text, color);
        // The label falls back from the given name, to the species name, to a generic node label.
        String label = name.isEmpty() ? safe > 0
                ? SpeciesNames.get(getContext(), safe) : UiStrings.t("Nodo energético") : name;
        features.put(point(lat, lon).put("properties", new JSONObject().put("id", id)
                .put("icon", key).put("label", (badge > 0 ? badge + " · " : "") + label)));
    }
    /**
     * Registration stops at 384 images per style. The key is recorded before addImage so repeat
     * calls skip it. Without a cached creature bitmap a pin goes in first. The "X" used for
     * unplanned stops shows as "M" on the pin.
     */
    private void icon(Style style, String key, int species, String number, int color) {
        if (images.contains(key) || images.size() >= 384) return;
        images.add(key);
        Bitmap cached = species > 0 ? PokemonIcons.cached(species) : null;
        style.addImage(key, cached != null ? MapMarkers.creature(cached, number, color)
                : MapMarkers.pin(color, number.equals("X") ? "M" : number, null, false));
        if (species == 0 || cached != null) return;
        // Replaces the placeholder pin once the creature icon has been loaded.
        ImageView holder = new ImageView(getContext()) {
            // Runs when PokemonIcons delivers the bitmap. The pin is swapped only if this view is
            // alive and the same style is still current and fully loaded. Otherwise a later style
            // rebuilds its own images.
            @Override public void setImageBitmap(Bitmap bitmap) {
                // remove(key, this) leaves the entry alone if a newer holder has replaced this one
                // for the key.
                super.setImageBitmap(bitmap); pendingImages.remove(key, this); if (bitmap == null
                        || destroyed || map == null || map.getStyle() != style || !style.isFullyLoaded()) return;
                style.addImage(key, MapMarkers.creature(bitmap, number, color));
            }
        };
        // pendingImages keeps the holder referenced while its icon loads.
        pendingImages.put(key, holder); PokemonIcons.load(holder, species);
    }
    /**
     * Stop markers come from rows first, then from plan targets missing from rows. For example,
     * plan [A, B] and rows [B, C] give B badge 2, C no badge, then A badge 1 with no species. A
     * row whose incident differs from its plan target's incident is drawn without a species.
     */
    private void draw() {
        if (map == null || map.getStyle() == null || destroyed) return;
        try {
            Style style = map.getStyle(); JSONArray stops = new JSONArray(); Set<String> known = new HashSet<>();
            Map<String, Integer> order = new HashMap<>();
            // Badges are 1-based plan positions, so a badge of 0 means the id is not planned.
            for (int i = 0; i < plan.size(); i++) order.put(plan.get(i).id, i + 1);
            for (NearbyMapData.Row row : rows) {
                int badge = order.getOrDefault(row.id, 0);
                int species = badge > 0 && !plan.get(badge - 1).incident.equals(row.incident) ? 0 : row.species;
                marker(stops, style, row.id, row.name, row.lat, row.lon, species, badge); known.add(row.id);
            }
            for (int i = 0; i < plan.size(); i++) {
                MaxRoute.Target target = plan.get(i);
                if (!known.contains(target.id)) marker(stops, style, target.id, target.name, target.lat, target.lon, 0, i + 1);
            }
            set("max-stops", new JSONObject().put("type", "FeatureCollection").put("features", stops).toString());
            // The dashed order line starts at the player, if known, and passes through the first
            // limit targets.
            Location location = travel.current(); List<double[]> ordered = new ArrayList<>();
            if (location != null) {
                ordered.add(new double[]{location.getLatitude(), location.getLongitude()});
                set("max-player", point(location.getLatitude(), location.getLongitude())
                        .put("properties", new JSONObject()).toString());
            }
            for (int i = 0; i < limit; i++) ordered.add(new double[]{plan.get(i).lat, plan.get(i).lon});
            set("max-order", line(ordered));
            List<double[]> walking = new ArrayList<>();
            // A walking line appears only while a route is active, not paused, and the GPS service
            // reports walking. The walker's path is used when there is one. Otherwise a straight
            // segment runs from the player to the target at the current progress position.
            if (MaxRoute.active() && !MaxRoute.paused() && NativeGpsService.walking) {
                RouteWalker walker = NativeGpsService.activeRoute;
                if (walker != null) walking.addAll(walker.path.points);
                else if (location != null && MaxRoute.progress() <= plan.size()) {
                    MaxRoute.Target target = plan.get(MaxRoute.progress() - 1);
                    walking.add(new double[]{location.getLatitude(), location.getLongitude()});
                    walking.add(new double[]{target.lat, target.lon});
                }
            }
            set("max-walk", line(walking));
        } catch (JSONException ignored) {}
    }
    /**
     * The resumed flag keeps onResume and onPause strictly alternating, whatever order visibility
     * events come in.
     */
    private void syncVisibility() {
        if (!attached || destroyed) return;
        boolean show = isShown();
        if (show && !resumed) { view.onResume(); resumed = true; }
        else if (!show && resumed) { view.onPause(); resumed = false; }
    }
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        // view can still be null if this runs during the superclass constructor.
        super.onVisibilityChanged(changed, visibility); if (view != null) syncVisibility(); }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; if (!destroyed) view.onStart(); syncVisibility();
        // Posting waits for layout, so fit() sees a nonzero width.
        post(() -> { if (!destroyed && !fitted) fit(); });
    }
    @Override protected void onDetachedFromWindow() {
        // Marking destroyed first makes later map, style and icon callbacks return early. The
        // MapView then gets onPause if resumed, followed by onStop and onDestroy.
        attached = false; destroyed = true; pendingImages.clear(); images.clear();
        if (resumed) view.onPause(); view.onStop(); view.onDestroy(); super.onDetachedFromWindow();
    }
}
