/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

/**
 * The map of one MapView: the camera position, the current style and the listeners. Camera
 * updates apply at once (animations jump to their end) and are followed by camera idle on the main
 * looper. setStyle delivers the new style on the main looper; until then getStyle is null.
 */
public final class MapLibreMap {
    private static final double MIN_ZOOM = 0, MAX_ZOOM = 25.5;
    /** Hit radius of queryRenderedFeatures around a point feature, in dp. */
    private static final float HIT_DP = 22;

    private final MapView view;
    private final Handler main;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;
    private boolean framePending;

    MapLibreMap(MapView view, Handler main) {
        this.view = view;
        this.main = main;
        projection = new Projection(view, this);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.clear();
        Style next = builder.build(this::invalidate);
        style = next;
        main.post(() -> {
            if (style != next || view.isDestroyed()) return;
            next.loaded();
            if (callback != null) callback.onStyleLoaded(next);
            invalidate();
        });
    }

    /** The current style once it has loaded, otherwise null. */
    public Style getStyle() { return style != null && style.isFullyLoaded() ? style : null; }

    public CameraPosition getCameraPosition() { return camera; }

    public void setCameraPosition(CameraPosition position) { apply(position); }

    public void moveCamera(CameraUpdate update) { apply(update.getCameraPosition(this)); }

    public void animateCamera(CameraUpdate update, int durationMs) { apply(update.getCameraPosition(this)); }

    /**
     * Centres the bounds and picks the largest zoom at which they fit inside the view less the
     * padding (left, top, right, bottom). Before layout the current zoom is kept.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double zoom = camera.zoom;
        double width = view.getWidth() - padding[0] - padding[2];
        double height = view.getHeight() - padding[1] - padding[3];
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            double spanX = Projection.x(bounds.longitudeEast) - Projection.x(bounds.longitudeWest);
            double spanY = Projection.y(bounds.latitudeSouth) - Projection.y(bounds.latitudeNorth);
            double unit = projection.worldSize(0);
            double scale = Math.min(spanX > 0 ? width / (spanX * unit) : Double.MAX_VALUE,
                    spanY > 0 ? height / (spanY * unit) : Double.MAX_VALUE);
            zoom = scale == Double.MAX_VALUE ? MAX_ZOOM : Math.log(Math.max(scale, 1e-9)) / Math.log(2);
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }

    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

    /**
     * Point features of the named layers' GeoJSON sources drawn within the hit radius of the
     * point, nearest first. Hidden layers and layers below their minimum zoom are skipped.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        Style current = getStyle();
        if (current == null) return hits;
        Map<Feature, Double> distance = new IdentityHashMap<>();
        float radius = HIT_DP * view.getResources().getDisplayMetrics().density;
        for (String id : layerIds) {
            Layer layer = current.getLayer(id);
            if (layer == null || camera.zoom < layer.getMinZoom()) continue;
            PropertyValue<?> visibility = layer.getProperties().get("visibility");
            if (visibility != null && "none".equals(visibility.value)) continue;
            Source source = current.getSourceAs(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            FeatureCollection collection = ((GeoJsonSource) source).getFeatureCollection();
            if (collection == null || collection.features() == null) continue;
            for (Feature feature : collection.features()) {
                if (!(feature.geometry() instanceof Point) || distance.containsKey(feature)) continue;
                Point at = (Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(at.latitude(), at.longitude()));
                double d = Math.hypot(screen.x - point.x, screen.y - point.y);
                if (d > radius) continue;
                distance.put(feature, d);
                hits.add(feature);
            }
        }
        hits.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        return hits;
    }

    /** Delivers a blank bitmap of the view's size, or null before layout. */
    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> callback.onSnapshotReady(view.getWidth() > 0 && view.getHeight() > 0
                ? Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)
                : null));
    }

    private void apply(CameraPosition position) {
        if (position == null) return;
        camera = new CameraPosition(position.target != null ? position.target : camera.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        cameraMoved();
    }

    /** Reports camera idle on the main looper and renders a frame. */
    void cameraMoved() {
        main.post(() -> {
            if (view.isDestroyed()) return;
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        });
        invalidate();
    }

    /** Schedules one frame report for all changes made before it runs. */
    void invalidate() {
        if (framePending) return;
        framePending = true;
        main.post(() -> {
            framePending = false;
            view.frame(getStyle() != null);
        });
    }

    /** Moves the camera so the content follows a drag of dx, dy pixels. */
    void panBy(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(
                new PointF(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy));
        camera = new CameraPosition(target, camera.zoom);
        invalidate();
    }

    /** A tap: click listeners run in order until one consumes it. */
    void click(PointF point) {
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners))
            if (listener.onMapClick(location)) return;
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
