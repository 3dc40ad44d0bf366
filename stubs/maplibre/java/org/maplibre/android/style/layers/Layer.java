/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.style.layers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A layer drawing one source; keeps its properties by name and its minimum zoom. */
public abstract class Layer {
    private final String id, sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private float minZoom;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    /** Properties set so far by name (stand-in read-back). */
    public Map<String, PropertyValue<?>> getProperties() { return Collections.unmodifiableMap(properties); }

    public void setMinZoom(float zoom) { minZoom = zoom; }

    public float getMinZoom() { return minZoom; }
}
