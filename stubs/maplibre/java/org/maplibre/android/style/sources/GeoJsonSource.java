/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/**
 * Keeps the GeoJSON it was last given, parsed with org.maplibre.geojson into a FeatureCollection:
 * a collection as is, a single feature or a bare geometry as a collection of one.
 */
public class GeoJsonSource extends Source {
    private FeatureCollection features;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(String json) {
        JsonElement type = JsonParser.parseString(json).getAsJsonObject().get("type");
        String kind = type == null ? "" : type.getAsString();
        if (kind.equals("FeatureCollection")) features = FeatureCollection.fromJson(json);
        else if (kind.equals("Feature")) features = FeatureCollection.fromFeature(Feature.fromJson(json));
        else features = FeatureCollection.fromFeature(Feature.fromJson(
                "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}"));
    }

    /** The features last set (stand-in read-back; the native source keeps them out of reach). */
    public FeatureCollection getFeatureCollection() { return features; }
}
