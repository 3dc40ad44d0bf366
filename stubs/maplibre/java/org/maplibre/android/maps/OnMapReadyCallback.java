// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
