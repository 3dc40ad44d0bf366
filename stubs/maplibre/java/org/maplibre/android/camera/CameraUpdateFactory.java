// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition(latLng, zoom);
    }

    /** Centres the bounds at the zoom that fits them with the padding on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[]{padding, padding, padding, padding});
    }

    public static CameraUpdate zoomIn() {
        return map -> new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom + 1);
    }

    public static CameraUpdate zoomOut() {
        return map -> new CameraPosition(map.getCameraPosition().target, map.getCameraPosition().zoom - 1);
    }
}
