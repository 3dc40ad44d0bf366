// Stand-in for the MapLibre Android renderer API (org.maplibre.android) under Robolectric; not the real library.
package org.maplibre.android.geometry;

/** The smallest latitude/longitude box around the included points. */
public class LatLngBounds {
    public final double latitudeNorth, longitudeEast, latitudeSouth, longitudeWest;

    private LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north; longitudeEast = east; latitudeSouth = south; longitudeWest = west;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public static final class Builder {
        private double north = -90, east = -180, south = 90, west = 180;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            return this;
        }

        public LatLngBounds build() { return new LatLngBounds(north, east, south, west); }
    }
}
