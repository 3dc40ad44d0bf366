/*
 * Holds a route as a cleaned name plus a checked, copied list of latitude/longitude pairs, and
 * converts it to and from a flat double array. The constructor cleans the name, checks the point
 * count, checks every point and clones each one, so the caller's list and arrays are never kept.
 * withName rebuilds through that same constructor and copies the mutable profile by hand. metres
 * sums the segment lengths. unpack reverses packed and sends the result back through the
 * constructor's checks.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.List;

/** Named polyline of latitude/longitude points with its travel profile. */
final class RoutePath {
    static final int MAX_POINTS = 10_000;
    final String name;
    final List<double[]> points;
    /**
     * Only stored and passed on by withName; the two-argument constructor and unpack always set it
     * false.
     */
    final boolean fromNests;
    /**
     * Not set by any constructor, so a new route starts as INHERIT until a caller assigns it.
     */
    RouteProfile profile = RouteProfile.INHERIT;

    RoutePath(String rawName, List<double[]> rawPoints) { this(rawName, rawPoints, false); }
    RoutePath(String rawName, List<double[]> rawPoints, boolean fromNests) {
        // The name is cleaned first, so a bad name throws before any point is examined.
        this.fromNests = fromNests;        name = cleanName(rawName);
        if (rawPoints.size() < 2 || rawPoints.size() > MAX_POINTS)
            throw new IllegalArgumentException("La ruta necesita entre 2 y 10,000 puntos.");
        ArrayList<double[]> copied = new ArrayList<>();
        for (double[] point : rawPoints) {
            // One null, wrongly sized or invalid point rejects the whole route; no partial route
            // is built.
            if (point == null || point.length != 2 || !TravelMath.valid(point[0], point[1]))
                throw new IllegalArgumentException("Coordenadas de ruta inválidas.");
            copied.add(point.clone());
        }
        points = copied;
    }

    RoutePath withName(String changedName) {
        // Going through the constructor re-clones and re-checks the points instead of sharing this
        // route's list.
        RoutePath renamed = new RoutePath(changedName, points, fromNests);
        // The profile is not a constructor argument, so it has to be copied separately or the
        // renamed route would fall back to INHERIT.
        renamed.profile = profile;
        return renamed;
    }

    static String cleanName(String value) {
        // Null counts as empty, and the 100-character limit applies after trimming, so "  a  "
        // becomes "a".
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || clean.length() > 100)
            throw new IllegalArgumentException("Escribe un nombre de 1 a 100 caracteres.");
        return clean;
    }

    /** Direct straight-line walking is allowed within 20 km. */
    static boolean canWalkDirect(double startLatitude, double startLongitude,
            double endLatitude, double endLongitude) {
        // The tiny amount over 20,000 m lets a distance of exactly 20 km pass despite rounding in
        // the distance calculation.
        return TravelMath.valid(startLatitude, startLongitude)
                && TravelMath.valid(endLatitude, endLongitude)
                && TravelMath.metres(startLatitude, startLongitude,
                endLatitude, endLongitude) <= 20_000.000001;
    }

    double metres() {
        double total = 0;
        // Starts at 1 so each step measures the segment from the previous point; n points give n −
        // 1 segments.
        for (int index = 1; index < points.size(); index++) {
            total += TravelMath.metres(points.get(index - 1)[0], points.get(index - 1)[1],
                    points.get(index)[0], points.get(index)[1]);
        }
        return total;
    }

    /** Flattens the points into latitude, longitude pairs. */
    double[] packed() {
        // Point i goes to slots 2i and 2i + 1, so [[1, 2], [3, 4]] becomes [1, 2, 3, 4].
        double[] value = new double[points.size() * 2];
        for (int index = 0; index < points.size(); index++) {
            value[index * 2] = points.get(index)[0];
            value[index * 2 + 1] = points.get(index)[1];
        }
        return value;
    }

    static RoutePath unpack(String rawName, double[] values) {
        // An odd length is rejected here; an empty or two-value array passes this check but then
        // fails the constructor's minimum of two points.
        if (values == null || values.length % 2 != 0)
            throw new IllegalArgumentException("Ruta inválida.");
        ArrayList<double[]> points = new ArrayList<>();
        for (int index = 0; index < values.length; index += 2)
            points.add(new double[]{values[index], values[index + 1]});
        return new RoutePath(rawName, points);
    }
}
