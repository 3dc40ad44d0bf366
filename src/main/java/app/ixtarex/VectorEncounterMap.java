/*
 * Hosts a MapLibre vector street map inside a FrameLayout and draws the player's position, live
 * feed encounters, a chosen destination, an editable or in-progress route and optional nearby
 * points over it. The constructor builds the MapView and the overlay widgets. The async map
 * callback then installs the click handlers and calls loadStyle, which adds every GeoJSON source
 * and layer; after that, updates only replace source GeoJSON. While the view is attached, a
 * one-second tick keeps the player dot, the bottom card, nearby data and encounters current.
 * Detaching tears down the MapView and keeps the camera in a static field, so the next instance
 * opens at the same view.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

final class VectorEncounterMap extends FrameLayout {
    /**
     * Weak-keyed set of instances, so accountChanged can reach every map without keeping a
     * detached view alive. Entries are added on attach and removed on detach.
     */
    private static final Set<VectorEncounterMap> live =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Shared by all instances and written on detach. A new map uses it only when no focus request
     * is pending.
     */
    private static CameraPosition lastCamera;

    /**
     * Rebuilds the encounter GeoJSON for each live map whose style has loaded and clears its
     * nearby renderer, so markers from the earlier feed disappear. A map whose style is still
     * loading is skipped, because loadStyle builds the source from the current data anyway.
     */
    static void accountChanged() {
        for (VectorEncounterMap map : live) {
            MapLibreMap loaded = map.map;
            if (loaded == null || loaded.getStyle() == null) continue;
            GeoJsonSource source = loaded.getStyle().getSourceAs("encounters");
            if (source != null) source.setGeoJson(map.encounters(loaded.getStyle()));
            if (map.nearby != null) map.nearby.clear();
        }
    }

    /**
     * Owner of route editing. When active, map taps call add. In dispatchTouchEvent, grabbing a
     * stop calls begin, releasing after a drag calls move, and releasing without movement calls
     * select.
     */
    interface RouteEditor { boolean active(); void add(double lat, double lng);
        void begin(); void move(int index, double lat, double lng); void select(int index); }

    private final MapView view;
    private final TextView loading;
    private final TextView balloon;
    private final TextView cooldownChip;
    private final Button star;
    private final LinearLayout balloonBox;
    private final LinearLayout detailsBox;
    private final TravelState travel;
    private final EncounterMap.Target target;
    /**
     * Null until getMapAsync delivers the map, so most methods return early or store a pending
     * request until then.
     */
    private MapLibreMap map;
    /**
     * Assigned in loadStyle and cleared on detach, so updatePlayer writes nothing outside that
     * window.
     */
    private GeoJsonSource player;
    /**
     * Names of marker images already registered with the current style through MapMarkers.ensure.
     * loadStyle clears it on each style load so the icons are added to the new style.
     */
    private final Set<String> images = new HashSet<>();
    private NearbyMapRenderer nearby;
    /**
     * Route stops as [lat, lon] pairs. When drawn, routeClosed appends the first stop to close the
     * loop. routeLettered picks per-stop labels; when false, only the start and end get a label.
     */
    private List<double[]> routePoints = new ArrayList<>(); private boolean routeClosed; private boolean routeLettered = true;
    private Runnable favoriteClick;
    private NearbyMapData.Row selectedPoi;
    /**
     * dragged is the index of the stop under the finger, or -1. dragX and dragY hold the down
     * position used for the drag threshold. dragOriginal restores the stop if the gesture is
     * cancelled.
     */
    private RouteEditor routeEditor; private int dragged = -1; private float dragX, dragY; private double[] dragOriginal;
    /**
     * Distance already travelled along a journey. -1 marks a plain route with no completed
     * segment.
     */
    private double routeAlong = -1; private boolean didDrag;
    /**
     * NaN means nothing is selected. TravelMath.valid gates the destination and the card on these
     * values.
     */
    private double lat = Double.NaN, lon = Double.NaN;
    private boolean placePending = true;
    private String place = UiStrings.t("Buscando nombre…");
    /**
     * A focus request made before the map existed. getMapAsync applies it and then clears it.
     */
    private double[] pendingFocus; private boolean nearbyEnabled;
    /**
     * selectionVersion goes up on every select, clear and detach, so a late name lookup for an
     * older selection is dropped. ticks counts tick runs for the slower refreshes.
     */
    private ZoneId zone; private int selectionVersion, ticks; private Runnable lookup;
    private boolean destroyed; private boolean attached;
    /**
     * Runs once a second. Nearby data refreshes when ticks is a multiple of 5, checked before the
     * increment, or whenever the data is no longer fresh. Encounters rebuild when the incremented
     * count is a multiple of 15, which removes expired rows. For example, the first run (ticks 0)
     * refreshes nearby, and the encounter rebuild happens when ticks reaches 15.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops the loop without reposting. onAttachedToWindow starts it again.
            if (!attached || destroyed) return;
            updatePlayer(); updateBalloon();
            if (nearby != null && (ticks % 5 == 0 || !NearbyMapData.fresh(SystemClock.elapsedRealtime()))) nearby.refresh();
            if (++ticks % 15 == 0 && map != null && map.getStyle() != null) {
                GeoJsonSource encounters = map.getStyle().getSourceAs("encounters");
                if (encounters != null) encounters.setGeoJson(encounters(map.getStyle()));
            }
            postDelayed(this, 1000);
        }
    };

    VectorEncounterMap(Context context, TravelState travel,
                       EncounterMap.Target target) {
        super(context);
        this.travel = travel;
        this.target = target;
        // MapLibre has to be initialised before a MapView is constructed.
        MapLibre.getInstance(context.getApplicationContext());
        view = new MapView(context,
                new MapLibreMapOptions().textureMode(false));
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Only the create step happens here. Start and resume follow when the view is attached.
        view.onCreate(null);
        loading = new TextView(context);
        loading.setText(UiStrings.t("Cargando mapa de calles…"));
        loading.setTextSize(13);
        loading.setTextColor(0xff142436);
        loading.setPadding(dp(12), dp(10), dp(12), dp(10));
        loading.setBackgroundColor(0xeeffffff);
        // Top banner that stays until a style loads. It shows again on a load failure and then
        // works as the retry button.
        addView(loading, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        balloon = new TextView(context);
        balloon.setTextColor(0xffebf4fa);
        balloon.setTextSize(13);
        balloon.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xf50a1421);
        card.setCornerRadius(dp(14));
        card.setStroke(dp(1), 0xff5fe0b7);
        balloon.setBackground(card);
        balloon.setVisibility(GONE);
        balloon.setBackground(null);
        // The card background sits on balloonBox, which holds the text column (detailsBox) and the
        // star button side by side.
        balloonBox = new LinearLayout(context); balloonBox.setGravity(Gravity.CENTER_VERTICAL); balloonBox.setBackground(card); balloonBox.setVisibility(GONE);
        detailsBox = new LinearLayout(context); detailsBox.setOrientation(LinearLayout.VERTICAL);
        detailsBox.addView(balloon, new LinearLayout.LayoutParams(-1, -2));
        cooldownChip = new TextView(context); cooldownChip.setTextSize(12); cooldownChip.setPadding(dp(9), dp(5), dp(9), dp(5));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
        chipParams.setMargins(dp(12), 0, dp(8), dp(10));
        detailsBox.addView(cooldownChip, chipParams); balloonBox.addView(detailsBox, new LinearLayout.LayoutParams(0, -2, 1));
        star = new Button(context); star.setText(UiStrings.t("☆")); star.setTextSize(28); star.setTextColor(0xffffd16d);
        star.setBackgroundColor(Color.TRANSPARENT); star.setContentDescription(UiStrings.t("Guardar ubicación favorita"));
        star.setOnClickListener(buttonView -> { if (favoriteClick != null) favoriteClick.run(); });
        balloonBox.addView(star, new LinearLayout.LayoutParams(dp(52), dp(52)));
        // Card width is the smaller of 410dp and the screen width minus 48dp. For example, at
        // density 2 on a 720px-wide screen, 720 − 96 = 624px beats 820px.
        FrameLayout.LayoutParams fittedCard = new FrameLayout.LayoutParams(Math.min(dp(410), getResources().getDisplayMetrics().widthPixels - dp(48)), -2, Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        fittedCard.setMargins(dp(12), dp(12), dp(12), dp(12));
        addView(balloonBox, fittedCard);
        // Both handlers check state: the failure text is skipped after destroy, and the retry does
        // nothing until the map exists, because loadStyle needs it.
        view.addOnDidFailLoadingMapListener(ignored -> { if (!destroyed) { loading.setVisibility(VISIBLE); loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar")); } });
        loading.setOnClickListener(ignored -> { if (map != null) { loading.setText(UiStrings.t("Cargando mapa…")); loadStyle(); } });
        view.getMapAsync(loaded -> {
            if (destroyed) return;
            map = loaded;
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setLogoEnabled(false);
            map.getUiSettings().setAttributionEnabled(true);
            // Camera choice runs in this order: a pending focus, then the saved camera, then the
            // recenter fallback.
            if (pendingFocus != null) { focus(pendingFocus[0], pendingFocus[1]);
                pendingFocus = null; }
            else if (lastCamera != null) map.setCameraPosition(lastCamera); else recenter();
            // Tap order: the active route editor takes every tap, then a tap on a nearby marker,
            // and otherwise the tap picks a plain destination.
            map.addOnMapClickListener(point -> {
                if (routeEditor != null && routeEditor.active()) {
                    routeEditor.add(point.getLatitude(), point.getLongitude());
                    return true;
                }
                if (nearby != null) {
                    List<Feature> selectedPointFeatures = map.queryRenderedFeatures(map.getProjection().toScreenLocation(point), "nearby-markers");
                    if (!selectedPointFeatures.isEmpty()) {
                        Feature feature = selectedPointFeatures.get(0);
                        NearbyMapData.Row selectedPoi = nearby.points.get(feature.getStringProperty("id"));
                        if (selectedPoi != null) {
                            // A feature with count above 1 stands for several points, so the tap
                            // zooms two levels in around it instead of selecting one.
                            if (feature.getNumberProperty("count").intValue() > 1) map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.lat, selectedPoi.lon), map.getCameraPosition().zoom + 2), 250);
                            else selectPoi(selectedPoi);
                            return true;
                        }
                    }
                }
                select(point.getLatitude(), point.getLongitude());
                return true;
            });
            // Refreshes nearby points each time a camera movement finishes.
            map.addOnCameraIdleListener(() -> { if (nearby != null) nearby.refresh(); });
            loadStyle();
        });
        setContentDescription(UiStrings.t("Mapa vectorial de calles. Arrastra, amplía con dos dedos o toca un destino."));
    }
    void routeEditor(RouteEditor editor) { routeEditor = editor; }
    /**
     * Only acts in journey mode, and clears it by drawing an empty route.
     */
    void clearJourney() { if (routeAlong >= 0) showRoute(Collections.emptyList()); }
    /**
     * Journey mode: the part before traveled is drawn as a completed line, and only the first and
     * last stops get labels (A and B).
     */
    void showJourney(List<double[]> raw, double traveled) { routeAlong = traveled; routePoints = RouteEditModel.copy(raw); routeClosed = false; routeLettered = false; updateRoute(); }

    void nearby(boolean enabled) { nearbyEnabled = enabled; }
    void refreshLayers() { if (nearby != null) nearby.refresh();
        // Encounter layers are hidden only when nearby is enabled and the MapLayers.FEED bit of
        // MapLayers.flags is clear. Otherwise they are shown, and a missing layer is skipped.
        if (map != null && map.getStyle() != null) { boolean encountersHidden = nearbyEnabled && (MapLayers.flags(getContext()) & MapLayers.FEED) == 0;
            Layer markers = map.getStyle().getLayer("encounter-dots"); Layer labels = map.getStyle().getLayer("encounter-names");
            String visibility = encountersHidden ? "none" : "visible"; if (markers != null) markers.setProperties(PropertyFactory.visibility(visibility));
            if (labels != null) labels.setProperties(PropertyFactory.visibility(visibility)); } }
    private int dp(int dpValue) { return Math.round(dpValue * getResources()
            .getDisplayMetrics().density); }

    /**
     * Requires a non-null map. Every load, including a retry, rebuilds all overlay sources and
     * layers on the fresh style. Layers added later draw above earlier ones, so route stops sit on
     * top and encounters sit lowest.
     */
    private void loadStyle() {
        map.setStyle(new Style.Builder().fromUri(
                "https://tiles.openfreemap.org/styles/bright"), style -> {
            // The style can arrive after detach, so nothing is touched then.
            if (destroyed) return;
            loading.setVisibility(GONE);
            // Hides the base style's layers whose ids start with poi_, leaving only this map's
            // markers.
            for (Layer layer : style.getLayers()) {
                if (layer.getId().startsWith("poi_"))
                    layer.setProperties(PropertyFactory.visibility("none"));
            }
            recolorRoad(style, "highway-minor-casing", "#aeb9c4");
            recolorRoad(style, "highway-secondary-tertiary", "#ffdf98");
            recolorRoad(style, "highway-secondary-tertiary-casing", "#cb9148");
            recolorRoad(style, "highway-primary", "#ffc768");
            recolorRoad(style, "highway-primary-casing", "#bd7b35");
            // Must run before encounters(style) so every icon is registered again on the new
            // style.
            images.clear();
            style.addSource(new GeoJsonSource("encounters", encounters(style)));
            // Each feature picks its icon by its icon property. Overlap and ignore-placement keep
            // every encounter visible in crowded spots.
            style.addLayer(new SymbolLayer("encounter-dots", "encounters").withProperties(
                    PropertyFactory.iconImage("{icon}"),
                    PropertyFactory.iconSize(0.9f),
                    PropertyFactory.iconAnchor("bottom"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)));
            SymbolLayer label = new SymbolLayer("encounter-names", "encounters")
                    .withProperties(
                            PropertyFactory.textField("{label}"),
                            PropertyFactory.textSize(11f),
                            PropertyFactory.textFont(new String[]{"Noto Sans Regular"}),
                            PropertyFactory.textColor("#ffffff"),
                            PropertyFactory.textHaloColor("#0f2233"),
                            PropertyFactory.textHaloWidth(2.4f),
                            PropertyFactory.textAnchor("top"),
                            PropertyFactory.textOffset(new Float[]{0f, 0.35f}));
            // Names only appear from zoom 14 upward.
            label.setMinZoom(14f);
            style.addLayer(label);
            // Created empty and filled by updatePlayer. The field is kept because the tick writes
            // to it every second.
            style.addSource(player = new GeoJsonSource("player",
                    "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new CircleLayer("player-halo", "player").withProperties(
                    PropertyFactory.circleRadius(18f),
                    PropertyFactory.circleColor("#1685e6"),
                    PropertyFactory.circleOpacity(0.18f),
                    PropertyFactory.circleStrokeColor("#1685e6"),
                    PropertyFactory.circleStrokeOpacity(0.35f),
                    PropertyFactory.circleStrokeWidth(1f)));
            style.addLayer(new CircleLayer("player-dot", "player").withProperties(
                    PropertyFactory.circleRadius(7f),
                    PropertyFactory.circleColor("#1685e6"),
                    PropertyFactory.circleStrokeColor("#ffffff"),
                    PropertyFactory.circleStrokeWidth(3f)));
            style.addSource(new GeoJsonSource("destination",
                    "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new CircleLayer("destination-dot", "destination").withProperties(
                    PropertyFactory.circleRadius(8f),
                    PropertyFactory.circleColor("#e64e39"),
                    PropertyFactory.circleStrokeColor("#ffffff"),
                    PropertyFactory.circleStrokeWidth(3f)));
            style.addSource(new GeoJsonSource("route-path", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new LineLayer("route-line", "route-path").withProperties(
                    PropertyFactory.lineColor("#9474d6"), PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineDasharray(new Float[]{2f, 1.4f}),
                    PropertyFactory.lineCap("round")));
            style.addSource(new GeoJsonSource("route-completed", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new LineLayer("route-completed-line", "route-completed").withProperties(
                    PropertyFactory.lineColor("#5fe0b7"), PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap("round")));
            style.addSource(new GeoJsonSource("route-directions", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new SymbolLayer("route-arrows", "route-directions").withProperties(
                    PropertyFactory.textField("▲"), PropertyFactory.textSize(16f),
                    PropertyFactory.textColor("#ffffff"), PropertyFactory.textHaloColor("#163d51"),
                    PropertyFactory.textHaloWidth(2f), PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textRotationAlignment("map"), PropertyFactory.textRotate(Expression.get("bearing"))));
            style.addSource(new GeoJsonSource("route-points", "{\"type\":\"FeatureCollection\",\"features\":[]}"));
            style.addLayer(new SymbolLayer("route-stops", "route-points").withProperties(
                    PropertyFactory.iconImage("{icon}"), PropertyFactory.iconSize(0.8f), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)));
            // The nearby renderer is only created here, so nearbyEnabled has to be set before a
            // style loads for nearby points to show.
            if (nearbyEnabled) { nearby = new NearbyMapRenderer(getContext(), map, style); refreshLayers(); }
            // The sources above start empty, so the current player, destination and route are
            // pushed into them once.
            updatePlayer();
            updateDestination();
            updateRoute();
        });
    }

    /**
     * Only line layers are recolored. A missing id or another layer type leaves the style
     * unchanged.
     */
    private void recolorRoad(Style style, String id, String color) {
        Layer layer = style.getLayer(id);
        if (layer instanceof LineLayer)
            layer.setProperties(PropertyFactory.lineColor(color));
    }

    /**
     * Builds a FeatureCollection from FeedStore.matches. Rows whose expires_at (seconds) is not
     * after now are skipped, including rows without the key, which read as 0. Rows with invalid
     * coordinates are also skipped. A missing iv reads as -1, so the label has no percentage. For
     * example, iv 87.6 gives " · 88%". With a null style, features are built but no icons are
     * registered.
     */
    private String encounters(Style style) {
        JSONArray features = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject row : FeedStore.matches(getContext())) {
            if (row.optLong("expires_at") <= now) continue;
            double latitude = row.optDouble("latitude"),
                    longitude = row.optDouble("longitude");
            if (!TravelMath.valid(latitude, longitude)) continue;
            int species = row.optInt("species_id");
            double iv = row.optDouble("iv", -1);
            int ring = MapMarkers.ivRing(iv);
            boolean maximumIv = iv >= 100.0;
            // The icon name combines species and IV ring, so each distinct marker look is rendered
            // and registered only once per style.
            String iconName = "feed:" + species + ':' + ring;
            if (style != null)
                MapMarkers.ensure(getContext(), style, images, iconName,
                        species, symbol -> MapMarkers.bubble(ring, symbol,
                                maximumIv ? "100" : null, 0xffff8a3d));
            String label = SpeciesNames.get(getContext(), species)
                    + (iv >= 0 ? String.format(Locale.getDefault(), " · %d%%", Math.round(iv)) : "");
            try {
                JSONObject feature = feature(row.optDouble("latitude"), row.optDouble("longitude"));
                feature.put("properties", new JSONObject()
                        .put("icon", iconName).put("label", label));
                features.put(feature);
            } catch (JSONException ignored) { }
        }
        return "{\"type\":\"FeatureCollection\",\"features\":" + features + "}";
    }

    /**
     * GeoJSON stores coordinates as longitude first, then latitude.
     */
    private JSONObject feature(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
                .put("type", "Point").put("coordinates", new JSONArray().put(longitude).put(latitude)))
                .put("properties", new JSONObject());
    }

    /**
     * feature cannot fail for plain doubles here, but the checked exception still needs a
     * fallback, so an empty collection is returned.
     */
    private String point(double latitude, double longitude) {
        try { return feature(latitude, longitude).toString(); }
        catch (JSONException cannotHappen) { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }
    }

    /**
     * Does nothing before the style has loaded, after detach, or while there is no current
     * location.
     */
    private void updatePlayer() {
        Location current = travel.current();
        if (current != null && player != null)
            player.setGeoJson(point(current.getLatitude(), current.getLongitude()));
    }

    private void updateDestination() {
        if (map == null || map.getStyle() == null || !TravelMath.valid(lat, lon)) return;
        GeoJsonSource destination = map.getStyle().getSourceAs("destination");
        if (destination != null) destination.setGeoJson(point(lat, lon));
    }

    /**
     * Extra views go below the cooldown chip inside the card's text column.
     */
    void cardExtras(View... views) {
        for (View extra : views) detailsBox.addView(extra);
    }
    /**
     * Each call registers another listener. The action runs on every layout of the card, so
     * callers can follow its height.
     */
    void onCardChanged(Runnable action) {
        balloonBox.addOnLayoutChangeListener((changed, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> action.run());
    }
    /**
     * Adds the card's 12dp margin, and returns 0 while the card is hidden.
     */
    int cardHeight() { return balloonBox.getVisibility() == VISIBLE ? balloonBox.getHeight() + dp(12) : 0; }

    void clearSelection() {
        // Bumping the version drops any name lookup still in flight for the earlier selection.
        selectionVersion++; selectedPoi = null;
        lat = lon = Double.NaN; balloonBox.setVisibility(GONE);
        if (map == null || map.getStyle() == null) return;
        GeoJsonSource destination = map.getStyle().getSourceAs("destination");
        if (destination != null) destination.setGeoJson(
                "{\"type\":\"FeatureCollection\",\"features\":[]}");
    }
    /**
     * A factor below 1 zooms in one level. Any other value zooms out one level.
     */
    void zoom(double factor) { if (map != null) map.animateCamera(factor < 1
            ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut(), 200); }
    void favoriteAction(Runnable action) { favoriteClick = action; }
    /**
     * Empty while the lookup is pending or when it found no name, so callers never get a
     * placeholder text.
     */
    String selectedName() { return !placePending && !place.equals(UiStrings.t("Nombre no disponible")) ? place : ""; }
    void showLocation(double targetLat, double targetLon) {
        focus(targetLat, targetLon); select(targetLat, targetLon); }

    /**
     * Animates to zoom 16. Before the map exists, the request is stored and applied in
     * getMapAsync.
     */
    void focus(double targetLat, double targetLon) {
        if (map != null) map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(targetLat, targetLon), 16), 400);
        else pendingFocus = new double[]{targetLat, targetLon};
    }

    /**
     * An open route. Lettering defaults to on for up to 26 stops, the range of A–Z.
     */
    void showRoute(List<double[]> points) { showRoute(points, false); }
    void showRoute(List<double[]> points, boolean closed) { showRoute(points, closed, points.size() <= 26); }
    /**
     * Copies each point so later changes to the caller's list don't alter the drawn route, and
     * leaves journey mode by resetting routeAlong.
     */
    void showRoute(List<double[]> points, boolean closed, boolean lettered) {
        routeAlong = -1; routePoints = new ArrayList<>(); for (double[] point : points) routePoints.add(point.clone());
        routeClosed = closed; routeLettered = lettered; updateRoute();
    }
    /**
     * Draws the route from a copy of the stops; a closed route with more than two stops gets its
     * first stop appended. In journey mode, the dashed line covers only the slice from routeAlong
     * to the end, and the completed line covers 0 to routeAlong. Arrows come from
     * RouteJourneyPolicy.length: count is total/80, at most 8, spaced evenly. For total 400, count
     * is 5 and arrows start at 66.7, 133.3, … 333.3. Each arrow's bearing comes from a slice of
     * length 1: atan2(east delta scaled by cos(lat), north delta), in degrees clockwise from
     * north.
     */
    private void updateRoute() {
        if (map == null || map.getStyle() == null) return;
        try { JSONArray coords = new JSONArray(); JSONArray stops = new JSONArray();
            Style style = map.getStyle(); List<double[]> full = RouteEditModel.copy(routePoints); if (routeClosed && full.size() > 2) full.add(full.get(0)); double total = RouteJourneyPolicy.length(full); double from = routeAlong < 0 ? 0 : routeAlong; List<double[]> route = routeAlong < 0 ? full : RouteJourneyPolicy.slice(full, from, Double.MAX_VALUE); for (double[] point : route) coords.put(new JSONArray().put(point[1]).put(point[0]));
            GeoJsonSource completed = style.getSourceAs("route-completed"); GeoJsonSource arrows = style.getSourceAs("route-directions"); if (completed != null) completed.setGeoJson(lineJson(routeAlong < 0 ? Collections.emptyList() : RouteJourneyPolicy.slice(full, 0, routeAlong))); JSONArray arrowFeatures = new JSONArray(); int count = Math.min(8, (int) (total / 80)); for (int index = 1; index <= count; index++) { double start = total * index / (count + 1); List<double[]> part = RouteJourneyPolicy.slice(full, start, Math.min(total, start + 1)); if (part.size() < 2) continue; double[] a = part.get(0), b = part.get(part.size() - 1); double bearing = Math.toDegrees(Math.atan2(RouteJourneyPolicy.delta(a[1], b[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0])); arrowFeatures.put(feature(a[0], a[1]).put("properties", new JSONObject().put("bearing", bearing))); } if (arrows != null) arrows.setGeoJson(new JSONObject().put("type", "FeatureCollection").put("features", arrowFeatures).toString());
            // Labels: when lettered, stops 0–25 get A–Z and later stops get index+1 (index 26
            // gives "27"). When not lettered, only the first and last stops are drawn, as A and B.
            // Each label has its own image name, so it is rendered once per style.
            for (int index = 0; index < routePoints.size(); index++) { double[] point = routePoints.get(index); boolean last = index == routePoints.size() - 1; if (!routeLettered && index != 0 && !last) continue; String reference = routeLettered && index < 26 ? String.valueOf((char) ('A' + index))
                    : routeLettered ? String.valueOf(index + 1) : index == 0 ? "A" : "B"; String image = "routept:" + reference; MapMarkers.ensure(getContext(), style, images, image, 0, ignored -> MapMarkers.routePoint(reference)); stops.put(feature(point[0], point[1]).put("properties", new JSONObject().put("icon", image))); }
            GeoJsonSource path = map.getStyle().getSourceAs("route-path"); GeoJsonSource points = map.getStyle().getSourceAs("route-points");
            // A line needs at least two coordinates. Fewer give an empty collection, so one stop
            // shows no path.
            if (path != null) path.setGeoJson(coords.length() < 2 ? "{\"type\":\"FeatureCollection\",\"features\":[]}" : new JSONObject().put("type", "Feature").put("properties", new JSONObject()).put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords)).toString()); if (points != null) points.setGeoJson(new JSONObject().put("type", "FeatureCollection").put("features", stops).toString());
        } catch (JSONException ignored) { } }

    /**
     * Same rule as the route path: points are written as [lon, lat], and fewer than two points
     * give an empty collection.
     */
    private String lineJson(List<double[]> points) throws JSONException { JSONArray coords = new JSONArray(); for (double[] point : points) coords.put(new JSONArray().put(point[1]).put(point[0])); return coords.length() < 2 ? "{\"type\":\"FeatureCollection\",\"features\":[]}" : new JSONObject().put("type", "Feature").put("properties", new JSONObject()).put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords)).toString(); }

    /**
     * Only while the route editor is active. A down event within 22dp of a stop grabs the nearest
     * one and takes the whole gesture, so the map doesn't pan. A down event away from every stop
     * goes to the map, where a tap adds a point.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (map != null && routeEditor != null && routeEditor.active()) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                double best = dp(22);
                dragged = -1;
                for (int index = 0; index < routePoints.size(); index++) {
                    double[] point = routePoints.get(index); PointF screen = map.getProjection().toScreenLocation(new LatLng(point[0], point[1])); double distance =
                            Math.hypot(event.getX() - screen.x, event.getY() - screen.y);
                    if (distance < best) { best = distance;
                        dragged = index; }
                }
                // Keeps scrolling parents from taking over while a stop is held.
                if (dragged >= 0) { routeEditor.begin(); dragX = event.getX(); dragY = event.getY(); dragOriginal = routePoints.get(dragged).clone(); didDrag = false; getParent().requestDisallowInterceptTouchEvent(true); return true; }
            } if (dragged >= 0) {
                // Movement counts as a drag once the finger has moved more than 5dp from the down
                // point. After that, the stop follows the finger and the route is redrawn live,
                // but the editor only hears about it on release.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    if (Math.hypot(event.getX() - dragX, event.getY() - dragY) > dp(5)) didDrag = true; if (didDrag) { LatLng location = map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())); routePoints.set(dragged, new double[]{location.getLatitude(), location.getLongitude()}); updateRoute(); } return true;
                }
                // On cancel, the stop goes back to its original position and the editor is not
                // told. On release, a drag reports the new position and a plain tap selects the
                // stop. dragged is reset before these calls run.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) { int index = dragged; double[] location = routePoints.get(index); dragged = -1; if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { routePoints.set(index, dragOriginal); updateRoute(); } else if (didDrag) routeEditor.move(index, location[0], location[1]); else routeEditor.select(index); return true; }
                return true;
            }
        } return super.dispatchTouchEvent(event);
    }

    /**
     * Position fallbacks, in order: the travel location, the last GPS fix, then stored latitude
     * and longitude strings with built-in defaults. If a stored value doesn't parse, the camera
     * stays where it is. The camera jumps to zoom 16 with no animation.
     */
    void recenter() {
        if (map == null) return;
        Location current = travel.current();
        if (current == null) current = NativeGpsService.lastLocation(getContext());
        double newLat;
        double newLon;
        try {
            newLat = current != null ? current.getLatitude()
                    : Double.parseDouble(FeedStore.prefs(getContext())
                            .getString("latitude", "19.4326"));
            newLon = current != null ? current.getLongitude()
                    : Double.parseDouble(FeedStore.prefs(getContext())
                            .getString("longitude", "-99.1332"));
        } catch (RuntimeException ignored) { return; }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(newLat, newLon), 16));
    }

    /**
     * A nearby point already has a title, so no name lookup is needed. A pending lookup is
     * cancelled and the version is bumped so a late result can't overwrite the title.
     */
    private void selectPoi(NearbyMapData.Row point) {
        if (lookup != null) removeCallbacks(lookup);
        selectionVersion++; selectedPoi = point; placePending = false; lat = point.lat; lon = point.lon;
        place = nearby.title(point); zone = null; target.select(lat, lon); updateDestination(); updateBalloon();
    }

    /**
     * The destination shows at once with a placeholder name. The name and time zone are looked up
     * after 500ms. A newer tap cancels the posted lookup, and the version check drops results that
     * come back for an older selection or after detach.
     */
    private void select(double targetLat, double targetLon) {
        selectedPoi = null;
        lat = targetLat;
        lon = targetLon;
        placePending = true;
        place = UiStrings.t("Buscando nombre…");
        zone = null;
        target.select(lat, lon);
        updateDestination();
        updateBalloon();
        Toast.makeText(getContext(), UiStrings.t("Destino seleccionado"),
                Toast.LENGTH_SHORT).show();
        int version = ++selectionVersion;
        if (lookup != null) removeCallbacks(lookup);
        postDelayed(lookup = () -> PlaceDetails.lookup(getContext(), targetLat,
                targetLon, (name, timeZone) -> {
            if (!attached || version != selectionVersion) return;
            placePending = false; place = name; zone = timeZone; updateBalloon();
        }), 500);
    }

    /**
     * Runs on every tick while something is selected. A selected nearby point is looked up again
     * by id in the newest snapshot so its details stay current. If the point is gone, the card
     * falls back to a generic title with coordinates and local time.
     */
    private void updateBalloon() {
        if (!TravelMath.valid(lat, lon)) return;
        if (selectedPoi != null) {
            NearbyMapData.Row previous = selectedPoi;
            selectedPoi = null;
            for (NearbyMapData.Row candidate : NearbyMapData.snapshot(SystemClock.elapsedRealtime()))
                if (candidate.id.equals(previous.id)) { selectedPoi = candidate; break; }
            if (selectedPoi == null) {
                place = UiStrings.t("Destino seleccionado");
                int version = selectionVersion; double zoneLat = lat, zoneLon = lon;
                if (lookup != null) removeCallbacks(lookup);
                post(lookup = () -> PlaceDetails.lookup(getContext(), zoneLat, zoneLon, (name, timeZone) -> {
                    if (!attached || version != selectionVersion) return;
                    zone = timeZone; updateBalloon();
                }));
            }
        }
        // Chip colour comes from remaining seconds: positive gives red, zero gives green, negative
        // gives grey.
        long seconds = travel.remaining(lat, lon);
        cooldownChip.setText(UiStrings.t(travel.mapCooldown(lat, lon)));
        cooldownChip.setTextColor(seconds > 0 ? 0xffffb4ba : seconds == 0 ? 0xff76edc3 : 0xffc3d2df);
        GradientDrawable chip = new GradientDrawable(); chip.setCornerRadius(dp(9)); chip.setColor(seconds > 0 ? 0xff572934 : 0xff213c4b);
        cooldownChip.setBackground(chip);
        String localTime = zone == null ? UiStrings.t("Consultando hora local…")
                : DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss",
                        Locale.getDefault()).format(ZonedDateTime.now(zone));
        balloonBox.setVisibility(VISIBLE); balloon.setVisibility(VISIBLE);
        // The star is filled when MapLibrary holds an entry at exactly these coordinates.
        boolean favorite = MapLibrary.get(getContext()).at(lat, lon) != null;
        star.setText(UiStrings.t(favorite ? "★" : "☆"));
        star.setContentDescription(UiStrings.t(UiStrings.t(favorite ? "Ubicación guardada en favoritos" : "Guardar ubicación favorita")));
        if (selectedPoi != null && nearby != null) { String details = nearby.details(selectedPoi);
            balloon.setText(UiStrings.t(place + (details.isEmpty() ? "" : "\n" + details))); return; }
        // Locale.US keeps the decimal point a dot, with six decimals, whatever the device locale.
        balloon.setText(UiStrings.t(place + "\n" + String.format(Locale.US, "%.6f, %.6f", lat, lon) + "\n" + localTime));
    }

    /**
     * Never intercepts, so the map and the card still get every event. At each gesture start it
     * asks the parent not to intercept, so pans inside a scrolling container stay with the map.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Registers for account updates, marks nearby data as watched when enabled, starts the MapView
     * and starts the tick loop.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        live.add(this);
        attached = true;
        if (nearbyEnabled) NearbyMapData.watching = true;
        view.onStart();
        view.onResume();
        post(tick);
    }

    /**
     * destroyed is never cleared, so after detach the instance stays inert: a later attach posts
     * the tick, which returns at once. The camera is saved before the MapView is destroyed, and
     * player is nulled so late callbacks write nothing.
     */
    @Override protected void onDetachedFromWindow() {
        attached = false;
        live.remove(this);
        if (nearbyEnabled) NearbyMapData.watching = false;
        destroyed = true;
        selectionVersion++;
        removeCallbacks(tick);
        if (lookup != null) removeCallbacks(lookup);
        if (map != null) lastCamera = map.getCameraPosition();
        view.onPause();
        view.onStop();
        view.onDestroy();
        player = null;
        super.onDetachedFromWindow();
    }
}
