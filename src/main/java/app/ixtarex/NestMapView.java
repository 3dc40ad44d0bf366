/*
 * Hosts a MapLibre map that draws one nest: its boundary polygon, observed points with a
 * downloaded icon over a circle fallback, a dashed route and fort markers. The constructor starts
 * the async map and style load; when the style is ready, draw adds every source and layer and fit
 * frames the camera. updateForts can be called every tick and rewrites the fort source only when
 * the valid-until stamp changes. snapshot, finishCapture and the frame listener share capture,
 * fail, fullyRendered and iconLoaded. A bitmap is taken only after a complete frame with the icon
 * loaded; otherwise failure runs after twelve seconds.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

final class NestMapView extends FrameLayout {
    private final NestRecord nest;
    private final MapView view;
    private final TextView status;
    private MapLibreMap map;
    /**
     * valid_until last written to the fort source; zero means no fresh forts are drawn.
     */
    private long fortExpiry;
    private boolean iconLoaded;
    /**
     * True only while the latest frame was reported complete; fit resets it so a capture waits for
     * a frame after the camera move.
     */
    private boolean fullyRendered;
    private boolean destroyed;
    /**
     * Pending snapshot callbacks; a non-null capture means a capture is in progress and blocks
     * another one.
     */
    private Consumer<Bitmap> capture;
    private Runnable fail;
    private int captureId;

    NestMapView(Context context, NestRecord nest) {
        super(context);
        this.nest = nest;
        // MapLibre is initialised before the MapView is constructed.
        MapLibre.getInstance(context.getApplicationContext());
        view = new MapView(context, new MapLibreMapOptions().textureMode(true));
        // This class drives the MapView lifecycle: created here, started and resumed on attach,
        // paused, stopped and destroyed on detach.
        view.onCreate(null);
        addView(view, new LayoutParams(-1, -1));

        status = new TextView(context);
        status.setText(NestText.t("Cargando mapa…"));
        status.setTextColor(0xFF142637);
        status.setBackgroundColor(0xEEFFFFFF);
        status.setPadding(16, 12, 16, 12);
        addView(status, new LayoutParams(-1, -2, Gravity.TOP));

        view.setOnTouchListener((unused, event) -> {
            if (getParent() != null) {
                // During a gesture the parent may not intercept touches, so an enclosing scroll
                // container cannot take over map pans. The hold is released on up or cancel, and
                // returning false still lets the map handle the event.
                getParent().requestDisallowInterceptTouchEvent(event.getActionMasked()
                        != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
            }
            return false;
        });
        view.addOnDidFailLoadingMapListener(unused -> {
            fullyRendered = false;
            status.setVisibility(VISIBLE);
            status.setText(NestText.t("No se pudo cargar el mapa. Vuelve a abrirlo."));
        });
        view.addOnDidFinishRenderingFrameListener((finished, time, drawable) -> {
            // Frames arrive whether or not a capture waits. A capture is finished here only on a
            // complete frame, while one is pending and the icon is in the style.
            fullyRendered = finished;
            if (finished && capture != null && iconLoaded) finishCapture();
        });
        view.getMapAsync(loaded -> {
            // The map can arrive after the view has been detached; destroyed guards this callback
            // and the style callback.
            if (destroyed) return;
            map = loaded;
            map.getUiSettings().setLogoEnabled(false);
            map.getUiSettings().setAttributionEnabled(true);
            Style.Builder builder = new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/bright");
            map.setStyle(builder, style -> {
                if (destroyed) return;
                try {
                    // If drawing throws, the status banner stays visible with the error text
                    // instead of being hidden.
                    draw(style);
                    fit();
                    status.setVisibility(GONE);
                } catch (Exception ex) {
                    status.setText(NestText.t("No se pudo mostrar la geometría del nido."));
                }
            });
        });
    }

    private static JSONObject feature(JSONObject geometry, JSONObject properties)
            throws JSONException {
        return new JSONObject().put("type", "Feature")
                .put("geometry", geometry).put("properties", properties);
    }

    private static JSONObject point(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("type", "Point")
                .put("coordinates", new JSONArray().put(longitude).put(latitude));
    }

    private static String collection(JSONArray features) throws JSONException {
        return new JSONObject().put("type", "FeatureCollection")
                .put("features", features).toString();
    }

    private void draw(Style style) throws Exception {
        JSONArray areas = new JSONArray();
        // The source is added even without a boundary, so the fill and outline layers always have
        // a source to reference.
        if (nest.boundary != null) {
            areas.put(feature(nest.boundary, new JSONObject()));
        }
        style.addSource(new GeoJsonSource("nest-boundary", collection(areas)));
        style.addLayer(new FillLayer("nest-area", "nest-boundary").withProperties(
                PropertyFactory.fillColor("#ffc84b"),
                PropertyFactory.fillOpacity(0.15f)));
        style.addLayer(new LineLayer("nest-outline", "nest-boundary").withProperties(
                PropertyFactory.lineColor("#bd8c00"),
                PropertyFactory.lineWidth(3f)));

        JSONArray pointFeatures = new JSONArray();
        // Nest point arrays hold latitude at index 0 and longitude at index 1.
        for (double[] observed : nest.points) {
            pointFeatures.put(feature(point(observed[0], observed[1]), new JSONObject()));
        }
        style.addSource(new GeoJsonSource("nest-points", collection(pointFeatures)));
        // PokemonIcons.load hands its bitmap to setImageBitmap. The override registers that bitmap
        // as the style image the icon layer names and sets iconLoaded, which every capture
        // requires.
        ImageView loader = new ImageView(getContext()) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                if (bitmap != null && !destroyed) {
                    style.addImage("nest-combee", bitmap);
                    iconLoaded = true;
                }
            }
        };
        PokemonIcons.load(loader, 415);
        // Layers stack in the order they are added. The circle lies under the icon, so points stay
        // visible before the icon loads.
        style.addLayer(new CircleLayer("nest-points-fallback", "nest-points").withProperties(
                PropertyFactory.circleColor("#f9bf38"),
                PropertyFactory.circleRadius(4f),
                PropertyFactory.circleStrokeColor("#ffffff"),
                PropertyFactory.circleStrokeWidth(1f)));
        style.addLayer(new SymbolLayer("nest-combee-icons", "nest-points").withProperties(
                PropertyFactory.iconImage("nest-combee"),
                PropertyFactory.iconSize(0.38f),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)));

        JSONArray routeFeatures = new JSONArray();
        // A LineString needs at least two positions, so a shorter route leaves the source empty.
        if (nest.route.size() > 1) {
            JSONArray coordinates = new JSONArray();
            for (double[] observed : nest.route) {
                coordinates.put(new JSONArray().put(observed[1]).put(observed[0]));
            }
            JSONObject geometry = new JSONObject().put("type", "LineString")
                    .put("coordinates", coordinates);
            routeFeatures.put(feature(geometry, new JSONObject()));
        }
        style.addSource(new GeoJsonSource("nest-route", collection(routeFeatures)));
        style.addLayer(new LineLayer("nest-route-line", "nest-route").withProperties(
                PropertyFactory.lineColor("#7659d8"),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineDasharray(new Float[]{2f, 1f})));

        // Starts empty and is filled by updateForts. The label layer reads each feature's letter
        // property.
        style.addSource(new GeoJsonSource("nest-forts", collection(new JSONArray())));
        style.addLayer(new CircleLayer("nest-fort-dots", "nest-forts").withProperties(
                PropertyFactory.circleColor("#208cd0"),
                PropertyFactory.circleRadius(9f),
                PropertyFactory.circleStrokeColor("#ffffff"),
                PropertyFactory.circleStrokeWidth(2f)));
        style.addLayer(new SymbolLayer("nest-fort-labels", "nest-forts").withProperties(
                PropertyFactory.textField("{letter}"),
                PropertyFactory.textColor("#ffffff"),
                PropertyFactory.textSize(11f),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true)));
        updateForts();
    }

    void updateForts() {
        MapLibreMap current = map;
        // Does nothing before draw has run or after detach, so the activity's per-second tick is
        // harmless until then.
        if (current == null || current.getStyle() == null || destroyed) return;
        try {
            double now = System.currentTimeMillis() / 1_000d;
            long validUntil = nest.fortsFresh(now) ? (long) nest.forts.optDouble("valid_until") : 0;
            // Example: the first fresh call with valid_until 5000 sets fortExpiry to 5000 and
            // draws. Later ticks with the same 5000 return here. Zero never returns early, so
            // stale data rewrites an empty collection on every tick.
            if (validUntil == fortExpiry && validUntil != 0) return;
            fortExpiry = validUntil;
            JSONArray fortFeatures = new JSONArray();
            if (validUntil > 0) {
                JSONArray points = nest.forts.getJSONArray("points");
                for (int i = 0; i < points.length(); i++) {
                    JSONObject item = points.getJSONObject(i);
                    // Only kind gym is labelled G; any other kind becomes P.
                    String letter = item.getString("kind").equals("gym") ? "G" : "P";
                    fortFeatures.put(feature(
                            point(item.getDouble("lat"), item.getDouble("lon")),
                            new JSONObject().put("letter", letter)));
                }
            }
            GeoJsonSource source = current.getStyle().getSourceAs("nest-forts");
            if (source != null) source.setGeoJson(collection(fortFeatures));
        } catch (Exception ignored) {}
    }

    void fit() {
        MapLibreMap current = map;
        // A camera fitted to bounds needs a measured view, so this waits for a non-zero width;
        // onAttachedToWindow posts a later call.
        if (current == null || current.getStyle() == null || getWidth() == 0) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int included = 0;
        for (double[] observed : nest.points) {
            bounds.include(new LatLng(observed[0], observed[1]));
            included++;
        }
        for (double[] observed : nest.route) {
            bounds.include(new LatLng(observed[0], observed[1]));
            included++;
        }
        if (nest.boundary != null) {
            try {
                // The boundary is read as polygon rings of longitude, latitude pairs. Any other
                // shape ends in the catch, and only the positions read before it count toward the
                // bounds.
                JSONArray rings = nest.boundary.getJSONArray("coordinates");
                for (int r = 0; r < rings.length(); r++) {
                    JSONArray ring = rings.getJSONArray(r);
                    for (int p = 0; p < ring.length(); p++) {
                        JSONArray coordinate = ring.getJSONArray(p);
                        bounds.include(new LatLng(coordinate.getDouble(1),
                                coordinate.getDouble(0)));
                        included++;
                    }
                }
            } catch (Exception ignored) {}
        }
        // With zero or one position the bounds would be degenerate, so the camera centres on the
        // nest at zoom 16. Otherwise the bounds are fitted with 48 pixels of padding.
        if (included < 2) {
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(nest.lat, nest.lon), 16));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 48));
        }
        // The camera move makes any complete frame seen earlier outdated.
        fullyRendered = false;
    }

    void snapshot(Consumer<Bitmap> success, Runnable failure) {
        // Fails at once if a capture is already pending or the style has not loaded.
        if (capture != null || map == null || map.getStyle() == null) {
            failure.run();
            return;
        }
        capture = success;
        fail = failure;
        int id = ++captureId;
        // Refreshing forts and refitting resets fullyRendered, so the frame listener captures on
        // the next complete frame.
        updateForts();
        fit();
        // After twelve seconds, a still-pending capture is taken if the last frame was complete
        // and the icon loaded; otherwise it is dropped and failure runs. If capture was already
        // cleared, by finishCapture or by detach, or a newer capture has started, nothing happens.
        postDelayed(() -> {
            if (capture == null || id != captureId) return;
            if (fullyRendered && iconLoaded) {
                finishCapture();
            } else {
                capture = null;
                fail = null;
                failure.run();
            }
        }, 12_000);
    }

    private void finishCapture() {
        Consumer<Bitmap> success = capture;
        Runnable failure = fail;
        // Pending state is cleared before the asynchronous snapshot, so later frame events cannot
        // start a second capture.
        capture = null;
        fail = null;
        if (success != null) {
            map.snapshot(bitmap -> {
                // A null bitmap, or a detach while the snapshot was running, reports failure
                // instead of success.
                if (destroyed || bitmap == null) {
                    if (failure != null) failure.run();
                } else {
                    success.accept(bitmap);
                }
            });
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!destroyed) {
            view.onStart();
            view.onResume();
        }
        // Posted so fit runs after layout, when the width is no longer zero.
        post(this::fit);
    }

    @Override protected void onDetachedFromWindow() {
        // destroyed is set and capture dropped before teardown, so late callbacks and the timeout
        // do nothing. The MapView is then stopped in reverse lifecycle order.
        destroyed = true;
        capture = null;
        view.onPause();
        view.onStop();
        view.onDestroy();
        super.onDetachedFromWindow();
    }
}
