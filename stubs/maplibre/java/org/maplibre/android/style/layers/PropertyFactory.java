// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Builds layer property values under their style-spec names. */
public final class PropertyFactory {
    private PropertyFactory() {}

    public static PropertyValue<String> visibility(String value) { return new PropertyValue<>("visibility", value); }

    public static PropertyValue<String> fillColor(String value) { return new PropertyValue<>("fill-color", value); }

    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }

    public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }

    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) { return new PropertyValue<>("line-dasharray", value); }

    public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }

    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }

    public static PropertyValue<String> circleColor(String value) { return new PropertyValue<>("circle-color", value); }

    public static PropertyValue<Float> circleOpacity(Float value) { return new PropertyValue<>("circle-opacity", value); }

    public static PropertyValue<String> circleStrokeColor(String value) { return new PropertyValue<>("circle-stroke-color", value); }

    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>("circle-stroke-width", value); }

    public static PropertyValue<Float> circleStrokeOpacity(Float value) { return new PropertyValue<>("circle-stroke-opacity", value); }

    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }

    public static PropertyValue<Float> iconSize(Float value) { return new PropertyValue<>("icon-size", value); }

    public static PropertyValue<String> iconAnchor(String value) { return new PropertyValue<>("icon-anchor", value); }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }

    public static PropertyValue<String> textField(String value) { return new PropertyValue<>("text-field", value); }

    public static PropertyValue<Float> textSize(Float value) { return new PropertyValue<>("text-size", value); }

    public static PropertyValue<String[]> textFont(String[] value) { return new PropertyValue<>("text-font", value); }

    public static PropertyValue<String> textColor(String value) { return new PropertyValue<>("text-color", value); }

    public static PropertyValue<String> textHaloColor(String value) { return new PropertyValue<>("text-halo-color", value); }

    public static PropertyValue<Float> textHaloWidth(Float value) { return new PropertyValue<>("text-halo-width", value); }

    public static PropertyValue<String> textAnchor(String value) { return new PropertyValue<>("text-anchor", value); }

    public static PropertyValue<Float[]> textOffset(Float[] value) { return new PropertyValue<>("text-offset", value); }

    public static PropertyValue<Float> textMaxWidth(Float value) { return new PropertyValue<>("text-max-width", value); }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) { return new PropertyValue<>("text-allow-overlap", value); }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) { return new PropertyValue<>("text-ignore-placement", value); }

    public static PropertyValue<String> textRotationAlignment(String value) { return new PropertyValue<>("text-rotation-alignment", value); }

    public static PropertyValue<Expression> textRotate(Expression value) { return new PropertyValue<>("text-rotate", value); }
}
