package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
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
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

final class RocketRouteMap extends FrameLayout {
    private final TravelState travel; private final Consumer<String> select;
    private final Set<String> images = new HashSet<>();
    private final MapView view; private final TextView loading;
    private MapLibreMap map; private List<NearbyMapData.Row> rows = Collections.emptyList();
    private List<RocketRoute.Target> plan = Collections.emptyList();
    private String selected = ""; private int limit; private boolean fitted, attached, resumed, destroyed;
    RocketRouteMap(Context context, TravelState travel, Consumer<String> select) {
        super(context); this.travel = travel; this.select = select; MapLibre.getInstance(context.getApplicationContext());
        view = new MapView(context, new MapLibreMapOptions().textureMode(false));
        addView(view, new LayoutParams(-1, -1)); view.onCreate(null);
        loading = new TextView(context); loading.setText(UiStrings.t("Cargando mapa de calles…"));
        loading.setTextColor(0xff142436); loading.setPadding(dp(12), dp(10), dp(12), dp(10));
        loading.setBackgroundColor(0xeeffffff); addView(loading, new LayoutParams(-1, -2, Gravity.TOP));
        view.setOnTouchListener((button, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        });
        view.addOnDidFailLoadingMapListener(reason -> {
            if (!destroyed) {
                loading.setVisibility(VISIBLE);
                loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar"));
            }
        });
        loading.setOnClickListener(button -> { if (map != null) style(); });
        view.getMapAsync(ready -> {
            if (destroyed) return; map = ready; map.getUiSettings().setLogoEnabled(false);
            map.getUiSettings().setAttributionEnabled(true);
            map.addOnMapClickListener(point -> {
                Style styled = map.getStyle();
                if (styled != null) {
                    List<Feature> features = map.queryRenderedFeatures(
                            map.getProjection().toScreenLocation(point), "rocket-stop-markers");
                    if (!features.isEmpty()) {
                        selected = features.get(0).getStringProperty("id"); select.accept(selected); draw();
                    }
                }
                return true;
            });
            Location origin = travel.current();
            if (origin != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(origin.getLatitude(), origin.getLongitude()), 15));
            style();
        });
        setContentDescription(UiStrings.t("Mapa del recorrido · toca un rival para seleccionarlo"));
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static String empty() { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }
    private void style() {
        map.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"), styled -> {
            if (destroyed) return;
            loading.setVisibility(GONE); images.clear();
            for (Layer layer : styled.getLayers()) {
                if (layer.getId().startsWith("poi_")) layer.setProperties(PropertyFactory.visibility(Property.NONE));
            }
            for (String source : new String[]{"rocket-stops", "rocket-player", "rocket-order", "rocket-walk"})
                styled.addSource(new GeoJsonSource(source, empty()));
            styled.addLayer(new LineLayer("rocket-order-line", "rocket-order").withProperties(
                    PropertyFactory.lineColor("#119b76"), PropertyFactory.lineWidth(4f),
                    PropertyFactory.lineDasharray(new Float[]{1.5f, 1.5f}), PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
            styled.addLayer(new LineLayer("rocket-walk-line", "rocket-walk").withProperties(
                    PropertyFactory.lineColor("#1685e6"), PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
            styled.addLayer(new SymbolLayer("rocket-stop-markers", "rocket-stops").withProperties(
                    PropertyFactory.iconImage("{icon}"), PropertyFactory.iconSize(.7f), PropertyFactory.iconAnchor("bottom"),
                    PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)));
            styled.addLayer(new SymbolLayer("rocket-stop-names", "rocket-stops").withProperties(
                    PropertyFactory.textField("{label}"), PropertyFactory.textSize(11f),
                    PropertyFactory.textFont(new String[]{"Noto Sans Regular"}), PropertyFactory.textColor("#ffffff"),
                    PropertyFactory.textHaloColor("#0f2233"), PropertyFactory.textHaloWidth(2f),
                    PropertyFactory.textAnchor("top"), PropertyFactory.textOffset(new Float[]{0f, .3f}),
                    PropertyFactory.textMaxWidth(13f)));
            styled.addLayer(new CircleLayer("rocket-avatar", "rocket-player").withProperties(
                    PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#1685e6"),
                    PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)));
            draw(); if (!fitted) fit();
        });
    }
    void update(List<NearbyMapData.Row> nearby, List<RocketRoute.Target> targets, int steadyCount) {
        rows = new ArrayList<>(nearby); plan = new ArrayList<>(targets);
        limit = Math.min(Math.max(1, steadyCount), plan.size()); draw();
        if (!fitted) fit();
    }
    void fit() {
        if (map == null || map.getStyle() == null || getWidth() <= 0
                || (rows.isEmpty() && plan.isEmpty())) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder(); int points = 0;
        Location origin = travel.current();
        if (origin != null) { bounds.include(new LatLng(origin.getLatitude(), origin.getLongitude())); points++; }
        for (NearbyMapData.Row row : rows) { bounds.include(new LatLng(row.lat, row.lon)); points++; }
        for (RocketRoute.Target target : plan) { bounds.include(new LatLng(target.lat, target.lon)); points++; }
        if (points < 2) return;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(38)), 350);
        fitted = true;
    }
    private JSONObject point(double lat, double lon) throws JSONException {
        return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
                .put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)));
    }
    private void set(String source, String data) {
        GeoJsonSource target = (GeoJsonSource) map.getStyle().getSourceAs(source);
        if (target != null) target.setGeoJson(data);
    }
    private String line(List<double[]> points) throws JSONException {
        if (points.size() < 2) return empty();
        JSONArray coords = new JSONArray(); for (double[] item : points) coords.put(new JSONArray().put(item[1]).put(item[0]));
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject())
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords)).toString();
    }
    private void marker(JSONArray features, Style styled, String key, String name, double lat, double lon, int team, int order) throws JSONException {
        int color = order > 0 ? 0xff159a76 : team == 1 ? 0xff288bd0 : team == 2 ? 0xffe25066 : team == 3 ? 0xffd7a325 : 0xff788b9b;
        String label = order > 0 ? String.valueOf(order) : "R";
        String icon = "rocket-stop:" + team + ":" + label + ":" + key.equals(selected);
        MapMarkers.ensure(getContext(), styled, images, icon, 0,
                size -> MapMarkers.pin(key.equals(selected) ? 0xff8c66d4 : color, label, null, false));
        features.put(point(lat, lon).put("properties", new JSONObject().put("id", key).put("icon", icon)
                .put("label", (order > 0 ? order + " · " : "") + (name.isEmpty() ? UiStrings.t("Poképarada Rocket") : name))));
    }
    private void draw() {
        if (map == null || map.getStyle() == null || destroyed) return;
        try {
            Style styled = map.getStyle(); JSONArray stops = new JSONArray(); Set<String> placed = new HashSet<>();
            Map<String, Integer> order = new HashMap<>();
            for (int i = 0; i < plan.size(); i++)
                order.put(RocketPlan.key(plan.get(i).id, plan.get(i).incident), i + 1);
            for (NearbyMapData.Row row : rows) {
                String key = RocketPlan.key(row);
                marker(stops, styled, key, row.name, row.lat, row.lon, row.team, order.getOrDefault(key, 0)); placed.add(row.id);
            }
            for (int i = 0; i < plan.size(); i++) {
                RocketRoute.Target target = plan.get(i);
                if (!placed.contains(target.id))
                    marker(stops, styled, RocketPlan.key(target.id, target.incident), target.name, target.lat, target.lon, 0, i + 1);
            }
            set("rocket-stops", new JSONObject().put("type", "FeatureCollection").put("features", stops).toString());
            Location origin = travel.current(); List<double[]> backbone = new ArrayList<>();
            if (origin != null) {
                backbone.add(new double[]{origin.getLatitude(), origin.getLongitude()});
                set("rocket-player", point(origin.getLatitude(), origin.getLongitude()).put("properties", new JSONObject()).toString());
            }
            for (int i = 0; i < limit; i++) backbone.add(new double[]{plan.get(i).lat, plan.get(i).lon});
            set("rocket-order", line(backbone));
            List<double[]> route = new ArrayList<>();
            if (RocketRoute.active() && !RocketRoute.paused() && NativeGpsService.walking) {
                RouteWalker walker = NativeGpsService.activeRoute;
                if (walker != null) route.addAll(walker.path.points);
                else if (origin != null && RocketRoute.progress() <= plan.size()) {
                    RocketRoute.Target target = plan.get(RocketRoute.progress() - 1);
                    route.add(new double[]{origin.getLatitude(), origin.getLongitude()});
                    route.add(new double[]{target.lat, target.lon});
                }
            }
            set("rocket-walk", line(route));
        } catch (JSONException ignored) { }
    }
    private void syncVisibility() {
        if (!attached || destroyed) return;
        boolean visible = isShown();
        if (visible && !resumed) { view.onResume(); resumed = true; }
        else if (!visible && resumed) { view.onPause(); resumed = false; }
    }
    @Override protected void onVisibilityChanged(android.view.View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (view != null) syncVisibility();
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; view.onStart(); syncVisibility();
        post(() -> { if (!destroyed && !fitted) fit(); });
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; destroyed = true; if (resumed) view.onPause(); view.onStop(); view.onDestroy();
        super.onDetachedFromWindow();
    }
}
