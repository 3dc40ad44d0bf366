/*
 * Shows the feed route on a MapLibre map inside a FrameLayout. Each target gets a numbered pin. A
 * dashed line runs from the current position through the unvisited targets in order, a solid line
 * runs from the position to the current target, and a dot marks the player. Data arrives through
 * update and is redrawn by draw, which also runs whenever a style finishes loading. fit frames
 * everything once. Window attachment and visibility drive the map lifecycle, and detaching
 * destroys the map for good, so a detached instance is not reused.
 */
package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

final class FeedRouteMap extends FrameLayout {
  private final TravelState travel;
  private final MapView view;
  private final TextView loading;
  private final Set<String> images = new HashSet<>();
  private List<FeedRoute.Target> plan = Collections.emptyList();
  private MapLibreMap map;
  private int limit;
  private String selected = "";
  /**
   * fitted makes the camera fit happen only once. attached, resumed and destroyed mirror the
   * MapView lifecycle calls already made, so none is repeated or made after destruction.
   */
  private boolean fitted, attached, resumed, destroyed;

  FeedRouteMap(Context context, TravelState travel) {
    super(context);
    this.travel = travel;
    MapLibre.getInstance(context.getApplicationContext());
    view = new MapView(context, new MapLibreMapOptions().textureMode(false));
    addView(view, new LayoutParams(-1, -1));
    // The map is created here but is started and resumed only once the view is attached to a
    // window.
    view.onCreate(null);
    loading = new TextView(context);
    loading.setText(UiStrings.t("Cargando mapa de calles…"));
    loading.setTextColor(0xff142436);
    loading.setPadding(dp(12), dp(10), dp(12), dp(10));
    loading.setBackgroundColor(0xEEFFFFFF);
    addView(loading, new LayoutParams(-1, -2, Gravity.TOP));
    // Keep the parent from intercepting map gestures while a touch is in progress.
    view.setOnTouchListener((touched, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        getParent().requestDisallowInterceptTouchEvent(true);
      else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
          event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        getParent().requestDisallowInterceptTouchEvent(false);
      return false;
    });
    // A failed load turns the banner into a retry prompt. Tapping it reloads the style, which
    // needs the map object to exist first.
    view.addOnDidFailLoadingMapListener(url -> {
      if (!destroyed) {
        loading.setVisibility(VISIBLE);
        loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar"));
      }
    });
    loading.setOnClickListener(touched -> { if (map != null) style(); });
    view.getMapAsync(loaded -> {
      if (destroyed) return;
      map = loaded; map.getUiSettings().setLogoEnabled(false); map.getUiSettings().setAttributionEnabled(true);
      Location current = travel.current();
      // Centres on the player at zoom 15 before the style loads, so the view is local even before
      // targets arrive or fit can run.
      if (current != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(
          new LatLng(current.getLatitude(), current.getLongitude()), 15));
      style();
    });
    setContentDescription(UiStrings.t("Mapa de objetivos · números en orden de recorrido"));
  }

  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private static String empty() { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }

  private void style() {
    // Each load yields a fresh style, so the feed sources and layers are re-added every time. The
    // images set, passed to MapMarkers with each icon id, is emptied.
    map.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"), loaded -> {
      if (destroyed) return;
      loading.setVisibility(GONE); images.clear();
      // Hides the base style's layers prefixed poi_ so its points of interest do not compete with
      // the target pins.
      for (Layer layer : loaded.getLayers())
        if (layer.getId().startsWith("poi_")) layer.setProperties(PropertyFactory.visibility(Property.NONE));
      for (String id : new String[] {"feed-stops", "feed-player", "feed-order", "feed-walk"})
        loaded.addSource(new GeoJsonSource(id, empty()));
      // Layers stack in the order added, so the order line lies lowest and the player dot sits
      // above the markers and labels.
      loaded.addLayer(new LineLayer("feed-order-line", "feed-order").withProperties(
          PropertyFactory.lineColor("#119b76"), PropertyFactory.lineWidth(4f),
          PropertyFactory.lineDasharray(new Float[]{1.5f, 1.5f}), PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
      loaded.addLayer(new LineLayer("feed-walk-line", "feed-walk").withProperties(
          PropertyFactory.lineColor("#1685e6"), PropertyFactory.lineWidth(5f), PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
      // {icon} and {label} read each feature's properties as set in draw.
      loaded.addLayer(new SymbolLayer("feed-stop-markers", "feed-stops").withProperties(
          PropertyFactory.iconImage("{icon}"), PropertyFactory.iconSize(.7f),
          PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM), PropertyFactory.iconAllowOverlap(true),
          PropertyFactory.iconIgnorePlacement(true)));
      loaded.addLayer(new SymbolLayer("feed-stop-names", "feed-stops").withProperties(
          PropertyFactory.textField("{label}"), PropertyFactory.textSize(11f),
          PropertyFactory.textFont(new String[]{"Noto Sans Regular"}), PropertyFactory.textColor("#ffffff"),
          PropertyFactory.textHaloColor("#0f2233"), PropertyFactory.textHaloWidth(2f),
          PropertyFactory.textAnchor(Property.TEXT_ANCHOR_TOP),
          PropertyFactory.textOffset(new Float[]{0f, .3f}), PropertyFactory.textMaxWidth(13f)));
      loaded.addLayer(new CircleLayer("feed-avatar", "feed-player").withProperties(
          PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#1685e6"),
          PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)));
      draw(); if (!fitted) fit();
    });
  }

  void update(List<FeedRoute.Target> targets) {
    // The list is copied, so later changes to the caller's list do not alter what is drawn.
    plan = new ArrayList<>(targets); limit = plan.size();
    draw(); if (!fitted) fit();
  }

  void fit() {
    // Returns quietly until there is a loaded style, a laid-out view and at least one target.
    // Style load, update and attachment each call it again.
    if (map == null || map.getStyle() == null || getWidth() <= 0 || plan.isEmpty()) return;
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    int points = 0; Location current = travel.current();
    if (current != null) { bounds.include(new LatLng(current.getLatitude(), current.getLongitude())); points++; }
    for (FeedRoute.Target target : plan) { bounds.include(new LatLng(target.lat, target.lon)); points++; }
    // A single point has no area to frame, for example one target with no known position.
    if (points < 2) return;
    // fitted is set only here, so later updates redraw without moving a camera the user may have
    // panned.
    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(38)), 350); fitted = true;
  }

  private JSONObject point(double latitude, double longitude) throws JSONException {
    // GeoJSON puts longitude first, the reverse of the latitude-first arrays used elsewhere in
    // this class.
    return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
        .put("type", "Point").put("coordinates", new JSONArray().put(longitude).put(latitude)));
  }
  private void set(String id, String data) {
    GeoJsonSource source = map.getStyle().getSourceAs(id);
    if (source != null) source.setGeoJson(data);
  }
  private String line(List<double[]> points) throws JSONException {
    // Fewer than two points cannot form a line, so the source is cleared with an empty collection
    // instead.
    if (points.size() < 2) return empty();
    JSONArray coords = new JSONArray();
    for (double[] point : points) coords.put(new JSONArray().put(point[1]).put(point[0]));
    return new JSONObject().put("type", "Feature").put("properties", new JSONObject())
        .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords)).toString();
  }

  private void draw() {
    if (map == null || map.getStyle() == null || destroyed) return;
    try {
      Style loaded = map.getStyle(); JSONArray features = new JSONArray();
      List<double[]> order = new ArrayList<>(); Location current = travel.current();
      // The player position heads the order line. When the position is unknown, the player source
      // keeps its previous data.
      if (current != null) { order.add(new double[]{current.getLatitude(), current.getLongitude()});
        set("feed-player", point(current.getLatitude(), current.getLongitude()).put("properties", new JSONObject()).toString()); }
      int sequence = 0; FeedRoute.Target next = FeedRoute.target();
      for (FeedRoute.Target target : plan) {
        sequence++; String number = String.valueOf(sequence);
        // The icon id includes the number, the result and whether the target is current, so a
        // renumbered, newly captured or newly current target gets a new id instead of reusing the
        // old pin.
        String icon = "feed:" + number + ":" + target.result + (target == next ? ":current" : "");
        // When picking the pin colour, the current target takes precedence over a captured one.
        int color = target == next ? 0xff996ce2 : target.result.equals("Capturado") ?
            0xff169c76 : 0xff207ba3;
        MapMarkers.ensure(getContext(), loaded, images, icon, 0,
            bitmap -> MapMarkers.pin(color, number, null, false));
        features.put(point(target.lat, target.lon).put("properties", new JSONObject()
            .put("id", target.key).put("icon", icon).put("label", SpeciesNames.get(getContext(), target.species))));
        // Only targets with an empty result join the order line, while every target gets a pin and
        // a number. For example, in a route of three with the first captured, the pins read 1, 2,
        // 3 but the line runs through 2 and 3 only.
        if (target.result.isEmpty()) order.add(new double[]{target.lat, target.lon});
      }
      set("feed-stops", new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
      set("feed-order", line(order));
      List<double[]> walk = new ArrayList<>();
      // The walk line needs both a player position and a current target; otherwise it is cleared.
      if (current != null && next != null) { walk.add(new double[]{current.getLatitude(), current.getLongitude()});
        walk.add(new double[]{next.lat, next.lon}); }
      set("feed-walk", line(walk));
    } catch (JSONException ignored) {}
  }

  private void syncVisibility() {
    if (!attached || destroyed) return;
    // isShown also reflects hidden ancestors, so the map pauses whenever anything above it hides
    // it.
    if (isShown() && !resumed) { view.onResume(); resumed = true; }
    else if (!isShown() && resumed) { view.onPause(); resumed = false; }
  }

  @Override protected void onVisibilityChanged(View changed, int visibility) {
    // view is checked because this callback can arrive before the constructor has assigned view.
    super.onVisibilityChanged(changed, visibility); if (view != null) syncVisibility(); }
  @Override protected void onWindowVisibilityChanged(int visibility) {
    // Deferred with post, so isShown is read after this callback returns.
    super.onWindowVisibilityChanged(visibility); if (view != null) post(this::syncVisibility); }
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow(); attached = true; if (!destroyed) { view.onStart(); view.onResume(); resumed = true; }
    // Posted so the first visibility check and fit run after layout, when getWidth is known.
    post(() -> { syncVisibility(); if (!destroyed && !fitted) fit(); }); }
  @Override protected void onDetachedFromWindow() {
    // Detaching ends the map for good: destroyed stops all later draws, style callbacks and
    // lifecycle calls.
    attached = false; destroyed = true; if (resumed) view.onPause(); view.onStop();
    view.onDestroy(); super.onDetachedFromWindow(); }
}
