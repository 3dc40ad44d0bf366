package app.ixtarex;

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
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;

final class RaidRouteMap extends FrameLayout {
	private final TravelState travel;
	private final Consumer<String> select;
	private final MapView view;
	private final TextView loading;
	private final Map<String, ImageView> pendingImages = new HashMap<>();
	private final Set<String> images = new HashSet<>();
	private MapLibreMap map;
	private List<NearbyMapData.Row> rows = Collections.emptyList();
	private List<RaidRoute.Target> plan = Collections.emptyList();
	private String selected = "";
	private int limit;
	private boolean attached, resumed, destroyed, fitted;

	RaidRouteMap(Context context, TravelState travel, Consumer<String> select) {
		super(context);
		this.travel = travel;
		this.select = select;
		MapLibre.getInstance(context.getApplicationContext());
		view = new MapView(context, new MapLibreMapOptions().textureMode(false));
		addView(view, new LayoutParams(-1, -1));
		view.onCreate(null);
		loading = new TextView(context);
		loading.setText(UiStrings.t("Cargando mapa de calles…"));
		loading.setTextColor(0xff142436);
		loading.setPadding(dp(12), dp(10), dp(12), dp(10));
		loading.setBackgroundColor(0xeeffffff);
		addView(loading, new LayoutParams(-1, -2, Gravity.TOP));
		view.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			return false;
		});
		view.addOnDidFailLoadingMapListener(description -> {
			if (!destroyed) {
				loading.setVisibility(VISIBLE);
				loading.setText(UiStrings.t("No se pudo cargar el mapa · toca para reintentar"));
			}
		});
		loading.setOnClickListener(unused -> {
			if (map != null) style();
		});
		view.getMapAsync(mapLibre -> {
			if (destroyed) return;
			map = mapLibre;
			map.getUiSettings().setLogoEnabled(false);
			map.getUiSettings().setAttributionEnabled(true);
			map.addOnMapClickListener(point -> {
				if (map.getStyle() != null) {
					List<Feature> markers = map.queryRenderedFeatures(
							map.getProjection().toScreenLocation(point), "raid-stop-markers");
					if (!markers.isEmpty()) {
						selected = markers.get(0).getStringProperty("id");
						select.accept(selected);
						draw();
					}
				}
				return true;
			});
			Location location = travel.current();
			if (location != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()), 15d));
			style();
		});
		setContentDescription(UiStrings.t(
				"Mapa del recorrido · toca un gimnasio para seleccionarlo"));
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
	private static String empty() { return "{\"type\":\"FeatureCollection\",\"features\":[]}"; }

	private void style() {
		map.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright"), style -> {
			if (destroyed) return;
			loading.setVisibility(GONE);
			images.clear();
			pendingImages.clear();
			for (Layer layer : style.getLayers())
				if (layer.getId().startsWith("poi_")) layer.setProperties(PropertyFactory.visibility(Property.NONE));
			for (String id : new String[]{"raid-stops", "raid-player", "raid-order", "raid-walk"})
				style.addSource(new GeoJsonSource(id, empty()));
			style.addLayer(new LineLayer("raid-order-line", "raid-order").withProperties(
					PropertyFactory.lineColor("#119b76"), PropertyFactory.lineWidth(4f),
					PropertyFactory.lineDasharray(new Float[]{1.5f, 1.5f}),
					PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
			style.addLayer(new LineLayer("raid-walk-line", "raid-walk").withProperties(
					PropertyFactory.lineColor("#1685e6"), PropertyFactory.lineWidth(5f),
					PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
			style.addLayer(new SymbolLayer("raid-stop-markers", "raid-stops").withProperties(
					PropertyFactory.iconImage("{icon}"), PropertyFactory.iconSize(0.9f),
					PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM), PropertyFactory.iconAllowOverlap(true),
					PropertyFactory.iconIgnorePlacement(true)));
			style.addLayer(new SymbolLayer("raid-stop-names", "raid-stops").withProperties(
					PropertyFactory.textField("{label}"), PropertyFactory.textSize(11f),
					PropertyFactory.textFont(new String[]{"Noto Sans Regular"}),
					PropertyFactory.textColor("#ffffff"), PropertyFactory.textHaloColor("#0f2233"),
					PropertyFactory.textHaloWidth(2f), PropertyFactory.textAnchor(Property.TEXT_ANCHOR_TOP),
					PropertyFactory.textOffset(new Float[]{0f, 0.3f}), PropertyFactory.textMaxWidth(13f)));
			style.addLayer(new CircleLayer("raid-avatar", "raid-player").withProperties(
					PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#1685e6"),
					PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)));
			draw();
			if (!fitted) fit();
		});
	}

	void update(List<NearbyMapData.Row> stops, List<RaidRoute.Target> route, int visibleLimit) {
		rows = new ArrayList<>(stops);
		plan = new ArrayList<>(route);
		limit = Math.min(Math.max(1, visibleLimit), plan.size());
		draw();
		if (!fitted) fit();
	}

	void fit() {
		if (map == null || map.getStyle() == null || getWidth() <= 0 || rows.isEmpty() && plan.isEmpty()) return;
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		int count = 0;
		Location location = travel.current();
		if (location != null) {
			bounds.include(new LatLng(location.getLatitude(), location.getLongitude()));
			count++;
		}
		for (NearbyMapData.Row row : rows) {
			bounds.include(new LatLng(row.lat, row.lon));
			count++;
		}
		for (RaidRoute.Target target : plan) {
			bounds.include(new LatLng(target.lat, target.lon));
			count++;
		}
		if (count < 2) return;
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(38)), 350);
		fitted = true;
	}

	private JSONObject point(double lat, double lon) throws JSONException {
		return new JSONObject().put("type", "Feature").put("geometry", new JSONObject()
				.put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)));
	}

	private void set(String source, String json) {
		GeoJsonSource value = map.getStyle().getSourceAs(source);
		if (value != null) value.setGeoJson(json);
	}

	private String line(List<double[]> input) throws JSONException {
		if (input.size() < 2) return empty();
		JSONArray coordinates = new JSONArray();
		for (double[] point : input) coordinates.put(new JSONArray().put(point[1]).put(point[0]));
		return new JSONObject().put("type", "Feature").put("properties", new JSONObject())
				.put("geometry", new JSONObject().put("type", "LineString")
						.put("coordinates", coordinates)).toString();
	}

	private void marker(JSONArray features, Style style, String id, String name,
			double lat, double lon, int species, int number) throws JSONException {
		int color = id.equals(selected) ? 0xff8c66d4 : number > 0 ? 0xff159a76 : 0xffc78732;
		String badge = number > 0 ? String.valueOf(number) : "R";
		int speciesIcon = species >= 1 && species <= 1025 ? species : 0;
		String image = "raid-route-boss:" + speciesIcon + ":" + badge + ":" + color;
		icon(style, image, speciesIcon, badge, color);
		String display = name.isEmpty()
				? speciesIcon > 0 ? SpeciesNames.get(getContext(), speciesIcon)
					: UiStrings.t("Gimnasio")
				: name;
		JSONObject feature = point(lat, lon);
		feature.put("properties", new JSONObject().put("id", id).put("icon", image)
				.put("label", (number > 0 ? number + " · " : "") + display));
		features.put(feature);
	}

	private void icon(Style style, String image, int species, String badge, int color) {
		if (images.contains(image) || images.size() >= 384) return;
		images.add(image);
		Bitmap sprite = species > 0 ? PokemonIcons.cached(species) : null;
		style.addImage(image, sprite != null
				? MapMarkers.creature(sprite, badge, color)
				: MapMarkers.pin(color, badge.equals("R") ? "R" : badge, null, false));
		if (species == 0 || sprite != null) return;
		ImageView target = new ImageView(getContext()) {
			@Override public void setImageBitmap(Bitmap bitmap) {
				super.setImageBitmap(bitmap);
				pendingImages.remove(image, this);
				if (bitmap != null && !destroyed && map != null && map.getStyle() == style
						&& style.isFullyLoaded())
					style.addImage(image, MapMarkers.creature(bitmap, badge, color));
			}
		};
		pendingImages.put(image, target);
		PokemonIcons.load(target, species);
	}

	private void draw() {
		if (map == null || map.getStyle() == null || destroyed) return;
		try {
			Style style = map.getStyle();
			JSONArray features = new JSONArray();
			Set<String> gyms = new HashSet<>();
			Map<String, Integer> order = new HashMap<>();
			for (int i = 0; i < plan.size(); i++) order.put(plan.get(i).id, i + 1);
			for (NearbyMapData.Row row : rows) {
				int stop = order.getOrDefault(row.id, 0);
				int species = stop <= 0 || plan.get(stop - 1).incident.equals(row.incident)
						? row.species : 0;
				marker(features, style, row.id, row.name, row.lat, row.lon, species, stop);
				gyms.add(row.id);
			}
			for (int i = 0; i < plan.size(); i++) {
				RaidRoute.Target target = plan.get(i);
				if (!gyms.contains(target.id))
					marker(features, style, target.id, target.name, target.lat, target.lon, 0, i + 1);
			}
			set("raid-stops", new JSONObject().put("type", "FeatureCollection")
					.put("features", features).toString());
			Location current = travel.current();
			List<double[]> planned = new ArrayList<>();
			if (current != null) {
				planned.add(new double[]{current.getLatitude(), current.getLongitude()});
				set("raid-player", point(current.getLatitude(), current.getLongitude())
						.put("properties", new JSONObject()).toString());
			}
			for (int i = 0; i < limit; i++) {
				RaidRoute.Target target = plan.get(i);
				planned.add(new double[]{target.lat, target.lon});
			}
			set("raid-order", line(planned));
			List<double[]> walking = new ArrayList<>();
			if (RaidRoute.active() && !RaidRoute.paused() && NativeGpsService.walking) {
				RouteWalker activeRoute = NativeGpsService.activeRoute;
				if (activeRoute != null) {
					walking.addAll(activeRoute.path.points);
				} else if (current != null && RaidRoute.progress() <= plan.size()) {
					RaidRoute.Target target = plan.get(RaidRoute.progress() - 1);
					walking.add(new double[]{current.getLatitude(), current.getLongitude()});
					walking.add(new double[]{target.lat, target.lon});
				}
			}
			set("raid-walk", line(walking));
		} catch (JSONException impossibleLiteral) {}
	}

	private void syncVisibility() {
		if (!attached || destroyed) return;
		boolean shown = isShown();
		if (shown && !resumed) {
			view.onResume();
			resumed = true;
		} else if (!shown && resumed) {
			view.onPause();
			resumed = false;
		}
	}

	@Override protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (view != null) syncVisibility();
	}
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (!destroyed) view.onStart();
		syncVisibility();
		post(() -> {
			if (!destroyed && !fitted) fit();
		});
	}
	@Override protected void onDetachedFromWindow() {
		attached = false;
		destroyed = true;
		pendingImages.clear();
		images.clear();
		if (resumed) view.onPause();
		view.onStop();
		view.onDestroy();
		super.onDetachedFromWindow();
	}
}
