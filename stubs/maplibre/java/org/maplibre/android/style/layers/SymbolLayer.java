// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) { super(id, sourceId); }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
