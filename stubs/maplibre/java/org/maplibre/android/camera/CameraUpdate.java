// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

/** The camera position an update leads to from the map's current state. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
