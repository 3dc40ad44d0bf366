// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.style.layers;

public final class Property {
    public static final String NONE = "none";
    public static final String LINE_CAP_ROUND = "round";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String TEXT_ANCHOR_TOP = "top";

    private Property() {}
}
