package app.ixtarex;

final class MapProjection {
    static double y(double latitude, int zoom) {
        double radians = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        double mercator = Math.log(Math.tan(radians) + 1 / Math.cos(radians));
        return (1 - mercator / Math.PI) / 2 * (1 << zoom);
    }

    static double latitude(double y, int zoom) {
        double tiles = 1 << zoom;
        double clamped = Math.max(0, Math.min(tiles, y));
        return Math.toDegrees(Math.atan(Math.sinh((1 - 2 * clamped / tiles) * Math.PI)));
    }

    static double longitude(double x, int zoom) {
        double degrees = x / (1 << zoom) * 360;
        return (degrees % 360 + 360) % 360 - 180;
    }

    static double x(double longitude, int zoom) {
        return (longitude + 180) / 360 * (1 << zoom);
    }
}
