/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/**
 * A loaded style: sources by id, layers by id in drawing order (first added lowest) and images by
 * name. The style named by the builder's URI is not fetched, so it starts with no base layers.
 * Once the map switches to another style this one is no longer fully loaded.
 */
public class Style {
    private final String uri;
    private final Runnable changed;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    private Style(String uri, Runnable changed) { this.uri = uri; this.changed = changed; }

    public void addSource(Source source) { sources.put(source.getId(), source); changed.run(); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public void addLayer(Layer layer) { layers.put(layer.getId(), layer); changed.run(); }

    public Layer getLayer(String id) { return layers.get(id); }

    public List<Layer> getLayers() { return new ArrayList<>(layers.values()); }

    public void addImage(String name, Bitmap image) { images.put(name, image); changed.run(); }

    public Bitmap getImage(String name) { return images.get(name); }

    public boolean isFullyLoaded() { return fullyLoaded; }

    void loaded() { fullyLoaded = true; }

    void clear() { fullyLoaded = false; }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        Style build(Runnable changed) { return new Style(uri, changed); }
    }
}
