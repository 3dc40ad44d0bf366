/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Web-Mercator mapping between coordinates and view pixels for the map's current camera: the
 * camera target sits at the view centre and the world is 512 dp * 2^zoom wide (no bearing, no tilt).
 */
public class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final MapView view;
    private final MapLibreMap map;

    Projection(MapView view, MapLibreMap map) { this.view = view; this.map = map; }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double x = (x(location.getLongitude()) - x(camera.target.getLongitude())) * world + view.getWidth() / 2d;
        double y = (y(location.getLatitude()) - y(camera.target.getLatitude())) * world + view.getHeight() / 2d;
        return new PointF((float) x, (float) y);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double x = x(camera.target.getLongitude()) + (point.x - view.getWidth() / 2d) / world;
        double y = y(camera.target.getLatitude()) + (point.y - view.getHeight() / 2d) / world;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    /** World width in pixels at a zoom. */
    double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    /** Mercator x in [0, 1] for a longitude. */
    static double x(double longitude) { return (longitude + 180) / 360; }

    /** Mercator y in [0, 1] (north at 0) for a latitude. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
