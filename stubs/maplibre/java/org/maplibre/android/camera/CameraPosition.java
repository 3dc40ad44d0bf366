// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/** Camera centre and zoom (no bearing or tilt in the stand-in). */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override public String toString() { return "Target: " + target + ", Zoom:" + zoom; }
}
