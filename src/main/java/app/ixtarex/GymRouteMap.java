package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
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
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

final class GymRouteMap extends FrameLayout {
    private final TravelState travel; private final Consumer<String> select;
    private final MapView view; private final TextView loading;
    private final Set<String> images = new HashSet<>();
    private MapLibreMap map; private boolean attached, resumed, destroyed, fitted;
    private List<NearbyMapData.Row> rows = Collections.emptyList();
    private List<PrivateGymRoute.Target> plan = Collections.emptyList();
    private int limit; private String selected = "";

    GymRouteMap(Context context, TravelState travel, Consumer<String> select) {
        super(context); this.travel = travel; this.select = select;
        MapLibre.getInstance(context.getApplicationContext());
        view = new MapView(context, new MapLibreMapOptions().textureMode(false));
        addView(view, new LayoutParams(-1, -1)); view.onCreate(null);
        loading = new TextView(context);
        loading.setText(UiStrings.t("Cargando mapa de calles…"));
        loading.setTextColor(0xff142436); loading.setPadding(dp(12), dp(10), dp(12), dp(10));
        loading.setBackgroundColor(0xeeffffff);
        addView(loading, new LayoutParams(-1, -2, android.view.Gravity.TOP));
        view.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    getParent().requestDisallowInterceptTouchEvent(true);
            else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        });
        view.addOnDidFailLoadingMapListener(message -> {
            if (!destroyed) { loading.setVisibility(View.VISIBLE);
                    loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar")); }
        });
        loading.setOnClickListener(v -> { if (map != null) style(); });
        view.getMapAsync(map -> {
            if (destroyed) return;
            this.map = map; this.map.getUiSettings().setLogoEnabled(false);
            this.map.getUiSettings().setAttributionEnabled(true);
            this.map.addOnMapClickListener(point -> {
                if (this.map.getStyle() == null) return true;
                List<Feature> hits = this.map.queryRenderedFeatures(
                        this.map.getProjection().toScreenLocation(point), "private-gym-markers");
                if (!hits.isEmpty()) { selected = hits.get(0).getStringProperty("id");
                    select.accept(selected); draw(); }
                return true;
            });
            Location location = travel.current();
            if (location != null) this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 15));
            style();
        });
        setContentDescription(UiStrings.t(
                "Mapa del recorrido · toca un gimnasio para seleccionarlo"));
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static String empty() { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }
    private void style() {
        map.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"), style -> {
            if (destroyed) return;
            loading.setVisibility(View.GONE); images.clear();
            for (Layer layer : style.getLayers())
                    if (layer.getId().startsWith("poi_"))
                            layer.setProperties(PropertyFactory.visibility("none"));
            for (String id : new String[] {
                    "private-gyms", "private-player", "private-order", "private-walk" })
                    style.addSource(new GeoJsonSource(id, empty()));
            style.addLayer(new LineLayer("private-order-line", "private-order").withProperties(
                    PropertyFactory.lineColor("#119b76"), PropertyFactory.lineWidth(4f),
                    PropertyFactory.lineDasharray(new Float[] { 1.5f, 1.5f }),
                    PropertyFactory.lineCap("round")));
            style.addLayer(new LineLayer("private-walk-line", "private-walk").withProperties(
                    PropertyFactory.lineColor("#1685e6"), PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap("round")));
            style.addLayer(new SymbolLayer("private-gym-markers", "private-gyms").withProperties(
                    PropertyFactory.iconImage("{icon}"), PropertyFactory.iconSize(.7f),
                    PropertyFactory.iconAnchor("bottom"),
                    PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)));
            style.addLayer(new SymbolLayer("private-gym-names", "private-gyms").withProperties(
                    PropertyFactory.textField("{label}"), PropertyFactory.textSize(11f),
                    PropertyFactory.textFont(new String[] { "Noto Sans Regular" }),
                    PropertyFactory.textColor("#ffffff"), PropertyFactory.textHaloColor("#0f2233"),
                    PropertyFactory.textHaloWidth(2f), PropertyFactory.textAnchor("top"),
                    PropertyFactory.textOffset(new Float[] { 0f, .3f }),
                    PropertyFactory.textMaxWidth(13f)));
            style.addLayer(new CircleLayer("private-avatar", "private-player").withProperties(
                    PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#1685e6"),
                    PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)));
            draw(); if (!fitted) fit();
        });
    }
    void update(List<NearbyMapData.Row> nearby, List<PrivateGymRoute.Target> route, int targetLimit) {
        rows = new ArrayList<>(nearby); plan = new ArrayList<>(route);
        limit = Math.min(Math.max(1, targetLimit), plan.size()); draw(); if (!fitted) fit();
    }
    void fit() {
        if (map == null || map.getStyle() == null || getWidth() <= 0 || rows.isEmpty() && plan.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder(); int count = 0; Location location = travel.current();
        if (location != null) { bounds.include(new LatLng(location.getLatitude(), location.getLongitude())); count++; }
        for (NearbyMapData.Row row : rows) { bounds.include(new LatLng(row.lat, row.lon)); count++; }
        for (PrivateGymRoute.Target target : plan) { bounds.include(new LatLng(target.lat, target.lon)); count++; }
        if (count < 2) return;
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(38)), 350); fitted = true;
    }
    private JSONObject point(double lat, double lon) throws JSONException {
        return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
                .put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)));
    }
    private void set(String id, String data) {
        GeoJsonSource source = map.getStyle().getSourceAs(id);
        if (source != null) source.setGeoJson(data);
    }
    private String line(List<double[]> coordinates) throws JSONException {
        if (coordinates.size() < 2) return empty(); JSONArray values = new JSONArray();
        for (double[] coordinate : coordinates) values.put(new JSONArray().put(coordinate[1]).put(coordinate[0]));
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject())
                .put("geometry", new JSONObject().put("type", "LineString")
                        .put("coordinates", values)).toString();
    }
    private void marker(JSONArray features, Style style, String id, String name, double lat,
            double lon, int team, int sequence) throws JSONException {
        int color = sequence > 0 ? 0xff159a76 : team == 1 ? 0xff288bd0 : team == 2 ? 0xffe25066
                : team == 3 ? 0xffd7a325 : 0xff788b9b;
        String label = sequence > 0 ? String.valueOf(sequence) : "gym";
        String icon = "private-gym:" + team + ":" + label + ":" + id.equals(selected);
        MapMarkers.ensure(getContext(), style, images, icon, 0,
                destination -> MapMarkers.pin(id.equals(selected) ? 0xff8c66d4 : color, label,
                        null, false));
        features.put(point(lat, lon).put("properties", new JSONObject().put("id", id)
                .put("icon", icon).put("label", (sequence > 0 ? sequence + " · " : "")
                + (name.isEmpty() ? UiStrings.t("Gimnasio") : name))));
    }
    private void draw() {
        if (map == null || map.getStyle() == null || destroyed) return;
        try { Style style = map.getStyle(); JSONArray features = new JSONArray();
            Set<String> drawn = new HashSet<>(); Map<String,Integer> order=new HashMap<>();
            for(int i=0;i<plan.size();i++) order.put(plan.get(i).id,i+1);
            for(NearbyMapData.Row row:rows){marker(features,style,row.id,row.name,row.lat,row.lon,row.team,order.getOrDefault(row.id,0));drawn.add(row.id);}
            for(int i=0;i<plan.size();i++){PrivateGymRoute.Target target=plan.get(i);
                if(!drawn.contains(target.id))marker(features,style,target.id,target.name,target.lat,target.lon,0,i+1);}
            set("private-gyms",new JSONObject().put("type","FeatureCollection").put("features",features).toString());
            Location location=travel.current(); List<double[]> ordered=new ArrayList<>();
            if(location!=null){ordered.add(new double[]{location.getLatitude(),location.getLongitude()});
                set("private-player",point(location.getLatitude(),location.getLongitude()).put("properties",new JSONObject()).toString());}
            for(int i=0;i<limit;i++){PrivateGymRoute.Target target=plan.get(i);ordered.add(new double[]{target.lat,target.lon});}
            set("private-order",line(ordered));List<double[]> walking=new ArrayList<>();
            if(PrivateGymRoute.active()&&!PrivateGymRoute.paused()&&NativeGpsService.walking){RouteWalker walker=NativeGpsService.activeRoute;
                if(walker!=null)walking.addAll(walker.path.points);else if(location!=null&&PrivateGymRoute.progress()<=plan.size()){PrivateGymRoute.Target target=plan.get(PrivateGymRoute.progress()-1);
                    walking.add(new double[]{location.getLatitude(),location.getLongitude()});walking.add(new double[]{target.lat,target.lon});}}
            set("private-walk",line(walking));} catch(JSONException ignored){}
    }
    private void syncVisibility() {
        if (!attached || destroyed) return; boolean shown = isShown();
        if (shown && !resumed) { view.onResume(); resumed = true; }
        else if (!shown && resumed) { view.onPause(); resumed = false; }
    }
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility); if (view != null) syncVisibility();
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; view.onStart(); syncVisibility();
        post(() -> { if (!destroyed && !fitted) fit(); });
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; destroyed = true; if (resumed) view.onPause(); view.onStop();
        view.onDestroy(); super.onDetachedFromWindow();
    }
}
