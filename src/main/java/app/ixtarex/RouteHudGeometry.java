/*
 * Turns {lat,lng} points into a flat int array of alternating x,y viewBox coordinates, or an empty
 * array when the route cannot be drawn. The first pass samples and projects the points and tracks
 * their bounding box; the second pass maps each point into the viewBox using that box.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.List;

/** Pure route-geometry projection (screen-free, unit-testable). */
final class RouteHudGeometry {

    /**
     * Projects {lat,lng} points to a local plane (equirectangular about the first point,
     * cos(lat0) x scale), samples up to n points evenly by index, then centers and scales
     * them around 500 in a 1000-unit viewBox.
     */
    static int[] project(List<double[]> point, int n) {
        if (point.isEmpty() || n < 2 || point.get(0).length < 2)
            return new int[0];

        List<double[]> local = new ArrayList<double[]>();
        double originLong = point.get(0)[1];
        // Clamping the cosine at 0.01 keeps x spans from collapsing near the poles.
        double cosOrigin = Math.max(0.01, Math.cos(Math.toRadians(point.get(0)[0])));
        int take = Math.min(n, point.size());
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < take; i++) {
            // Spreads the indices across the whole list and always keeps the first and last point:
            // 10 points with n=4 give 0, 3, 6, 9.
            int index = take == 1 ? 0 : (int) (((long) i * (point.size() - 1)) / (take - 1));
            double[] source = point.get(index);
            if (source.length < 2 || !Double.isFinite(source[0]) || !Double.isFinite(source[1]))
                return new int[0];
            double distanceX = source[1] - originLong;
            // Wraps the longitude difference into -180..180 so a route that crosses the
            // antimeridian stays contiguous.
            while (distanceX > 180.0)
                distanceX -= 360.0;
            while (distanceX < -180.0)
                distanceX += 360.0;
            double x = distanceX * cosOrigin;
            // Negated so that north maps to smaller y, which is the top.
            double y = -source[0];
            local.add(new double[] { x, y });
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // The vertical extent is weighted by 2.8 so the route fits both axes.
        double scale = Math.max(maxX - minX, (maxY - minY) * 2.8);
        int[] scaled = new int[local.size() * 2];
        for (int index = 0; index < local.size(); index++) {
            // When all points coincide they land on 500,500 instead of being divided by a
            // near-zero scale.
            scaled[index * 2] = scale < 1e-10 ? 500
                    : (int) Math.round(500 + (local.get(index)[0] - (minX + maxX) / 2) * 900 / scale);
            scaled[index * 2 + 1] = scale < 1e-10 ? 500
                    : (int) Math.round(500 + (local.get(index)[1] - (minY + maxY) / 2) * 900 * 2.8 / scale);
        }
        return scaled;
    }
}
