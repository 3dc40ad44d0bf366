// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.maps;

/** Keeps the widget switches; nothing is drawn. */
public final class UiSettings {
    private boolean logo = true, attribution = true, compass = true;

    public void setLogoEnabled(boolean enabled) { logo = enabled; }
    public void setAttributionEnabled(boolean enabled) { attribution = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
}
